package com.evberen.d3.ui.mainwindow.views.selectionpanels.speakersetup;

import com.evberen.common.javafx.components.unitsspinner.UnitsSpinner;
import com.evberen.common.javafx.utils.NodeFxUtils;
import com.evberen.d3.model.base.AbstractEntity;
import com.evberen.d3.model.base.events.PropertyChangedArgs;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.base.events.StructureChangedArgs;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.base.SpeakerFlag;
import com.evberen.d3.model.project.soundsystem.devices.Cabinet;
import com.evberen.d3.model.project.soundsystem.devices.Cluster;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.ui.base.services.speakersetup.ClusterSetupUIService;
import com.evberen.d3.ui.mainwindow.views.selectionpanels.speakersetup.base.AbstractSpeakerWidget;

import java.util.List;
import java.util.Objects;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;

import javax.inject.Inject;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.LC;

import org.tbee.javafx.scene.layout.MigPane;

/**
 * A widget that shows the gain of the high-frequency drivers
 * located in each of the speaker cabinet types within a cluster.
 * This widget is only intended to be used with SpeakerSetups containing
 * a cluster design.
 */
public class HFGainWidget extends AbstractSpeakerWidget {

    @Inject
    private ClusterSetupUIService clusterUIService;

    /**
     * The layout that holds the header of the cabinets list.
     */
    private final MigPane propertiesLayout;

    /**
     * The layout that lists the cabinets along with their high frequency gain.
     */
    private final MigPane cabinetsLayout;

    /**
     * The layout shown below the cabinets list.
     */
    private final MigPane toolsLayout;

    /**
     * A scroll pane that contains the cabinets layout.
     */
    private final ScrollPane cabinetsLayoutScrollPane;

    /**
     * This listener is attached to each of the cabinets within the clusters
     * of the currently selected speaker setup.
     */
    private final PropertyChangedListener cabinetChangedListener = new PropertyChangedListener() {
        @Override
        public void handleEntityChangedEvent(PropertyChangedArgs args) {
            // The cast assumes this listener is only ever attached to Cabinet instances, as done
            // in setSelection and handleChildAddedEvent.
            Cabinet cabinet = (Cabinet) args.getSource();
            if (args.getPropertyName().equals("hfGain")) {
                HFGainWidget.this.refreshHFGain(cabinet);
            } else if (args.getPropertyName().equals("tiltAngle")) {
                HFGainWidget.this.refreshSelectedAngle(cabinet);
            } else if (args.getPropertyName().equals("name")) {
                // Finds the first Label whose user data is this cabinet; addCabinetItem adds the
                // name label before the angle label, so this relies on that order.
                Label label = NodeFxUtils.findChildByUserDataAndClass(cabinetsLayout, cabinet, Label.class);
                label.setText(cabinet.getName());
            }
        }
    };

    public HFGainWidget() {
        this.getStyleClass().add("hf-gain-widget");
        this.setExpanded(false);
        this.setTitle("HF Gain");

        // layouts
        propertiesLayout = layoutFactory.createPropertyWidgetLayout();

        // Three columns with wrapAfter(3): each cabinet adds exactly three children (name label,
        // angle label, gain spinner), so one cabinet fills one row.
        cabinetsLayout = new MigPane(
                new LC().insets("0").gridGapY(String.valueOf(11.0)).wrapAfter(3),
                new AC().align("left").fill().size("13:13:13").gap().align("left").fill().size("60:60:60").gap().align("right").size("80:110").fill(),
                new AC()
        );
        cabinetsLayout.getStyleClass().add("cabinets-layout");

        cabinetsLayoutScrollPane = new ScrollPane();
        cabinetsLayoutScrollPane.setId("cabinetsLayoutScrollPane");
        // No horizontal scrolling; fitToWidth makes the cabinets layout take the scroll pane width
        // instead.
        cabinetsLayoutScrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        cabinetsLayoutScrollPane.setContent(cabinetsLayout);
        cabinetsLayoutScrollPane.setFitToWidth(true);

        toolsLayout = new MigPane(
                new LC().insets("0").gridGapY(String.valueOf(11.0)).wrapAfter(1),
                new AC().align("right").grow().fill(),
                new AC()
        );

        // root
        rootLayout.getChildren().addAll(
                propertiesLayout,
                cabinetsLayoutScrollPane,
                toolsLayout
        );

        // do this at the end
        clearSelection();
    }

