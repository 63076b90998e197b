/*
 * Takes uploaded or local image files, stores them, and pushes them to OSS object storage through
 * HQOSSClient, returning public URLs. A request-based instance goes through upload(), which checks
 * extension and size and writes each file under the web root's bizCode directory. The *AndSync
 * methods then send each stored file to OSS, can build a thumbnail with ImageUtils and send that
 * too, and delete both local copies. Results come back as UploadResultBean lists or, from
 * uploadMultiAndSync, as a script that calls a parent-window function. Fields are set once by init
 * or initNoNHtml and read by every later call.
 */
package cn.quanoza.base.web.upload;

import cn.quanoza.base.util.ConfigPropertiesUtil;
import cn.quanoza.base.util.JsonUtil;
import cn.quanoza.base.web.util.HQOSSClient;
import cn.quanoza.base.web.util.PathTransferUtil;

import com.aliyun.openservices.oss.model.ObjectMetadata;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.FileSystemUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * 上传图片类<br>
 * 如何缩放的大图,则生成缩放后的图片uploadMultiAndCallBackWithScale<br>
 * uploadMultiAndCallBackWithScale 多个图片上传并缩放<br>
 * uploadSomeAndSync 多个图片上传并返回结果<br>
 * uploadAndSync 单个图片上传并返回结果<br>
 * delFile 删除1张或N张图片
 */
public class AjaxUploadImage {
	private final Logger log = LoggerFactory.getLogger(this.getClass());
	/**
	 * Needed by every method that resolves the web root or reads callback parameters; the
	 * request-free constructor leaves it null, so those methods need an instance built with a
	 * request.
	 */
	private HttpServletRequest request;

	/**
	 * 支持多张和1张图片
	 */
	private MultipartFile[] imageFiles;
	/**
	 * Limit in KB, compared with the byte count after integer division by 1024: with 500, a
	 * 512999-byte file gives 500 and passes, a 513024-byte file gives 501 and is rejected.
	 */
	private long maxSize;
	private String bizCode;
	/**
	 * Always "/" + bizCode; it is the web-relative prefix of every stored file and the default
	 * thumbnail directory.
	 */
	private String imgSrc;
	/**
	 * Local paths from the request-free constructor; read only by uploadMultiLocalFilesToOss, and
	 * only when no multipart files were set.
	 */
	private String[] filePaths;

	public AjaxUploadImage() {

	}

	/**
	 * 无需request的初始化方式
	 * 
	 * @param maxSize       允许上传的文件最大值(KB)
	 * @param bizCode       业务代码
	 * @param imageFilePath 本地文件路径
	 */
	public AjaxUploadImage(long maxSize, String bizCode, String... imageFilePath) {
		this.initNoNHtml(maxSize, bizCode, imageFilePath);
	}

	/**
	 * 初始化
	 * 
	 * @param request
	 * @param imageFile
	 * @param maxSize 允许上传的文件最大值(KB)
	 */
	public AjaxUploadImage(HttpServletRequest request, MultipartFile imageFile, long maxSize, String bizCode) {
		this.init(request, new MultipartFile[] { imageFile }, maxSize, bizCode);
	}

	public AjaxUploadImage(HttpServletRequest request, MultipartFile[] imageFiles, long maxSize, String bizCode) {
		this.init(request, imageFiles, maxSize, bizCode);
	}

	/**
	 * @param request    请求
	 * @param imageFiles 图片文件类
	 * @param maxSize    允许上传的文件最大值(KB)
	 * @param bizCode    业务代码
	 */
	public void init(HttpServletRequest request, MultipartFile[] imageFiles, long maxSize, String bizCode) {
		this.request = request;
		this.imageFiles = imageFiles;
		this.maxSize = maxSize;
		this.bizCode = bizCode;
		this.imgSrc = "/" + bizCode;
	}

