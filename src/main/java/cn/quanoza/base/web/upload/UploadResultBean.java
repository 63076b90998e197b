/*
 * Carries the outcome of one upload: whether it succeeded, the public URLs of the stored image and
 * its thumbnail, and the error message on failure; unset URLs are left out of the JSON that
 * uploadMultiAndSync builds.
 */
package cn.quanoza.base.web.upload;

/**
 * 上传后的结构实体
 *
 */
public class UploadResultBean {
	
	private boolean success;
	
	private String adImageUrl;
	
	private String scaleImageUrl;
	
	private String errorMsg;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getAdImageUrl() {
		return adImageUrl;
	}

	public void setAdImageUrl(String adImageUrl) {
		this.adImageUrl = adImageUrl;
	}

	public String getScaleImageUrl() {
		return scaleImageUrl;
	}

	public void setScaleImageUrl(String scaleImageUrl) {
		this.scaleImageUrl = scaleImageUrl;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
	
}
