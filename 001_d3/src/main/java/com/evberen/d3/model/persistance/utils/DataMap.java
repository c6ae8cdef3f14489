/*
 * Insertion-ordered, string-keyed map for persisted data. Plain properties sit at the top level,
 * and a nested map under the "metadata" key holds bookkeeping such as the record's class name.
 * Reads are unchecked casts to whatever type the caller assigns, so a mismatch surfaces as a
 * ClassCastException at the call site.
 */
package com.evberen.d3.model.persistance.utils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataMap extends LinkedHashMap<String, Object> {
	private static final Logger LOGGER = LoggerFactory.getLogger(DataMap.class);

	private static final String METADATA_ELEMENT_NAME = "metadata";

	@SuppressWarnings("unchecked")
	public <K> K loadProperty(String key) {
		K result = (K) super.get(key);
		return result;
	}

	public void saveProperty(String propertyName, Object propertyValue) {
		super.put(propertyName, propertyValue);
	}

	/** Load a full class name and return the {@link Class} .**/
	public Class<?> loadClass() {
		String className = loadMetadataProperty("class");
		if (className != null) {
			try {
				// Expects the binary name written by saveClass, for example Outer$Inner for a
				// nested class. An unknown name is logged and yields null, and so does a missing
				// entry.
				return Class.forName(className);
			} catch (ClassNotFoundException e) {
				LOGGER.error("Invalid class name {}", className);
				return null;
			}
		} else {
			return null;
		}
	}

	public void saveClass(Class<?> aClass) {
		String className = aClass.getName();
		saveMetadataProperty("class", className);
	}
	
	/** Load a metadata property. **/
	@SuppressWarnings("unchecked")
	public <K> K loadMetadataProperty(String propertyName) {
		Map<String, Object> metadata = (Map<String, Object>) loadProperty(METADATA_ELEMENT_NAME);
		if (metadata != null) {
			K result = (K) metadata.get(propertyName);
			return result;
		} else {
			return null;
		}
	}

	/** Save a metadata property. **/
	@SuppressWarnings("unchecked")
	public void saveMetadataProperty(String propertyName, Object propertyValue) {
		Map<String, Object> metadata = (Map<String, Object>) loadProperty(METADATA_ELEMENT_NAME);
		// Add a metadata if it doesn't exist
		if (metadata == null) {
			metadata = new HashMap<String, Object>();
			super.put(METADATA_ELEMENT_NAME, metadata);
		}
		metadata.put(propertyName, propertyValue);
	}

}
