/*
 * Edits a selected array speaker setup through a JavaFX panel: combo boxes for deployment, box
 * type (limit), frame and lift type, one count spinner per box type, an input configuration
 * control, splay-optimisation controls and one control per cabinet. setSelection builds the
 * controls and fills them from dataService, and clearSelection removes listeners, disposes
 * children and hides the panel. User edits reach arrayService through value listeners. Model
 * changes come back through handleEntityChangedEvent, handleChildAddedEvent and
 * handleChildRemovedEvent, whose refresh methods detach the matching listener while they set
 * values, so a refresh is not sent back to the model as a new edit. State shared between these
 * paths includes the inherited setup, the spinner-to-listener map, the current splay controls and
 * the slice model being listened to.
 */
package com.evberen.d3.ui.mainwindow.views.selectionpanels.speakersetup.array;

import com.evberen.common.core.listeners.ListenerHandles;
import com.evberen.common.javafx.components.unitsspinner.IntSpinner;
import com.evberen.common.speaker.library.xsd.speaker.AnglesType;
import com.evberen.common.utils.CollectionUtils;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.ArraySetupService;
import com.evberen.d3.core.slice.matlab.D4LineArrayInputFactory;
import com.evberen.d3.model.base.AbstractEntity;
import com.evberen.d3.model.base.events.PropertyChangedArgs;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.base.events.StructureChangedArgs;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.base.Connectable;
import com.evberen.d3.model.project.soundsystem.base.SpeakerFlag;
import com.evberen.d3.model.project.soundsystem.deployment.Deployment;
import com.evberen.d3.model.project.soundsystem.deployment.LiftType;
import com.evberen.d3.model.project.soundsystem.deployment.Support;
import com.evberen.d3.model.project.soundsystem.devices.Array;
import com.evberen.d3.model.project.soundsystem.devices.Cabinet;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractAudioDevice;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractSpeaker;
import com.evberen.d3.model.project.soundsystem.mechanics.base.Frame;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.ui.base.components.slice.d4.panel.D4SplaySolveControls;
import com.evberen.d3.ui.base.model.ViewMode;
import com.evberen.d3.ui.base.services.slice.SliceCommandUIService;
import com.evberen.d3.ui.base.services.slice.SplaySolveUIService;
import com.evberen.d3.ui.base.services.speakersetup.ArraySetupUIService;
import com.evberen.d3.ui.base.utils.D3Pair;
import com.evberen.d3.ui.mainwindow.views.selectionpanels.speakersetup.base.AbstractSpeakerWidget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tbee.javafx.scene.layout.MigPane;

/**
 * Uses setup, rootLayout, layoutFactory, controlsFactory, dataService, libraryService and uiModel
 * from AbstractSpeakerWidget, since none of them is declared in this class.
 */
public class ArrayConfigWidget extends AbstractSpeakerWidget {

