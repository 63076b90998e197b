package cn.quanoza.base.web.util;

import cn.quanoza.base.util.ConfigPropertiesUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * <strong>Path Transfering Class<br> 
 * 路径转换工具类
 *
 */
public class PathTransferUtil {
	/**
	 * 从文件的资源目录获取文件的本地真实地址
	 * 
	 * @param request
	 *            servlet请求对象
	 * @param resourceRootDir
	 *            文件的资源目录
	 * @return 本地真实路径
	 * @throws Exception
	 */
	public static String getAbsoluteRootDirectory(HttpServletRequest request, String resourceRootDir) throws Exception {
		String serverPath = request.getSession().getServletContext().getRealPath("/");
		String resRootDir = ConfigPropertiesUtil.getValue(resourceRootDir);
		return serverPath + resRootDir;
	}
	
	/**
	 * 从文件的资源目录获取文件的本地父一级真实地址
	 * 
	 * @param request
	 *            servlet请求对象
	 * @param resourceRootDir
	 *            文件的资源目录
	 * @param resName
	 *            该文件父一级目录的名字，无论是文件名（比如index.html）或是父一级目录（比如/WEB-INF/abc）
	 * @return 本地父一级真实路径
	 * @throws Exception
	 */
	public static String getAbsoluteRootOfParentDirectory(HttpServletRequest request, String resourceRootDir, String resName) throws Exception {
		String serverPath = request.getSession().getServletContext().getRealPath("/");
		String resRootDir = ConfigPropertiesUtil.getValue(resourceRootDir);
		resRootDir = resRootDir.substring(0,resRootDir.indexOf(resName));
		return serverPath + resRootDir;
	}
	
	/**
	 * 如果必要，将OSS文件的开头加有一个"/"去掉
	 * @param ossKey
	 * @return 去掉开头"/"后的键值
	 */
	public static String clearSlashAtBeginning(String ossKey) {
		String tmpKey;
		if (ossKey.startsWith("/")) {
			tmpKey = ossKey.replaceFirst("/", "");
		} else {
			tmpKey = ossKey;
		}
		return tmpKey;
	}
}
