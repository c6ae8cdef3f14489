/*
 * Imports a SketchUp file as a venue shell in a modal dialog. Picking a file, or showing the
 * dialog with a file already set, runs a progress task that loads the file, renders it into a
 * private 3D viewer, and fills the structure tree and the layers table. Spinners are bound to
 * offset and rotation transforms on the viewer scene, so the preview moves as they change. On
 * Import, the result converter joins the same transforms and has the service export the model. A
 * config listener is registered on show and removed on hiding, so a change to the clean-faces
 * setting reloads the file only while the dialog is visible.
 */
package com.evberen.d3.ui.base.components.dialogs.sketchup;

import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Names;
import com.evberen.common.javafx.components.fxviewer.ViewPoint;
import com.evberen.common.javafx.components.fxviewer.ViewerModel;
import com.evberen.common.javafx.components.unitsspinner.DoubleValueFactory;
import com.evberen.common.javafx.components.unitsspinner.UnitsSpinner;
import com.evberen.d3.core.config.ConfigWriterService;
import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.core.services.Sketchup2ModelService;
import com.evberen.d3.model.project.venue.VenueShell;
import com.evberen.d3.model.project.venue.layers.Layer;
import com.evberen.d3.model.project.venue.shell.base.AbstractVenueEntity;
import com.evberen.d3.model.project.venue.shell.base.FaceCreationOrigin;
import com.evberen.d3.ui.base.components.base.treeview.Model2TreeViewerService;
import com.evberen.d3.ui.base.components.d3viewer.EditViewer;
import com.evberen.d3.ui.base.components.d3viewer.ViewToolbar;
import com.evberen.d3.ui.base.components.progress.DialogWithProgress;
import com.evberen.d3.ui.base.components.toolbar.Toolbar;
import com.evberen.d3.ui.base.rendering.renderers.VenueRenderer;
import com.evberen.d3.ui.base.services.utils.DialogFactoryService;
import com.evberen.d3.ui.base.utils.LayersTableSorter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.PointLight;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.CheckBoxTreeCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.transform.Affine;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Transform;
import javafx.scene.transform.Translate;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The dialog result is the exported VenueShell, or null for any button other than the one with
 * OK_DONE data. It listens to user-config property changes through propertyChange.
 */
public class SketchupImportDialog extends DialogWithProgress<VenueShell> implements PropertyChangeListener {

    /**
     * This is the base name of the resource bundle that supplies the title, the error strings and
     * the FXML resources.
     */
    public static final String BUNDLE_PATH = "com.evberen.d3.ui.base.components.dialogs.sketchup.SketchupImportDialog";

    public static final String PREF_SKETCHUP_LAST_FILE = "sketchup_last_file";

    private static final Logger LOGGER = LoggerFactory.getLogger(SketchupImportDialog.class);

    @FXML
    private StackPane viewPane;

    @FXML
    private TextField fileTextField;

    @FXML
    private Button selectFileButton;

    @FXML
    private TableColumn<Layer, Boolean> importColumn;

    @FXML
    private TableColumn<Layer, String> nameColumn;

    @FXML
    private StackPane structureTreeViewPane;

    @FXML
    private UnitsSpinner xRotationSpinner;

    @FXML
    private UnitsSpinner yRotationSpinner;

    @FXML
    private UnitsSpinner zRotationSpinner;

    @FXML
    private UnitsSpinner xOffsetSpinner;

    @FXML
    private UnitsSpinner yOffsetSpinner;

    @FXML
    private UnitsSpinner zOffsetSpinner;

    @FXML
    private TableView<Layer> layersView;

    /**
     * This model belongs to the viewer built in the constructor. Its scene group list holds the
     * rendered venue and its scene transform list holds the offset and rotations.
     */
    private ViewerModel viewerModel;

    /**
     * The background load and the result converter share this renderer: the load gives it the
     * venue root and the converter clears it before exporting.
     */
    private VenueRenderer renderer;

    private TreeView<AbstractVenueEntity> structureView;

    private ResourceBundle resourceBundle;

    private Sketchup2ModelService sketchup2ModelService;

    private Model2TreeViewerService model2TreeViewService;

