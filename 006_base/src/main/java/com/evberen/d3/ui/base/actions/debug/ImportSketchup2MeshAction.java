/*
 * Debug action that loads a Sketchup file into a JavaFX TriangleMesh and shows Java source that
 * rebuilds it. performAction asks for a file, shows a notice about back faces and units, and loads
 * the mesh. extractVariablesFromMesh then turns the mesh's points, texture coordinates and faces
 * into array declarations, and displayResults shows them in an information alert. Any failure
 * while loading or formatting ends in an error dialog.
 */
package com.evberen.d3.ui.base.actions.debug;

import com.evberen.d3.core.services.utils.meshes.SketchupModelLoader;
import com.evberen.d3.model.persistence.base.PersistenceFormat;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;

import java.io.File;

import javafx.scene.control.Alert;
import javafx.scene.control.TextArea;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.TriangleMesh;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportSketchup2MeshAction extends AbstractD3Action {
    private static final Logger LOGGER = LoggerFactory.getLogger(ImportSketchup2MeshAction.class);
    @Inject
    private SketchupModelLoader meshLoader;

    public ImportSketchup2MeshAction() {
        super("importSketchup2MeshAction");
    }

    @Override
    public void configure() {
        super.configure();
    }

    /**
     * Builds the declarations by rewriting the arrays' toString text: brackets become braces, and
     * float values get an "f" suffix. For example, "[1.0, 2.0]" becomes "{1.0f, 2.0]" after each
     * comma becomes "f,", then "{1.0f, 2.0f}" once the closing bracket becomes "f}".
     */
    private String extractVariablesFromMesh(TriangleMesh mesh) {
        final StringBuilder builder = new StringBuilder();
        // Each declaration ends with a semicolon and a blank line, so the three paste in as
        // separate statements.
        final String terminator = ";\n\n";
        final String points = mesh.getPoints().toString()
                .replaceAll("\\[", "\\{")
                .replaceAll(",", "f,")
                .replaceAll("\\]", "f\\}");
        LOGGER.trace("points={}", points);
        final String texCoords = mesh.getTexCoords().toString()
                .replaceAll("\\[", "\\{")
                .replaceAll(",", "f,")
                .replaceAll("\\]", "f\\}");
        LOGGER.trace("texCoords={}", texCoords);
        final String faces = mesh.getFaces().toString()
                .replaceAll("\\[", "\\{")
                .replaceAll("\\]", "\\}");
        LOGGER.trace("faces={}", faces);

        StringBuilder pointsString = new StringBuilder("float[] points = ");
        StringBuilder texCoordsString = new StringBuilder("float[] texCoords = ");
        // Faces are declared as int[], so the face values are not given the "f" suffix.
        StringBuilder facesString = new StringBuilder("int[] faces = ");
        pointsString.append(points).append(terminator);
        LOGGER.trace("pointsString={}", pointsString.toString());
        texCoordsString.append(texCoords).append(terminator);
        LOGGER.trace("texCoordsString={}", texCoordsString.toString());
        facesString.append(faces).append(terminator);
        LOGGER.trace("facesString={}", facesString.toString());

        builder.append(pointsString)
                .append(texCoordsString)
                .append(facesString);
        return builder.toString();
    }

    /**
     * Puts the generated code in a read-only, wrapping text area inside the alert's expandable
     * content, which starts expanded. showAndWait blocks until the user closes the alert.
     */
    private void displayResults(String filePath, String results) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("Importing Sketchup file " + filePath);
        alert.setHeaderText("Sketchup object import successful.");
        String message = "Paste the following variables into your code to build a TriangleMesh identical to Sketchup model " + filePath;
        alert.setContentText(message);

        TextArea textArea = new TextArea(results);
        textArea.setEditable(false);
        textArea.setWrapText(true);
        textArea.setMaxWidth(Double.MAX_VALUE);
        textArea.setMaxHeight(Double.MAX_VALUE);

        StackPane expContent = new StackPane();
        expContent.setMaxWidth(Double.MAX_VALUE);
        expContent.getChildren().add(textArea);
        alert.getDialogPane().setExpandableContent(expContent);
        alert.getDialogPane().setExpanded(true);

        alert.showAndWait();
    }

    @Override
    public void performAction() {
        // A null file from the load dialog ends the action before the notice is shown or anything
        // is loaded.
        File file = dialogFactoryService.showLoadFileChooseDialog(PersistenceFormat.SKP, null, "importSketchup");
        if (file == null) return;

        dialogFactoryService.showInfoDialog("Currently, imported Sketchup objects will not include the " +
                "geometry for the back face of each triangle [i.e. doubleSided=false] and all units of measure " +
                "are assumed to be in metric.");

        try {
            String path = file.getCanonicalPath();
            // The result is cast to TriangleMesh. A failed cast is caught below like any other
            // error.
            TriangleMesh mesh = (TriangleMesh) meshLoader.meshFromFile(path, false, true);
            String results = extractVariablesFromMesh(mesh);
            displayResults(path, results);
        } catch (Throwable e) {
            e.printStackTrace();
            dialogFactoryService.showErrorDialog("Importing Sketchup model failed with the following error: " + e.getMessage());
        }
    }
}
