/*
 * Wraps an already-loaded JavaFX Mesh in a MeshView set up for a 3D scene. Back faces are culled,
 * depth testing is on and the view is never focusable. A flat Phong material is added when a
 * colour is given.
 */
package com.evberen.d3.core.services.utils.meshes;

import javafx.scene.DepthTest;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.CullFace;
import javafx.scene.shape.Mesh;
import javafx.scene.shape.MeshView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeshLoaderHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(MeshLoaderHelper.class);


    public MeshView createMeshView(final Mesh mesh, final Color colour, final boolean mouseTransparent) {
        final MeshView meshView = new MeshView();
        // Back faces are culled so only outward-facing surfaces are drawn.
        meshView.setCullFace(CullFace.BACK);
        meshView.setDepthTest(DepthTest.ENABLE);
        // Passing true lets mouse events fall through this model to the nodes behind it.
        meshView.setMouseTransparent(mouseTransparent);
        meshView.setFocusTraversable(false);
        meshView.setMesh(mesh);

        // A null colour sets no material, so JavaFX's default material is used.
        if(colour != null) {
            // Colour is used as the diffuse colour, with no specular highlight.
            final PhongMaterial phongMaterial = new PhongMaterial(colour);
            phongMaterial.setSpecularColor(Color.BLACK);
            meshView.setMaterial(phongMaterial);
        }

        LOGGER.debug("Created MeshView {} from {}", meshView, mesh);

        return meshView;
    }

}