    /**
     * This stays null until setSkpFile or the file chooser sets it, and loadSkpFile does nothing
     * while it is null.
     */
    private File skpFile;

    /**
     * This is kept so setImportDisabled can look up the actual button node.
     */
    private ButtonType importButtonType;

    /**
     * These transforms serve both the live preview and the exported transform, so the two always
     * use the same values.
     */
    private Translate offset;

    private Rotate xRotate;
    private Rotate yRotate;
    private Rotate zRotate;

    /**
     * The checkbox is created lazily in init, once per dialog, because init runs on every show.
     */
    private CheckBox cleanFacesCheckBox;

    @Inject
    private D3UserConfig userConfig;
    @Inject
    private ConfigWriterService configWriter;
    @Inject
    private DialogFactoryService dialogFactoryService;

    @Inject
    public SketchupImportDialog(Injector injector, Sketchup2ModelService sketchup2ModelService, VenueRenderer renderer) {
        this.sketchup2ModelService = sketchup2ModelService;
        this.renderer = renderer;
        EditViewer viewer = createViewer(injector);
        viewerModel = viewer.getModel();
        // Using VisibilityTreeItemProvider makes every tree item a checkbox, and each face
        // checkbox writes through to face visibility.
        model2TreeViewService = new Model2TreeViewerService(new VisibilityTreeItemProvider(), FaceCreationOrigin.NATIVE);
        resourceBundle = ResourceBundle.getBundle(BUNDLE_PATH);
        // The owner is the stage bound under the name "primaryStage", and the modality blocks
        // input to all other windows.
        Stage mainStage = injector.getInstance(Key.get(Stage.class, Names.named("primaryStage")));
        this.initOwner(mainStage);
        this.initStyle(StageStyle.DECORATED);
        this.initModality(Modality.APPLICATION_MODAL);
        setResizable(true);
        setTitle(resourceBundle.getString("dialog.title"));
        try {
            // The FXML fills the @FXML fields with this dialog as controller and the dialog pane
            // as root. Those fields must exist before the setup code below uses them.
            FXMLLoader fxmlLoader = injector.getInstance(FXMLLoader.class);
            fxmlLoader.setLocation(getClass().getResource("SketchupImportDialog.fxml"));
            fxmlLoader.setRoot(getDialogPane());
            fxmlLoader.setController(this);
            fxmlLoader.setResources(resourceBundle);
            fxmlLoader.load();
            // @formatter:off
            importButtonType = new ButtonType("Import", ButtonBar.ButtonData.OK_DONE);
            getDialogPane().getButtonTypes().addAll(
                            importButtonType,
                            new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE));
            // @formatter:on
        } catch (IOException e) {
            LOGGER.error("Error opening Sketchup import dialog.", e);
        }

        // Set viewing aids
        AnchorPane anchorPane = new AnchorPane();
        // Anchoring all four sides to 0 makes the viewer fill the view pane.
        anchorPane.getChildren().add(viewer);
        AnchorPane.setTopAnchor(viewer, 0.0);
        AnchorPane.setBottomAnchor(viewer, 0.0);
        AnchorPane.setLeftAnchor(viewer, 0.0);
        AnchorPane.setRightAnchor(viewer, 0.0);
        ViewToolbar viewToolbar = injector.getInstance(ViewToolbar.class);
        // The toolbar is created with local action scope and placed at the top of the viewer with
        // 10-pixel margins.
        viewToolbar.initControls(viewer, Toolbar.ButtonsMode.BASIC, ViewToolbar.ActionScope.LOCAL);
        StackPane centerPane = new StackPane(viewToolbar);
        centerPane.setMaxWidth(Double.MAX_VALUE);
        anchorPane.getChildren().add(centerPane);
        AnchorPane.setTopAnchor(centerPane, 10.0);
        AnchorPane.setLeftAnchor(centerPane, 10.0);
        AnchorPane.setRightAnchor(centerPane, 10.0);

        // Prepare 3D viewer
        viewPane.getChildren().add(anchorPane);