	public void initNoNHtml(long maxSize, String bizCode, String... filePaths) {
		this.filePaths = filePaths;
		this.maxSize = maxSize;
		this.bizCode = bizCode;
		this.imgSrc = "/" + bizCode;
	}

	public String uploadMultiAndSync() {
		return this.uploadMultiAndSync(null, null, null, false);
	}

	public String uploadMultiAndCallBackWithScale(Integer scaleImgWidth, Integer scaleImgHeight) {
		return this.uploadMultiAndSync(scaleImgWidth, scaleImgHeight, null, true);
	}

	/**
	 * 上传图片并缩放此图片（默认30x30），返回json信息回调的js方法
	 * 
	 * @param callBackJSFunction 未使用，回调方法名取自请求参数callBack
	 */
	public String uploadMultiAndCallBackWithScale(String callBackJSFunction) {
		return this.uploadMultiAndSync(null, null, null, true);
	}

	public String uploadMultiAndSync(Integer scaleImgWidth, Integer scaleImgHeight, String scaleImgPath,
			boolean generateScaleImg) {
		// Each stored file becomes one bean and a failure adds an error bean instead of throwing,
		// so the callback always receives a JSON array.
		List<UploadResultBean> uploadResultBeans = this.uploadSomeAndSync(scaleImgWidth, scaleImgHeight, scaleImgPath,
				generateScaleImg);
		// "<" 只会出现在json字符串值中，转为\u003c以免提前结束script标签
		String json = JsonUtil.dump(uploadResultBeans, JsonInclude.Include.NON_NULL).replace("<", "\\u003c");
		// 回调名只保留js标识符字符
		String callBack = Objects.toString(request.getParameter("callBack"), "null").replaceAll("[^\\w$.]", "");
		// Unlike callBack, dots are not kept: every non-word character becomes an underscore, so
		// mediaName "a.b" gives "a_b" and a missing one gives "_". With callBack "cb" the script
		// calls window.parent.cb_a_b(json).
		String mediaName = Objects.toString(request.getParameter("mediaName"), ".").replaceAll("[^\\w$]", "_");
		return "<script>window.parent." + callBack + "_" + mediaName + "(" + json
				+ ")</script>";
	}

	public UploadResultBean uploadAndSync(Integer scaleImgWidth, Integer scaleImgHeight, String scaleImgPath,
			boolean generateScaleImg) {
		// Single-file variant: only the first path returned by upload() is processed and reported.
		UploadResultBean uploadResultBean = new UploadResultBean();

		try {
			/**
			 * 上传图片到当前服务器，以及上传到oss云存储
			 */
			String adImageUrl = this.upload().get(0);
			if (adImageUrl == null || adImageUrl.length() == 0) {
				uploadResultBean.setSuccess(false);
			} else {
				// upload() returns "/bizCode/name", so appending it to the web root's real path
				// gives the file it just wrote.
				String absolutePath = request.getSession().getServletContext().getRealPath("/") + adImageUrl;
				// The original goes to OSS before any thumbnail is made; the URL below is built
				// from the configured endpoint, not from the upload's return value.
				this.uploadAndSync(absolutePath);
				uploadResultBean.setSuccess(true);
				uploadResultBean.setAdImageUrl(this.getDomain() + adImageUrl);
				if (generateScaleImg) {// 生成缩略图
					// Missing or non-positive sizes fall back to a 30x30 bounding box.
					int w = scaleImgWidth != null && scaleImgWidth > 0 ? scaleImgWidth : 30;
					int h = scaleImgHeight != null && scaleImgHeight > 0 ? scaleImgHeight : 30;
					Path path = FileSystems.getDefault().getPath(absolutePath);
					String originalFileName = path.subpath(path.getNameCount() - 1, path.getNameCount()).toString();
					// For "a.b.png" at 30x30 this gives "a.b_scale_30X30" and the suffix ".png".
					String scaleImgName = originalFileName.substring(0, originalFileName.lastIndexOf("."))
							+ "_scale_" + w + "X" + h;
					String suffix = originalFileName.substring(originalFileName.lastIndexOf("."));
					// Thumbnails go under imgSrc unless a directory is given; a missing leading
					// slash is added so the value joins both the real path and the URL.
					scaleImgPath = Objects.toString(scaleImgPath, imgSrc);
					if (scaleImgPath != null && !scaleImgPath.startsWith("/")) {
						scaleImgPath = "/" + scaleImgPath;
					}
					String localScaleImgPath = request.getSession().getServletContext().getRealPath("/") + scaleImgPath;
					// ImageUtils appends the source's suffix to scaleImgName when writing, which
					// is why the URL below adds suffix to the same name.
					String scalePath = ImageUtils.getInstance().read(path.toString()).autoScale(w, h, localScaleImgPath,
							scaleImgName);

					uploadResultBean
							.setScaleImageUrl(this.getDomain() + scaleImgPath + "/" + scaleImgName + suffix);
					this.uploadAndSync(scalePath);
					/**
					 * 删除压缩图
					 */
					Files.deleteIfExists(Paths.get(scalePath));
				}
				/**
				 * 删除本地上传的文件
				 */
				Files.deleteIfExists(Paths.get(absolutePath));
			}
		} catch (Exception e) {
			// Any exception, including one from OSS, becomes a failed bean carrying the message
			// instead of propagating.
			log.error(e.getMessage(), e);
			uploadResultBean.setErrorMsg(e.getMessage());
			uploadResultBean.setSuccess(false);
		}
		return uploadResultBean;
	}

