package cn.quanoza.base.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON工具类
 *
 */
public class JsonUtil {

	public static String dump(Object value) {
		return dump(value, JsonInclude.Include.ALWAYS);
	}

	public static String dump(Object value, JsonInclude.Include include) {
		try {
			return new ObjectMapper().setSerializationInclusion(include).writeValueAsString(value);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
