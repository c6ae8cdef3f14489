/*
 * Builds a form for laying out a group of microphones around the selected receiver point, and
 * keeps the pick-point display and name label in step with that point. The two-column form
 * collects a placement mode, a microphone count and x/y/z values. Pressing its add button hands
 * these values, the selected point and the tree stored by setTreeView to the microphones service.
 * Selection goes through setSelection, which first clears any leftover selection, and the register
 * and unregister hooks attach the name and property listeners to the selected entity. Changes to
 * the pick-point index or deployment of that entity, or of frames the structure listener follows,
 * reset the pick-point display.
 */
package com.evberen.d3.ui.base.components.dialogs.spl.mics;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.model.base.MutableEntity;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.base.events.StructureChangedArgs;
import com.evberen.d3.model.base.events.TreeStructureChangedListener;
import com.evberen.d3.model.project.soundsystem.mechanics.MultiFrame;
import com.evberen.d3.model.project.soundsystem.mechanics.SingleFrame;
import com.evberen.d3.model.speakerlibrary.DeviceLibraryService;
import com.evberen.d3.ui.mainwindow.views.selectionpanels.base.AbstractSelectionWidget;
import com.evberen.d3.ui.base.components.dialogs.spl.mics.model.AbstractItemModel;
import com.evberen.d3.ui.base.components.dialogs.spl.mics.model.ReceiverPoint;
import com.evberen.d3.ui.mainwindow.views.widgets.utils.WidgetLayoutFactory;
import com.evberen.d3.ui.base.components.widgets.base.AbstractWidget;
import com.evberen.d3.ui.base.components.widgets.base.SelectionWidget;
import com.evberen.d3.ui.base.services.utils.ControlsFactoryUIService;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TreeView;
import javafx.scene.layout.HBox;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.LC;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tbee.javafx.scene.layout.MigPane;

/**
 * One instance, shared by the microphones widget, which gives it its tree, and the receiver point
 * inspector, which shows it.
 */
