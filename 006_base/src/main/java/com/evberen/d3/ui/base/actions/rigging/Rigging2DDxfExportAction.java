/*
 * Exports one line array's elevation as a 2D DXF on top of the base export flow: the
 * no-loudspeaker check, then prepare, the save dialog and the write. The target array is resolved
 * again by targetArray() in suggestedFileName, prepare and writeTo. Each time it picks the
 * selection when that has a section view, else the first such array in the sound system. prepare
 * stops the export with an info dialog when no array qualifies. writeTo computes the section
 * against the venue shell, counts the array's poses as boxes and writes the exporter's text as
 * UTF-8.
 */
package com.evberen.d3.ui.base.actions.rigging;

import com.evberen.d3.core.services.rigging.RiggingPoseService;
import com.evberen.d3.core.services.rigging.RiggingSectionService;
import com.evberen.d3.core.services.rigging.SectionData;
import com.evberen.d3.core.services.rigging.export.RiggingDxf2DExporter;
import com.evberen.d3.model.project.soundsystem.SoundSystem;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.ui.base.services.SelectionUIService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javafx.scene.paint.Color;

import javax.inject.Inject;

import org.controlsfx.glyphfont.FontAwesome;

/**
 * Exports one line array as a 2D elevation DXF. The target array is the
 * current selection if it's drawable, else the first drawable array. Uses the
 * array's stored turn.
 */
public class Rigging2DDxfExportAction extends AbstractRiggingExportAction {

	@Inject
	private RiggingDxf2DExporter exporter;

	@Inject
	private RiggingSectionService sectionService;

	@Inject
	private RiggingPoseService poseService;

	@Inject
	private SelectionUIService selectionUIService;

	public Rigging2DDxfExportAction() {

		super("rigging2ddxfexportaction");

		setFontAwesomeIcon(FontAwesome.Glyph.FILE_IMAGE_ALT, Color.WHITE);
	}

	@Override
	protected String extension() { return "dxf"; }

	@Override
	protected String descriptionKey() { return "dxf.desc"; }

	@Override
	protected String dialogId() { return "rigging2ddxf"; }

	@Override
	protected String fileNameSuffix() { return "_elevation"; }

	@Override
	protected String suggestedFileName() {

		// Guarded for null so a name can still be built; in the base flow prepare has already
		// rejected the case with no drawable array.
		SpeakerSetup setup = targetArray();

		return RiggingDxf2DExporter.fileNameStem(projectName(), setup != null ? setup.getName() : null)
				+ "." + extension();
	}

	@Override
	protected boolean prepare() {

		// Runs before the save dialog, so the user isn't asked for a file when nothing can be
		// drawn.
		if (targetArray() == null) {

			dialogFactoryService.showInfoDialog("Select a line array to export its elevation.");

			return false;
		}

		return true;
	}

	@Override
	protected String writeTo(File target, SoundSystem soundSystem, String projectName) throws IOException {

		// Resolved again rather than kept from prepare; it is the same array unless the selection
		// or sound system changed since then.
		SpeakerSetup setup = targetArray();

		SectionData section = sectionService.computeSection(setup, projectModelService.getVenueShell());

		// A null section becomes an IOException, which the base performAction catches and shows as
		// "Export failed: …".
		if (section == null) {

			throw new IOException("No section could be computed for " + setup.getName());
		}

		// The box count is the number of computed poses for the array.
		int boxes = poseService.computePoses(setup).size();

		// Uses the array's stored turn, plus the user's distance units (metric when none are set).
		String dxf = exporter.export(section, setup.getName(), setup.getLibraryId(), boxes, setup.getTurn(), units());

		Files.writeString(target.toPath(), dxf, StandardCharsets.UTF_8);

		return dxf.length() + " chars";
	}

	/** The selected array if drawable, else the first drawable array. */
	private SpeakerSetup targetArray() {

		SpeakerSetup selected = selectionUIService.getSelectedModelObject(SpeakerSetup.class);

		if (isDrawable(selected)) {

			return selected;
		}

		SoundSystem soundSystem = projectModelService.getSoundSystem();

		if (soundSystem == null) {

			return null;
		}

		return soundSystem.getSpeakerSetups().stream().filter(this::isDrawable).findFirst().orElse(null);
	}

	private boolean isDrawable(SpeakerSetup setup) {

		// Drawable means non-null and having a section view for the array's total speaker count;
		// the null check lets targetArray pass an empty selection straight in.
		return setup != null
				&& RiggingPoseService.hasSectionView(setup, new SpeakerSetupWrapper(setup).getTotalSpeakersCount());
	}
}
