/*
 * Uploads, downloads and deletes objects in Aliyun OSS through the SDK's OSSClient, and builds
 * presigned URLs for objects in the private bucket. Every method is static and creates a fresh
 * client from the shared ENDPOINT and credential constants. The static initializer runs once at
 * class load and may call setDebug, which swaps ENDPOINT to the external address and sets DOMAIN.
 * As a result, every later upload's endpoint and returned address depend on the oss.debug setting
 * read at that moment.
 */
package cn.quanoza.base.web.util;

import cn.quanoza.base.util.ConfigPropertiesUtil;

import com.aliyun.openservices.ClientException;
import com.aliyun.openservices.oss.OSSClient;
import com.aliyun.openservices.oss.OSSException;
import com.aliyun.openservices.oss.model.OSSObject;
import com.aliyun.openservices.oss.model.ObjectMetadata;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 阿里云OSS客户端
 *
 */
public class HQOSSClient {
	private final static Logger logger = LoggerFactory.getLogger(HQOSSClient.class);
	private final static String ACCESS_ID = "YOUR_ACCESS_ID";
	private final static String ACCESS_KEY = "YOUR_ACCESS_KEY";
	private static final String STATIC_IMAGE_PATH = "source/images/";
	private static final String STATIC_CSS_PATH = "source/css/";
	private static final String STATIC_JS_PATH = "source/javascripts/";
	private static final String UPLOAD = "";
	private static final String BUCKET_NAME = "quanoza";

	/**
	 * 私有桶<br>
	 * 区域：华北 1（青岛）
	 */
	private static final String PRIVATE_BUCKET_NAME = "hq-internal";
	
	/**
	 * 外网Endpoints <br>
	 * 如果是从阿里云虚拟机提交请将endpoints替为内网地址
	 */
	private static final String WAN_ENDPOINT = "http://oss-cn-qingdao-a.aliyuncs.com";
	
	/**
	 * 内网Endpoints
	 */
	private static final String LAN_ENDPOINT = "http://oss-cn-qingdao-internal.aliyuncs.com";
	
	/**
	 * Empty unless debug mode is on, when it holds the public bucket's host.
	 */
	private static String DOMAIN = "";
	/**
	 * 当前使用的Endpoint，默认为内网地址
	 */
	private static String ENDPOINT = LAN_ENDPOINT;
	
	static {
		try {
			// The null check runs first so that a missing key keeps the defaults. Boolean.valueOf
			// is true only for "true" in any letter case, so any other text also leaves debug off.
			if (ConfigPropertiesUtil.getValue("oss.debug") != null && Boolean.valueOf(ConfigPropertiesUtil.getValue("oss.debug"))) {
				setDebug();
			}
		} catch (Exception e) {
			// Reached if reading the configuration throws; the internal endpoint and the existing
			// DOMAIN value stay in place.
			logger.warn("参数 oss.debug 配置不正确，默认值为false");
		}
	}

	/**
	 * 内容属性
	 *
	 */
	public enum ContentType {
		/**
		 * Each constant carries the MIME string that uploads write into the object's Content-Type
		 * metadata.
		 */
		PNG("image/png"), HTML("text/html"), JPEG("image/jpeg"), CSS("text/css"), JS(
				"application/x-javascript"), GIF("image/gif"), V_3GP("video/3gpp");

		public String value;

		ContentType(String value) {
			this.value = value;
		}
	}

	/**
	 * 将本地文件上传到公共桶
	 * 
	 * @param key
	 *            文件名
	 * @param uploadFilePath
	 *            文件本地路径
	 * @param ctype
	 *            内容类型
	 * @throws OSSException
	 * @throws ClientException
	 * @throws FileNotFoundException
	 */
	public static String uploadFile(String key, String uploadFilePath, ContentType ctype)
			throws OSSException, ClientException, FileNotFoundException {
		// Every call builds its own client, so no connection state is shared between calls.
		OSSClient client = new OSSClient(ENDPOINT, ACCESS_ID, ACCESS_KEY);
		File file = new File(uploadFilePath);
		ObjectMetadata objectMeta = new ObjectMetadata();
		// The content length is taken from the file on disk before the stream is opened.
		objectMeta.setContentLength(file.length());
		objectMeta.setContentType(ctype.value);
		InputStream input = new FileInputStream(file);
		client.putObject(BUCKET_NAME, UPLOAD + key, input, objectMeta);
		// A slash is added only when DOMAIN lacks one, so a DOMAIN ending in "/" is not doubled
		// before the key.
		return (DOMAIN.endsWith("/") ? DOMAIN : (DOMAIN + "/")) + UPLOAD + key;
	}
	
