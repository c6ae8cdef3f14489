/*
 * Exports the venue and sound system as OBJ geometry with an MTL material file, zipped into the
 * single file the user picks. writeTo takes a base name from the chosen file name and asks
 * RiggingObjExporter for both texts. It then streams them into the archive, one entry each,
 * through the write helper.
 */
package com.evberen.d3.ui.base.actions.rigging;

import com.evberen.d3.core.services.rigging.export.RiggingObjExporter;
import com.evberen.d3.model.project.soundsystem.SoundSystem;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.scene.paint.Color;

import javax.inject.Inject;

import org.controlsfx.glyphfont.FontAwesome;

/**
 * The 3D OBJ + MTL rigging export, packed into a single {@code .zip} whose
 * entries are named after the chosen file.
 */
public class RiggingObjExportAction extends AbstractRiggingExportAction {

	@Inject
	private RiggingObjExporter exporter;

	public RiggingObjExportAction() {

		super("riggingobjexportaction");

		setFontAwesomeIcon(FontAwesome.Glyph.CUBES, Color.WHITE);
	}

	@Override
	protected String extension() { return "zip"; }

	@Override
	protected String descriptionKey() { return "zip.desc"; }

	@Override
	protected String dialogId() { return "riggingobj"; }

	@Override
	protected String fileNameSuffix() { return "_VW"; }

	@Override
	protected String writeTo(File target, SoundSystem soundSystem, String projectName) throws IOException {

		// Strips a trailing .zip in any letter case, so "Hall_VW.ZIP" gives the base name
		// "Hall_VW" for the bundle's file names.
		String baseName = target.getName().replaceAll("(?i)\\.zip$", "");

		RiggingObjExporter.ObjBundle bundle = exporter.export(soundSystem, projectModelService.getVenueShell(),
				baseName, units(), true);

		// Closing the zip stream finishes the archive; the try block makes sure that happens
		// before the method returns or throws.
		try (ZipOutputStream zip = new ZipOutputStream(
				new BufferedOutputStream(new FileOutputStream(target)))) {

			write(zip, bundle.objFileName(), bundle.obj());

			write(zip, bundle.mtlFileName(), bundle.mtl());
		}

		// This summary is only logged by the base action.
		return bundle.objFileName() + " + " + bundle.mtlFileName();
	}

	/**
	 * Opens an entry, writes the whole text as UTF-8 bytes and closes it, so the entries are
	 * written one after another.
	 */
	private static void write(ZipOutputStream zip, String name, String content) throws IOException {

		zip.putNextEntry(new ZipEntry(name));

		zip.write(content.getBytes(StandardCharsets.UTF_8));

		zip.closeEntry();
	}

}