    private static final Logger LOGGER = LoggerFactory.getLogger(ArrayConfigWidget.class);
    /**
     * The injected fields are used only from setSelection and later callbacks, never from the
     * constructor, whose clearSelection call touches none of them.
     */
    @Inject
    protected ArraySetupUIService arrayService;
    @Inject
    protected ConfigControlFactory configControlFactory;
    @Inject
    protected ArraySetupService arraySetupService;
    @Inject
    protected SliceCommandUIService sliceCmdService;
    @Inject
    protected D4LineArrayInputFactory lineArrayInputFactory;
    @Inject
    protected SplaySolveUIService splaySolveService;
    /**
     * Holds the property rows; count spinners and their labels carry the box type id as userData
     * so they can be found and removed by that id.
     */
    private final MigPane propertiesLayout;
    private final Pane cabinetsLayout;
    private final Label splayHeader;
    private final VBox splayLayout;
    /**
     * The four combo boxes are recreated on every accepted setSelection, so they are null until
     * the first array is selected, which is why clearSelection null-checks them.
     */
    private ComboBox<D3Pair<Deployment>> deployComboBox;
    private ComboBox<D3Pair<String>> boxTypeComboBox;
    private ComboBox<D3Pair<String>> framesComboBox;
    private ComboBox<LiftType> liftTypeComboBox;
    /**
     * True when the current frame offers at least one lift type; it is combined with the view mode
     * to decide whether the lift type row shows.
     */
    private final BooleanProperty liftTypeAvailable = new SimpleBooleanProperty();
    private InputConfigControl inputConfigControl;
    /**
     * After a deployment change, the frame list and frame selection are rebuilt because the
     * available frames are queried by deployment.
     */
    private final ChangeListener<D3Pair<Deployment>> deployValueListener = (realm, oldValue, newValue) -> {
        if (setup != null && newValue != null) {

            arrayService.changeDeployment(setup, newValue.getValue(), true);
            refreshFrameComboItems();
            refreshSelectedFrame();
        }
    };
    /**
     * A box type change goes to the model as a limit change, and frames are then rebuilt as for a
     * deployment change.
     */
    private final ChangeListener<D3Pair<String>> limitValueListener = (realm, oldValue, newValue) -> {
        LOGGER.debug("boxTypeComboBox value changed from {} to {}", oldValue, newValue);
        if (setup != null && newValue != null) {

            arrayService.changeLimit(setup, newValue.getValue(), true);
            refreshFrameComboItems();
            refreshSelectedFrame();
        }
    };
    private final ChangeListener<LiftType> liftTypeValueListener = (realm, oldValue, newValue) -> {
        if (setup != null && newValue != null) {

            arrayService.changeLiftType(setup, newValue);
        }
    };
    /**
     * A null value is logged and ignored; refreshSelectedFrame clears the selection with this
     * listener detached, so that path never arrives here.
     */
    private final ChangeListener<D3Pair<String>> frameValueListener = (realm, oldValue, newValue) -> {
        if (newValue == null) {
            LOGGER.error("Frame value listener received null newValue");
            return;
        }
        if (setup != null) {
            arrayService.changeExternalFrame(setup, newValue.getValue());
        }
    };
    /**
     * Keeps the lift type consistent with pick-point snapping: snapping on requires ONE_POINT and
     * off requires TWO_POINT. For example, snapped true, items [ONE_POINT, TWO_POINT] and current
     * TWO_POINT calls changeLiftType(ONE_POINT); if ONE_POINT is not offered or is already set,
     * nothing changes.
     */
    private final PropertyChangedListener setupChangedListener = args -> {
        if (setup == null || !(args.getSource() instanceof SpeakerSetup)) return;
        switch (args.getPropertyName()) {
            case "snappedToNearestPickPoint" -> {
                LiftType required = Boolean.TRUE.equals(args.getNewValue())
                        ? LiftType.ONE_POINT : LiftType.TWO_POINT;
                if (liftTypeComboBox.getItems().contains(required) && setup.getLiftType() != required) {
                    arrayService.changeLiftType(setup, required);
                }
            }
            // A liftType change only re-selects the combo value, with its listener detached.
            case "liftType" -> refreshSelectedLiftType();
        }
    };
    /**
     * Maps each count spinner to its value listener so the listener can be suspended during
     * programmatic updates and removed when the spinner goes.
     */
    private Map<Spinner<Integer>, ChangeListener<? super Integer>> cabinetsCountListenersMap;
    private D4SplaySolveControls splayControls;
    /**
     * Holds the listener on the persisted D4 slice model; listenedSliceModel is the model it is
     * attached to, or null.
     */
    private final ListenerHandles sliceModelListenerHandles = new ListenerHandles();
    private D4SliceModel listenedSliceModel;

    /**
     * Builds the fixed layout in order: properties, splay header, splay area, "Cabinets" header,
     * then cabinet controls. It ends with clearSelection so the widget starts hidden and empty.
     */
    public ArrayConfigWidget() {
        getStyleClass().add("array-config-widget");
        cabinetsCountListenersMap = new HashMap<>();
        propertiesLayout = layoutFactory.createPropertyWidgetLayout();
        cabinetsLayout = new VBox(5.0);
        splayHeader = new Label("Splay Optimisation");
        splayHeader.getStyleClass().add("header-label");
        splayLayout = new VBox(5.0);
        Label label = new Label("Cabinets");
        label.getStyleClass().add("header-label");
        rootLayout.getChildren().addAll(propertiesLayout, splayHeader, splayLayout, label, cabinetsLayout);
        clearSelection();
    }

