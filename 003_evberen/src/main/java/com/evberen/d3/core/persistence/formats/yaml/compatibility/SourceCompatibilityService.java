/*
 * Rewrites raw project text before it is parsed and reads its format version from that text. The
 * updater chain holds three plain text replacements, all tagged with version 0. The version comes
 * from the first line that contains "file-version": the part after the first colon has its single
 * quotes removed, is parsed as a double and is cut down to an int. If no such line exists or
 * reading fails, Integer.MAX_VALUE is returned.
 */
package com.evberen.d3.core.persistence.formats.yaml.compatibility;

import com.evberen.d3.core.persistence.compatibility.AbstractCompatibilityService;
import com.evberen.d3.core.persistence.compatibility.updaters.SourceUpdater;
import com.evberen.d3.core.persistence.formats.yaml.compatibility.updaters.source.RenameUpdater;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SourceCompatibilityService extends AbstractCompatibilityService<String> {
	private static final Logger LOGGER = LoggerFactory.getLogger(SourceCompatibilityService.class);
	
	public SourceCompatibilityService() {
		super();
	}
	
	@Override
	protected SourceUpdater[] initializeUpdatersChain() {
		// RenameUpdater applies String.replaceAll, so each "from" string is a regular expression;
		// for example, the dots in the class name match any character.
		return new SourceUpdater[] {
				new RenameUpdater(0, "file-version: '0.1'", "file-version: 0"),
				new RenameUpdater(0, "hfBoost", "hfGain"),
				new RenameUpdater(0, "com.evberen.d3.model.project.soundsystem.devices.SubColumn", "com.evberen.d3.model.project.soundsystem.devices.SubGroup")
		};
	}

	@Override
	protected int getSourceVersion(String sourceString) {
		BufferedReader bufferedReader = new BufferedReader(new StringReader(sourceString));
		
		try {
			String line;
			do {
				line = bufferedReader.readLine();
				// Trace for "file-version: '0.1'": splits[1] is " '0.1'", removing quotes gives "
				// 0.1", Double.valueOf ignores the surrounding spaces and returns 0.1, and the
				// cast gives 0.
				if(line != null && line.contains("file-version")) {
					String[] splits = line.split(":");
					String value = StringUtils.removeAll(splits[1], "'");
					double version = Double.valueOf(value);
					return (int)version;
				}
			} while(line != null);
		} catch (IOException e) {
			LOGGER.error("Failed to read file version!!!", e);
		}
		// Reached when no line mentions file-version, or when reading fails.
		return Integer.MAX_VALUE;
	}

}
