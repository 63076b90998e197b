/*
 * Exercises AjaxUploadImage, HQOSSClient, ImageUtils and PathTransferUtil end to end against an
 * HTTP server that answers for the OSS hosts. Each upload is checked by fetching the stored object
 * back over HTTP and comparing its bytes, image size or content type. Every test gets a fresh
 * temporary folder as the web root of a mock servlet context, and the upload code writes its local
 * files there. Upload answers are script tags that call a function in the parent window with a
 * JSON array, and callBackResults unwraps them.
 */
package cn.quanoza.base.web.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.quanoza.base.web.util.HQOSSClient;
import cn.quanoza.base.web.util.PathTransferUtil;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.mock.web.MockMultipartHttpServletRequest;
import org.springframework.mock.web.MockServletContext;
import org.springframework.util.StreamUtils;

/**
 * 通过 stubs/OssServer 替身运行的存储任务
 */
public class StorageJobsTest {
	/**
	 * Host of the public bucket; tests build an object's address by appending its key to this.
	 */
	private static final String PUBLIC_URL = "http://quanoza.oss-cn-qingdao-internal.aliyuncs.com/";

	@Rule
	public TemporaryFolder webRoot = new TemporaryFolder();

	private MockMultipartHttpServletRequest request;

	@Before
	public void setUp() {
		// The resource base is the temporary folder, so the real paths the upload code asks for
		// resolve inside it and are thrown away after each test.
		request = new MockMultipartHttpServletRequest(
				new MockServletContext(webRoot.getRoot().toURI().toString(), new DefaultResourceLoader()));
	}

	/**
	 * Encodes a blank RGB image of the given size as PNG, which gives real image bytes with known
	 * dimensions.
	 */
	private static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	private static HttpURLConnection open(String url) throws Exception {
		return (HttpURLConnection) new URL(url).openConnection();
	}

	private static byte[] fetch(String url) throws Exception {
		try (InputStream in = open(url).getInputStream()) {
			return StreamUtils.copyToByteArray(in);
		}
	}

	private static BufferedImage fetchImage(String url) throws Exception {
		return ImageIO.read(new ByteArrayInputStream(fetch(url)));
	}

	/**
	 * Cuts off the fixed prefix and the closing ")</script>" and parses the rest as JSON; if the
	 * answer has a different shape, the assertion message shows all of it.
	 */
	private JsonNode callBackResults(String answer, String prefix) throws Exception {
		assertTrue(answer, answer.startsWith(prefix) && answer.endsWith(")</script>"));
		return new ObjectMapper().readTree(answer.substring(prefix.length(), answer.length() - ")</script>".length()));
	}

	@Test
	public void multiUploadStoresImagesAndThumbnailsAndCallsBack() throws Exception {
		byte[] wide = png(100, 60);
		byte[] tall = png(60, 100);
		request.addParameter("callBack", "shown");
		request.addParameter("mediaName", "banner");
		MockMultipartFile[] files = { new MockMultipartFile("f", "wide.png", "image/png", wide),
				new MockMultipartFile("f", "tall.PNG", "image/png", tall) };

		// maxSize 1 is in KB, since the refusal test turns away a 3 KB file at 2, and a blank PNG
		// this small stays under it; ads names both the key folder and the local folder, and 50x40
		// is the thumbnail box.
		String answer = new AjaxUploadImage(request, files, 1, "ads").uploadMultiAndCallBackWithScale(50, 40);

		// The function name is the callBack and mediaName parameters joined by an underscore.
		JsonNode results = callBackResults(answer, "<script>window.parent.shown_banner(");
		assertEquals(2, results.size());
		assertArrayEquals(wide, fetch(results.get(0).get("adImageUrl").asText()));
		assertArrayEquals(tall, fetch(results.get(1).get("adImageUrl").asText()));
		BufferedImage wideScale = fetchImage(results.get(0).get("scaleImageUrl").asText());
		BufferedImage tallScale = fetchImage(results.get(1).get("scaleImageUrl").asText());
		// Thumbnails keep their aspect ratio inside the 50x40 box: 100x60 is scaled by min(50/100,
		// 40/60) = 0.5 to 50x30, and 60x100 by min(50/60, 40/100) = 0.4 to 24x40.
		assertEquals("50x30", wideScale.getWidth() + "x" + wideScale.getHeight());
		assertEquals("24x40", tallScale.getWidth() + "x" + tallScale.getHeight());
		// Local copies written during the upload are removed once stored, so only their temp
		// folder is left under ads.
		assertEquals(1, new File(webRoot.getRoot(), "ads").list().length); // 只剩 uploadTemp
	}

