package com.evberen.d3.ui.base.actions.rigging;

import com.evberen.common.config.UserConfig;
import com.evberen.common.utils.units.DistanceUnits;
import com.evberen.d3.model.project.soundsystem.SoundSystem;
import com.evberen.d3.model.project.utils.wrappers.ProjectWrapper;
import com.evberen.d3.model.services.ProjectModelService;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Template for the rigging-file exports: report when the project has no
 * loudspeakers, prepare (maybe ask for options), ask for a save file of the
 * right type, write the content, report. Subclasses say <em>what</em> they
 * export ({@link #extension()}, {@link #fileNameSuffix()}) and <em>how</em>
 * ({@link #buildContent} for text exports, {@link #writeTo} when a file has to
 * be written directly, e.g. zip bundles) — and can override {@link #prepare()}
 * to gather options or bail out before the save dialog.
 */
public abstract class AbstractRiggingExportAction extends AbstractD3Action {

	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractRiggingExportAction.class);

	@Inject
	protected ProjectModelService projectModelService;

	@Inject
	protected UserConfig userConfig;

	protected AbstractRiggingExportAction(String actionId) {
		super(actionId);
		// Marked project dependent, so it applies only while a project is open.
		setProjectDependentAction(true);
	}

	/** The file extension offered and added to the suggested file name. */
	protected abstract String extension();

	/** The key of the file type description shown in the save dialog. */
	protected abstract String descriptionKey();

	/** The id passed to the save dialog. */
	protected abstract String dialogId();

	/** Appended to the sanitized project name for the suggested file name. */
	protected abstract String fileNameSuffix();

	/** The suggested file name — defaults to {@code <project><suffix>.<ext>}. */
	protected String suggestedFileName() {
		return projectName() + fileNameSuffix() + "." + extension();
	}

	/** Whether the export should proceed before the save dialog — defaults to always. */
	protected boolean prepare() {
		return true;
	}

	/**
	 * The text content for a simple text export. Exports that can't be a single
	 * string (zip bundles, …) instead override {@link #writeTo} and may leave
	 * this unimplemented.
	 */
	protected String buildContent(SoundSystem soundSystem, String projectName) {
		// Throwing here makes a subclass that overrides neither method fail inside the try in
		// performAction, which turns it into an error dialog.
		throw new UnsupportedOperationException("Override buildContent or writeTo in " + getClass().getSimpleName());
	}

	/** Writes the export to {@code target} — defaults to writing {@link #buildContent} as UTF-8. */
	protected String writeTo(File target, SoundSystem soundSystem, String projectName) throws IOException {
		String content = buildContent(soundSystem, projectName);
		Files.writeString(target.toPath(), content, StandardCharsets.UTF_8);
		// The count is UTF-16 chars, not bytes, and is used only for the log line.
		return content.length() + " chars";
	}

	@Override
	public void performAction() {
		SoundSystem soundSystem = projectModelService.getSoundSystem();
		// A null sound system and one with no speaker setups are treated alike, before any options
		// or file dialogs appear.
		if (soundSystem == null || soundSystem.getSpeakerSetups().isEmpty()) {
			dialogFactoryService.showInfoDialog(
					"There are no loudspeakers in this project to export.");
			return;
		}
		// Subclasses that open their own dialogs return false on cancel, so no save dialog
		// follows.
		if (!prepare()) {
			return;
		}
		// The name is read before the dialog, so the content uses the sanitized project name and
		// not the chosen file name.
		String projectName = projectName();
		String suggested = suggestedFileName();
		File target = dialogFactoryService.showSaveFileChooseDialog(
				extension(), descriptionKey(), suggested, dialogId());
		// A null result means the user cancelled, so nothing is written and nothing is reported.
		if (target == null) {
			return;
		}
		try {
			String written = writeTo(target, soundSystem, projectName);
			LOGGER.info("Rigging export written: {} ({})", target, written);
		} catch (IOException | RuntimeException e) {
			dialogFactoryService.showErrorDialog("Export failed: " + e.getMessage());
			LOGGER.warn("Rigging export failed", e);
		}
	}

	protected DistanceUnits units() {
		DistanceUnits units = userConfig.distanceUnits();
		// Falls back to metric when no unit preference is stored.
		return units != null ? units : DistanceUnits.METRIC;
	}

	protected String projectName() {
		try {
			String name = new ProjectWrapper(projectModelService.getProject()).getProjectName();
			if (name == null || name.isBlank()) {
				return "export";
			}
			// Drops a trailing ".d3", then collapses each run of other characters to one
			// underscore, e.g. "My Show (v2).d3" gives "My_Show_v2_".
			return name.replaceAll("\\.d3$", "").replaceAll("[^A-Za-z0-9_-]+", "_");
		} catch (RuntimeException e) {
			LOGGER.debug("No project name available: {}", e.getMessage());
			return "export";
		}
	}
}