    @Override
    public Class<SpeakerSetup>[] getSelectionClasses() {
        return new Class[]{ SpeakerSetup.class };
    }

    @Override
    public void setSelection(SpeakerSetup setup) {
        // Reselecting the same setup keeps the existing controls; a setup whose library id is not
        // an array type clears and hides the widget instead.
        if (Objects.equals(setup, this.setup)) {
            return;
        }
        if (!libraryService.isArrayType(setup.getLibraryId())) {
            clearSelection();
            return;
        }
        super.setSelection(setup);

        deployComboBox = controlsFactory.createComboBox();
        deployComboBox.setId("deployCombo");
        boxTypeComboBox = controlsFactory.createComboBox();
        boxTypeComboBox.setId("boxTypeCombo");
        framesComboBox = controlsFactory.createComboBox();
        framesComboBox.setId("frameCombo");
        liftTypeComboBox = controlsFactory.createComboBox();
        liftTypeComboBox.setId("liftTypeCombo");
        inputConfigControl = configControlFactory.createInputConfigControl();
        inputConfigControl.init(setup);

        Label deploymentLabel = controlsFactory.createPropertyLabel("Deployment");
        Label boxTypeLabel = controlsFactory.createPropertyLabel("Box Type");
        Label frameLabel = controlsFactory.createPropertyLabel("Frame");
        Label liftTypeLabel = controlsFactory.createPropertyLabel("Lift Type");
        propertiesLayout.add(deploymentLabel).add(deployComboBox)
                .add(boxTypeLabel).add(boxTypeComboBox)
                .add(frameLabel).add(framesComboBox)
                .add(liftTypeLabel).add(liftTypeComboBox);
        // The lift type row shows only when the frame offers a lift type and the view mode is
        // SLICE; binding managed as well makes a hidden row take no space.
        BooleanBinding liftTypeVisible = liftTypeAvailable
                .and(uiModel.viewModeProperty().isEqualTo(ViewMode.SLICE));
        liftTypeLabel.visibleProperty().bind(liftTypeVisible);
        liftTypeLabel.managedProperty().bind(liftTypeVisible);
        liftTypeComboBox.visibleProperty().bind(liftTypeVisible);
        liftTypeComboBox.managedProperty().bind(liftTypeVisible);
        inputConfigControl.addToLayout(propertiesLayout);

        String speakerId = setup.getLibraryId();
        SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);

        // initialise the deployment, limit boxType, frames combo selected items
        ObservableList<D3Pair<Deployment>> deployments = dataService.getAvailableDeployments(speakerId);
        deployComboBox.setItems(deployments);
        refreshSelectedDeployment();
        refreshLimitComboItems();
        refreshSelectedLimit();
        refreshFrameComboItems();
        refreshSelectedFrame();
        inputConfigControl.refreshItems();
        inputConfigControl.refreshSelection();

        // One count spinner is added for each box type in the setup.
        List<String> boxTypes = wrapper.getAllBoxTypes();
        LOGGER.debug("Selection changed to {} {} - Adding count spinners for boxTypes", setup.getLibraryId(), setup.getName());
        for (String boxType : boxTypes) {
            LOGGER.debug("Adding count spinner for boxType {}", boxType);
            addCountSpinner(boxType);
        }

        addSplayRow();
        attachSliceModelListener();

        // Only cabinets inside Array devices get a cabinet control.
        for (AbstractAudioDevice device : wrapper.getDevices()) {
            if (device instanceof Array array) {
                for (Cabinet cabinet : array.getSpeakers()) {
                    addCabinetConfigControl(cabinet);
                }
            }
        }

        // Setup listeners are registered after every control their handlers touch has been
        // created.
        registerSetupListeners();