	@Test
	public void multiUploadRefusesOtherTypesAndLargeFiles() throws Exception {
		MockMultipartFile text = new MockMultipartFile("f", "notes.txt", "text/plain", "hi".getBytes());
		MockMultipartFile large = new MockMultipartFile("f", "large.png", "image/png", new byte[3 * 1024]);
		// Each file triggers one refusal: a wrong extension, 3 KB against a 2 KB limit, and .png
		// bytes that do not decode as an image.
		MockMultipartFile notImage = new MockMultipartFile("f", "text.png", "image/png", "hi".getBytes());

		Object[][] cases = { { text, "只允许gif,jpg,jpeg,png,bmp格式" }, { large, "上传文件大小超过限止。large.png" },
				{ notImage, "不是可识别的图片" } };
		for (Object[] refused : cases) {
			// The request sets neither callBack nor mediaName, and the expected function name is
			// then null__.
			JsonNode results = callBackResults(new AjaxUploadImage(request, (MockMultipartFile) refused[0], 2, "ads")
					.uploadMultiAndCallBackWithScale(null), "<script>window.parent.null__(");
			// Only the last entry of the answer array is checked.
			JsonNode result = results.get(results.size() - 1);
			assertFalse(result.get("success").asBoolean());
			assertTrue(result.get("errorMsg").asText(), result.get("errorMsg").asText().contains((String) refused[1]));
		}
	}

	@Test
	public void uploadAndSyncStoresTheThumbnailInItsFolder() throws Exception {
		byte[] image = png(60, 60);
		// A limit of 100000 is far above this file's size, so this test covers the scaling and the
		// thumbnail folder rather than the size check.
		AjaxUploadImage upload = new AjaxUploadImage(request, new MockMultipartFile("f", "a.jpg", "image/jpeg", image),
				100000, "ads");

		UploadResultBean bean = upload.uploadAndSync(30, 30, "ads/thumbs", true);

		assertTrue(bean.isSuccess());
		assertArrayEquals(image, fetch(bean.getAdImageUrl()));
		// The thumbnail key starts with the folder passed to uploadAndSync, not with the ads
		// business code.
		assertTrue(bean.getScaleImageUrl(), bean.getScaleImageUrl().startsWith(PUBLIC_URL + "ads/thumbs/"));
		// A 60x60 image fitted into 30x30 is expected to come out 30 pixels wide.
		assertEquals(30, fetchImage(bean.getScaleImageUrl()).getWidth());
	}

	@Test
	public void privateFilesAreReadBackAndSignedUrlsExpire() throws Exception {
		byte[] body = png(10, 10);
		MockMultipartFile file = new MockMultipartFile("f", "id card.png", "image/png", body);
		AjaxUploadImage upload = new AjaxUploadImage(request, file, 1, "ids");
		String privateUrl = "http://hq-internal.oss-cn-qingdao-internal.aliyuncs.com/";

		// Three different upload calls must each store the same bytes under ids/ on the private
		// bucket host; the file name with a space and the x.gif name and type given to the second
		// call do not change the stored body.
		for (String url : new String[] { upload.uploadFileToPrivate(), upload.uploadPrivateFileAndSync(file, "x.gif", "gif"),
				upload.uploadOneLocalFileToOss(null) }) {
			assertTrue(url, url.startsWith(privateUrl + "ids/"));
			// The object key is whatever follows the host in the returned URL.
			String key = url.substring(privateUrl.length());
			try (InputStream in = HQOSSClient.downloadPrivateFile(key)) {
				assertArrayEquals(body, StreamUtils.copyToByteArray(in));
			}
			// A signed URL with lifetime 3600000 reads the object, while one with -60000 already
			// has an expiry in the past and gets 403.
			assertArrayEquals(body, fetch(HQOSSClient.generateSignUrl(key, 3600000L)));
			assertEquals(403, open(HQOSSClient.generateSignUrl(key, -60000L)).getResponseCode());
		}
	}