	/**
	 * 包括普通文件、大图、压缩图
	 * 
	 * @param scaleImgWidth    默认30
	 * @param scaleImgHeight   默认30
	 * @param scaleImgPath     压缩图目录
	 * @param generateScaleImg 是否生成压缩图
	 */
	public List<UploadResultBean> uploadSomeAndSync(Integer scaleImgWidth, Integer scaleImgHeight, String scaleImgPath,
			boolean generateScaleImg) {
		List<UploadResultBean> uploadResultBeans = new ArrayList<UploadResultBean>();
		try {
			// upload() throws before returning if any file fails its checks, so in that case the
			// list holds only the error bean added in the catch.
			List<String> adImageUrls = this.upload();
			for (String adImageUrl : adImageUrls) {
				UploadResultBean uploadResultBean = new UploadResultBean();
				uploadResultBeans.add(uploadResultBean);
				if (adImageUrl == null || adImageUrl.length() == 0) {
					uploadResultBean.setSuccess(false);
				} else {
					String absolutePath = request.getSession().getServletContext().getRealPath("/") + adImageUrl;
					this.uploadAndSync(absolutePath);
					uploadResultBean.setSuccess(true);
					uploadResultBean.setAdImageUrl(this.getDomain() + adImageUrl);
					if (generateScaleImg) {// 生成缩略图
						int w = scaleImgWidth != null && scaleImgWidth > 0 ? scaleImgWidth : 30;
						int h = scaleImgHeight != null && scaleImgHeight > 0 ? scaleImgHeight : 30;
						Path path = FileSystems.getDefault().getPath(absolutePath);
						String originalFileName = path.subpath(path.getNameCount() - 1, path.getNameCount())
								.toString();
						String scaleImgName = originalFileName.substring(0, originalFileName.lastIndexOf("."))
								+ "_scale_" + w + "X" + h;
						String suffix = originalFileName.substring(originalFileName.lastIndexOf("."));
						// The parameter is reassigned inside the loop, but every iteration
						// computes the same value, so later files use the same directory.
						scaleImgPath = Objects.toString(scaleImgPath, imgSrc);
						if (!scaleImgPath.startsWith("/")) {
							scaleImgPath = "/" + scaleImgPath;
						}
						String localScaleImgPath = request.getSession().getServletContext().getRealPath("/")
								+ scaleImgPath;
						String scalePath = ImageUtils.getInstance().read(path.toString()).autoScale(w, h,
								localScaleImgPath, scaleImgName);

						uploadResultBean
								.setScaleImageUrl(this.getDomain() + scaleImgPath + "/" + scaleImgName + suffix);
						this.uploadAndSync(scalePath);
						/**
						 * 删除压缩图
						 */
						Files.deleteIfExists(Paths.get(scalePath));
					}
					/**
					 * 删除本地上传的文件
					 */
					Files.deleteIfExists(Paths.get(absolutePath));
				}
			}

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			UploadResultBean errBean = new UploadResultBean();
			errBean.setErrorMsg(e.getMessage());
			errBean.setSuccess(false);
			uploadResultBeans.add(errBean);
		}
		return uploadResultBeans;
	}

