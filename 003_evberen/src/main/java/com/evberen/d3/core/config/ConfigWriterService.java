package com.evberen.d3.core.config;

import com.google.inject.name.Named;
import com.evberen.common.config.convertors.FileLastAccessedData;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Changes the user configuration on behalf of the UI and writes it to the user's properties file
 * ({@code <d3 home>/conf/user.properties}, the source of {@link D3UserConfig}).
 */
@Singleton
public class ConfigWriterService {

	private static final Logger LOGGER = LoggerFactory.getLogger(ConfigWriterService.class);

	/**
	 * Keys written into the user properties file. They must match the keys that D3UserConfig
	 * reads.
	 */
	private static final String RECENT_PROJECTS = "recentProjects";
	private static final String LAST_OPENED_DIRECTORY = "lastOpenedDirectory";

	private final D3UserConfig userConfig;
	private final Path userConfigFile;

	@Inject
	public ConfigWriterService(D3UserConfig userConfig, @Named("d3-home-path") String d3HomePath) {
		this.userConfig = userConfig;
		this.userConfigFile = Paths.get(d3HomePath, "conf", "user.properties");
	}

	/**
	 * Writes the current user configuration to the user's properties file.
	 */
	public synchronized void persistUserConfig() {
		try {
			// Creates the conf folder on the first write. The method is synchronized so that two
			// writes never interleave in the same file.
			Files.createDirectories(userConfigFile.getParent());
			try (OutputStream out = Files.newOutputStream(userConfigFile)) {
				// Rewrites the whole file with all current properties, not just the changed key.
				userConfig.store(out, "Display 3 user configuration");
			}
			LOGGER.debug("User configuration written to {}", userConfigFile);
		} catch (IOException e) {
			// A failed write is only logged. The in-memory value stays changed for this session.
			LOGGER.error("Cannot write the user configuration to " + userConfigFile, e);
		}
	}

	/**
	 * Stores the recent projects, the most recently opened first, keeping at most
	 * {@code maxNumRecentProjects} of them.
	 */
	public void setRecentProjects(FileLastAccessedData[] recentProjects) {
		// Newest first, with entries that have no date last. A negative maximum keeps none. For
		// example, three entries with a maximum of 2 keep the two newest, joined as "a;b".
		String value = Arrays.stream(recentProjects)
				.sorted(Comparator.comparing(FileLastAccessedData::getLastAccessed,
						Comparator.nullsLast(Comparator.reverseOrder())))
				.limit(Math.max(0, userConfig.maxNumRecentProjects()))
				.map(FileLastAccessedData::toString)
				.collect(Collectors.joining(";"));
		setAndPersist(RECENT_PROJECTS, value);
	}

	/**
	 * Remembers the folder of the chosen file (or the chosen folder itself) as the start folder of
	 * the next file chooser.
	 */
	public void setLastOpenedDirectory(File selected) {
		// The parent is taken from the absolute path, so a bare file name still gives a folder.
		File directory = selected.isDirectory() ? selected : selected.getAbsoluteFile().getParentFile();
		// Null when the absolute path has no parent, such as a file system root; nothing is stored
		// then.
		if (directory != null) {
			setAndPersist(LAST_OPENED_DIRECTORY, directory.getAbsolutePath());
		}
	}

	public void setFilterEqDividerPosition(double position) {
		setAndPersist(D3UserConfig.FILTER_EQ_DIVIDER_POSITION, String.valueOf(position));
	}

	private void setAndPersist(String key, String value) {
		// Goes through the proxy from D3CoreModule to the OWNER instance, so readers of
		// D3UserConfig see the new value at once.
		userConfig.setProperty(key, value);
		persistUserConfig();
	}
}
