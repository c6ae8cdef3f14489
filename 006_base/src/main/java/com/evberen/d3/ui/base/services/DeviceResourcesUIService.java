/*
 * Loads speaker visuals for JavaFX from the libraries: a device picture decoded from the first box
 * image file listed for the speaker, and a 3D TriangleMesh built from the library's vertex rows
 * and triangle index rows. Both methods return null rather than throwing when the library has no
 * data, and only the image method also logs a warning.
 */
package com.evberen.d3.ui.base.services;

import com.evberen.common.speaker.library.ISpeakerLibrary;
import com.evberen.common.utils.Pair;
import com.evberen.d3.model.project.soundsystem.base.Connectable;
import com.evberen.d3.model.speakerlibrary.DeviceLibraryService;

import java.io.ByteArrayInputStream;
import java.util.List;

import javafx.scene.image.Image;
import javafx.scene.shape.Mesh;
import javafx.scene.shape.TriangleMesh;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceResourcesUIService {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceResourcesUIService.class);

    @Inject
    private ISpeakerLibrary speakerLibrary;

    @Inject
    private DeviceLibraryService libraryService;

    public Image getDeviceImage(String speakerId) {
        List<String> boxImageFiles = this.speakerLibrary.getBoxImageFiles(speakerId);
        if (boxImageFiles == null || boxImageFiles.isEmpty()) {
            LOGGER.warn("No device image file listed for speaker '{}'", speakerId);
            return null;
        }
        // Only the first listed file is read; any further image files are ignored.
        byte[] data = this.speakerLibrary.getImage(speakerId, boxImageFiles.get(0));
        if (data == null) {
            LOGGER.warn("Device image unavailable for speaker '{}' (file '{}')", speakerId, boxImageFiles.get(0));
            return null;
        }
        return new Image(new ByteArrayInputStream(data));
    }

    public Mesh loadMesh(String speakerId, Connectable connectable) {
        Pair<double[][], int[][]> meshData = this.libraryService.getMesh(speakerId, connectable);
        if (meshData != null) {
            TriangleMesh mesh = new TriangleMesh();
            double[][] mVertices = meshData.getValue1();
            // Flattens the vertex rows into the packed x, y, z array that TriangleMesh expects, so
            // vertex i fills slots 3i to 3i+2. Only the first three values of each row are read.
            float[] meshPoints = new float[mVertices.length * 3];

            for (int i = 0; i < mVertices.length; i++) {
                meshPoints[i * 3] = (float) mVertices[i][0];
                meshPoints[i * 3 + 1] = (float) mVertices[i][1];
                meshPoints[i * 3 + 2] = (float) mVertices[i][2];
            }

            mesh.getPoints().addAll(meshPoints);

            int [][] mTriangles = meshData.getValue2();
            // A single texture coordinate, shared by every face vertex
            float[] meshTexCoords = {0f, 0f};
            mesh.getTexCoords().addAll(meshTexCoords);
            int numTriangles = mTriangles.length;
            // Each triangle fills 12 ints: two faces, each made of three (point, texcoord) pairs.
            int[] meshFaces = new int[numTriangles * 3 * 2 * 2];

            // Each triangle gives the indices (1-based) of its vertices
            // We also add all faces twice: normal and inverse, to make the mesh visible from both sides
            for (int i = 0; i < numTriangles; i++) {
                int index = i*3*2*2;
                // Subtracting 1 turns the library's 1-based indices into 0-based point indices.
                // For example, triangle (1,2,3) becomes face (0,1,2), and then face (1,0,2) with
                // the opposite winding. Every texcoord index is 0, the single entry added above.
                meshFaces[index + 0] = mTriangles[i][0] - 1;
                meshFaces[index + 1] = 0;
                meshFaces[index + 2] = mTriangles[i][1] - 1;
                meshFaces[index + 3] = 0;

                meshFaces[index + 4] = mTriangles[i][2] - 1;
                meshFaces[index + 5] = 0;
                meshFaces[index + 6] = mTriangles[i][1] - 1;
                meshFaces[index + 7] = 0;

                meshFaces[index + 8] = mTriangles[i][0] - 1;
                meshFaces[index + 9] = 0;
                meshFaces[index + 10] = mTriangles[i][2] - 1;
                meshFaces[index + 11] = 0;
            }

            mesh.getFaces().addAll(meshFaces);
            return mesh;
        }
        return null;
    }
}
