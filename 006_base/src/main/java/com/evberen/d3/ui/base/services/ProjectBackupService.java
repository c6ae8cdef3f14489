package com.evberen.d3.ui.base.services;

import com.evberen.d3.core.config.D3UserConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Backs up an existing project file when it is overwritten in place.
 *
 * <p> When enabled (via {@link D3UserConfig}), the file that is about to be replaced is moved into
 * a backup subdirectory ({@code D3_Backups} by default) that sits next to it in the project folder.
 * Backup files carry a {@code _BAK} marker; no backups are written for files that do not exist yet.
 *
 * <p> A backup event is: {@link #backupBeforeOverwrite(File)} (before the overwrite),
 * {@link #restore(Path, File)} (if the overwrite fails, to put the file back), and
 * {@link #prune(File)} (after a successful save, to keep the history bounded).
 */
public class ProjectBackupService {

	private static final Logger LOGGER = LoggerFactory.getLogger(ProjectBackupService.class);

	/**
	 * Fallback used when the configured subdirectory is blank or not a plain folder name.
	 */
	private static final String DEFAULT_SUBDIRECTORY = "D3_Backups";

	/**
	 * Inserted between the project file's base name and (optional) timestamp.
	 */
	private static final String MARKER = "_BAK";

	private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HHmmss");

	@Inject
	private D3UserConfig userConfig;

	/**
	 * Moves {@code targetFile} into the backup directory before it is overwritten.
	 *
	 * @param targetFile the project file about to be overwritten (may be {@code null} for a first save)
	 *
	 * @return the backup path if a backup was written, {@link Optional#empty()} otherwise. A backup
	 * 			failure is logged and treated the same as "no backup".
	 */
	public Optional<Path> backupBeforeOverwrite(File targetFile) {
		// Checked first so no file-system access happens when backups are disabled.
		if (!userConfig.backupOnSave()) {
			return Optional.empty();
		}
		// Only existing files are backed up; a first save has nothing to preserve.
		if (targetFile == null || !targetFile.isFile()) {
			return Optional.empty();
		}
		try {
			Path source = targetFile.toPath();
			// Assumes the file has a parent; a parentless path throws and is caught as a failed
			// backup.
			Path backupDir = source.getParent().resolve(subdirectoryName());
			Files.createDirectories(backupDir);

			Path destination = backupDir.resolve(backupFileName(targetFile));
			// REPLACE_EXISTING lets an un-timestamped backup replace the previous one.
			Files.move(source, destination, StandardCopyOption.REPLACE_EXISTING);
			LOGGER.info("Backed up {} to {}", targetFile.getName(), destination);
			return Optional.of(destination);
		} catch (IOException | RuntimeException e) {
			// Catching RuntimeException too ensures a backup problem never stops the save.
			LOGGER.warn("Could not back up {}; saving without a backup.", targetFile.getAbsolutePath(), e);
			return Optional.empty();
		}
	}

	/**
	 * Moves a backup taken by {@link #backupBeforeOverwrite(File)} back over {@code target}, undoing
	 * the overwrite after a failed save. Restoration is best-effort: if it fails it is logged, and
	 * the backup remains on disk to recover from by hand.
	 */
	public void restore(Path backup, File target) {
		try {
			// Replaces any partial file the failed save left behind.
			Files.move(backup, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			LOGGER.info("Restored {} from {} after a failed save.", target.getName(), backup);
		} catch (IOException | RuntimeException e) {
			LOGGER.error("Could not restore {} from {}. The previous version is still in the backup directory and can be recovered by hand.",
					target.getAbsolutePath(), backup, e);
		}
	}

	/**
	 * Trims timestamped backups of the project file at {@code targetFile} to the configured keep
	 * count, removing the oldest {@code _BAK_<timestamp>} files first. Un-timestamped backups are a
	 * single file per project, so there is nothing to prune.
	 */
	public void prune(File targetFile) {
		if (!userConfig.backupOnSave() || !userConfig.backupTimestamped() || targetFile == null) {
			return;
		}
		// Keeps at least one backup even if the configured count is zero or negative.
		final int keep = Math.max(1, userConfig.backupKeepCount());
		Path backupDir = targetFile.toPath().getParent().resolve(subdirectoryName());
		if (!Files.isDirectory(backupDir)) {
			return;
		}
		// Match only this project's timestamped backups: e.g. "<base>_BAK_<timestamp>.<ext>".
		final String prefix = FilenameUtils.getBaseName(targetFile.getName()) + MARKER + "_";
		// A file without an extension gives the suffix ".", which names ending in "." still have
		// to match.
		final String suffix = "." + FilenameUtils.getExtension(targetFile.getName());
		try (Stream<Path> entries = Files.list(backupDir)) {
			List<Path> ours = entries
					.filter(Files::isRegularFile)
					.filter(p -> p.getFileName().toString().startsWith(prefix))
					.filter(p -> p.getFileName().toString().endsWith(suffix))
					// Timestamp format sorts lexicographically == chronologically, so reversed = newest first.
					.sorted(Comparator.comparing((Path p) -> p.getFileName().toString()).reversed())
					.toList();
			// The list is newest first, so everything past the first keep entries is removed; with
			// fewer files than keep the range is empty.
			for (Path stale : ours.subList(Math.min(keep, ours.size()), ours.size())) {
				Files.deleteIfExists(stale);
				LOGGER.info("Pruned old backup {}", stale.getFileName());
			}
		} catch (IOException | RuntimeException e) {
			LOGGER.warn("Could not prune backups in {}", backupDir, e);
		}
	}

	/**
	 * Returns the configured subdirectory name, falling back to the default when it is blank or not
	 * a plain folder name. Rejecting anything with a path separator keeps the backup directory a
	 * direct child of the project's folder.
	 */
	private String subdirectoryName() {
		String configured = userConfig.backupSubdirectory();
		if (configured == null || configured.isBlank()) {
			return DEFAULT_SUBDIRECTORY;
		}
		String trimmed = configured.trim();
		boolean usable;
		try {
			// The string checks run before Paths.get so separators are rejected on every platform;
			// an invalid path string is also rejected.
			usable = !trimmed.contains("/")
					&& !trimmed.contains("\\")
					&& !trimmed.contains("..")
					&& !Paths.get(trimmed).isAbsolute();
		} catch (InvalidPathException e) {
			usable = false;
		}
		if (!usable) {
			LOGGER.warn("Backup subdirectory '{}' is not a plain folder name; using '{}' instead.", trimmed, DEFAULT_SUBDIRECTORY);
			return DEFAULT_SUBDIRECTORY;
		}
		return trimmed;
	}

	/**
	 * Builds the backup file name. The stamp comes from the project file's last-modified time, not
	 * the current clock. A numeric suffix breaks ties for same-second saves.
	 */
	private String backupFileName(File targetFile) throws IOException {
		String base = FilenameUtils.getBaseName(targetFile.getName());
		String extension = "." + FilenameUtils.getExtension(targetFile.getName());

		if (!userConfig.backupTimestamped()) {
			return base + MARKER + extension;
		}

		// Uses the file's own modification time in the system zone, so the stamp reflects when
		// that version was saved.
		LocalDateTime lastSaved = LocalDateTime.ofInstant(
				Files.getLastModifiedTime(targetFile.toPath()).toInstant(),
				ZoneId.systemDefault());
		String stem = base + MARKER + "_" + TIMESTAMP.format(lastSaved);

		Path backupDir = targetFile.toPath().getParent().resolve(subdirectoryName());
		String candidate = stem + extension;
		int i = 1;
		// Tie-breaking appends _1, _2 and so on, e.g. "proj_BAK_<stamp>_1.ext"; these still match
		// the prune prefix and sort after the plain stamp name.
		while (Files.exists(backupDir.resolve(candidate))) {
			candidate = stem + "_" + i + extension;
			i++;
		}
		return candidate;
	}
}
