/*
 * Exports a rigging PDF. writeTo ignores the sound system and project name the base passes in and
 * gives the whole project and the user's distance units to RiggingPdfExporter. The returned bytes
 * are written to the chosen file unchanged.
 */
package com.evberen.d3.ui.base.actions.rigging;

import com.evberen.d3.model.project.soundsystem.SoundSystem;
import com.evberen.d3.ui.base.components.rigging.pdf.RiggingPdfExporter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javafx.scene.paint.Color;

import javax.inject.Inject;

import org.controlsfx.glyphfont.FontAwesome;

/**
 * Exports the project's rigging as a PDF. {@link RiggingPdfExporter} produces
 * the bytes directly.
 */
public class RiggingPdfExportAction extends AbstractRiggingExportAction {

	@Inject
	private RiggingPdfExporter exporter;

	public RiggingPdfExportAction() {

		super("riggingpdfexportaction");

		setFontAwesomeIcon(FontAwesome.Glyph.FILE_PDF_ALT, Color.WHITE);
	}

	@Override
	protected String extension() { return "pdf"; }

	@Override
	protected String descriptionKey() { return "pdf.desc"; }

	@Override
	protected String dialogId() { return "riggingpdf"; }

	@Override
	protected String fileNameSuffix() { return "_rigging"; }

	@Override
	protected String writeTo(File target, SoundSystem soundSystem, String projectName) throws IOException {

		// The base has already checked that the sound system has at least one speaker setup before
		// this runs.
		byte[] pdf = exporter.export(projectModelService.getProject(), units());

		Files.write(target.toPath(), pdf);

		// Reported in bytes since the content is binary, unlike the char counts of the text
		// exports.
		return pdf.length + " bytes";
	}
}
