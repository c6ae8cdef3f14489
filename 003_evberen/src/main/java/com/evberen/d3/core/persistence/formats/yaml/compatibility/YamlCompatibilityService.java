/*
 * Reads the format version from a project that has already been parsed into a map. The version
 * must sit under "header" → "file-version" and must be an Integer. If the map is null, the header
 * is missing or the value has another type, a warning is logged and Integer.MAX_VALUE is returned.
 * The updater chain is empty, so no map-level rewrites are defined.
 */
package com.evberen.d3.core.persistence.formats.yaml.compatibility;

import com.evberen.d3.core.persistence.compatibility.AbstractCompatibilityService;
import com.evberen.d3.core.persistence.compatibility.updaters.SourceUpdater;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YamlCompatibilityService extends AbstractCompatibilityService<Map<String, Object>> {
private static final Logger LOGGER = LoggerFactory.getLogger(YamlCompatibilityService.class);
	
	public YamlCompatibilityService() {
		super();
	}

	@Override
	protected SourceUpdater[] initializeUpdatersChain() {
		return new SourceUpdater[] {
				//Empty for now
		};
	}

	@SuppressWarnings("unchecked")
	@Override
	protected int getSourceVersion(Map<String, Object> sourceInputData) {
		if(sourceInputData == null) {
			LOGGER.warn("Project YAML is empty - cannot determine source file version");
			return Integer.MAX_VALUE;
		}
		
		Map<String, Object> header = (Map<String, Object>) sourceInputData.get("header");
		if(header == null || !(header.get("file-version") instanceof Integer)) {
			LOGGER.warn("Project YAML has no header/file-version - cannot determine source file version");
			return Integer.MAX_VALUE;
		}
		return (Integer)header.get("file-version");
	}

}