	/**
	 * 将内存（或外部提供的）的文件流上传至私有桶
	 * @param key - 键值
	 * @param inputStream - 文件输入流
	 * @param cType - 内容类型
	 * @throws IOException
	 * @return 文件的访问地址URL
	 */
	public static String uploadPrivateFile(String key, InputStream inputStream, ContentType cType) throws IOException {
		OSSClient client = new OSSClient(ENDPOINT, ACCESS_ID, ACCESS_KEY);
		ObjectMetadata objectMeta = new ObjectMetadata();
		// The declared length is what available() reports; for an in-memory stream such as
		// ByteArrayInputStream, that is all its remaining bytes.
		objectMeta.setContentLength(inputStream.available());
		objectMeta.setContentType(cType.value);
		client.putObject(PRIVATE_BUCKET_NAME, UPLOAD + key, inputStream, objectMeta);
		// Builds the private bucket's host from the current ENDPOINT, not from DOMAIN.
		String domain = getDomain(PRIVATE_BUCKET_NAME);
        return (domain.endsWith("/")? domain: (domain + "/")) + UPLOAD + key;
	}
	
	/**
	 * 使用指定的元数据将文件流上传至私有桶
	 * @param key - 键值
	 * @param objectMeta - 对象的元数据
	 * @param inputStream - 文件输入流
	 * @return 文件的访问地址
	 * @throws IOException
	 */
	public static String uploadPrivateFile(String key, InputStream inputStream, ObjectMetadata objectMeta) throws IOException {
		OSSClient client = new OSSClient(ENDPOINT, ACCESS_ID, ACCESS_KEY);
		// The caller's metadata is passed through unchanged, so it must already hold the length
		// and content type.
		client.putObject(PRIVATE_BUCKET_NAME, UPLOAD + key, inputStream, objectMeta);
		String domain = getDomain(PRIVATE_BUCKET_NAME);
        return (domain.endsWith("/")? domain: (domain + "/")) + UPLOAD + key;
	}
	
	/**
     * 生成URL地址，传入对应在OSS上的键值<br>
     * 当生成一个URL的时候，将要从定义的外网地址下载
	 * @param key 文件的键值
	 * @param expire 到期时间段（毫秒）
	 * @return 访问URL，生成失败时返回空字符串
	 */
    public static String generateSignUrl(String key, Long expire) {
    	// Always uses the external endpoint, whatever the debug setting, so the signed host is the
    	// public one.
    	OSSClient client = new OSSClient(WAN_ENDPOINT, ACCESS_ID, ACCESS_KEY);
    	// The expiry is current time plus expire milliseconds. For example, 3600000 gives one hour
    	// from now. A null expire throws NullPointerException on unboxing.
    	Date expiration = new Date(new Date().getTime() + expire);
    	URL url = client.generatePresignedUrl(PRIVATE_BUCKET_NAME, key, expiration);
    	if (url == null) return "";
        return url.toString();
    }
    
    /**
     * 获取桶所在的域名
     * @return 桶的域名
     */
    private static String getDomain(String bucketName) {
    	return ENDPOINT.replace("http://", "http://" + bucketName + ".");
    }
    
    /**
     * 从定义的私有桶下载指定键值的流
     * @param key 键值
     * @return 获得该键值的流
     */
    public static InputStream downloadPrivateFile(String key) {
    	OSSClient client = new OSSClient(ENDPOINT, ACCESS_ID, ACCESS_KEY);
    	OSSObject ossObject = client.getObject(PRIVATE_BUCKET_NAME, UPLOAD + key);
    	// Returns the object's content stream directly, so closing it is left to the caller.
    	return ossObject.getObjectContent();
	}