        // Setups imported from D2 keep their controls disabled and the panel collapsed.
        boolean disabled = setup.hasSpeakerFlag(SpeakerFlag.IMPORTED_FROM_D2);
        for (Node child : rootLayout.getChildren()) {
            child.setDisable(disabled);
        }
        setExpanded(!disabled);
        setVisible(true);
        setManaged(true);
    }

    @Override
    public void clearSelection() {
        setVisible(false);
        setManaged(false);
        // The keys are copied because removeCabinetCountSpinnerListener removes entries from the
        // map, and removing while iterating the live key set would throw
        // ConcurrentModificationException.
        List<Spinner<Integer>> cabinetCountSpinners = new ArrayList<>(cabinetsCountListenersMap.keySet());
        for (Spinner<Integer> cabinetCountSpinner : cabinetCountSpinners) {
            removeCabinetCountSpinnerListener(cabinetCountSpinner);
        }
        propertiesLayout.getChildren().clear();
        if (splayControls != null) {
            splayControls.dispose();
            splayControls = null;
        }
        splayLayout.getChildren().clear();
        splayHeader.setVisible(false);
        splayHeader.setManaged(false);
        splayLayout.setVisible(false);
        splayLayout.setManaged(false);
        // The cast holds because only addCabinetConfigControl adds to cabinetsLayout. The list is
        // copied because removeCabinetConfigControl removes nodes from the children being
        // iterated.
        List<CabinetConfigControl> cabinetControls = cabinetsLayout.getChildren().stream().map(node -> (CabinetConfigControl) node).toList();
        for (CabinetConfigControl cabinetControl : cabinetControls) {
            removeCabinetConfigControl(cabinetControl.getCabinet());
        }
        if (inputConfigControl != null) {
            inputConfigControl.dispose();
        }
        if (deployComboBox != null) {
            deployComboBox.getSelectionModel().selectedItemProperty().removeListener(deployValueListener);
        }
        if (boxTypeComboBox != null) {
            boxTypeComboBox.getSelectionModel().selectedItemProperty().removeListener(limitValueListener);
        }
        if (framesComboBox != null) {
            framesComboBox.getSelectionModel().selectedItemProperty().removeListener(frameValueListener);
        }
        if (liftTypeComboBox != null) {
            liftTypeComboBox.valueProperty().removeListener(liftTypeValueListener);
        }
        // Splay state is torn down before super.clearSelection, so no slice-model callback can
        // rebuild the splay row for a setup that is no longer shown.
        detachSliceModelListener();
        super.clearSelection();
    }

    @Override
    protected void registerSetupListeners() {
        super.registerSetupListeners();
        // Adds setupChangedListener on top of the base listeners, so snapping and lift type
        // changes reach this widget.
        setup.addEntityChangedListener(setupChangedListener);
    }

    @Override
    protected void unregisterSetupListeners() {
        // The null check lets this run when nothing is selected.
        if (setup != null) {
            setup.removeEntityChangedListener(setupChangedListener);
        }
        super.unregisterSetupListeners();
    }

    /**
     * The box type count is read after the cabinet is added. An existing spinner is set with its
     * listener suspended, because otherwise changeBoxesCount would be sent back to the model; a
     * box type with no spinner yet gets a new one.
     */
    public void handleChildAddedEvent(StructureChangedArgs args) {
        AbstractEntity entity = (AbstractEntity) args.getEntity();
        if (entity instanceof Cabinet cabinet) {
            String boxTypeId = cabinet.getLibraryId();
            int boxTypeCount = getSpeakerWrapper().getBoxTypeCount(boxTypeId);

            IntSpinner intSpinner = (IntSpinner) findControlMatchingUserData(boxTypeId, IntSpinner.class);
            if (intSpinner != null) {
                syncSpinnerValue(intSpinner, boxTypeCount);
            } else {
                addCountSpinner(boxTypeId);
            }
            addCabinetConfigControl(cabinet);
        }
    }

    /**
     * When the last cabinet of a box type goes, its count is 0 and the spinner and label are
     * removed; otherwise the spinner takes the new count without notifying the model.
     */
    public void handleChildRemovedEvent(StructureChangedArgs args) {
        AbstractEntity entity = (AbstractEntity) args.getEntity();
        if (entity instanceof Cabinet cabinet) {
            String boxTypeId = cabinet.getLibraryId();
            int boxTypeCount = getSpeakerWrapper().getBoxTypeCount(boxTypeId);
            IntSpinner intSpinner = (IntSpinner) findControlMatchingUserData(boxTypeId, IntSpinner.class);
            if (boxTypeCount == 0) {
                removeCountSpinner(cabinet.getLibraryId());
            } else {
                if (intSpinner != null) {
                    syncSpinnerValue(intSpinner, boxTypeCount);
                }
            }
            removeCabinetConfigControl(cabinet);
        }
    }

    @Override
    public void handleEntityChangedEvent(PropertyChangedArgs args) {
        String propertyName = args.getPropertyName();
        if (args.getSource() instanceof SpeakerSetup) {
            if (propertyName.equals("deployment")) {
                refreshSelectedDeployment();
                refreshFrameComboItems();
                refreshLimitComboItems();
                addSplayRow();
            } else if (propertyName.equals("limitId")) {
                LOGGER.debug("Received notification of {} limitId changed, from {} to {}", args.getSource(), args.getOldValue(), args.getNewValue());
                refreshSelectedLimit();
            } else if (propertyName.equals("rearranged")) {
                refreshSelectedFrame();
                refreshBoxCountBounds();
            } else if (propertyName.equals("persistedD4SliceModel")) {
                attachSliceModelListener();
                addSplayRow();
            }
        } else if (args.getSource() instanceof AbstractSpeaker && propertyName.equals("inputRoutingId")) {
            inputConfigControl.refreshSelection();
        }
    }

    /**
     * Rebuilds the splay area each time, disposing the previous controls first. It shows only for
     * a FLOWN deployment whose persisted slice model has a user section; for example, a STACK
     * deployment or a model without a user section hides the header and area.
     */
    private void addSplayRow() {
        splayLayout.getChildren().clear();
        if (splayControls != null) {
            splayControls.dispose();
            splayControls = null;
        }
        D4SliceModel sliceModel = setup != null ? setup.getPersistedD4SliceModel() : null;
        boolean show = setup != null && setup.getDeployment() != null
                && setup.getDeployment().getType() == Support.FLOWN
                && sliceModel != null
                && sliceModel.getUserSection() != null;
        splayHeader.setVisible(show);
        splayHeader.setManaged(show);
        splayLayout.setVisible(show);
        splayLayout.setManaged(show);
        if (!show) return;
        splayControls = new D4SplaySolveControls(
                controlsFactory, arraySetupService, false);
        splayControls.setSpeakerSetup(setup);
        splayControls.setD4SliceModel(sliceModel);
        // setup is captured so the progress flag is cleared on the setup the solve started for,
        // even if the selection changes before the completion callback runs.
        SpeakerSetup boundSetup = setup;
        splayControls.setOnSolveSplayRequested(onComplete -> {
            boundSetup.setSolveInProgress(true);
            splaySolveService.solveSplay(boundSetup, sliceModel, () -> {
                boundSetup.setSolveInProgress(false);
                onComplete.run();
            });
        });
        splayLayout.getChildren().add(splayControls);
    }

    /**
     * Detaches first so at most one slice model is listened to. A userSection change rebuilds the
     * splay row later on the JavaFX application thread.
     */
    private void attachSliceModelListener() {
        detachSliceModelListener();
        listenedSliceModel = setup != null ? setup.getPersistedD4SliceModel() : null;
        if (listenedSliceModel == null) {
            return;
        }
        com.evberen.common.model.base.listeners.ChangeListener listener = notification -> {
            if (notification.isChanged("userSection")) {
                Platform.runLater(this::addSplayRow);
            }
        };
        sliceModelListenerHandles.attachListener(listenedSliceModel, listener);
    }

    private void detachSliceModelListener() {
        sliceModelListenerHandles.detachAll();
        listenedSliceModel = null;
    }

    /**
     * The minimum depends on speaker, limit and box type, and the maximum also on the fitted frame
     * id. The initial count is set before the value listener is attached, so it does not call
     * changeBoxesCount.
     */
    private void addCountSpinner(String boxTypeId) {
        if (setup == null) {
            return;
        }
        String speakerId = setup.getLibraryId();
        String limitId = setup.getLimitId();
        int minimumBoxes = dataService.getMinimumBoxes(speakerId, limitId, boxTypeId);
        int maximumBoxes = dataService.getMaximumBoxes(speakerId, limitId, boxTypeId, fittedFrameId());
        Label label = controlsFactory.createPropertyLabel("Num. " + boxTypeId);
        label.setUserData(boxTypeId);

        IntSpinner spinner = controlsFactory.createIntSpinner(minimumBoxes, maximumBoxes);
        spinner.setId("boxCountSpinner");
        spinner.getValueFactory().setValue(getSpeakerWrapper().getBoxTypeCount(boxTypeId));
        // Marks a user interaction on the indicators while the spinner is being edited and ends it
        // when editing stops.
        spinner.editInProgressProperty().addListener((observable, wasEditing, isEditing) -> {
            if (isEditing) {
                uiModel.getIndicators().beginInteraction();
            } else {
                uiModel.getIndicators().endInteraction();
            }
        });

        ChangeListener<Integer> cabinetCountListener = (realm, oldValue, newValue) -> {
            if (setup != null) {
                arrayService.changeBoxesCount(setup, boxTypeId, newValue);
            }
        };
        cabinetsCountListenersMap.put(spinner, cabinetCountListener);
        spinner.valueProperty().addListener(cabinetCountListener);
        // The label and the spinner share this userData, so removeControlsMatchingUserData removes
        // both together.
        spinner.setUserData(boxTypeId);
        propertiesLayout.add(label).add(spinner);
    }

    private void syncSpinnerValue(IntSpinner spinner, int value) {
        withCountListenerSuspended(spinner, () -> spinner.getValueFactory().setValue(value));
    }

    /**
     * Runs the action with the spinner's count listener detached. The finally block re-attaches
     * the listener even if the action throws; a spinner with no mapped listener just runs the
     * action.
     */
    private void withCountListenerSuspended(IntSpinner spinner, Runnable action) {
        ChangeListener<? super Integer> listener = cabinetsCountListenersMap.get(spinner);
        if (listener != null) {
            spinner.valueProperty().removeListener(listener);
        }
        try {
            action.run();
        } finally {
            if (listener != null) {
                spinner.valueProperty().addListener(listener);
            }
        }
    }

    /**
     * Recomputes both bounds for every count spinner with its listener suspended, so any value
     * change the new bounds cause does not reach changeBoxesCount. The children are copied before
     * iterating.
     */
    private void refreshBoxCountBounds() {
        if (setup == null) {
            return;
        }
        String speakerId = setup.getLibraryId();
        String limitId = setup.getLimitId();
        String frameId = fittedFrameId();
        for (Node node : new ArrayList<>(propertiesLayout.getChildren())) {
            if (node instanceof IntSpinner spinner && spinner.getUserData() instanceof String boxTypeId) {
                withCountListenerSuspended(spinner, () -> {
                    spinner.setMaxValue(dataService.getMaximumBoxes(speakerId, limitId, boxTypeId, frameId));
                    spinner.setMinValue(dataService.getMinimumBoxes(speakerId, limitId, boxTypeId));
                });
            }
        }
    }

    /**
     * Returns null when no external frame is fitted, and that null is passed on to
     * getMaximumBoxes.
     */
    private String fittedFrameId() {
        Frame externalFrame = getSpeakerWrapper().getExternalFrame();
        return externalFrame == null ? null : externalFrame.getLibraryId();
    }

    /**
     * Detaches the count listener before removing the label and spinner for the box type.
     */
    private void removeCountSpinner(String boxTypeId) {
        IntSpinner spinner = (IntSpinner) findControlMatchingUserData(boxTypeId, IntSpinner.class);
        removeCabinetCountSpinnerListener(spinner);
        removeControlsMatchingUserData(boxTypeId);
    }

    private void removeCabinetCountSpinnerListener(Spinner<Integer> spinner) {
        // A spinner that was not found arrives as null and is ignored.
        if (spinner == null) {
            return;
        }
        ChangeListener<? super Integer> listener = cabinetsCountListenersMap.remove(spinner);
        if (listener != null) {
            spinner.valueProperty().removeListener(listener);
        }
    }

    /**
     * Angles are looked up for the pair formed by the previous connectible and this cabinet under
     * the current deployment. STACK controls are inserted at index 0 and other deployments are
     * appended, so stacked cabinets list in reverse. The widget also listens to the cabinet.
     */
    private void addCabinetConfigControl(Cabinet cabinet) {
        if (setup == null) {
            return;
        }
        try {
            SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);
            Connectable previousConnectible = wrapper.findPreviousConnectible(cabinet);
            List<AnglesType.Angle> availableAngles = dataService.getAvailableAngles(
                    setup.getLibraryId(),
                    setup.getDeployment(),
                    previousConnectible.getLibraryId(),
                    cabinet.getLibraryId()
            );

            CabinetConfigControl cabinetControl = configControlFactory.createCabinetConfigControl(cabinet);
            cabinetControl.init(setup, cabinet, availableAngles);

            if (setup.getDeployment().getType() == Support.STACK) {
                cabinetsLayout.getChildren().add(0, cabinetControl);
            } else {
                cabinetsLayout.getChildren().add(cabinetControl);
            }
            cabinet.addEntityChangedListener(this);
        } catch (Exception e) {
            LOGGER.error("Failed to add cabinet config control for cabinet {}",
                    cabinet.getLibraryId(), e);

            // Clean up any partial state
            cabinet.removeEntityChangedListener(this);
            // Don't rethrow - allow other cabinets to load
        }
    }

    private void removeCabinetConfigControl(Cabinet cabinet) {
        // Finds the control by cabinet equality. The cabinet listener is removed even when no
        // control is found.
        CabinetConfigControl cabinetControl = cabinetsLayout.getChildren().stream().map(node -> (CabinetConfigControl) node).filter(control -> control.getCabinet().equals(cabinet)).findAny().orElse(null);
        if (cabinetControl != null) {
            cabinetControl.dispose();
            cabinetsLayout.getChildren().remove(cabinetControl);
        }
        cabinet.removeEntityChangedListener(this);
    }

    private void refreshSelectedDeployment() {
        // The listener is detached so setting the value does not call changeDeployment; if no item
        // matches, the previous value stays.
        deployComboBox.valueProperty().removeListener(deployValueListener);
        for (D3Pair<Deployment> item : deployComboBox.getItems()) {
            if (item.getValue().equals(setup.getDeployment())) {
                deployComboBox.setValue(item);
            }
        }
        deployComboBox.valueProperty().addListener(deployValueListener);
    }

    private void refreshLimitComboItems() {
        boxTypeComboBox.valueProperty().removeListener(limitValueListener);
        // Box types are queried by speaker and deployment library id, so a deployment must be set.
        ObservableList<D3Pair<String>> availableBoxTypes = dataService.getAvailableBoxTypes(setup.getLibraryId(), setup.getDeployment().getLibraryId());
        boxTypeComboBox.setItems(availableBoxTypes);
        boxTypeComboBox.valueProperty().addListener(limitValueListener);
    }

    private void refreshSelectedLimit() {
        boxTypeComboBox.valueProperty().removeListener(limitValueListener);
        // Selects the item whose value equals the setup's limit id and leaves the value unchanged
        // when none matches.
        boxTypeComboBox.getItems().stream().filter(item -> setup.getLimitId().equals(item.getValue())).findAny().ifPresent(item -> boxTypeComboBox.setValue(item));
        boxTypeComboBox.valueProperty().addListener(limitValueListener);
    }

    private void refreshFrameComboItems() {
        framesComboBox.valueProperty().removeListener(frameValueListener);
        String speakerId = setup.getLibraryId();
        SpeakerSetupWrapper wrapper = getSpeakerWrapper();
        List<String> boxTypes = wrapper.getAllBoxTypes();
        // Frames are queried for the first box type of the setup only.
        String firstType = CollectionUtils.getFirstItem(boxTypes);
        ObservableList<D3Pair<String>> availableFrames = dataService.getAvailableArrayTopFrames(
                speakerId,
                setup.getDeployment().getLibraryId(),
                firstType
        );
        framesComboBox.setItems(availableFrames);
        framesComboBox.valueProperty().addListener(frameValueListener);
    }

    /**
     * With no external frame the selection is cleared; otherwise the matching frame item is
     * selected. Lift types are refreshed afterwards because they depend on the frame.
     */
    private void refreshSelectedFrame() {
        framesComboBox.valueProperty().removeListener(frameValueListener);
        Frame externalFrame = getSpeakerWrapper().getExternalFrame();
        if (externalFrame == null) {
            framesComboBox.getSelectionModel().select(null);
        } else {
            String frameId = externalFrame.getLibraryId();
            framesComboBox.getItems().stream()
                    .filter(item -> frameId.equals(item.getValue()))
                    .findAny()
                    .ifPresent(item -> framesComboBox.setValue(item));
        }
        framesComboBox.valueProperty().addListener(frameValueListener);
        refreshLiftTypeComboItems();
        refreshSelectedLiftType();
    }

    private void refreshLiftTypeComboItems() {
        liftTypeComboBox.valueProperty().removeListener(liftTypeValueListener);
        List<LiftType> available = new ArrayList<>();
        // Lift types are offered only for a non-STACK deployment with a fitted frame: ONE_POINT if
        // the frame has pick points and TWO_POINT if it has lift points. For example, pick points
        // but no lift points gives [ONE_POINT] and a visible row. If a lookup throws, the types
        // added before it are kept.
        boolean flown = setup.getDeployment() != null
                && setup.getDeployment().getType() != Support.STACK;
        Frame externalFrame = getSpeakerWrapper().getExternalFrame();
        if (flown && externalFrame != null) {
            String systemId = setup.getLibraryId();
            String frameId = externalFrame.getLibraryId();
            try {
                if (!libraryService.getFramePickPoints(systemId, frameId).isEmpty()) {
                    available.add(LiftType.ONE_POINT);
                }
                if (libraryService.getFrameLiftPoints(systemId, frameId).isPresent()) {
                    available.add(LiftType.TWO_POINT);
                }
            } catch (RuntimeException e) {
                LOGGER.debug("No frame data for {} / {}: {}", systemId, frameId, e.getMessage());
            }
        }
        liftTypeComboBox.setItems(FXCollections.observableArrayList(available));
        liftTypeAvailable.set(!available.isEmpty());
        liftTypeComboBox.valueProperty().addListener(liftTypeValueListener);
    }

    private void refreshSelectedLiftType() {
        // If the setup's lift type is not among the items, for example with an empty list, the
        // selection is cleared.
        liftTypeComboBox.valueProperty().removeListener(liftTypeValueListener);
        LiftType current = setup.getLiftType();
        if (liftTypeComboBox.getItems().contains(current)) {
            liftTypeComboBox.setValue(current);
        } else {
            liftTypeComboBox.getSelectionModel().select(null);
        }
        liftTypeComboBox.valueProperty().addListener(liftTypeValueListener);
    }

    /**
     * Finds the control of the given class whose userData matches the identifier.
     */
    private Node findControlMatchingUserData(Object identifier, Class<?> controlClass) {
        List<Node> nodes = new ArrayList<>(propertiesLayout.getChildren());
        for (Node child : cabinetsLayout.getChildren()) {
            if (child instanceof MigPane) {
                nodes.addAll(((MigPane) child).getChildren());
            }
        }
        for (Node child : nodes) {
            Object userData = child.getUserData();
            if (userData != null
                    && userData.equals(identifier)
                    && controlClass.isAssignableFrom(child.getClass())) {
                return child;
            }
        }
        return null;
    }

    /**
     * Removes every node whose userData equals the identifier from propertiesLayout and from any
     * MigPane in cabinetsLayout, whatever its class.
     */
    private void removeControlsMatchingUserData(Object identifier) {
        removeControlsMatchingUserData(identifier, propertiesLayout);
        for (Node child : cabinetsLayout.getChildren()) {
            if (child instanceof MigPane migPane) {
                removeControlsMatchingUserData(identifier, migPane);
            }
        }
    }

    private void removeControlsMatchingUserData(Object identifier, Pane pane) {
        // Matches are collected first and removed in one call, so the children list is not changed
        // while it is iterated.
        List<Node> toRemove = new ArrayList<>();
        for (Node child : pane.getChildren()) {
            Object userData = child.getUserData();
            if (userData != null && userData.equals(identifier)) {
                toRemove.add(child);
            }
        }
        pane.getChildren().removeAll(toRemove);
    }

    /**
     * A new wrapper is built on each call, so every read reflects the setup's current state.
     */
    private SpeakerSetupWrapper getSpeakerWrapper() {
        return new SpeakerSetupWrapper(setup);
    }
}
