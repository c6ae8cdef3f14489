package com.evberen.d3.utils;

import java.util.Collections;
import java.util.Enumeration;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resource bundle handed to the FXML loader: it reads the wrapped bundle, and answers a key the
 * bundle lacks with the key itself (logged), so a missing text doesn't stop the window from loading.
 */
public class ResourceWrapper extends ResourceBundle {

	private static final Logger LOGGER = LoggerFactory.getLogger(ResourceWrapper.class);

	private final ResourceBundle bundle;

	/**
	 * The bundle may be null; then every key is answered with itself.
	 */
	public ResourceWrapper(ResourceBundle bundle) {
		this.bundle = bundle;
	}

	@Override
	protected Object handleGetObject(String key) {
		if (bundle != null && bundle.containsKey(key)) {
			return bundle.getObject(key);
		}
		LOGGER.warn("Missing resource key: {}", key);
		// Returning the key shows the raw key text in the window instead of failing the FXML load.
		return key;
	}

	/**
	 * Every key is answered, so FXML lookups of '%key' never fail.
	 */
	@Override
	public boolean containsKey(String key) {
		return key != null;
	}

	@Override
	public Enumeration<String> getKeys() {
		// Lists only the wrapped bundle's keys, even though containsKey answers true for any
		// non-null key.
		return bundle != null ? bundle.getKeys() : Collections.emptyEnumeration();
	}
}
