/*
 * Loads config.properties from the class path once, when the class is first used, and answers
 * lookups by key from that copy; a read error fails class initialization with
 * ExceptionInInitializerError.
 */
package cn.quanoza.base.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 读取类路径上 config.properties 的配置
 *
 */
public class ConfigPropertiesUtil {
	private static final Properties PROPERTIES = new Properties();

	static {
		try (InputStream input = ConfigPropertiesUtil.class.getClassLoader().getResourceAsStream("config.properties")) {
			PROPERTIES.load(input);
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * @param key 配置名
	 * @return 配置值，没有该配置时返回null
	 */
	public static String getValue(String key) {
		return PROPERTIES.getProperty(key);
	}
}