	private String getDomain() {
		// LAN endpoint by default; when oss.debug parses as true (ignoring case) the WAN endpoint
		// is used instead.
		String domain = ConfigPropertiesUtil.getValue("oss.LAN_ENDPOINT");
		if (ConfigPropertiesUtil.getValue("oss.debug") != null
				&& Boolean.valueOf(ConfigPropertiesUtil.getValue("oss.debug"))) {
			domain = ConfigPropertiesUtil.getValue("oss.WAN_ENDPOINT");
		}
		return domain;
	}

	/**
	 * 上传
	 * 
	 * @throws Exception
	 */
	public List<String> upload() throws Exception {
		String savePath = "";

		String errorMsg = "";
		try {
			// Web root real path plus "/bizCode/", e.g. "<root>/ad/" for bizCode "ad"; any failure
			// here is reported as a generic directory error.
			savePath = this.getAbsoluteRootDirectoryOfUploadedAssets(request) + "/" + bizCode + "/";
		} catch (Exception e) {
			errorMsg = "获取目录失败。";
			throw new Exception(errorMsg);
		}
		// The uploadTemp subdirectory is created and checked for write access, while the files
		// themselves are written to savePath.
		File directory = new File(savePath + "uploadTemp");
		if (!directory.exists()) {
			directory.mkdirs();
		}
		if (!directory.canWrite()) {
			errorMsg = "上传目录没有写权限。";
			throw new Exception(errorMsg);
		}
		List<String> imgSrcs = new ArrayList<String>();

		// Files are checked and written one at a time, so a rejected later file leaves earlier
		// ones on disk and the method throws instead of returning their paths.
		for (MultipartFile imageFile : imageFiles) {
			String fileName = imageFile.getOriginalFilename();
			long fileSize = imageFile.getSize();
			// 检查扩展名
			HashMap<String, String> extMap = this.getKindEditorExtMap();
			// Text after the last dot, lowercased; with no dot the whole name is taken, which
			// fails the check unless it equals an allowed extension.
			String fileExt = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
			// Only the "image" list is checked here; the other entries of the map are not read
			// anywhere in this class.
			if (!Arrays.asList(extMap.get("image").split(",")).contains(fileExt)) {
				errorMsg = "上传文件扩展名是不允许的扩展名。只允许" + extMap.get("image") + "格式。";
				throw new Exception(errorMsg);
			}
			// 检查文件
			if (fileSize / 1024 > maxSize) {
				errorMsg = "上传文件大小超过限止。" + fileName;
				throw new Exception(errorMsg);
			}
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
			// Timestamp to the second, an underscore, a random number from 0 to 999 and the
			// extension, in the form "yyyyMMddHHmmss_417.jpg".
			String newFileName = df.format(new Date()) + "_" + new Random().nextInt(1000) + "." + fileExt;

			try {
				byte[] bytes = imageFile.getBytes();
				FileOutputStream fos = new FileOutputStream(savePath + newFileName);
				fos.write(bytes);
				fos.close();
				// The list gets the web-relative path ("/bizCode/name"), not the disk path.
				imgSrcs.add(imgSrc + "/" + newFileName);
			} catch (IllegalStateException e) {
				throw new Exception("上传异常。" + fileName);
			} catch (IOException e) {
				throw new Exception("文件保存失败。" + fileName);
			}
		}
		return imgSrcs;
	}

