package com.esri.webview;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

public class JsonConverter {

	/**
	 * One mapper is shared by all calls. It is thread-safe only while its configuration is not
	 * changed after first use.
	 */
	static ObjectMapper objectMapper = getDefaultObjectMapper();

	/**
	 * Plain defaults apply, so unknown JSON properties make deserialization fail.
	 */
	private static ObjectMapper getDefaultObjectMapper() {
		ObjectMapper defaultObjectMapper = new ObjectMapper();
		// RpcMessage's subtypes are found by class name. In OSGi only this plug-in's loader sees them.
		defaultObjectMapper.setTypeFactory(
				defaultObjectMapper.getTypeFactory().withClassLoader(JsonConverter.class.getClassLoader()));

		return defaultObjectMapper;
	}

	/**
	 * Converts a java object to a JSON string.
	 *
	 * @param pojo
	 *            The java object.
	 * @return The JSON string.
	 * @throws JsonProcessingException
	 */
	public static String serializeJavaObjectToJson(Object pojo) throws JsonProcessingException {
		// A null object serializes to the text null.
		return objectMapper.writeValueAsString(pojo);
	}

	/**
	 * Converts JSON to java object.
	 *
	 * @param json
	 *            The JSON string.
	 * @param pojoClass
	 *            The object Class.
	 * @return The java object.
	 * @throws IOException
	 * @throws JsonMappingException
	 * @throws JsonParseException
	 */
	public static <T> T deserializeJsonToJavaObject(String json, Class<T> pojoClass)
			throws IOException, JsonParseException, JsonMappingException {
		return objectMapper.readValue(json, pojoClass);
	}

	/**
	 * Converts JSON to java object.
	 *
	 * @param json
	 *            The JSON string as a reader.
	 * @param pojoClass
	 *            The object Class.
	 * @return The java object.
	 * @throws IOException
	 * @throws JsonMappingException
	 * @throws JsonParseException
	 */
	public static <T> T deserializeJsonToJavaObject(Reader json, Class<T> pojoClass)
			throws IOException, JsonParseException, JsonMappingException {
		return objectMapper.readValue(json, pojoClass);
	}

	/**
	 * Converts JSON to java object.
	 *
	 * @param json
	 *            The JSON string as a InputStream.
	 * @param pojoClass
	 *            The object Class.
	 * @return The java object.
	 * @throws IOException
	 * @throws JsonMappingException
	 * @throws JsonParseException
	 */
	public static <T> T deserializeJsonToJavaObject(InputStream json, Class<T> pojoClass)
			throws IOException, JsonParseException, JsonMappingException {
		return objectMapper.readValue(json, pojoClass);
	}

	/**
	 * Converts a generic object into a pojo
	 *
	 * @param from
	 *            Object to convert
	 * @param toValueType
	 *            pojo class
	 * @return The converted object.
	 */
	public static <T> T convertToJavaClass(Object from, Class<T> toValueType) {
		// Turns decoded JSON values into declared parameter types, e.g. Integer 3 into 3.0 for a
		// double. A value that cannot be converted raises IllegalArgumentException.
		return objectMapper.convertValue(from, toValueType);
	}


}
