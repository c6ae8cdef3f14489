/*
 * Shows and edits a selected cluster-type speaker setup: its deployment, box type and count, angle
 * setup, top and bottom frames and lift type, plus one row per cabinet with a name label, a type
 * label and an input-routing combo. setSelection builds the property controls and fills them
 * top-down, because each list depends on the values above it: box counts on deployment, setups on
 * deployment and box count, frames on the limit id and the end speakers, routings on cabinet
 * position. User edits reach ClusterSetupUIService through the combo value listeners, which then
 * reload the dependent combos. Model changes come back through handleEntityChangedEvent, the child
 * added and removed handlers and cabinetChangedListener. The property combo refreshes detach their
 * combo's listener while they change items or value, so updates from the model are not written
 * back to it.
 */
package com.evberen.d3.ui.mainwindow.views.selectionpanels.speakersetup;

import com.evberen.common.javafx.utils.NodeFxUtils;
import com.evberen.common.utils.CollectionUtils;
import com.evberen.d3.model.base.AbstractEntity;
import com.evberen.d3.model.base.events.PropertyChangedArgs;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.base.events.StructureChangedArgs;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.base.SpeakerFlag;
import com.evberen.d3.model.project.soundsystem.deployment.Deployment;
import com.evberen.d3.model.project.soundsystem.devices.Cabinet;
import com.evberen.d3.model.project.soundsystem.devices.Cluster;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractAudioDevice;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractSpeaker;
import com.evberen.d3.model.project.soundsystem.mechanics.base.Frame;
import com.evberen.d3.model.project.utils.wrappers.CompositeWrapper;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.ui.base.services.speakersetup.ArraySetupUIService;
import com.evberen.d3.ui.base.services.speakersetup.ClusterSetupUIService;
import com.evberen.d3.ui.base.utils.D3Pair;
import com.evberen.d3.ui.mainwindow.views.selectionpanels.speakersetup.base.AbstractSpeakerWidget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;

import javax.inject.Inject;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.LC;

import org.tbee.javafx.scene.layout.MigPane;

class ClusterConfigWidget extends AbstractSpeakerWidget {
    /**
     * Receives every model change made from this widget: deployment, box count, angle setup,
     * frames and input routing.
     */
    @Inject
    protected ClusterSetupUIService clusterService;
    private final MigPane propertiesLayout;
    /**
     * Wraps cabinetsLayout with vertical scrolling only, because fitToWidth makes the cabinet grid
     * follow the panel width.
     */
    private ScrollPane cabinetsLayoutScrollPane;
    private final MigPane cabinetsLayout;        // used for the cabinet rows
    private final MigPane toolsLayout;
    /**
     * The property combos are created again on every cluster selection, so references to them are
     * only valid for the current selection.
     */
    private ComboBox<D3Pair<Deployment>> deployComboBox;
    private ComboBox<D3Pair<String>> boxTypeComboBox;
    private ComboBox<D3Pair<Integer>> boxesCountComboBox;
    private ComboBox<D3Pair<String>> setupComboBox;
    private ComboBox<D3Pair<String>> topFramesComboBox;
    private ComboBox<D3Pair<String>> bottomFramesComboBox;
    /**
     * Null while nothing is selected, after clearSelection disposes it; refreshLiftType and
     * handleEntityChangedEvent check for this.
     */
    private LiftTypeControl liftTypeControl;
    @Inject
    protected ArraySetupUIService arrayService;
    /**
     * Its menu holds one item per distinct routing option found in the cabinet routing combos;
     * choosing one applies that routing to every cabinet.
     */
    private final MenuButton bulkAnglesButton;

    /**
     * A new deployment changes which box counts, setups, frames and routings exist, so each
     * dependent list is reloaded and its selection restored from the model, in the same top-down
     * order setSelection uses.
     */
    private final ChangeListener<D3Pair<Deployment>> deployValueListener = ((observable, oldValue, newValue) -> {
        clusterService.changeDeployment(setup, newValue.getValue());
        refreshBoxCountItems();
        refreshSelectedBoxCount();
        refreshSetupItems();
        refreshSelectedSetup();
        refreshTopFrameComboItems();
        refreshSelectedTopFrame();
        refreshBottomFrameComboItems();
        refreshSelectedBottomFrame();
        refreshAllInputRoutingItems();
        refreshAllSelectedInputRouting();
        refreshLiftType();
    });

