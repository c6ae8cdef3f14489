/*
 * Writes the rigging CSV for the whole sound system. buildContent asks RiggingCsvExporter for the
 * text in the user's distance units, and writeTo replaces the base UTF-8 write so a byte order
 * mark goes before that text.
 */
package com.evberen.d3.ui.base.actions.rigging;

import com.evberen.d3.core.services.rigging.export.RiggingCsvExporter;
import com.evberen.d3.model.project.soundsystem.SoundSystem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javafx.scene.paint.Color;

import javax.inject.Inject;

import org.controlsfx.glyphfont.FontAwesome;

/** Writes the rigging CSV for the whole project. */
public class RiggingCsvExportAction extends AbstractRiggingExportAction {

	@Inject
	private RiggingCsvExporter exporter;

	public RiggingCsvExportAction() {

		super("riggingcsvexportaction");

		setFontAwesomeIcon(FontAwesome.Glyph.TABLE, Color.WHITE);
	}

	@Override
	protected String extension() { return "csv"; }

	@Override
	protected String descriptionKey() { return "csv.desc"; }

	@Override
	protected String dialogId() { return "riggingcsv"; }

	@Override
	protected String fileNameSuffix() { return "_rigging"; }

	@Override
	protected String buildContent(SoundSystem soundSystem, String projectName) {

		return exporter.export(soundSystem, units());
	}

	@Override
	protected String writeTo(File target, SoundSystem soundSystem, String projectName) throws IOException {

		String content = buildContent(soundSystem, projectName);

		// try-with-resources closes and flushes the writer even when a write fails; the
		// IOException then reaches the base performAction, which shows the error dialog.
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(target), StandardCharsets.UTF_8)) {

			// UTF-8 byte order mark
			writer.write('\uFEFF');

			writer.write(content);

			// The count covers the content only, not the BOM: 120 ASCII chars of CSV make a
			// 123-byte file, since U+FEFF takes three bytes in UTF-8.
			return content.length() + " chars";
		}
	}
}
