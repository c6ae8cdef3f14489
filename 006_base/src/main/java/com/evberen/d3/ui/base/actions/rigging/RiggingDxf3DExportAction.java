package com.evberen.d3.ui.base.actions.rigging;

import com.google.inject.Injector;
import com.evberen.d3.core.services.rigging.export.RiggingDxf3DExporter;
import com.evberen.d3.model.project.soundsystem.SoundSystem;
import com.evberen.d3.ui.base.components.dialogs.export.Dxf3DExportOptionsDialog;

import java.util.Optional;

import javafx.scene.paint.Color;

import javax.inject.Inject;

import org.controlsfx.glyphfont.FontAwesome;

/**
 * The 3D DXF export of the arrays and the venue. A small options dialog
 * (arrays / venue) runs first; what's exported follows that choice.
 */
public class RiggingDxf3DExportAction extends AbstractRiggingExportAction {

	@Inject
	private RiggingDxf3DExporter exporter;

	@Inject
	private Injector injector;

	// The last confirmed choice; arrays only until the dialog is first confirmed.
	private Dxf3DExportOptionsDialog.Options options = Dxf3DExportOptionsDialog.Options.arraysOnly();

	public RiggingDxf3DExportAction() {

		super("riggingdxf3dexportaction");

		setFontAwesomeIcon(FontAwesome.Glyph.CUBE, Color.WHITE);
	}

	@Override
	protected String extension() { return "dxf"; }

	@Override
	protected String descriptionKey() { return "dxf.desc"; }

	@Override
	protected String dialogId() { return "rigging3ddxf"; }

	@Override
	protected String fileNameSuffix() { return "_3D"; }

	@Override
	protected boolean prepare() {

		// A new dialog is made on each run through the injector so its own dependencies get
		// injected.
		Optional<Dxf3DExportOptionsDialog.Options> chosen = injector.getInstance(Dxf3DExportOptionsDialog.class).showAndWait();

		// Cancelling keeps the previous options and also stops the export.
		chosen.ifPresent(o -> options = o);

		return chosen.isPresent();
	}

	@Override
	protected String buildContent(SoundSystem soundSystem, String projectName) {

		// With arrays unchecked, null goes in place of the sound system, leaving only the venue if
		// it was chosen.
		return exporter.export(options.arrays() ? soundSystem : null,
				projectModelService.getVenueShell(), units(), options.venue());
	}
}
