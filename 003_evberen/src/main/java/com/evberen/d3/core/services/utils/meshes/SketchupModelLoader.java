/*
 * Loads SketchUp .skp files through the injected SketchupService. For the view variant, it hands
 * the resulting mesh to MeshLoaderHelper, so meshViewFromFile is meshFromFile followed by
 * createMeshView with the model left mouse-pickable.
 */
package com.evberen.d3.core.services.utils.meshes;

import com.evberen.common.sketchup.SketchupService;

import java.io.File;

import javafx.scene.paint.Color;
import javafx.scene.shape.Mesh;
import javafx.scene.shape.MeshView;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SketchupModelLoader implements MeshLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger(SketchupModelLoader.class);


    @Inject
    private SketchupService sketchupService;
    @Inject
    private MeshLoaderHelper helper;


    @Override
    public MeshView meshViewFromFile(final String pathToFile, final Color modelColour, final boolean doubleSided, final boolean metric) {
        final Mesh mesh = meshFromFile(pathToFile, doubleSided, metric);
        LOGGER.debug("Retrieved Mesh {} from {}, now creating MeshView...", mesh, pathToFile);
        // false keeps the model pickable by the mouse.
        final MeshView meshView = helper.createMeshView(mesh, modelColour, false);
        LOGGER.debug("Created MeshView from {}", pathToFile);
        return meshView;

    }


    @Override
    public Mesh meshFromFile(final String pathToFile, final boolean doubleSided, final boolean metric) {
        final File sketchupFile = new File(pathToFile);
        // exists() is only logged; a missing file is still passed on, and the service decides what
        // happens.
        LOGGER.debug("Attempting to load file {} - file exists? {}", pathToFile, sketchupFile.exists());

        // The service takes an inches flag rather than a metric one, so the caller's flag is
        // inverted: metric=true loads with inInches=false.
        final boolean inInches = !metric;
        final Mesh mesh = sketchupService.loadMeshFromSkpFile(sketchupFile, doubleSided, inInches);

        LOGGER.debug("Retrieved {} from {}", mesh, pathToFile);
        return mesh;
    }


}