    /**
     * The box type comes from boxTypeComboBox, whose only item is "Torus". The deployment and
     * box-count lists do not depend on the count, so the cascade starts at the setup list.
     */
    private final ChangeListener<D3Pair<Integer>> boxCountValueListener = ((observable, oldValue, newValue) -> {
        String boxTypeId = boxTypeComboBox.getValue().getValue();
        clusterService.changeBoxesCount(setup, boxTypeId, newValue.getValue());
        refreshSetupItems();
        refreshSelectedSetup();
        refreshTopFrameComboItems();
        refreshSelectedTopFrame();
        refreshBottomFrameComboItems();
        refreshSelectedBottomFrame();
        refreshAllInputRoutingItems();
        refreshAllSelectedInputRouting();
        refreshLiftType();
    });

    /**
     * A null value or missing setup is not passed to the service. The angle setup affects frame
     * and routing options, but not deployment or box count.
     */
    private final ChangeListener<D3Pair<String>> setupValueListener = ((observable, oldValue, newValue) -> {
        if (setup != null && newValue != null) {
            clusterService.changeBoxAngles(setup, newValue.getValue());
            refreshTopFrameComboItems();
            refreshSelectedTopFrame();
            refreshBottomFrameComboItems();
            refreshSelectedBottomFrame();
            refreshAllInputRoutingItems();
            refreshAllSelectedInputRouting();
        }
    });

    /**
     * Of the other controls, only the lift type control depends on the top frame.
     */
    private final ChangeListener<D3Pair<String>> topFrameValueListener = ((observable, oldValue, newValue) -> {
        if (setup != null && newValue != null) {
            clusterService.changeExternalFrame(setup, newValue.getValue());
            refreshLiftType();
        }
    });

    /**
     * No other list depends on the bottom frame, so nothing is refreshed here.
     */
    private final ChangeListener<D3Pair<String>> bottomFrameValueListener = ((observable, oldValue, newValue) -> {
        if (setup != null && newValue != null) {
            clusterService.changeBottomFrame(setup, newValue.getValue());
        }
    });

    /**
     * The routing id travels in the MenuItem user data set by refreshBulkAnglesComboItems. Every
     * entry of the flat speaker list is cast to Cabinet, so that list must hold cabinets only.
     */
    private final EventHandler<ActionEvent> bulkActionListener = event -> {
        MenuItem s = (MenuItem) event.getSource();
        String routingId = (String)s.getUserData();
        for (AbstractSpeaker cab : getSpeakerWrapper().getSpeakerFlatList()) {
            clusterService.changeInputRouting(setup, (Cabinet) cab, routingId);
        }
    };

    /**
     * Builds only the containers that last for the widget's lifetime; property controls and
     * cabinet rows are built per selection in setSelection. routingListenersMap is created here
     * because its declaration has no initializer.
     */
    public ClusterConfigWidget() {
        getStyleClass().add("cluster-config-widget");
        routingListenersMap = new HashMap<>();

        propertiesLayout = layoutFactory.createPropertyWidgetLayout();
        // Three columns with wrap after 3: a fixed 13px name label, a fixed 60px type label and a
        // routing combo of 80 to 110px. addCabinetCombos adds exactly three nodes per cabinet, so
        // each cabinet takes one row.
        cabinetsLayout = new MigPane(
                new LC().insets("0").gridGapY(String.valueOf(11.0)).wrapAfter(3),
                // columns
                new AC().align("left").fill().size("13:13:13").gap().align("left").fill().size("60:60:60").gap().align("right").size("80:110").fill(),
                // rows
                new AC()
        );
        cabinetsLayout.getStyleClass().add("cabinets-layout");
        cabinetsLayoutScrollPane = new ScrollPane();
        cabinetsLayoutScrollPane.setId("cabinetsLayoutScrollPane");
        cabinetsLayoutScrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        cabinetsLayoutScrollPane.setContent(cabinetsLayout);
        cabinetsLayoutScrollPane.setFitToWidth(true);

        // A single right-aligned column that grows, one tool per row.
        toolsLayout = new MigPane(
                new LC().insets("0").gridGapY(String.valueOf(11.0)).wrapAfter(1),
                // columns
                new AC().align("right").grow().fill(),
                // rows
                new AC()
        );

        bulkAnglesButton = new MenuButton("Set all angles");
        bulkAnglesButton.setVisible(false);       // hidden
        toolsLayout.add(bulkAnglesButton, "width 127px!");

        rootLayout.getChildren().addAll(propertiesLayout, cabinetsLayoutScrollPane);        // NB: Don't add toolsLayout

        // Starts hidden and unmanaged, with empty layouts, until a cluster setup is selected.
        clearSelection();
    }