        // Setup controller
        importColumn.setEditable(true);
        // The checkbox edits each Layer's "visible" property directly. The column must be
        // editable, and so must the table, for clicks to change it.
        importColumn.setCellValueFactory(new PropertyValueFactory<>("visible"));
        importColumn.setCellFactory(CheckBoxTableCell.forTableColumn(importColumn));
        nameColumn.setCellValueFactory( // With PropertyValueFactory we can access property names directly
                new PropertyValueFactory<>("name"));
        // Header-click sorting is turned off here and ordering is left to LayersTableSorter.
        // populateLayersView calls sort after each load to apply it.
        nameColumn.setSortable(false);
        new LayersTableSorter(layersView, nameColumn);
        structureView = new TreeView<>();
        structureView.setCellFactory(CheckBoxTreeCell.forTreeView());
        // The hidden root means the top-level groups of the venue appear as the first level of the
        // tree.
        structureView.setShowRoot(false);
        structureTreeViewPane.getChildren().add(structureView);
        // The chooser opens in the last used directory if it still exists. A cancelled or
        // unreadable choice is ignored; otherwise the directory is saved and the new file is
        // loaded at once.
        selectFileButton.setOnAction(ae -> {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Import Venue");
            String skpFileExt = "*.skp";
            fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Sketchup Project File (" + skpFileExt + ")", skpFileExt));
            File lastOpenedDirectory = userConfig.lastOpenedDirectory();
            if (lastOpenedDirectory != null && lastOpenedDirectory.exists()) {
                fileChooser.setInitialDirectory(lastOpenedDirectory);
            }
            File selectedFile = fileChooser.showOpenDialog(null);
            if (selectedFile != null && selectedFile.canRead()) {
                configWriter.setLastOpenedDirectory(selectedFile);
                setSkpFile(selectedFile);
                loadSkpFile();
            }
        });