	private HashMap<String, String> getKindEditorExtMap() {
		HashMap<String, String> extMap = new HashMap<String, String>();
		extMap.put("image", "gif,jpg,jpeg,png,bmp");
		extMap.put("flash", "swf,flv");
		extMap.put("media", "swf,flv,mp3,wav,wma,wmv,mid,avi,mpg,asf,rm,rmvb");
		extMap.put("file", "doc,docx,xls,xlsx,ppt,htm,html,txt,zip,rar,gz,bz2");
		return extMap;
	}

	private String getAbsoluteRootDirectoryOfUploadedAssets(HttpServletRequest request) throws Exception {
		return request.getSession().getServletContext().getRealPath("/");
	}

	public String uploadAndSync(String imageUrl) throws Exception {
		// Takes everything after the first occurrence of bizCode plus one separator character: for
		// bizCode "ad" and "/srv/web/ad/x_1.png" the name is "x_1.png" and the key "ad/x_1.png".
		// An earlier occurrence of bizCode in the path moves the cut.
		String imageName = imageUrl.substring(imageUrl.indexOf(bizCode) + bizCode.length() + 1);
		// The content type sent is always PNG, whatever the file's extension.
		String ossKey = bizCode + "/" + imageName;
		/**
		 * 上传到阿里云的OSS
		 */
		return HQOSSClient.uploadFile(PathTransferUtil.clearSlashAtBeginning(ossKey), imageUrl,
				HQOSSClient.ContentType.PNG);
	}

	public String uploadPrivateFileAndSync(MultipartFile multipartFile, String imageUrl, String prefix)
			throws Exception {
		// imageUrl is used as the key suffix as given; the bytes come from the multipart stream,
		// not from disk, and the content type is picked from prefix.
		String ossKey = bizCode + "/" + imageUrl;
		InputStream inputStream = multipartFile.getInputStream();
		/**
		 * 上传到阿里云的OSS
		 */
		return HQOSSClient.uploadPrivateFile(PathTransferUtil.clearSlashAtBeginning(ossKey), inputStream,
				HQOSSClient.getImageContentTypeByPrefix(prefix));
	}

	/**
	 * 删除文件
	 * 
	 * @param filePaths
	 */
	public static boolean delFile(String... filePaths) {
		List<String> keys = new ArrayList<String>();
		for (String filePath : filePaths) {
			String key = filePath;
			String searchKey = ".aliyuncs.com/";
			if (filePath.toLowerCase().matches("https?://.*") && filePath.contains(searchKey)) {
				key = filePath.substring(filePath.indexOf(searchKey) + searchKey.length(),
						!filePath.contains("@") 
						? (!filePath.contains("?") ? filePath.length() : filePath.indexOf("?"))
								: filePath.indexOf("@"));
			}
			keys.add(PathTransferUtil.clearSlashAtBeginning(key));
		}
		return HQOSSClient.delFile(keys.toArray());
	}

	/**
	 * 上传文件到私有目录下面
	 * 
	 * @throws Exception
	 */
	public String uploadFileToPrivate() throws Exception {
		// Only the first multipart file is sent, and only the size limit is checked here, not the
		// extension.
		if (null == imageFiles || imageFiles.length == 0) {
			throw new NullPointerException("imageFiles is empty");
		}
		MultipartFile imageFile = imageFiles[0];
		String fileName = imageFile.getOriginalFilename();
		String time = String.valueOf(new Date().getTime());
		// The key uses the platform's File.separator and keeps the client's original name after a
		// millisecond timestamp.
		String key = bizCode + File.separator + time + "-" + fileName;
		long fileSize = imageFile.getSize();
		// 检查文件
		if (fileSize / 1024 > maxSize) {
			throw new Exception("上传文件大小超过限止。" + fileName);
		}
		// Names ending in "3gp" are sent as V_3GP, everything else as PNG.
		HQOSSClient.ContentType contentType = fileName.toLowerCase().endsWith("3gp") ? HQOSSClient.ContentType.V_3GP
				: HQOSSClient.ContentType.PNG;
		return HQOSSClient.uploadPrivateFile(key, imageFile.getInputStream(), contentType);
	}