    @Override
    public Class<SpeakerSetup>[] getSelectionClasses() {
        return new Class[]{SpeakerSetup.class};
    }

    /**
     * @param setup The SpeakerSetup instance to display in the widget.
     *              This must reference a cluster,
     *              otherwise the selection is cleared.
     */
    @Override
    public void setSelection(SpeakerSetup setup) {

        // Reselecting the same setup is a no-op, so the cabinet rows and listeners are not added a
        // second time.
        if (Objects.equals(setup, this.setup)) {
            return;
        }

        // only accept cluster setups
        if (!this.libraryService.isClusterType(setup.getLibraryId())) {
            clearSelection();
            return;
        }

        // call base
        super.setSelection(setup);

        // setup the cabinets layout
        this.propertiesLayout.add(controlsFactory.createHeaderLabel("Cabinets"));

        final var wrapper = new SpeakerSetupWrapper(setup);
        for (var speaker : wrapper.getDevices()) {
            if (speaker instanceof Cluster cluster ) {
                List<Cabinet> speakers = cluster.getSpeakers();
                for (int i = 0; i < speakers.size(); i++ ) {
                    Cabinet cabinet = speakers.get(i);
                    addCabinetItem(cabinet);
                    // Each cabinet gets the listener here; clearSelection removes it again so rows
                    // are not updated for a setup that is no longer shown.
                    cabinet.addEntityChangedListener(this.cabinetChangedListener);
                }
            }
        }

        registerSetupListeners();

        // Some setups cannot be edited, so disable the layouts
        // in those cases.
        boolean disabled = setup.hasSpeakerFlag(SpeakerFlag.IMPORTED_FROM_D2);
        propertiesLayout.setDisable(disabled);
        cabinetsLayout.setDisable(disabled);

        setManaged(true);
        setVisible(true);
    }

    /**
     * Clear the selection and hide the widget.
     */
    @Override
    public void clearSelection() {
        setVisible(false);
        setManaged(false);

        this.propertiesLayout.getChildren().clear();

        this.cabinetsLayout.getChildren().clear();

        // Detach from every speaker of the previous setup before the base class drops it, since
        // the setup can be null afterwards.
        if (setup != null) {
            final var wrapper = new SpeakerSetupWrapper(setup);
            for (var speaker : wrapper.getSpeakerFlatList()) {
                speaker.removeEntityChangedListener(this.cabinetChangedListener);
            }
        }

        // After this call the setup can be null, so nothing below may use it.
        super.clearSelection();

        // IMPORTANT: The setup can be null at this point.
    }

    public void handleChildAddedEvent(StructureChangedArgs<?> args) {
        AbstractEntity entity = (AbstractEntity) args.getEntity();
        // Only cabinets get a row; other added children are ignored.
        if (entity instanceof Cabinet cabinet ) {
            addCabinetItem(cabinet);
            // attach the listener to this new speaker
            cabinet.addEntityChangedListener(this.cabinetChangedListener);
        }
    }

    public void handleChildRemovedEvent(StructureChangedArgs<?> args) {
        AbstractEntity entity = (AbstractEntity) args.getEntity();
        if (entity instanceof Cabinet cabinet ) {
            // detach the listener from this speaker
            cabinet.removeEntityChangedListener(this.cabinetChangedListener);
            removeCabinetItem(cabinet);
        }
    }