    @Override
    public Class<SpeakerSetup>[] getSelectionClasses() {
        // Raw array creation, since Java cannot create a generic array of Class<SpeakerSetup>.
        return new Class[] { SpeakerSetup.class };
    }

    /**
     * Reselecting the same setup returns at once, so controls and cabinet rows are not added
     * twice. A setup whose library is not a cluster type empties and hides the panel instead.
     */
    @Override
    public void setSelection(SpeakerSetup setup) {
        if (Objects.equals(setup, this.setup))
            return;

        if (!libraryService.isClusterType(setup.getLibraryId())) {
            clearSelection();
            return;
        }

        super.setSelection(setup);

        // init controls
        deployComboBox = controlsFactory.createComboBox();
        deployComboBox.setId("deployCombo");
        boxTypeComboBox = controlsFactory.createComboBox();
        boxTypeComboBox.setId("boxTypeCombo");
        boxesCountComboBox = controlsFactory.createComboBox();
        boxesCountComboBox.setId("boxCountCombo");
        setupComboBox = controlsFactory.createComboBox();
        setupComboBox.setId("setupCombo");
        topFramesComboBox = new ComboBox<>();
        topFramesComboBox.setId("topFrameCombo");
        bottomFramesComboBox = new ComboBox<>();
        bottomFramesComboBox.setId("bottomFrameCombo");

        // add controls
        Label deploymentLabel = controlsFactory.createPropertyLabel("Deployment");
        Label boxTypeLabel = controlsFactory.createPropertyLabel("Box Type");
        Label boxesCountLabel = controlsFactory.createPropertyLabel("Num Box");
        Label setupLabel = controlsFactory.createPropertyLabel("Setup");
        Label riggingLabel = controlsFactory.createPropertyLabel("Rigging");
        Label topFrameLabel = controlsFactory.createLabel("Top Frame");
        topFrameLabel.getStyleClass().add("sub-property-label");
        Label bottomFrameLabel = controlsFactory.createLabel("Bottom Fr.");
        bottomFrameLabel.getStyleClass().add("sub-property-label");

        // Labels and combos are added in pairs; the rigging label spans two cells and ends its
        // row, heading the two frame sub-properties below it.
        propertiesLayout
                .add(deploymentLabel).add(deployComboBox)
                .add(boxTypeLabel).add(boxTypeComboBox)
                .add(boxesCountLabel).add(boxesCountComboBox)
                .add(setupLabel).add(setupComboBox)
                .add(riggingLabel, "wrap, span 2")
                .add(topFrameLabel).add(topFramesComboBox)
                .add(bottomFrameLabel).add(bottomFramesComboBox);

        // The lift type control sits after the frame rows and gets the new setup directly.
        liftTypeControl = new LiftTypeControl(controlsFactory, arrayService, libraryService);
        liftTypeControl.asSubProperty();
        liftTypeControl.addTo(propertiesLayout, null);
        liftTypeControl.setSetup(setup);

        // For the library id "Torus T8" the cabinet list and its header are left out;
        // setManaged(false) keeps the hidden scroll pane from taking up layout space.
        boolean showCabinets = (setup == null || !setup.getLibraryId().equals("Torus T8"));
        if (showCabinets) {
            propertiesLayout.add(controlsFactory.createHeaderLabel("Cabinets"));        // add separator
        }
        cabinetsLayoutScrollPane.setVisible(showCabinets);
        cabinetsLayoutScrollPane.setManaged(showCabinets);

        // populate
        ObservableList<D3Pair<Deployment>> deployments = dataService.getAvailableDeployments(setup.getLibraryId());
        deployComboBox.setItems(deployments);
        refreshSelectedDeployment();

        // The box type list has one fixed entry, "Torus", selected before the box count refresh
        // because boxCountValueListener reads it.
        boxTypeComboBox.setItems(FXCollections.observableArrayList(new D3Pair<>("Torus", "Torus")));
        boxTypeComboBox.getSelectionModel().selectFirst();
        refreshBoxCountItems();
        refreshSelectedBoxCount();
        refreshSetupItems();
        refreshSelectedSetup();
        refreshTopFrameComboItems();
        refreshSelectedTopFrame();
        refreshBottomFrameComboItems();
        refreshSelectedBottomFrame();

        // add components & attach listeners
        SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);
        for (AbstractAudioDevice device : wrapper.getDevices()) {
            if (device instanceof Cluster) {
                Cluster array = (Cluster)device;
                List<Cabinet> cabinets = array.getSpeakers();
                for (int i = 0; i < cabinets.size(); i++) {
                    Cabinet cabinet = cabinets.get(i);
                    addCabinetCombos(array, cabinet);
                    cabinet.addEntityChangedListener(cabinetChangedListener);
                }
            }
        }