	/**
	 * 添加一个图片文件
	 * 
	 * @param key
	 *            文件名
	 * @param uploadFilePath
	 *            本地文件路径
	 * @throws FileNotFoundException
	 */
	public static String AddImageFile(String key, String uploadFilePath) throws FileNotFoundException {
		// 创建OSS客户端
		OSSClient client = new OSSClient(ENDPOINT, ACCESS_ID, ACCESS_KEY);

		File file = new File(uploadFilePath);
		ObjectMetadata objectMeta = new ObjectMetadata();
		objectMeta.setContentLength(file.length());
		objectMeta.setContentType(ContentType.PNG.value);
		InputStream input = new FileInputStream(file);

		// 上传到静态图片目录(假定是png文件图片)
		client.putObject(BUCKET_NAME, STATIC_IMAGE_PATH + key, input, objectMeta);
		// Joined without a separator check, so the slash between host and path comes only from
		// DOMAIN's own trailing slash.
		return DOMAIN + STATIC_IMAGE_PATH + key;
	}

	/**
	 * 添加一个CSS文件
	 * 
	 * @param key
	 *            文件名
	 * @param uploadFilePath
	 *            本地文件路径
	 * @throws FileNotFoundException
	 */
	public static String AddCSSFile(String key, String uploadFilePath) throws FileNotFoundException {
		// 创建OSS客户端
		OSSClient client = new OSSClient(ENDPOINT, ACCESS_ID, ACCESS_KEY);

		File file = new File(uploadFilePath);
		ObjectMetadata objectMeta = new ObjectMetadata();
		objectMeta.setContentLength(file.length());
		objectMeta.setContentType(ContentType.CSS.value);
		InputStream input = new FileInputStream(file);

		// 上传到静态CSS目录(假定是CSS文件)
		client.putObject(BUCKET_NAME, STATIC_CSS_PATH + key, input, objectMeta);
		// Same key layout as images, but under the CSS directory in the public bucket.
		return DOMAIN + STATIC_CSS_PATH + key;
	}

	/**
	 * 添加一个JS文件
	 * 
	 * @param key
	 *            文件名
	 * @param uploadFilePath
	 *            本地文件路径
	 * @throws FileNotFoundException
	 */
	public static String AddJSFile(String key, String uploadFilePath) throws FileNotFoundException {
		// 创建OSS客户端
		OSSClient client = new OSSClient(ENDPOINT, ACCESS_ID, ACCESS_KEY);

		File file = new File(uploadFilePath);
		ObjectMetadata objectMeta = new ObjectMetadata();
		objectMeta.setContentLength(file.length());
		objectMeta.setContentType(ContentType.JS.value);
		InputStream input = new FileInputStream(file);

		// 上传到静态JS目录(假定是JS文件)
		client.putObject(BUCKET_NAME, STATIC_JS_PATH + key, input, objectMeta);
		// Same key layout as images, but under the JavaScript directory in the public bucket.
		return DOMAIN + STATIC_JS_PATH + key;
	}

	/**
	 * 获取对应的内容类型
	 * 
	 * @param prefix
	 *            前缀名
	 * @return 图片的内容类型，默认为JPEG
	 */
	public static ContentType getImageContentTypeByPrefix(String prefix) {
		// Matching is exact and case-sensitive. "gif" maps to GIF, while "PNG", "jpg" or null all
		// fall through to JPEG.
		ContentType type = ContentType.JPEG;
		if ("png".equals(prefix)) {
			type = ContentType.PNG;
		} else if ("gif".equals(prefix)) {
			type = ContentType.GIF;
		}
		return type;
	}

	/**
	 * 删除键值的内容（比如图片）
	 * @param keys
	 *            键值
	 * @return 是否删除成功
	 */
	public static boolean delFile(Object... keys) {
		// A null or empty argument returns false without creating a client.
		if (keys != null && keys.length > 0) {
			try {
				OSSClient client = new OSSClient(ENDPOINT, ACCESS_ID, ACCESS_KEY);
				for (Object key : keys) {
					// Deletes one key at a time from the public bucket. A failure stops the loop
					// and returns false, and keys deleted before it stay deleted. A null element
					// throws NullPointerException, which is not caught here.
					client.deleteObject(BUCKET_NAME, UPLOAD + key.toString());
				}
			} catch (OSSException | ClientException e) {
				e.printStackTrace();
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * 调试模式：使用外网Endpoint与公共桶域名
	 */
	private static void setDebug() {
		// Only called from the static initializer, so the switch happens once at class load.
		ENDPOINT = WAN_ENDPOINT;
		DOMAIN = "http://quanoza.oss-cn-qingdao.aliyuncs.com/";
	}
}