	@Test
	public void localFilesGoToThePrivateBucketUnderTheSizeLimit() throws Exception {
		File small = webRoot.newFile("small.png");
		File large = webRoot.newFile("large.3gp");
		Files.write(small.toPath(), png(5, 5));
		Files.write(large.toPath(), new byte[3 * 1024]);

		// Under a 2 KB limit the 5x5 PNG is accepted, and the single URL's key starts at local/.
		List<String> urls = new AjaxUploadImage(2, "local", small.getPath()).uploadMultiLocalFilesToOss(null);

		assertEquals(1, urls.size());
		try (InputStream in = HQOSSClient.downloadPrivateFile(urls.get(0).substring(urls.get(0).indexOf("local/")))) {
			assertArrayEquals(png(5, 5), StreamUtils.copyToByteArray(in));
		}
		try {
			// Adding the 3 KB file makes the whole call throw instead of skipping it, with a
			// message that ends in that file's name.
			new AjaxUploadImage(2, "local", small.getPath(), large.getPath()).uploadMultiLocalFilesToOss(null);
			fail("a file over maxSize KB was uploaded");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("large.3gp"));
		}
	}

	@Test
	public void delFileRemovesByUrlOrKey() throws Exception {
		File css = webRoot.newFile("site.css");
		HQOSSClient.uploadFile("del/a.css", css.getPath(), HQOSSClient.ContentType.CSS);
		HQOSSClient.uploadFile("del/b.css", css.getPath(), HQOSSClient.ContentType.CSS);

		// delFile accepts both a full URL with a query string and a key with a leading slash,
		// deletes both, and returns true.
		assertTrue(AjaxUploadImage.delFile(PUBLIC_URL + "del/a.css?x=1", "/del/b.css"));

		// A 404 on each object confirms that both deletions reached the server.
		assertEquals(404, open(PUBLIC_URL + "del/a.css").getResponseCode());
		assertEquals(404, open(PUBLIC_URL + "del/b.css").getResponseCode());
		// Called with no arguments, delFile returns false.
		assertFalse(AjaxUploadImage.delFile());
	}

	@Test
	public void staticAssetsAreStoredUnderTheirFolders() throws Exception {
		File asset = webRoot.newFile("asset");
		Files.write(asset.toPath(), "body {}".getBytes());
		HQOSSClient.uploadPrivateFile("ids/a.css", new ByteArrayInputStream(new byte[1]), HQOSSClient.ContentType.CSS);
		String[] urls = { HQOSSClient.AddImageFile("logo.png", asset.getPath()),
				HQOSSClient.AddCSSFile("site.css", asset.getPath()), HQOSSClient.AddJSFile("site.js", asset.getPath()) };

		// Each helper returns the stored key rather than a URL, puts the file under the folder for
		// its kind below source/, and stores the matching content type.
		String[][] expected = { { "source/images/logo.png", "image/png" }, { "source/css/site.css", "text/css" },
				{ "source/javascripts/site.js", "application/x-javascript" } };
		for (int i = 0; i < expected.length; i++) {
			String[] stored = expected[i];
			assertEquals(stored[0], urls[i]);
			HttpURLConnection connection = open(PUBLIC_URL + stored[0]);
			assertEquals(stored[1], connection.getContentType());
			assertArrayEquals("body {}".getBytes(), StreamUtils.copyToByteArray(connection.getInputStream()));
		}
	}

	@Test
	public void eachImageUtilsScalesTheImageItRead() throws Exception {
		File wide = webRoot.newFile("wide.png");
		File tall = webRoot.newFile("tall.png");
		Files.write(wide.toPath(), png(100, 50));
		Files.write(tall.toPath(), png(50, 100));

		// getInstance must hand out separate objects, so reading the tall image second must not
		// change what the first one scales: 100x50 fitted into 40x40 is scaled by 0.4, giving
		// height 20.
		ImageUtils first = ImageUtils.getInstance().read(wide.getPath());
		ImageUtils.getInstance().read(tall.getPath());

		assertEquals(20, ImageIO.read(new File(first.autoScale(40, 40, null, "scaled"))).getHeight());
	}

	@Test
	public void pathAndContentTypeRules() throws Exception {
		// The expected result is the web root path followed straight away by a second part, with
		// no separator between them.
		assertEquals(webRoot.getRoot().getPath() + "http://quanoza.",
				PathTransferUtil.getAbsoluteRootOfParentDirectory(request, "oss.LAN_ENDPOINT", "oss-cn-qingdao"));
		// Only one leading slash is removed, so //a/b keeps one, and a path without a leading
		// slash comes back unchanged.
		assertEquals("/a/b", PathTransferUtil.clearSlashAtBeginning("//a/b"));
		assertEquals("a/b", PathTransferUtil.clearSlashAtBeginning("a/b"));
		assertEquals(HQOSSClient.ContentType.GIF, HQOSSClient.getImageContentTypeByPrefix("gif"));
		// An uppercase PNG prefix is expected to give the JPEG type.
		assertEquals(HQOSSClient.ContentType.JPEG, HQOSSClient.getImageContentTypeByPrefix("PNG"));
	}
}