	/**
	 * 上传单个文件
	 * 
	 * @param metadata
	 * @throws Exception
	 */
	public String uploadOneLocalFileToOss(ObjectMetadata metadata) throws Exception {
		return this.uploadMultiLocalFilesToOss(metadata).get(0);
	}

	/**
	 * 上传本地文件
	 * 
	 * @param metadata
	 * @throws Exception
	 */
	public List<String> uploadMultiLocalFilesToOss(ObjectMetadata metadata) throws Exception {
		List<String> filePaths = new ArrayList<String>();
		File tempDirectory = null;
		// Multipart input takes precedence over the request-free constructor's paths, and only the
		// first multipart file is used.
		if (null != imageFiles && imageFiles.length != 0) {
			MultipartFile imageFile = imageFiles[0];
			// 上传内容先存入临时目录，客户端给出的文件名只用作文件名
			tempDirectory = Files.createTempDirectory("upload").toFile();
			// getFileName keeps only the text after the last platform separator, so the file is
			// created directly inside the temp directory.
			File tempFile = new File(tempDirectory, this.getFileName(imageFile.getOriginalFilename()));
			imageFile.transferTo(tempFile);
			filePaths.add(tempFile.getPath());
		} else if (this.filePaths != null && this.filePaths.length > 0) {
			filePaths = Arrays.asList(this.filePaths);
		}
		if (filePaths.size() == 0) {
			throw new NullPointerException("imageFiles is empty");
		}
		// The HashSet drops duplicate paths, and the upload order then follows hash order, not
		// input order.
		Set<String> validFilePaths = new HashSet<String>();
		// Every file is size-checked before any upload starts, so one oversized file aborts the
		// whole batch with nothing sent.
		for (String filePath : filePaths) {
			String fileName = this.getFileName(filePath);
			// 检查文件
			byte[] bytes = Files.readAllBytes(Paths.get(filePath));
			long fileSizeKB = bytes.length / 1024;
			if (fileSizeKB > maxSize) {
				throw new Exception("上传文件大小超过限止。" + fileName);
			}
			validFilePaths.add(filePath);
		}
		List<String> result = new ArrayList<String>();
		for (String filePath : validFilePaths) {
			String fileName = this.getFileName(filePath);
			String time = String.valueOf(new Date().getTime());
			String key = bizCode + File.separator + time + "-" + fileName;
			HQOSSClient.ContentType contentType = fileName.toLowerCase().endsWith("3gp")
					? HQOSSClient.ContentType.V_3GP
					: HQOSSClient.ContentType.PNG;
			// One metadata object serves all files; its length and type are overwritten before
			// each upload.
			if (metadata == null) {
				metadata = new ObjectMetadata();
			}
			InputStream inputStream = Files.newInputStream(Paths.get(filePath));
			metadata.setContentLength(inputStream.available());
			metadata.setContentType(contentType.value);
			String path = HQOSSClient.uploadPrivateFile(key, inputStream, metadata);
			result.add(path);
		}
		// Removes the temp copy made for a multipart upload; when local paths were used,
		// tempDirectory is still null.
		FileSystemUtils.deleteRecursively(tempDirectory);
		return result;
	}

	/**
	 * 取路径中的文件名（按系统路径分隔符）
	 * 
	 * @param filePath
	 */
	private String getFileName(String filePath) {
		// Splits on File.separator only, so on a system using "/" a name containing a backslash is
		// returned whole.
		return filePath.contains(File.separator) ? filePath.substring(filePath.lastIndexOf(File.separator) + 1)
				: filePath;
	}
	
}