        // Initialize model rotation and offset spinners, bound to the scene transforms
        DoubleValueFactory xRotateFactory = new DoubleValueFactory(-180.0, 180.0, 0.0, 90.0);
        xRotationSpinner.setValueFactory(xRotateFactory);
        xRotate = new Rotate(0.0, Rotate.X_AXIS);
        // Binding means the preview rotation follows the spinner without any listener.
        xRotate.angleProperty().bind(xRotateFactory.valueProperty());
        DoubleValueFactory yRotateFactory = new DoubleValueFactory(-180.0, 180.0, 0.0, 90.0);
        yRotationSpinner.setValueFactory(yRotateFactory);
        yRotate = new Rotate(0.0, Rotate.Y_AXIS);
        yRotate.angleProperty().bind(yRotateFactory.valueProperty());
        DoubleValueFactory zRotateFactory = new DoubleValueFactory(-180.0, 180.0, 0.0, 90.0);
        zRotationSpinner.setValueFactory(zRotateFactory);
        zRotate = new Rotate(0.0, Rotate.Z_AXIS);
        zRotate.angleProperty().bind(zRotateFactory.valueProperty());
        DoubleValueFactory xOffsetFactory = new DoubleValueFactory(-1000d, +1000d, 0d, 1d);
        xOffsetSpinner.setValueFactory(xOffsetFactory);
        DoubleValueFactory yOffsetFactory = new DoubleValueFactory(-1000d, +1000d, 0d, 1d);
        yOffsetSpinner.setValueFactory(yOffsetFactory);
        DoubleValueFactory zOffsetFactory = new DoubleValueFactory(-1000d, +1000d, 0d, 1d);
        zOffsetSpinner.setValueFactory(zOffsetFactory);
        offset = new Translate();
        offset.xProperty().bind(xOffsetFactory.valueProperty());
        offset.yProperty().bind(yOffsetFactory.valueProperty());
        offset.zProperty().bind(zOffsetFactory.valueProperty());
        // The order offset, x, y, z here matches the concatenation in the result converter, so the
        // exported geometry matches the preview.
        viewerModel.getSceneTransformList().addAll(offset, xRotate, yRotate, zRotate);
        // On Import, the renderer is cleared and the tree detached before export. Cancel or
        // closing the window returns null.
        setResultConverter(buttonType -> {
            if (buttonType.getButtonData().equals(ButtonBar.ButtonData.OK_DONE)) {
                // At this point the user has clicked the OK_DONE button
                renderer.clear();
                model2TreeViewService.detach();
                // First apply offsets, then rotation
                Transform t = new Affine(offset)
                                .createConcatenation(xRotate)
                                .createConcatenation(yRotate)
                                .createConcatenation(zRotate);
                // The transform t is built as offset·Rx·Ry·Rz.
                return sketchup2ModelService.exportModel(t, true);
            }
            return null;
        });
        // Tying registration to show and hiding keeps the config listener active only while the
        // dialog is visible, even if it is shown more than once.
        this.setOnShown(e -> init());
        this.setOnHiding(e -> dispose());
    }

    /**
     * Registers for config changes, builds the clean-faces checkbox once, and loads any preset
     * file. It then puts the checkbox at the left of the button bar. The contains check stops a
     * second copy from being added when the dialog is shown again, and the null check covers a
     * button bar that is not in the pane yet.
     */
    private void init() {
        userConfig.addPropertyChangeListener(this);
        if (cleanFacesCheckBox == null) {
            cleanFacesCheckBox = new CheckBox("Clean faces on import");
            cleanFacesCheckBox.setSelected(userConfig.cleanFacesOnSketchupImport());
            cleanFacesCheckBox
                            .setTooltip(new Tooltip("Reduces the complexity of imported faces, making Display 3 faster when working with this 3D model.\nEnabling this option can result in visible artefacts."));
            // Ticking the box only writes the setting. The reload comes through propertyChange
            // when the config reports the change for that key.
            cleanFacesCheckBox.selectedProperty()
                            .addListener((ChangeListener<Boolean>) (obs, oldVal, newVal) -> changeCleanFacesOnSketchupImport(newVal));
        }
        loadSkpFile();
        ButtonBar buttonBar = (ButtonBar) getDialogPane().lookup(".button-bar");
        if (buttonBar != null && !buttonBar.getButtons().contains(cleanFacesCheckBox)) {
            buttonBar.getButtons().add(0, cleanFacesCheckBox);
            ButtonBar.setButtonData(cleanFacesCheckBox, ButtonBar.ButtonData.LEFT);
        }
    }

    /**
     * Removing the listener stops a hidden dialog from reloading when another component changes
     * the clean-faces setting.
     */
    public void dispose() {
        userConfig.removePropertyChangeListener(this);
    }


    /**
     * The value is stored as "true" or "false" under the same key that propertyChange watches.
     */
    private void changeCleanFacesOnSketchupImport(boolean cleanFacesOnSketchupImport) {
        userConfig.setProperty("clean.faces.on.sketchup.import", String.valueOf(cleanFacesOnSketchupImport));
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only the clean-faces key triggers a reload, and other config properties fall through.
        // Without a chosen file there is nothing to reload.
        switch (evt.getPropertyName()) {
            // Any change of the clean faces setting reloads the model
            case "clean.faces.on.sketchup.import":
                if (skpFile != null) {
                    loadSkpFile();
                }
                break;
        }
    }

    /**
     * Creates an {@link EditViewer} with its own top and front lights.
     *
     * @return New instance of viewer.
     */
    private EditViewer createViewer(Injector injector) {
        // The anonymous subclass replaces the default lights with one top light and two front
        // lights.
        EditViewer viewer = new EditViewer() {
            protected Group initLights() {
                Group lightsGroup = new Group();
                PointLight topLight = new PointLight(Color.gray(0.95));
                // Negative Y is up in JavaFX, so this light sits 700 units above the origin.
                topLight.setTranslateY(-700);

                Group frontLightGroup = new Group();
                // The group holds the model's horizontal viewing rotation object itself, so the
                // two front lights turn with the horizontal view.
                frontLightGroup.getTransforms().setAll(getModel().getHorViewingRotate());
                PointLight frontLeftLight = new PointLight(Color.gray(0.95));
                frontLeftLight.setTranslateX(-900);
                frontLeftLight.setTranslateY(300);
                // The front lights sit 900 units left and right, 300 below, on the negative-Z
                // side.
                frontLeftLight.setTranslateZ(-500);
                PointLight frontRightLight = new PointLight(Color.gray(0.95));
                frontRightLight.setTranslateX(+900);
                frontRightLight.setTranslateY(300);
                frontRightLight.setTranslateZ(-500);
                frontLightGroup.getChildren().addAll(frontLeftLight, frontRightLight);

                lightsGroup.getChildren().addAll(topLight, frontLightGroup);
                return lightsGroup;
            }
        };
        return viewer;
    }

    /**
     * This only stores the file. It is loaded when the dialog is next shown, and the chooser calls
     * loadSkpFile itself.
     */
    public void setSkpFile(File skpFile) {
        this.skpFile = skpFile;
    }


    /**
     * Import is disabled first and re-enabled only when a load succeeds with a rendered group. A
     * failed load or a null result therefore leaves Import disabled. Detaching the old tree and
     * clearing the scene group list removes the previous model before the task runs.
     */
    private void loadSkpFile() {
        if (skpFile != null) {
            setImportDisabled(true);
            if (model2TreeViewService != null) {
                model2TreeViewService.detach();
                viewerModel.getSceneGroupList().clear();
            }
            // Clear viewer
            viewerModel.getSceneGroupList().clear();
            // And run loading with progress
            runWithProgress(new Task<VenueShell>() {
                @Override
                protected VenueShell call() throws Exception {
                    updateMessage("Loading SketchUp model...");
                    // The service builds the venue shell from the file, and the renderer is given
                    // its root so its FX group exists by the time succeeded runs.
                    VenueShell venueShell = sketchup2ModelService.loadD3ModelFromSkpFile(skpFile);
                    updateMessage("Populating 3D viewer...");
                    renderer.setVenueShell(venueShell.getRoot());
                    return venueShell;
                }

                @Override
                protected void succeeded() {
                    // Task runs succeeded on the JavaFX application thread, so scene and control
                    // updates are allowed here.
                    VenueShell venueShell = getValue();
                    if (venueShell != null && renderer.getRootFxGroup() != null) {
                        viewerModel.getSceneGroupList().add(renderer.getRootFxGroup());
                        // The view point is reset to ISO1 on every load, so earlier camera changes
                        // are dropped.
                        viewerModel.setViewPoint(ViewPoint.ISO1);
                        renderer.applyLayerColors(venueShell.getLayers());
                        populateStructureView(venueShell.getRoot());
                        populateLayersView(venueShell.getLayers());
                        // The path field changes only after a successful load, so it always shows
                        // the file currently in the viewer.
                        fileTextField.setText(skpFile.getAbsolutePath());
                        setImportDisabled(false);
                    }
                }

                @Override
                protected void failed() {
                    // After logging, a localized error dialog is shown, and the Import button
                    // stays disabled from the start of the load.
                    Throwable ex = getException();
                    LOGGER.error("Error in loading SKP file!!!", ex);
                    dialogFactoryService.showErrorDialog(resourceBundle.getString("error.load.header"), resourceBundle.getString("error.load.message"));
                }
            });
        }
    }

    /**
     * Disables the import button. If disabled is false, button is enabled.
     *
     * @param disabled
     *              True or false.
     */
    private void setImportDisabled(boolean disabled) {
        // The button node is looked up by its ButtonType, and the null check makes the call a
        // no-op when no such button exists in the pane.
        Node importButton = getDialogPane().lookupButton(importButtonType);
        if (importButton != null) {
            importButton.setDisable(disabled);
        }
    }

    /**
     * Shows the venue structure in the structure {@link TreeView}.
     * 
     * @param rootGroup
     *          Root group of the venue structure.
     */
    void populateStructureView(com.evberen.d3.model.project.venue.shell.Group rootGroup) {
        // Each item is built by VisibilityTreeItemProvider, so a group's box is ticked only when
        // all of its direct child faces are visible.
        TreeItem<AbstractVenueEntity> rootItem = model2TreeViewService.convertVenueRootToTreeItemRoot(rootGroup);
        structureView.setRoot(rootItem);
    }

    void populateLayersView(ObservableList<Layer> layers) {
        // setAll replaces the previous file's layers instead of adding to them, and sort then
        // applies the table's current sort order.
        layersView.getItems().setAll(layers);
        layersView.sort();
    }
}