        // The bulk menu is built from the routing combos' items, so it is refreshed after those
        // items are loaded.
        refreshAllInputRoutingItems();
        refreshAllSelectedInputRouting();
        refreshBulkAnglesComboItems();

        // register for setup events
        registerSetupListeners();

        // imported from D2: disable properties
        boolean disabled = setup.hasSpeakerFlag(SpeakerFlag.IMPORTED_FROM_D2);
        propertiesLayout.setDisable(disabled);
        cabinetsLayout.setDisable(disabled);
        if (disabled) {
            setExpanded(false);
        }

        // show panel
        setManaged(true);
        setVisible(true);
    }

    @Override
    public void clearSelection() {
        setVisible(false);
        setManaged(false);
        propertiesLayout.getChildren().clear();
        cabinetsLayout.getChildren().clear();

        if (liftTypeControl != null) {
            liftTypeControl.dispose();
            liftTypeControl = null;
        }

        // stop listening to cabinet changes
        if (setup != null) {
            // Detaches the shared cabinet listener from every speaker of the setup being left, so
            // those cabinets no longer update this panel.
            SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);
            for (AbstractAudioDevice speaker : wrapper.getSpeakerFlatList()) {
                speaker.removeEntityChangedListener(cabinetChangedListener);
            }
        }

        super.clearSelection();
    }

    /**
     * Only Cabinet children are handled, and their direct parent must be a Cluster. The new row is
     * appended after the existing rows, then the bulk menu is rebuilt and the cabinet's changes
     * followed.
     */
    public void handleChildAddedEvent(StructureChangedArgs args) {
        // add single combo
        AbstractEntity entity = (AbstractEntity)args.getEntity();

        if (entity instanceof Cabinet) {
            Cabinet cabinet = (Cabinet)entity;
            Cluster array = (Cluster)args.getDirectParent();
            addCabinetCombos(array, cabinet);
            refreshBulkAnglesComboItems();
            cabinet.addEntityChangedListener(cabinetChangedListener);
        }
    }

    /**
     * The cabinet listener is removed first, so no property event reaches a row that is being
     * removed; the row's three nodes are then found by user data and CSS class.
     */
    public void handleChildRemovedEvent(StructureChangedArgs args) {
        // remove single combo
        AbstractEntity entity = (AbstractEntity)args.getEntity();
        if (entity instanceof Cabinet) {
            Cabinet cabinet = (Cabinet)entity;
            cabinet.removeEntityChangedListener(cabinetChangedListener);

            Cluster cluster = (Cluster)args.getDirectParent();
            removeCabinetCombos(cluster, cabinet);
            refreshBulkAnglesComboItems();
        }
    }

    @Override
    public void handleEntityChangedEvent(PropertyChangedArgs args) {
        // refresh the controls depending on the changed property
        String propertyName = args.getPropertyName();
        if (propertyName.equals("deployment")) {
            refreshSelectedDeployment();
            refreshLiftType();
        } else if (propertyName.equals("limitId")) {
            refreshSetupItems();
            refreshSelectedSetup();
            refreshLiftType();
        }

        if (liftTypeControl != null) {
            liftTypeControl.onSetupChanged(args);
        }
    }

    private void refreshLiftType() {
        if (liftTypeControl != null) {
            liftTypeControl.refresh();
        }
    }

    /**
     * One shared instance is attached to each shown cabinet, so add and remove calls must pass
     * this same object or removal has no effect. The cabinet is taken from the event source.
     */
    private final PropertyChangedListener cabinetChangedListener = new PropertyChangedListener() {
        @Override
        @SuppressWarnings("all")
        public void handleEntityChangedEvent(PropertyChangedArgs args) {
            Cabinet cabinet = (Cabinet)args.getSource();

            // A tilt angle change rewrites the middle label, which shows the cabinet type's
            // display name.
            if (args.getPropertyName().equals("tiltAngle")) {
                refreshSelectedAngle(cabinet);
            } else if (args.getPropertyName().equals("name")) {
                // Finds the Label whose user data is this cabinet and sets its text to the
                // cabinet's new name.
                Label label = NodeFxUtils.findChildByUserDataAndClass(cabinetsLayout, cabinet, Label.class);
                label.setText(cabinet.getName());
            } else if (args.getPropertyName().equals("inputRoutingId")) {
                refreshAllInputRoutingItems(cabinet);
                refreshSelectedInputRouting(cabinet);
            }
        }
    };

    /**
     * Each of the three nodes carries the cabinet as user data plus its own CSS class;
     * removeCabinetCombos, refreshSelectedAngle and the routing refreshes find nodes by that pair,
     * so changing a class string breaks those lookups. The routing combo starts empty and gets its
     * items from refreshAllInputRoutingItems.
     */
    private void addCabinetCombos(Cluster cluster, Cabinet cabinet) {
        Label label = controlsFactory.createLabel(cabinet.getName());
        label.getStyleClass().add("cabinet-index-label");
        label.setUserData(cabinet);

        Label angleLabel = controlsFactory.createLabel("");
        angleLabel.getStyleClass().add("cabinet-angle-label");
        angleLabel.setUserData(cabinet);
        angleLabel.setMaxWidth(Double.MAX_VALUE);

        ComboBox<D3Pair<String>> inputRoutingCombo = controlsFactory.createComboBox();
        inputRoutingCombo.setId("inputRoutingCombo");
        inputRoutingCombo.getStyleClass().add("cabinet-routing-combo");
        inputRoutingCombo.setUserData(cabinet);
        inputRoutingCombo.setMaxWidth(Double.MAX_VALUE);

        cabinetsLayout
                .add(label)
                .add(angleLabel)
                .add(inputRoutingCombo);

        refreshSelectedAngle(cabinet);

        // Calls the service only when the new id differs from the cabinet's current one, so
        // refreshSelectedInputRouting, which selects without detaching this listener, does not
        // write the model's own value back.
        ChangeListener<D3Pair<String>> inputRoutingListener = (observable, oldValue, newValue) -> {
            String newDoubleValue = newValue.getValue();
            if (!newDoubleValue.equals(cabinet.getInputConfigId())) {
                clusterService.changeInputRouting(setup, cabinet, newDoubleValue);
            }
        };
        inputRoutingCombo.valueProperty().addListener(inputRoutingListener);
        // Stored by cabinet id so refreshAllInputRoutingItems(Cabinet) can detach this exact
        // listener while it replaces items.
        routingListenersMap.put(cabinet.getId(), inputRoutingListener);
    }

    /**
     * Removes the cabinet's row and drops its routing listener entry from the map.
     */
    private void removeCabinetCombos(Cluster cluster, Cabinet cabinet) {
        Label indexLabel = (Label) NodeFxUtils.findChildByUserDataAndCssClass(cabinetsLayout, cabinet, "cabinet-index-label");
        cabinetsLayout.remove(indexLabel);
        Label angleLabel = (Label) NodeFxUtils.findChildByUserDataAndCssClass(cabinetsLayout, cabinet, "cabinet-angle-label");
        cabinetsLayout.remove(angleLabel);
        ComboBox routingCombo = (ComboBox) NodeFxUtils.findChildByUserDataAndCssClass(cabinetsLayout, cabinet, "cabinet-routing-combo");
        cabinetsLayout.remove(routingCombo);
        routingListenersMap.remove(cabinet.getId());
    }

    /**
     * Selects the item whose deployment equals the setup's; if none matches, the current value
     * stays. The listener is detached meanwhile so the selection is not sent back to the service.
     */
    private void refreshSelectedDeployment() {
        deployComboBox.valueProperty().removeListener(deployValueListener);
        for (D3Pair<Deployment> item : deployComboBox.getItems()) {
            if (item.getValue().equals(setup.getDeployment())) {
                deployComboBox.setValue(item);
            }
        }
        deployComboBox.valueProperty().addListener(deployValueListener);
    }

    /**
     * The list is keyed by library id, deployment and the number of "Torus" boxes, for example 6
     * boxes gives the setups available for 6; the selection is restored separately by
     * refreshSelectedSetup.
     */
    private void refreshSetupItems() {
        setupComboBox.valueProperty().removeListener(setupValueListener);
        int size = getSpeakerWrapper().getBoxTypeCount("Torus");
        ObservableList<D3Pair<String>> availableBoxCounts = dataService.getAvailableCabinetSetups(setup.getLibraryId(), setup.getDeployment(), size);
        setupComboBox.setItems(availableBoxCounts);
        setupComboBox.valueProperty().addListener(setupValueListener);
    }

    /**
     * Clears the value first, so when the setup's limit id is not in the new list the combo shows
     * empty instead of a stale setup.
     */
    private void refreshSelectedSetup() {
        setupComboBox.valueProperty().removeListener(setupValueListener);
        setupComboBox.setValue(null);
        for (D3Pair<String> item : setupComboBox.getItems()) {
            if (item.getValue().equals(setup.getLimitId())) {
                setupComboBox.setValue(item);
            }
        }
        setupComboBox.valueProperty().addListener(setupValueListener);
    }

    /**
     * Box counts offered depend only on the library id and the current deployment.
     */
    private void refreshBoxCountItems() {
        boxesCountComboBox.valueProperty().removeListener(boxCountValueListener);
        ObservableList<D3Pair<Integer>> availableBoxCounts = dataService.getAvailableBoxCounts(setup.getLibraryId(), setup.getDeployment());
        boxesCountComboBox.setItems(availableBoxCounts);
        boxesCountComboBox.valueProperty().addListener(boxCountValueListener);
    }

    /**
     * Matches the item whose Integer value equals the current "Torus" count; with 4 boxes the item
     * holding 4 is selected, and with no match the value stays.
     */
    private void refreshSelectedBoxCount() {
        boxesCountComboBox.valueProperty().removeListener(boxCountValueListener);
        int boxesCount = getSpeakerWrapper().getBoxTypeCount("Torus");
        for (D3Pair<Integer> item : boxesCountComboBox.getItems()) {
            if (item.getValue().equals(boxesCount)) {
                boxesCountComboBox.setValue(item);
            }
        }
        boxesCountComboBox.valueProperty().addListener(boxCountValueListener);
    }

    /**
     * Top frame options depend on the setup's library and limit id and on the first speaker in the
     * flat list.
     */
    private void refreshTopFrameComboItems() {
        topFramesComboBox.valueProperty().removeListener(topFrameValueListener);
        AbstractSpeaker firstSpeaker = CollectionUtils.getFirstItem(getSpeakerWrapper().getSpeakerFlatList());
        ObservableList<D3Pair<String>> availableFrames = dataService.getAvailableClusterTopFrames(setup.getLibraryId(), setup.getLimitId(), firstSpeaker.getLibraryId());
        topFramesComboBox.setItems(availableFrames);
        topFramesComboBox.valueProperty().addListener(topFrameValueListener);
    }

    /**
     * With no external frame the selection is cleared. The early return must reattach the listener
     * itself, as the end of the method does for the other path.
     */
    private void refreshSelectedTopFrame() {
        topFramesComboBox.valueProperty().removeListener(topFrameValueListener);
        Frame externalFrame = getSpeakerWrapper().getExternalFrame();
        if (externalFrame == null) {
            topFramesComboBox.getSelectionModel().select(null);
            topFramesComboBox.valueProperty().addListener(topFrameValueListener);
            return;
        }
        String frameId = externalFrame.getLibraryId();
        for (D3Pair item : topFramesComboBox.getItems()) {
            if (frameId.equals(item.getValue())) {
                topFramesComboBox.getSelectionModel().select(item);
            }
        }
        topFramesComboBox.valueProperty().addListener(topFrameValueListener);
    }

    /**
     * Bottom frame options use the last speaker in the flat list, mirroring the top frame's use of
     * the first.
     */
    private void refreshBottomFrameComboItems() {
        bottomFramesComboBox.valueProperty().removeListener(bottomFrameValueListener);
        AbstractSpeaker lastSpeaker = CollectionUtils.getLastItem(getSpeakerWrapper().getSpeakerFlatList());
        ObservableList<D3Pair<String>> availableFrames = dataService.getAvailableClusterBottomFrames(setup.getLibraryId(), setup.getLimitId(), lastSpeaker.getLibraryId());
        bottomFramesComboBox.setItems(availableFrames);
        bottomFramesComboBox.valueProperty().addListener(bottomFrameValueListener);
    }

    /**
     * Unlike the top frame, a missing bottom frame selects the first option; the listener is
     * detached meanwhile, so this selection is not sent to the service.
     */
    private void refreshSelectedBottomFrame() {
        bottomFramesComboBox.valueProperty().removeListener(bottomFrameValueListener);
        Frame bottomFrame = getSpeakerWrapper().getBottomFrame();
        if (bottomFrame != null) {
            String frameId = bottomFrame.getLibraryId();
            for (D3Pair item : bottomFramesComboBox.getItems()) {
                if (frameId.equals(item.getValue())) {
                    bottomFramesComboBox.getSelectionModel().select(item);
                }
            }
        } else {
            bottomFramesComboBox.getSelectionModel().selectFirst();
        }

        bottomFramesComboBox.valueProperty().addListener(bottomFrameValueListener);
    }

    /**
     * Sets the middle label to the display name that speakerLibrary gives for the cabinet's
     * library id within the setup's library.
     */
    private void refreshSelectedAngle(Cabinet cabinet) {
        Label control = (Label) NodeFxUtils.findChildByUserDataAndCssClass(cabinetsLayout, cabinet, "cabinet-angle-label");
        String cabinetTypeName = speakerLibrary.getDisplayName(setup.getLibraryId(), cabinet.getLibraryId());
        control.setText(cabinetTypeName);
    }

    /**
     * Walks every cabinet of every Cluster device and reloads each routing list; selections are
     * restored separately by refreshAllSelectedInputRouting.
     */
    private void refreshAllInputRoutingItems() {
        SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);
        for (AbstractAudioDevice device : wrapper.getDevices()) {
            if (device instanceof Cluster) {
                Cluster array = (Cluster)device;
                List<Cabinet> cabinets = array.getSpeakers();
                for (int i = 0; i < cabinets.size(); i++) {
                    Cabinet cabinet = cabinets.get(i);
                    refreshAllInputRoutingItems(cabinet);
                }
            }
        }
    }

    /**
     * Reselects every cabinet's routing after its items were reloaded, in the same device and
     * cabinet order.
     */
    private void refreshAllSelectedInputRouting() {
        SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);
        for (AbstractAudioDevice device : wrapper.getDevices()) {
            if (device instanceof Cluster) {
                Cluster array = (Cluster)device;
                List<Cabinet> cabinets = array.getSpeakers();
                for (int i = 0; i < cabinets.size(); i++) {
                    Cabinet cabinet = cabinets.get(i);
                    refreshSelectedInputRouting(cabinet);
                }
            }
        }
    }

    /**
     * Needs the cabinet's row and map entry to exist. The row's listener is detached while the
     * items are replaced and attached again after.
     */
    private void refreshAllInputRoutingItems(Cabinet cabinet) {
        ComboBox<D3Pair<String>> control = (ComboBox) NodeFxUtils.findChildByUserDataAndCssClass(cabinetsLayout, cabinet, "cabinet-routing-combo");
        ChangeListener<D3Pair<String>> listener = routingListenersMap.get(cabinet.getId());
        control.valueProperty().removeListener(listener);
        ObservableList<D3Pair<String>> availableInputRoutings = getRoutingItems(cabinet);
        control.setItems(availableInputRoutings);
        control.valueProperty().addListener(listener);
    }

    /**
     * Selects the first item whose value equals the cabinet's input config id and stops; with no
     * match the selection stays as it was.
     */
    private void refreshSelectedInputRouting(Cabinet cabinet) {
        ComboBox<D3Pair<String>> control = (ComboBox) NodeFxUtils.findChildByUserDataAndCssClass(cabinetsLayout, cabinet, "cabinet-routing-combo");
        ObservableList<D3Pair<String>> items = control.getItems();
        for (int i = 0; i < items.size(); i++) {
            D3Pair item = items.get(i);
            if (item.getValue().equals(cabinet.getInputConfigId())) {
                control.getSelectionModel().select(i);
                return;
            }
        }
    }

    /**
     * Gathers items from every routing combo, keeps one of each by D3Pair equality and rebuilds
     * the menu from scratch; each item shows the key and carries the value as routing id.
     */
    private void refreshBulkAnglesComboItems() {
        List<Node> angleCombos = NodeFxUtils.findChildByCssClass(cabinetsLayout, "cabinet-routing-combo");
        List<D3Pair<String>> items = new ArrayList<>();
        for (Node node : angleCombos) {
            ComboBox<D3Pair<String>> combo = (ComboBox<D3Pair<String>>)node;
            items.addAll(combo.getItems());
        }

        bulkAnglesButton.getItems().clear();
        List<D3Pair<String>> uniqueList = items.stream().distinct().collect(Collectors.toList());

        for (D3Pair<String> pair : uniqueList) {
            MenuItem item = new MenuItem();
            item.setText(pair.getKey());
            item.setUserData(pair.getValue());
            item.setOnAction(bulkActionListener);
            bulkAnglesButton.getItems().add(item);
        }
    }

    /**
     * Routing options depend on the cabinet's position: the number of cabinets in its cluster and
     * its index there from CompositeWrapper, so a cabinet in a cluster of 8 gets options for count
     * 8 and its own index.
     */
    private ObservableList<D3Pair<String>> getRoutingItems(Cabinet cabinet) {
        Cluster torus = (Cluster)getSpeakerWrapper().findCompositeByChild(cabinet);
        CompositeWrapper wrapper = new CompositeWrapper(torus);
        int cabinetsCount = torus.getSpeakers().size();
        int cabinetIndex = wrapper.getCabinetIndex(cabinet);
        return dataService.getAvailableInputConfigs(setup.getLibraryId(), cabinet.getLibraryId(), cabinetsCount, cabinetIndex);
    }

    /**
     * Builds a new wrapper on each call, so it always reads the current setup field.
     */
    private SpeakerSetupWrapper getSpeakerWrapper() {
        return new SpeakerSetupWrapper(setup);
    }

    /**
     * Maps cabinet id to that cabinet's routing combo listener: filled by addCabinetCombos, read
     * by refreshAllInputRoutingItems(Cabinet) and cleared per cabinet by removeCabinetCombos.
     */
    private Map<Long, ChangeListener<D3Pair<String>>> routingListenersMap;
}
