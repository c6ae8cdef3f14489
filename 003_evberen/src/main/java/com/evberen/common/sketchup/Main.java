/*
 * Builds a small SketchUp model in memory, saves it to a temporary .skp file, then reads that file
 * back and logs what it finds. The model gets an attribute dictionary with two values, one sloped
 * face, a layer, and a group that carries its own dictionary and a second face. main builds a
 * Guice injector and injects the SketchupService through a setter before calling run. run calls
 * createSkpFile and then readSkpFile. Each of those methods disposes its own model in a finally
 * block, and run shuts down the SketchUp API in its own finally.
 */
package com.evberen.common.sketchup;

import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.evberen.common.sketchup.model.SkpAttributeDictionary;
import com.evberen.common.sketchup.model.SkpEdge;
import com.evberen.common.sketchup.model.SkpEntity;
import com.evberen.common.sketchup.model.SkpFace;
import com.evberen.common.sketchup.model.SkpGroup;
import com.evberen.common.sketchup.model.SkpLayer;
import com.evberen.common.sketchup.model.SkpModel;
import com.evberen.common.sketchup.model.SkpPoint3D;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {

    /**
     * A public static logger, used by every method here for progress, value and error output.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(Main.class);

    /**
     * Names the attribute dictionary on both the model and the group; readSkpFile looks each one
     * up by this same name.
     */
    private static final String D3_DICT_ID = "MA_D3";

    /**
     * Filled by setSketchupService during injectMembers; until then it is null, so calling run
     * first would fail in the finally block.
     */
    private SketchupService service;

    public void run() {
        File file = null;
        try {
            // createSkpFile returns null when creating or saving the file threw, and in that case
            // nothing is read back.
            file = createSkpFile();
            if (file != null) {
                // The file is only deleted when the JVM exits, so it is still on disk for
                // readSkpFile.
                file.deleteOnExit();
                readSkpFile(file);
            }
        } finally {
            LOGGER.debug("Releasing sketchup API resources.");
            // Runs last, after both helper methods have disposed their models, and terminates the
            // SketchUp API.
            service.dispose();
        }
    }
    
    /**
     * Returns the saved temporary file, or null if an IOException occurred; the model is disposed
     * whether or not saving worked.
     */
    private File createSkpFile() {
        LOGGER.info("Creating .skp file");
        File file = null;
        SkpModel model = null;
        try {
            model = service.createModel();
            // Checked only when the JVM runs with assertions enabled.
            assert model != null;

            SkpAttributeDictionary dict1 = model.getAttributeDictionary(D3_DICT_ID);
            // These key literals must stay identical to the ones readSkpFile asks for, or the
            // read-back logs nothing for them.
            dict1.setStringValue("d3-version", "1.0.0");
            dict1.setDoubleValue("venue-widh", 50.0);

            // Flat x,y,z triples in meters for four corners: (0,0,0), (0,150,50), (100,150,50),
            // (100,0,0). The face rises 50 m over 150 m along y; a null result, meaning the
            // factory rejected the points, is skipped.
            SkpFace modelFace = service.createFaceInMeters(new double[] {0,0,0, 0,150,50, 100,150,50, 100,0,0});
            if (modelFace != null) {
                model.addFace(modelFace);
            }

            SkpLayer layer = service.createLayer();
            model.addLayer(layer);

            SkpGroup group = service.createGroup();
            model.addGroup(group);

            // Unlike dict1, which is obtained from the model, this dictionary is created on its
            // own and then attached to the group.
            SkpAttributeDictionary dict2 = service.createAttributeDictionary(D3_DICT_ID);
            dict2.setBooleanValue("active", true);
            group.addAttributeDictionary(dict2);

            // Starts at the model face's upper edge, (0,150,50) to (100,150,50), and climbs to z =
            // 180 at y = 250.
            SkpFace groupFace = service.createFaceInMeters(new double[] {0,150,50, 0,250,180, 100,250,180, 100,150,50});
            if (groupFace != null) {
                group.addFace(groupFace);
            }

            // Both this call and saveModelToFile can throw IOException; the catch below then
            // resets file to null.
            file = File.createTempFile("skptest-", ".skp");

            LOGGER.info("Saving sketchup model to '{}'", file.getAbsolutePath());
            service.saveModelToFile(model, file);
        } catch (IOException e) {
            LOGGER.error("Error saving sketchup file", e);
            file = null;
        } finally {
            if (model != null) {
                LOGGER.debug("Releasing sketchup model resources.");
                model.dispose();
            }
        }
        return file;
    }

    /**
     * Opens the file as a new model and logs its name, the dictionary values, the faces, the layer
     * count, and each group's ID, flag and faces.
     */
    private void readSkpFile(File file) {
        LOGGER.info("Reading .skp file");
        SkpModel model = null;
        try {
            LOGGER.info("Reading sketchup model from '{}'", file.getAbsolutePath());
            // Through readModelFromFile, the model that comes back has already been run through
            // SketchUp's error repair and coplanar-face merging.
            model = service.readModelFromFile(file);

            LOGGER.info("Model name: {}", model.getName());

            SkpAttributeDictionary dict1 = model.getAttributeDictionary(D3_DICT_ID);
            Optional<String> d3Version = dict1.getStringValue("d3-version");
            if (d3Version.isPresent()) {
                LOGGER.info("Model dict: D3 version: {}", d3Version.get());
            }
            Optional<Double> venueWidth = dict1.getDoubleValue("venue-widh");
            if (venueWidth.isPresent()) {
                LOGGER.info("Model dict: venue widh: {}", venueWidth.get());
            }
            // A key that was never written is expected to come back as an empty Optional; the
            // assert checks this only when assertions are enabled.
            Optional<Integer> invalid = dict1.getIntValue("invalid-key");
            assert !invalid.isPresent();

            List<SkpFace> faces = model.getFaces();
            printFaces(faces, "Model");

            List<SkpLayer> layers = model.getLayers();
            LOGGER.info("Layer count: {}", layers.size());

            List<SkpGroup> groups = model.getGroups();
            // An index loop is used so that g can label each group's log lines as "Group 0",
            // "Group 1", and so on.
            for (int g = 0; g < groups.size(); g++) {
                SkpGroup group = groups.get(g);

                printPersistentId(group, "Group " + g);

                SkpAttributeDictionary dict2 = group.getAttributeDictionary(D3_DICT_ID);
                Optional<Boolean> active = dict2.getBooleanValue("active");
                if (active.isPresent()) {
                    LOGGER.info("Group dict: active: {}", active.get());
                }

                List<SkpFace> grpFaces = group.getFaces();
                printFaces(grpFaces, "Group " + g);
            }

        } catch (IOException e) {
            LOGGER.error("Error loading sketchup file", e);
        } finally {
            if (model != null) {
                LOGGER.debug("Releasing sketchup model resources.");
                model.dispose();
            }
        }
    }

    /**
     * Logs each face's persistent ID, then each of its edges' IDs with their start and end
     * positions, using nested prefixes such as "Group 0 Face 1 Edge 2".
     */
    private void printFaces(List<SkpFace> faces, String prefix) {
        for (int f = 0; f < faces.size(); f++) {
            SkpFace face = faces.get(f);
            String facePrefix = prefix + " Face " + f;

            printPersistentId(face, facePrefix);

            List<SkpEdge> edges = face.getEdges();
            for (int e = 0; e < edges.size(); e++) {
                SkpEdge edge = edges.get(e);
                String edgePrefix = facePrefix + " Edge " + e;

                printPersistentId(edge, edgePrefix);

                SkpPoint3D start = edge.getStartVertex().getPosition();
                LOGGER.info("{} start: {}", edgePrefix, start.toString());
                SkpPoint3D end = edge.getEndVertex().getPosition();
                LOGGER.info("{} end:   {}", edgePrefix, end.toString());
            }
        }
    }

    /**
     * Logs nothing if the entity has no persistent ID.
     */
    private void printPersistentId(SkpEntity entity, String prefix) {
        Optional<Long> pid = entity.getPersistentId();
        if (pid.isPresent()) {
            LOGGER.info("{} persistent ID: {}", prefix, pid.get());
        }
    }

    /**
     * Guice calls this during injectMembers; because SketchupService is a singleton, every
     * injection from the same injector gets the same instance.
     */
    @Inject
    public void setSketchupService(SketchupService service) {
        this.service = service;
    }
    
    public static void main(String[] args) {
        Injector injector = Guice.createInjector(new SketchupModule());
        // Main is created with new rather than by the injector, so only its members are injected.
        Main main = new Main();
        injector.injectMembers(main);
        main.run();
    }

}