@Singleton
class MicrophonePatternEditorWidget extends AbstractSelectionWidget<ReceiverPoint> implements SelectionWidget<ReceiverPoint>, PropertyChangeListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(MicrophonePatternEditorWidget.class);

    /**
     * Passed with 1 to the factory when building the count spinner in initControls, as the limits
     * of how many microphones a group takes from this form.
     */
    private static final int MAX_MICS_IN_GROUP = 10;
    @Inject
    private DeviceLibraryService libraryService;
    @Inject
    private D3UserConfig userConfig;
    @Inject
    private ControlsFactoryUIService controlsFactory;
    @Inject
    protected WidgetLayoutFactory layoutFactory;

    @Inject
    private MicrophonesWidgetService service;

    private Label nameLabel;
    private Label microphonePickPointLabel;

    /**
     * Tree owned by the microphones widget and set through setTreeView; it is null until then, and
     * the add-group action passes whatever is stored.
     */
    private TreeView<AbstractItemModel> treeView;
    /**
     * Mirrors the entity's name into nameLabel: a null new value shows as an empty string, and
     * nothing happens while nameLabel is unset.
     */
    private PropertyChangedListener entityNameListener = args -> {
        if (args.getPropertyName().equals("name")) {
            if (nameLabel != null) {
                nameLabel.setText(args.getNewValue() == null ? "" : args.getNewValue().toString());
            }
        }
    };

    /**
     * Both properties lead to the same reset because updatePickPoint reads neither value; it
     * always hides the label and shows a dash.
     */
    private PropertyChangedListener entityPropertyListener = args -> {
        if (args.getPropertyName().equals("pickPointIndex")) {
            updatePickPoint();
        } else if (args.getPropertyName().equals("deployment")) {
            updatePickPoint();
        }
    };

    /**
     * Follows frames entering or leaving the tree. A MultiFrame hands the property listener to
     * each of its SingleFrame sub-parts, a lone SingleFrame gets it directly, and other entity
     * types are ignored.
     */
    private TreeStructureChangedListener setupStructureListener = new TreeStructureChangedListener() {

        @Override
        public void handleChildAddedEvent(StructureChangedArgs<?> args) {
            if (args.getEntity() instanceof MultiFrame) {
                MultiFrame multiFrame = (MultiFrame) args.getEntity();
                for (SingleFrame singleFrame : multiFrame.getSubParts()) {
                    singleFrame.addEntityChangedListener(entityPropertyListener);
                }
            } else if (args.getEntity() instanceof SingleFrame) {
                SingleFrame singleFrame = (SingleFrame) args.getEntity();
                singleFrame.addEntityChangedListener(entityPropertyListener);
            }
        }

        @Override
        public void handleChildRemovedEvent(StructureChangedArgs<?> args) {
            if (args.getEntity() instanceof MultiFrame) {
                MultiFrame multiFrame = (MultiFrame) args.getEntity();
                for (SingleFrame singleFrame : multiFrame.getSubParts()) {
                    singleFrame.removeEntityChangedListener(entityPropertyListener);
                }
            } else if (args.getEntity() instanceof SingleFrame) {
                SingleFrame singleFrame = (SingleFrame) args.getEntity();
                singleFrame.removeEntityChangedListener(entityPropertyListener);
            }
        }
    };

    /**
     * Creates a new instance of MicrophonePatternEditorWidget
     */
    public MicrophonePatternEditorWidget() {
        // The class array tells the base class that only ReceiverPoint selections apply to this
        // widget.
        super(new Class[]{ReceiverPoint.class}, AbstractWidget.WidgetDisplayStyle.ALWAYS_EXPANDED);

        getStyleClass().add("microphone-property-widget");

        setTitle("Microphone Pattern Editor");
    }

    @Override
    protected void initControls() {
        LOGGER.debug("Creating and populating MicrophonePatternEditorWidget...");

        // Microphone Property section
        // ------------------------------------------------------
        setRootLayout(layoutFactory.createSingleColumnLayout());
        // wrapAfter(2) makes a two-cell grid: the combo and the button share the first row, the
        // count label and spinner the second, and the coordinate box starts the third. The row
        // constraints centre each row vertically.
        MigPane microphonePatternEditorLayout = new MigPane(new LC().insets("10").gridGapY(String.valueOf(11.0)).wrapAfter(2));
        microphonePatternEditorLayout.setRowConstraints(new AC().align("center"));
        getRootLayout().add(microphonePatternEditorLayout);

        ComboBox<String> microphonePlacementCombo = controlsFactory.createComboBox();
        List<String> microphonePlacementOptions = new ArrayList<>();
        microphonePlacementOptions.add("Free Assign");
        microphonePlacementOptions.add("Linear Extent");
        microphonePlacementOptions.add("Linear Spacing");
        microphonePlacementCombo.setItems(FXCollections.observableArrayList(microphonePlacementOptions));

        Button addGroupButton = controlsFactory.createButton("Add New Group");

        // The cast narrows the factory's result to an Integer spinner, built with 1 and
        // MAX_MICS_IN_GROUP.
        Spinner<Integer> microphoneCountSpinner = (Spinner<Integer>) controlsFactory.createIntSpinner(1, MAX_MICS_IN_GROUP);

        microphonePatternEditorLayout.add(microphonePlacementCombo).add(addGroupButton);
        microphonePatternEditorLayout.add(controlsFactory.createLabel("Number of Microphones")).add(microphoneCountSpinner);

        HBox xyzCoordsBox = new HBox();

        Label micPositionLabel = new Label("Mic Position:");
        Label xPositionLabel = new Label("x");
        Spinner<Double> xSpinner = controlsFactory.createDoubleSpinner(1, Double.MAX_VALUE, 1);

        Label yPositionLabel = new Label("y");
        Spinner<Double> ySpinner = controlsFactory.createDoubleSpinner(1, Double.MAX_VALUE, 1);

        Label zPositionLabel = new Label("z");
        Spinner<Double> zSpinner = controlsFactory.createDoubleSpinner(1, Double.MAX_VALUE, 1);

        xyzCoordsBox.getChildren().addAll(micPositionLabel, xPositionLabel, xSpinner, yPositionLabel, ySpinner, zPositionLabel, zSpinner);

        microphonePatternEditorLayout.add(xyzCoordsBox);

        // The spinner values are read when the button is pressed, not when the form is built, and
        // the tree passed is whatever setTreeView last stored.
        addGroupButton.setOnAction(event -> service.addMicGroup(getSelectedEntity(), xSpinner.getValue(), ySpinner.getValue(), zSpinner.getValue(), treeView));

        Label pickPointLabel = controlsFactory.createPropertyLabel("Pick Point");
        microphonePickPointLabel = controlsFactory.createLabel("");
        getRootLayout().add(pickPointLabel).add(microphonePickPointLabel);
        // Binding both flags makes the caption follow the value label, so hiding the value in
        // updatePickPoint also takes the caption out of the layout.
        pickPointLabel.visibleProperty().bind(microphonePickPointLabel.visibleProperty());
        pickPointLabel.managedProperty().bind(microphonePickPointLabel.managedProperty());

    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
    }

    /**
     * Setting managed to false as well as invisible lets the layout drop the space the row would
     * take.
     */
    private void updatePickPoint() {
        microphonePickPointLabel.setVisible(false);
        microphonePickPointLabel.setManaged(false);
        microphonePickPointLabel.setText("-");
    }

    @Override
    protected void registerListeners() {
        // The name listener goes only on a MutableEntity; the property listener below goes on
        // every selected entity.
        if (getSelectedEntity() instanceof MutableEntity) {
            MutableEntity entity = (MutableEntity) getSelectedEntity();
            entity.addEntityChangedListener(entityNameListener);
        }
        getSelectedEntity().addEntityChangedListener(entityPropertyListener);
    }

    @Override
    protected void unregisterListeners() {
        if (getSelectedEntity() instanceof MutableEntity) {
            MutableEntity entity = (MutableEntity) getSelectedEntity();
            entity.removeEntityChangedListener(entityNameListener);
        }
        // Null guard, since this can run with nothing selected; the instanceof test above is
        // already false for null.
        if (getSelectedEntity() != null) {
            getSelectedEntity().removeEntityChangedListener(entityPropertyListener);
        }
    }

    @Override
    public void setSelection(ReceiverPoint point) {
        // Subscribes this widget to distance-unit changes on each selection; clearSelection calls
        // removePropertyChangeListener with this widget.
        userConfig.addPropertyChangeListener("units.distance", this);

        // A selection still present here means the caller skipped clearSelection, so the base
        // cleanup runs before the new point is taken.
        if (getSelectedEntity() != null) {
            LOGGER.warn("Property widget hadn't been cleared before new speaker was set!!");

            clearSelection();
        }

        super.setSelection(point);

        point.getName();

        // Starts the new point with the pick-point row hidden and showing a dash.
        updatePickPoint();
    }

    @Override
    public void clearSelection() {
        userConfig.removePropertyChangeListener(this);
        super.clearSelection();
    }

    /**
     * Called by MicrophonesWidget after it builds its tree; the add-group action uses the stored
     * reference.
     */
    public void setTreeView(TreeView<AbstractItemModel> treeView) {
        this.treeView = treeView;
    }
}