    @Override
    public void handleEntityChangedEvent(PropertyChangedArgs args) {
        // no handling for property changes to the setup
    }

    // PRIVATE

    private void addCabinetItem(Cabinet cabinet) {
        final var label = controlsFactory.createLabel(cabinet.getName());
        label.getStyleClass().add("cabinet-index-label");
        label.setUserData(cabinet);
        this.cabinetsLayout.add(label);

        final var angleLabel = controlsFactory.createLabel("");
        angleLabel.getStyleClass().add("cabinet-angle-label");
        angleLabel.setUserData(cabinet);
        angleLabel.setMaxWidth(Double.MAX_VALUE);
        this.cabinetsLayout.add(angleLabel);

        final var gainSpinner = controlsFactory.createDoubleSpinner("dB", -12.0, 12.0);
        gainSpinner.setAmountToStepBy(1.0);
        gainSpinner.getStyleClass().add("cabinet-gain-spinner");
        gainSpinner.setUserData(cabinet);
        gainSpinner.setMaxWidth(Double.MAX_VALUE);

        // Marks the start and end of a spinner edit so the indicators can treat the change as one
        // interaction.
        gainSpinner.editInProgressProperty().addListener((ChangeListener)((obs, old, newVal) -> {
            if ((Boolean) newVal) {
                this.uiModel.getIndicators().beginInteraction();
            } else {
                this.uiModel.getIndicators().endInteraction();
            }
        }));

        gainSpinner.valueProperty().addListener((ChangeListener) ((obs, oldValue, newValue) -> {
            // A change that arrives after the selection was cleared is not sent to the service.
            if (this.setup != null) {
                this.clusterUIService.changeHFGain(this.setup, cabinet, (Double) newValue);
            }
        }));

        this.cabinetsLayout.add(gainSpinner);

        // Fills the angle label and syncs the spinner with the cabinet's current gain once all
        // three nodes are in the layout, since both lookups search the layout by user data.
        refreshSelectedAngle(cabinet);
        refreshHFGain(cabinet);
    }

    private void removeCabinetItem(Cabinet cabinet) {
        // remove label
        Label label = (Label) NodeFxUtils.findChildByUserDataAndCssClass(cabinetsLayout, cabinet, "cabinet-index-label");
        cabinetsLayout.remove(label);
        // remove angle label
        Label control = (Label) NodeFxUtils.findChildByUserDataAndCssClass(cabinetsLayout, cabinet, "cabinet-angle-label");
        cabinetsLayout.remove(control);
        // find the UnitsSpinner with the same user data
        UnitsSpinner spinner = (UnitsSpinner) NodeFxUtils.findChildByUserDataAndCssClass(cabinetsLayout, cabinet, "cabinet-gain-spinner");
        cabinetsLayout.remove(spinner);
    }

    private void refreshSelectedAngle(Cabinet cabinet) {
        // find the angle label with the same user data
        Label control = (Label) NodeFxUtils.findChildByUserDataAndCssClass(cabinetsLayout, cabinet, "cabinet-angle-label");
        // Without a setup there is no library id to resolve the cabinet type name, so the label
        // keeps its text.
        if (this.setup != null) {
            String cabinetTypeName = speakerLibrary.getDisplayName(this.setup.getLibraryId(), cabinet.getLibraryId());
            control.setText(cabinetTypeName);
        }
    }

    private void refreshHFGain(Cabinet cabinet) {
        UnitsSpinner spinner = (UnitsSpinner)NodeFxUtils.findChildByUserDataAndCssClass(
                cabinetsLayout, cabinet,
                "cabinet-gain-spinner"
        );
        // Only writes when the value differs, so an hfGain event caused by the spinner itself does
        // not set it again.
        if (spinner.getValue().doubleValue() != cabinet.getHFGain()) {
            spinner.getValueFactory().setValue(cabinet.getHFGain());
        }
    }

}
