/*
 * Wraps the native SketchUp C API, reached through JavaCPP, to create, read and save models, build
 * faces, and turn faces into JavaFX TriangleMesh objects. initialize and dispose bracket the
 * native API with a shared flag: createModel and readModelFromFile start it lazily, and dispose
 * shuts it down. Face geometry always passes through meshArrays, which pulls SketchUp's own
 * triangulation of a face. skpFaceToMesh and skpFacesToMesh rewrite that triangulation into JavaFX
 * face index arrays. splitSkpFace instead recreates each triangle as a new face, recursing until
 * the area limit is met. loadMeshFromSkpFile walks a whole model's groups and component
 * definitions and appends every face into one mesh.
 */
package com.evberen.common.sketchup;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.evberen.common.sketchup.model.SkpAttributeDictionary;
import com.evberen.common.sketchup.model.SkpComponentDefinition;
import com.evberen.common.sketchup.model.SkpComponentInstance;
import com.evberen.common.sketchup.model.SkpEntityContainer;
import com.evberen.common.sketchup.model.SkpFace;
import com.evberen.common.sketchup.model.SkpFactory;
import com.evberen.common.sketchup.model.SkpGroup;
import com.evberen.common.sketchup.model.SkpLayer;
import com.evberen.common.sketchup.model.SkpModel;
import com.evberen.common.sketchup.model.SkpPolygonMesh;
import com.evberen.common.sketchup.util.SketchupUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.shape.Mesh;
import javafx.scene.shape.TriangleMesh;
import javafx.scene.shape.VertexFormat;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.sketchup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SketchupService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SketchupService.class);

    public static final String SKETCHUP_FILE_EXTENSION = "skp";
    /**
     * One inch is exactly 0.0254 m; for example, 100 in becomes 2.54 m.
     */
    public static final double INCH_TO_METER = 2.54e-2;
    /**
     * The square of INCH_TO_METER, used to turn an area in square meters into square inches; 1 m²
     * divided by 6.4516e-4 is about 1550 sq in.
     */
    public static final double INCH_TO_METER_POW2 = 6.4516e-4;

    private SkpFactory factory;

    /**
     * Records whether SUInitialize has run, so that initialize and dispose each act at most once
     * per cycle.
     */
    private boolean initialized;

    @Inject
    public SketchupService(SkpFactory factory) {
        this.factory = factory;
    }

    /**
     * Only createModel and readModelFromFile call this; the group, layer, dictionary and face
     * factory methods do not.
     */
    public void initialize() {
        if (!initialized) {
            sketchup.SUInitialize();
            initialized = true;
        }
    }

    /**
     * Terminates the API and clears the flag, so a later createModel starts it again.
     */
    public void dispose() {
        if (initialized) {
            sketchup.SUTerminate();
            initialized = false;
        }
    }

    public SkpModel createModel() {
        initialize();

        return factory.createModel();
    }

    public SkpModel readModelFromFile(File file) throws IOException {
        return readModelFromFile(file.getAbsolutePath());
    }

    /**
     * After loading, SUModelFixErrors and SUModelMergeCoplanarFaces change the model in memory, so
     * the returned model can differ from the file's contents.
     */
    public SkpModel readModelFromFile(String filePath) throws IOException {
        initialize();

        SkpModel model = factory.createModel(filePath);

        sketchup.SUModelFixErrors(model.getSuModelRef());
        sketchup.SUModelMergeCoplanarFaces(model.getSuModelRef());

        return model;
    }

    public void saveModelToFile(SkpModel model, File file) throws IOException {
        saveModelToFile(model, file.getAbsolutePath());
    }

    public void saveModelToFile(SkpModel model, String filePath) throws IOException {
        // The path is passed to native code as a UTF-8 byte buffer, and try-with-resources frees
        // that buffer afterwards. Any result other than OK is turned into an IOException.
        try (BytePointer utf8Path = new BytePointer(filePath, StandardCharsets.UTF_8.name())) {
            if (!SketchupUtils.isOK(sketchup.SUModelSaveToFile(model.getSuModelRef(), utf8Path))) {
                throw new IOException("Error saving sketchup model to '" + filePath + "' file.");
            }
        }
    }

    public SkpGroup createGroup() {
        return factory.createGroup();
    }

    public SkpLayer createLayer() {
        return factory.createLayer();
    }

    public SkpAttributeDictionary createAttributeDictionary(String name) {
        return factory.createAttributeDictionary(name);
    }

    /**
     * Vertices are flat x,y,z triples, and each hole is an array in the same layout. The true flag
     * selects meters, while the inch variants below pass false.
     */
    public SkpFace createFaceInMeters(double[] vertices, List<double[]> holes) {
        return factory.createFace(vertices, holes, true);
    }

    public SkpFace createFaceInMeters(double[] vertices) {
        return factory.createFace(vertices, null, true);
    }

    public SkpFace createFaceInInches(double[] vertices, List<double[]> holes) {
        return factory.createFace(vertices, holes, false);
    }

    public SkpFace createFaceInInches(double[] vertices) {
        return factory.createFace(vertices, null, false);
    }

    /**
     * Builds a throwaway face and reports only whether the factory returned one; the face is never
     * added to a model.
     */
    public boolean isValidFace(double[] vertices) {
        SkpFace skpFace = createFaceInMeters(vertices, null);
        return skpFace != null;
    }
    
    /**
     * The face is added to a fresh temporary model before meshing, and that model is disposed
     * afterwards. Vertices are scaled from inches to meters and both sides are emitted; the result
     * is null for a null face or when no triangles were built.
     */
    public TriangleMesh skpFaceToMesh(SkpFace skpFace) {
        if (skpFace != null) {
            SkpModel model = createModel();
            model.addFace(skpFace);

            TriangleMesh mesh = skpFaceToMesh(skpFace, true, true);

            model.dispose();
            return mesh;
        }

        return null;
    }

    /**
     * Bundles meshArrays' results so that all three mesh builders share one extraction and null
     * check.
     */
    private record MeshArrays(float[] vertices, int[] triangleIndices, float[] textureCoords, int numTriangles) { }

    /**
     * Extracts the triangulated mesh of a SketchUp face: the vertex coordinates, the triangle indices, the front STQ texture
     * coordinates, and the triangle count. Optionally scales the vertex coordinates from inches to meters, in place.
     * @return the mesh arrays, or null if SketchUp built no triangles for the face
     */
    private static MeshArrays meshArrays(SkpFace skpFace, boolean inInches) {
        SkpPolygonMesh mesh = skpFace.getMesh();
        float[] vertices = mesh == null ? null : mesh.getVertices();
        int[] triangleIndices = mesh == null ? null : mesh.getVertexIndices();
        float[] textureCoords = mesh == null ? null : mesh.getFrontSTQCoords();
        // If any of the three arrays is missing, the face yields nothing; an absent area is logged
        // as 0.0.
        if (vertices == null || triangleIndices == null || textureCoords == null) {
            LOGGER.warn("SketchUp built no triangles for a face of area {} sq in with {} holes; the face is skipped. "
                    + "Holes that cover the whole face leave nothing to triangulate",
                    skpFace.getArea().orElse(0.0), skpFace.getInnerLoops().size());
            return null;
        }
        // Scales the mesh's own vertex array in place, one coordinate at a time.
        if (inInches) {
            for (int i = 0; i < vertices.length; i++) {
                vertices[i] = (float) (vertices[i] * INCH_TO_METER);
            }
        }
        // The triangle count is narrowed from long to int.
        return new MeshArrays(vertices, triangleIndices, textureCoords, (int) mesh.getNumTriangles());
    }

    /**
     * With POINT_TEXCOORD, each triangle corner is a point index followed by a texture-coordinate
     * index, and both use the same SketchUp vertex number. That makes 6 ints per side: 2 triangles
     * × 3 indices × 2 × 2 sides = 24 ints.
     */
    private TriangleMesh skpFaceToMesh(SkpFace skpFace, boolean doubleSided, boolean inInches) {
        MeshArrays arrays = meshArrays(skpFace, inInches);
        if (arrays == null) {
            return null;      // nothing to triangulate for this face
        }
        float[] vertices = arrays.vertices();
        int[] triangleIndices = arrays.triangleIndices();
        float[] textureCoords = arrays.textureCoords();
        int numSides = doubleSided ? 2 : 1;
        int numIndices = numSides * 2 * triangleIndices.length;
        int[] indices = new int[numIndices];
        int numTriangles = arrays.numTriangles();
        for (int triangleNo = 0; triangleNo < numTriangles; triangleNo++) {
            int srcStartIndex = 3 * triangleNo;
            // With double sides, triangle 1 starts at 12 and triangle 2 at 24.
            int trgStartIndex = numSides * 6 * triangleNo;
            indices[trgStartIndex + 0] = triangleIndices[srcStartIndex + 0];
            indices[trgStartIndex + 1] = triangleIndices[srcStartIndex + 0];
            indices[trgStartIndex + 2] = triangleIndices[srcStartIndex + 1];
            indices[trgStartIndex + 3] = triangleIndices[srcStartIndex + 1];
            indices[trgStartIndex + 4] = triangleIndices[srcStartIndex + 2];
            indices[trgStartIndex + 5] = triangleIndices[srcStartIndex + 2];
            // The back copy lists the corners as 0, 2, 1, which reverses the winding so the face
            // is also visible from behind.
            if (doubleSided) {
                indices[trgStartIndex + 6] = triangleIndices[srcStartIndex + 0];
                indices[trgStartIndex + 7] = triangleIndices[srcStartIndex + 0];
                indices[trgStartIndex + 8] = triangleIndices[srcStartIndex + 2];
                indices[trgStartIndex + 9] = triangleIndices[srcStartIndex + 2];
                indices[trgStartIndex + 10] = triangleIndices[srcStartIndex + 1];
                indices[trgStartIndex + 11] = triangleIndices[srcStartIndex + 1];
            }
        }
        TriangleMesh triMesh = new TriangleMesh(VertexFormat.POINT_TEXCOORD);
        triMesh.getPoints().addAll(vertices);
        triMesh.getTexCoords().addAll(textureCoords);
        triMesh.getFaces().addAll(indices);

        return triMesh;
    }
    
    public List<SkpFace> splitSkpFace(SkpFace skpFace, double maxFaceAreaInMeters) {
        // Face areas are compared in square inches; a limit of 0.5 m², for example, becomes about
        // 775 sq in.
        double maxFaceAreaInInches = maxFaceAreaInMeters / INCH_TO_METER_POW2;
        // A null container means the child faces are returned but not added to any model.
        return splitSkpFace(null, skpFace, maxFaceAreaInInches);
    }

    /**
     * Recursively replaces a face with triangle faces whose area is at most the limit, or whose
     * area is absent and treated as 0. The vertices are read unscaled (inInches is false) and
     * passed on unchanged.
     */
    private List<SkpFace> splitSkpFace(SkpEntityContainer skpEntContainer, SkpFace skpFace, double maxFaceAreaInInches) {
        List<SkpFace> childFaceList = new ArrayList<>();
        
        MeshArrays arrays = meshArrays(skpFace, false);
        if (arrays == null) {
            return childFaceList;      // nothing to triangulate for this face
        }
        float[] vertices = arrays.vertices();
        int[] triangleIndices = arrays.triangleIndices();
        int numTriangles = arrays.numTriangles();
        
        // make sure we have at least 2 triangles: simply midpoint of longest side
        if (numTriangles == 1) {
            // Finds the longest of the three sides, checking the pairs (0,1), (1,2) and (2,0).
            double maxDist = 0;
            int p1Index = 0;
            int p2Index = 0;
            for (int i=0; i<3; i++) {
                var dist = distance(vertices, triangleIndices[i], triangleIndices[(i+1)%3]);
                if (dist > maxDist) {
                    maxDist = dist;
                    p1Index = i;
                    p2Index = (i+1)%3;
                }
            }
            
            var midPoint = midPoint(vertices, p1Index, p2Index);
            // The midpoint is appended as vertex number 3, directly after the triangle's three
            // vertices.
            float[] newVertices = new float[vertices.length + 3];
            System.arraycopy(vertices, 0, newVertices, 0, vertices.length);
            System.arraycopy(midPoint, 0, newVertices, newVertices.length-3, midPoint.length);
            vertices = newVertices;
            
            // Because the three corners are numbered 0, 1 and 2 and sum to 3, this gives the
            // corner opposite the longest side; for a longest side 0–1 it gives 2.
            int midPointIndex = 3 - p1Index - p2Index;            
            //  2        2
            //  +       /|\
            //  |  ->  +-+-+
            //  +      |/ \|
            // 0 1     0+   +1
            int[] newTriangleIndices = {midPointIndex, p1Index, 3,  p2Index, midPointIndex, 3};
            // The two new triangles share the side from that opposite corner to vertex 3; for a
            // longest side 0–1 the indices are {2,0,3, 1,2,3}. Each half has equal area.
            triangleIndices = newTriangleIndices;

            numTriangles = 2;
        }
        
        for (int triangleNo = 0; triangleNo < numTriangles; triangleNo++) {
            int startIndex = 3 * triangleNo;
            // Vertex numbers are multiplied by 3 to reach each vertex's x coordinate in the flat
            // array.
            int index1 = triangleIndices[startIndex + 0] * 3;
            int index2 = triangleIndices[startIndex + 1] * 3;
            int index3 = triangleIndices[startIndex + 2] * 3;
            
            double[] faceVertices = {
                    vertices[index1], vertices[index1 + 1], vertices[index1 + 2], 
                    vertices[index2], vertices[index2 + 1], vertices[index2 + 2], 
                    vertices[index3], vertices[index3 + 1], vertices[index3 + 2]
            };
            
            
            // A null child, where the factory rejected the triangle, is dropped and adds nothing
            // to the result.
            SkpFace childFace = factory.createFace(faceVertices, false);
            if (childFace != null) {
                if (skpEntContainer != null) 
                    skpEntContainer.addFace(childFace);
                if (skpFace.getLayer() != null)
                    childFace.setLayer(skpFace.getLayer());
                // Oversized children are split again; a 3000 sq in triangle with a 775 sq in limit
                // halves to 1500 and then 750, ending as four faces.
                if (childFace.getArea().orElse(0.0) > maxFaceAreaInInches) {
                    childFaceList.addAll(splitSkpFace(skpEntContainer, childFace, maxFaceAreaInInches));
                }
                else {
                    childFaceList.add(childFace);
                }
            }
        }
        return childFaceList;
    }

    /**
     * Euclidean distance between two vertices, given by vertex number rather than array offset.
     */
    private double distance(float[] vertices, int p1Index, int p2Index) {
        return Math.sqrt(
                 Math.pow(vertices[p2Index*3+0] - vertices[p1Index*3+0], 2)
               + Math.pow(vertices[p2Index*3+1] - vertices[p1Index*3+1], 2)
               + Math.pow(vertices[p2Index*3+2] - vertices[p1Index*3+2], 2));
    }

    /**
     * Returns the coordinate-wise average of the two vertices, computed in float.
     */
    private float[] midPoint(float[] vertices, int p1Index, int p2Index) {
        return new float[] {
                (vertices[p1Index*3+0] + vertices[p2Index*3+0]) / 2,
                (vertices[p1Index*3+1] + vertices[p2Index*3+1]) / 2,
                (vertices[p1Index*3+2] + vertices[p2Index*3+2]) / 2
        };
    }

    /**
     * Appends the faces to an existing mesh, offsetting indices past the points already present.
     * With 4 existing points and a first face of 3 vertices, that face's indices get +4 and the
     * next face's get +7.
     */
    private void skpFacesToMesh(List<SkpFace> faces, TriangleMesh mesh, boolean doubleSided, boolean inInches) {
        int indexOffset = mesh.getPoints().size() / mesh.getPointElementSize();
        for (SkpFace skpFace : faces) {
            MeshArrays arrays = meshArrays(skpFace, inInches);
            if (arrays == null) {
                continue;      // nothing to triangulate for this face
            }
            float[] vertices = arrays.vertices();
            float[] textureCoords = arrays.textureCoords();
            int[] triangleIndices = arrays.triangleIndices();
            int numSides = doubleSided ? 2 : 1;
            int numIndices = numSides * 2 * triangleIndices.length;
            int[] indices = new int[numIndices];
            int numTriangles = arrays.numTriangles();
            // The point element size is 3 floats, so this turns the float count into a vertex
            // count.
            int numVertices = vertices.length / mesh.getPointElementSize();
            for (int triangleNo = 0; triangleNo < numTriangles; triangleNo++) {
                int srcStartIndex = 3 * triangleNo;
                int trgStartIndex = numSides * 6 * triangleNo;
                indices[trgStartIndex + 0] = triangleIndices[srcStartIndex + 0] + indexOffset;
                indices[trgStartIndex + 1] = triangleIndices[srcStartIndex + 0] + indexOffset;
                indices[trgStartIndex + 2] = triangleIndices[srcStartIndex + 1] + indexOffset;
                indices[trgStartIndex + 3] = triangleIndices[srcStartIndex + 1] + indexOffset;
                indices[trgStartIndex + 4] = triangleIndices[srcStartIndex + 2] + indexOffset;
                indices[trgStartIndex + 5] = triangleIndices[srcStartIndex + 2] + indexOffset;
                if (doubleSided) {
                    indices[trgStartIndex + 6] = triangleIndices[srcStartIndex + 0] + indexOffset;
                    indices[trgStartIndex + 7] = triangleIndices[srcStartIndex + 0] + indexOffset;
                    indices[trgStartIndex + 8] = triangleIndices[srcStartIndex + 2] + indexOffset;
                    indices[trgStartIndex + 9] = triangleIndices[srcStartIndex + 2] + indexOffset;
                    indices[trgStartIndex + 10] = triangleIndices[srcStartIndex + 1] + indexOffset;
                    indices[trgStartIndex + 11] = triangleIndices[srcStartIndex + 1] + indexOffset;
                }
            }
            // The offset is advanced only after this face's indices are built, so it matches the
            // points being appended next.
            indexOffset += numVertices;
            mesh.getPoints().addAll(vertices);
            mesh.getTexCoords().addAll(textureCoords);
            mesh.getFaces().addAll(indices);
        }
        LOGGER.trace("mesh.getPoints()={}", mesh.getPoints());
        LOGGER.trace("mesh.getTexCoords()={}", mesh.getTexCoords());
        LOGGER.trace("mesh.getFaces()={}", mesh.getFaces());
    }
    
    /**
     * Handles nested groups first, then each component instance's definition, then the container's
     * own faces. A definition used by several instances is appended once per instance, at its own
     * coordinates.
     */
    private void getMeshFromSketchupFaces(SkpEntityContainer skpEntContainer, TriangleMesh mesh, boolean doubleSided, boolean inInches) {
        for (SkpGroup childSkpGroup : skpEntContainer.getGroups()) {
            LOGGER.debug("Handling Sketchup Group {}", childSkpGroup);
            getMeshFromSketchupFaces(childSkpGroup, mesh, doubleSided, inInches);
        }
        for (SkpComponentInstance childSkpCmpInst : skpEntContainer.getComponentInstances()) {
            SkpComponentDefinition skpCmpDef = childSkpCmpInst.getDefinition();
            LOGGER.debug("Handling Sketchup Component Instance {} with SkpComponentDefinition {}", childSkpCmpInst, skpCmpDef);
            getMeshFromSketchupFaces(skpCmpDef, mesh, doubleSided, inInches);
        }
        skpFacesToMesh(skpEntContainer.getFaces(), mesh, doubleSided, inInches);
    }
    
    /**
     * Always returns a mesh: it is empty when the file is null or reading throws, with the error
     * only logged. The model is disposed in finally, but the SketchUp API itself is left
     * initialized.
     */
    public Mesh loadMeshFromSkpFile(File skpFile, boolean doubleSided, boolean inInches) {
        TriangleMesh mesh = new TriangleMesh(VertexFormat.POINT_TEXCOORD);
    
        if (skpFile != null) {
            SkpModel sketchupModel = null;
            try {
                sketchupModel = readModelFromFile(skpFile);
                LOGGER.debug("Sketchup Model {} read", sketchupModel);
    
                getMeshFromSketchupFaces(sketchupModel, mesh, doubleSided, inInches);
                LOGGER.debug("Sketchup Model {} read, rendering meshes {}", sketchupModel, mesh);
    
            } catch (IOException e) {
                LOGGER.error("Error reading Sketchup model from file " + skpFile.getAbsolutePath(), e);
           } finally {
               LOGGER.debug("Disposing of Sketchup Model...");
               if (sketchupModel != null) {
                   sketchupModel.dispose();
                   sketchupModel = null;
               }
               LOGGER.debug("Sketchup Model disposed.");
           }
        }
        return mesh;
    }    

}
