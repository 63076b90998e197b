/*
 * Demo endpoints that pass uploaded files to AjaxUploadImage under the photos business code and
 * log each call through SystemLogService with no user. Public uploads answer with the callback
 * script, private uploads with a signed link, and deletions with true or false as text.
 */
package cn.quanoza.example;

import cn.quanoza.base.web.service.SystemLogService;
import cn.quanoza.base.web.upload.AjaxUploadImage;
import cn.quanoza.base.web.util.HQOSSClient;
import cn.quanoza.base.web.util.PathTransferUtil;

import java.net.URL;
import java.util.Collections;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
public class ExampleController {
	/**
	 * Passed as AjaxUploadImage's maxSize. The storage tests refuse a 3 KB file at a limit of 2,
	 * so this value allows about 5 MB.
	 */
	private static final long MAX_SIZE = 5 * 1024;
	private static final String BIZ_CODE = "photos";

	@Inject
	private SystemLogService systemLogService;

	/**
	 * The answer is a script tag meant to run in a frame and call a function in its parent window,
	 * which is why it is served as HTML.
	 */
	@PostMapping(value = "/upload", produces = "text/html;charset=UTF-8")
	@ResponseBody
	public String upload(HttpServletRequest request, @RequestParam("files") MultipartFile[] files,
			@RequestParam(value = "w", required = false) Integer w,
			@RequestParam(value = "h", required = false) Integer h) {
		String script = new AjaxUploadImage(request, files, MAX_SIZE, BIZ_CODE).uploadMultiAndCallBackWithScale(w, h);
		// The log is written after the upload, so its data column records the exact script sent
		// back.
		systemLogService.log(request, null, "upload", Collections.singletonMap("answer", script));
		return script;
	}

	@PostMapping(value = "/private", produces = "text/plain;charset=UTF-8")
	@ResponseBody
	public String uploadPrivate(HttpServletRequest request, @RequestParam("files") MultipartFile[] files)
			throws Exception {
		String url = new AjaxUploadImage(request, files, MAX_SIZE, BIZ_CODE).uploadFileToPrivate();
		systemLogService.log(request, null, "private", Collections.singletonMap("url", url));
		// The object key is the stored URL's path without its leading slash, so /photos/x.png
		// becomes photos/x.png; the signed link uses the same 3600000 lifetime the storage tests
		// show working.
		return HQOSSClient.generateSignUrl(PathTransferUtil.clearSlashAtBeginning(new URL(url).getPath()), 3600000L);
	}

	@PostMapping(value = "/delete", produces = "text/plain;charset=UTF-8")
	@ResponseBody
	public String delete(HttpServletRequest request, @RequestParam("urls") String[] urls) {
		boolean deleted = AjaxUploadImage.delFile(urls);
		// The urls array is logged as received, and the deletion result is only returned, not
		// logged.
		systemLogService.log(request, null, "delete", Collections.singletonMap("urls", urls));
		return String.valueOf(deleted);
	}
}
