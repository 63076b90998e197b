/*
 * Turns objects into JSON text with Jackson, keeping one ObjectMapper per inclusion rule so each
 * mapper is built once and then shared by all threads.
 */
package cn.quanoza.base.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * JSON工具类
 *
 */
public class JsonUtil {
	private static final Map<JsonInclude.Include, ObjectMapper> MAPPERS = new ConcurrentHashMap<JsonInclude.Include, ObjectMapper>();

	public static String dump(Object value) {
		// ALWAYS writes every property, nulls included.
		return dump(value, JsonInclude.Include.ALWAYS);
	}

	public static String dump(Object value, JsonInclude.Include include) {
		try {
			// computeIfAbsent on the ConcurrentHashMap builds at most one mapper per Include
			// value, and configures it before it is stored for others to use.
			return MAPPERS.computeIfAbsent(include, i -> new ObjectMapper().setSerializationInclusion(i))
					.writeValueAsString(value);
		} catch (JsonProcessingException e) {
			// Serialization errors come out as an unchecked IllegalArgumentException, so callers
			// need no try block.
			throw new IllegalArgumentException(e);
		}
	}
}
