/*
 * Loads one image file, scales it to fit a box while keeping its aspect ratio, and writes the
 * result as a JPEG. read must come before any scale call, and each resize releases the loaded
 * image, so an instance serves one read and one scale.
 */
package cn.quanoza.base.web.upload;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 图片缩放工具类
 * 
 */
public final class ImageUtils {
	private final Logger log = LoggerFactory.getLogger(this.getClass());
	private Image img;
	private int width;
	private int height;
	private File file;
	private String suffix;

	private ImageUtils() {

	}

	/**
	 * 获得新的实例对象，各次读取与缩放互不影响
	 */
	public static ImageUtils getInstance() {
		return new ImageUtils();
	}

	/**
	 * 读取图片
	 * 
	 * @param fileName
	 * @throws IOException 读取失败或不是可识别的图片
	 */
	public ImageUtils read(String fileName) throws IOException {
		try {
			// The suffix keeps its dot and is later appended to a custom output name.
			suffix = fileName.substring(fileName.lastIndexOf("."));
			file = new File(fileName);
			this.img = ImageIO.read(file);
			if (img == null) {
				throw new IOException("不是可识别的图片：" + file.getName());
			}
			this.width = img.getWidth(null); // 得到源图宽
			this.height = img.getHeight(null); // 得到源图高
		} catch (IOException e) {
			log.error("即将要对图片进行压缩时出错了！", e);
			throw e;
		}
		return this;
	}

	/**
	 * 根据参数先按高或宽缩放
	 * 
	 * @param w
	 * @param h
	 * @param path
	 * @param name
	 * @throws IOException
	 */
	public String autoScale(int w, int h, String path, String name) throws IOException {
		// Cross-multiplying compares aspect ratios without division: a 400x200 image in a 30x30
		// box has 400*30 > 30*200, so it scales by width to 30x15 (200*30/400).
		if (this.width * h > w * this.height) {
			return this.scaleByWidth(w, path, name);
		} else {
			return this.scaleByHeight(h, path, name);
		}
	}

	/**
	 * 按宽度缩放
	 * 
	 * @param w
	 * @param path
	 * @param name
	 * @throws IOException
	 */
	public String scaleByWidth(int w, String path, String name) throws IOException {
		// 计算比例
		int h = this.height * w / this.width;
		return this.resize(w, h, path, name);
	}

	/**
	 * 按高度缩放
	 * 
	 * @param h
	 * @param path
	 * @param name
	 * @throws IOException
	 */
	public String scaleByHeight(int h, String path, String name) throws IOException {
		int w = this.width * h / this.height;
		return this.resize(w, h, path, name);
	}

	/**
	 * 自定义宽高
	 * 
	 * @param w
	 * @param h
	 * @param path
	 * @param name
	 * @throws IOException
	 */
	private String resize(int w, int h, String path, String name) throws IOException {
		// A blank path means the source's directory and a blank name the source's name, so with
		// both blank the output overwrites the source file.
		if (StringUtils.isBlank(path)) {
			path = this.file.getParent();
		} else {
			File filePath = new File(path);
			if (!filePath.exists()) {
				filePath.mkdirs();
			}
		}
		if (StringUtils.isBlank(name)) {
			name = this.file.getName();
		} else {
			name += this.suffix;
		}
		// Output is always TYPE_INT_RGB written in JPEG format, even when the kept suffix names
		// another format.
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		image.getGraphics().drawImage(img, 0, 0, w, h, null);
		File file = new File(path, name);
		try {
			try (FileOutputStream out = new FileOutputStream(file)) {
				ImageIO.write(image, "JPEG", out);
			}
			return file.getPath();
		} finally {
			this.img = null;
		}
	}

}
