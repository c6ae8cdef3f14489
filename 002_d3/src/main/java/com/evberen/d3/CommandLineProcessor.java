/*
 * Scans the raw launch arguments: the last one that names an existing regular file becomes the
 * result of getFile, and the -no-optcore and -debug flags overwrite properties on the injected app
 * config.
 */
package com.evberen.d3;

import com.evberen.d3.core.config.D3AppConfig;
import com.evberen.d3.core.config.D3UserConfig;

import java.io.File;

import javafx.application.Application;

import javax.inject.Inject;

class CommandLineProcessor {
	@Inject
	private D3AppConfig d3Config;

	@Inject
	private D3UserConfig userConfig;

	private File file;

	public CommandLineProcessor() {
	}

	public File getFile() {
		return file;
	}

	public void parse(Application.Parameters parameters) {
		for (String param : parameters.getRaw()) {
			File file = new File(param);
			// Each match replaces the previous one, so with two file arguments getFile returns the
			// second.
			if (file.isFile() && file.exists()) {
				this.file = file;
			}
			if (param.equals("-no-optcore")) {
				d3Config.setProperty("optcore.disabled", "true");
			} else if (param.equals("-debug")) {
				d3Config.setProperty("production", "false");
			}
		}
	}
}
