/*
 * Exports the sound system as an .xld file through the base text path: buildContent returns
 * RiggingXldExporter's text, and the inherited writeTo saves it as UTF-8.
 */
package com.evberen.d3.ui.base.actions.rigging;

import com.evberen.d3.core.services.rigging.export.RiggingXldExporter;
import com.evberen.d3.model.project.soundsystem.SoundSystem;

import javafx.scene.paint.Color;

import javax.inject.Inject;

import org.controlsfx.glyphfont.FontAwesome;

/** Exports the sound system to an {@code .xld} file. */
public class RiggingXldExportAction extends AbstractRiggingExportAction {

	@Inject
	private RiggingXldExporter exporter;

	public RiggingXldExportAction() {

		super("riggingxldexportaction");

		setFontAwesomeIcon(FontAwesome.Glyph.SHARE_SQUARE_ALT, Color.WHITE);
	}

	@Override
	protected String extension() { return "xld"; }

	@Override
	protected String descriptionKey() { return "xld.desc"; }

	@Override
	protected String dialogId() { return "riggingxld"; }

	/**
	 * With an empty suffix, a project named "My Show.d3" is suggested as "My_Show.xld".
	 */
	@Override
	protected String fileNameSuffix() { return ""; }

	@Override
	protected String buildContent(SoundSystem soundSystem, String projectName) {

		// projectName is the sanitized name from the base, or "export" when none is available.
		return exporter.export(soundSystem, projectName);
	}
}
