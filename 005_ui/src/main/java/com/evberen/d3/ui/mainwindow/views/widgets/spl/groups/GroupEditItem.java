/*
 * Builds a "Common" row that edits every currently selected group at once. The polarity, mute,
 * hide and solo buttons apply their state to each selected input group. The gain and delay
 * spinners apply their change in value as an offset to each selected group, so the differences
 * between groups are kept. The tri-state buttons are recomputed from the selection on
 * refresh-group-buttons events, and the meter shows the highest level among the selected groups on
 * refresh-meters events. Selecting hide disables the other controls, and hovering over the row
 * adds the selected groups to the hover list.
 */
package com.evberen.d3.ui.mainwindow.views.widgets.spl.groups;

import com.google.inject.Injector;
import com.evberen.common.core.components.group.model.BaseGroup;
import com.evberen.common.core.components.group.model.GroupItemsModel;
import com.evberen.common.javafx.components.tristate.TriStateToggleButton;
import com.evberen.d3.model.project.group.D3BaseGroup;
import com.evberen.d3.model.project.group.D3InputGroup;
import com.evberen.d3.model.project.soundsystem.SoundSystem;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.services.utils.ControlsFactoryUIService;
import com.evberen.d3.ui.mainwindow.views.widgets.spl.sources.SourcesWidgetFactory;
import com.evberen.d3.ui.mainwindow.views.widgets.spl.sources.SourcesWidgetService;

import eu.hansolo.medusa.Gauge;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.geometry.HPos;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class GroupEditItem extends VBox {

    /**
     * The selection is read from here at every event, so the row follows selection changes without
     * being rebuilt.
     */
    private SoundSystem soundSystem;

    protected UIModel uiModel;

    protected final TriStateToggleButton polarityButton;
    protected final Spinner<Double> delaySpinner;

    protected final TriStateToggleButton muteButton;

    protected final ToggleButton soloButton;

    protected final TriStateToggleButton hideButton;

    protected final Gauge gainMeter;
    protected final Spinner<Double> gainSpinner;

    protected HBox topHbox = new HBox(3);

    private final SourcesWidgetService service;

    /**
     * Strong references for the weakly registered listeners below; without them the listeners
     * could be garbage-collected.
     */
    private ChangeListener<? super Object> refreshMeterListener;
    private ChangeListener<? super Object> refreshGroupButtonsListener;

    public GroupEditItem(
            SoundSystem soundSystem,
            GroupItemsModel groupItemsModel,
            Injector injector
    ) {
        this.soundSystem = soundSystem;


        //<editor-fold defaultstate="collapsed" desc="delegate code">
        uiModel = injector.getInstance(UIModel.class);
        this.service = injector.getInstance(SourcesWidgetService.class);
        ControlsFactoryUIService uiControlsFactory = injector.getInstance(ControlsFactoryUIService.class);
        SourcesWidgetFactory factory = injector.getInstance(SourcesWidgetFactory.class);

        getStyleClass().add("speaker-item");
        getStyleClass().add("group-speaker-item");

        setSpacing(2.0);

        topHbox.setAlignment(Pos.CENTER_LEFT);
        topHbox.setPrefWidth(100);
        this.getChildren().add(topHbox);


        gainMeter = uiControlsFactory.createGainLimitMeter();
        gainMeter.getStyleClass().add("gain-meter");

        polarityButton = factory.createPolarityButton();
        muteButton = factory.createMuteButton();
        soloButton = factory.createSoloButton();
        hideButton = factory.createHideButton();

        // Only D3InputGroup instances in the selection are changed; other selected groups are
        // skipped. The mute and hide handlers follow the same rule.
        polarityButton.setOnAction((ae) -> {
            final boolean select = polarityButton.isSelected();
            soundSystem.getGroupItemsModel().getSelectedGroups().forEach(group -> {
                if (group instanceof D3InputGroup dg) {
                    dg.setInverted(select);
                }
            });
        });
        muteButton.setOnAction((ae) -> {
            final boolean select = muteButton.isSelected();
            soundSystem.getGroupItemsModel().getSelectedGroups().forEach(group -> {
                if (group instanceof D3InputGroup dg) {
                    dg.setMuted(select);
                }
            });
        });

        hideButton.setOnAction((ae) -> {
            final boolean select = hideButton.isSelected();
            soundSystem.getGroupItemsModel().getSelectedGroups().forEach(group -> {
                if (group instanceof D3InputGroup dg) {
                    dg.setHidden(select);
                }
            });
        });

        // isFirst is true only for the first speaker setup across all selected input groups. For
        // example, with group A holding two setups and group B one, soloItem gets (A1, true), (A2,
        // false), (B1, false).
        soloButton.setOnAction((ae) -> {
            boolean isFirst = true;
            final boolean select = soloButton.isSelected();
            for (BaseGroup group : soundSystem.getGroupItemsModel().getSelectedGroups()) {
                if (group instanceof D3InputGroup dg) {
                    soloSpeakerItems(select, dg, isFirst);
                    isFirst = false;
                }
            }
        });

        HBox botHbox = new HBox(0);
        botHbox.setAlignment(Pos.CENTER_LEFT);
        botHbox.setPrefWidth(100);
        this.getChildren().add(botHbox);

        //<editor-fold defaultstate="collapsed" desc="spinners">
        HBox buttonBox = new HBox(6);
        buttonBox.setAlignment(Pos.CENTER);
        buttonBox.getChildren().addAll(muteButton, soloButton, hideButton);

        gainSpinner = factory.createGainSpinner();
        // Responsive sizing: grow and right-align inside remaining space
        GridPane.setHgrow(gainSpinner, Priority.ALWAYS);
        GridPane.setHalignment(gainSpinner, HPos.RIGHT);

        delaySpinner = factory.createDelaySpinner();
        //</editor-fold>

        HBox spinnerBox = new HBox(3);
        spinnerBox.setHgrow(spinnerBox, Priority.ALWAYS);
        spinnerBox.setAlignment(Pos.CENTER_RIGHT);
        spinnerBox.getChildren().addAll(gainSpinner, delaySpinner);

        // Spacer to push [buttonBox] to the far right within [topHbox]
        StackPane space = new StackPane();
        javafx.scene.layout.HBox.setHgrow(space, Priority.ALWAYS);

        topHbox.getChildren().addAll(space, buttonBox);

        botHbox.getChildren().addAll(polarityButton, spinnerBox, gainMeter);

        // The later binding that includes the hide state replaces this one, because binding an
        // already bound property drops the previous binding.
        soloButton.disableProperty().bind(uiModel.getIndicators().splAvailableProperty().not());

        final Label nameField = factory.createLabel(this, true);
        nameField.setText("Common");
        HBox.setHgrow(nameField, Priority.ALWAYS);
        // Index 0 places the label before the spacer and button box.
        topHbox.getChildren().add(0, nameField);

        // Each selected group is shifted by the spinner's change, n minus o. For example, a
        // spinner move from 0 to 2 turns gains of -3 and 1 into -1 and 3. The spinner is never set
        // from the groups, so it acts as a relative control. This listener applies to any
        // D3BaseGroup, not only input groups.
        gainSpinner.getValueFactory().valueProperty().addListener((c, o, n) -> {
            soundSystem.getGroupItemsModel().getSelectedGroups().forEach(group -> {
                double diff = n-o;
                if (group instanceof D3BaseGroup dg) {
                    dg.setGain(dg.getGain() + diff);
                }
            });
            uiModel.generateRefreshMetersEvent();
        });


        // Delay uses the same offset rule as gain but requests no meter refresh.
        delaySpinner.getValueFactory().valueProperty().addListener((c, o, n) -> {
            soundSystem.getGroupItemsModel().getSelectedGroups().forEach(group -> {
                double diff = n-o;
                if (group instanceof D3BaseGroup dg) {
                    dg.setDelay(dg.getDelay() + diff);
                }
            });
        });

        refreshMeterListener = (a,b,c)->this.refreshMeter();
        this.uiModel.getRefreshMeters().addListener(new WeakChangeListener<>(refreshMeterListener));

        refreshGroupButtonsListener = (a,b,c)->this.refreshGroupButtons();
        this.uiModel.getRefreshGroupButtons().addListener(new WeakChangeListener<>(refreshGroupButtonsListener));

        // While hide is selected, every other control in the row is disabled. Solo also stays
        // disabled while SPL is unavailable.
        polarityButton.disableProperty().bind(hideButton.selectedProperty());
        delaySpinner.disableProperty().bind(hideButton.selectedProperty());
        muteButton.disableProperty().bind(hideButton.selectedProperty());
        soloButton.disableProperty().bind(hideButton.selectedProperty().or(uiModel.getIndicators().splAvailableProperty().not()));
        gainMeter.disableProperty().bind(hideButton.selectedProperty());
        gainSpinner.disableProperty().bind(hideButton.selectedProperty());


        // The contains check keeps a group from being added twice to the hover list when the
        // pointer enters again.
        setOnMouseEntered(e -> {
            soundSystem.getGroupItemsModel().getSelectedGroups().forEach(group -> {
                if(!groupItemsModel.hoverGroups.contains(group)) {
                    groupItemsModel.hoverGroups.add(group);
                }
            });
        });
        setOnMouseExited(e -> {
            soundSystem.getGroupItemsModel().getSelectedGroups().forEach(group -> {
                groupItemsModel.hoverGroups.remove(group);
            });
        });


        // The event listeners fire only on later events, so meters and buttons are filled from the
        // current selection here.
        this.refresh();
        //</editor-fold>
    }

    public void refresh() {
        refreshMeter();

        refreshGroupButtons();
    }

    /**
     * A flag stays true for "all" only when every selected input group has that state. A "partial"
     * flag becomes true as soon as one group has it. For example, with three groups of which one
     * is muted, allMuted is false and partialMuted is true, so mute shows as indeterminate and
     * unselected. With no input groups selected, every "all" flag stays true and those buttons
     * show as selected.
     */
    public void refreshGroupButtons() {
        boolean allInverted = true;
        boolean partialInverted = false;

        boolean allHidden = true;
        boolean partialHidden = false;

        boolean allMuted = true;
        boolean partialMuted = false;

        boolean allSoloed = true;

        for (BaseGroup group : soundSystem.getGroupItemsModel().getSelectedGroups()) {
            if (group instanceof D3InputGroup dg) {
                if (!dg.invertedProperty().get()) {
                    allInverted = false;
                } else {
                    // The partial flag is set by any group with the state; it is shown as
                    // indeterminate only when not all groups share it.
                    partialInverted = true;
                }
                if (!dg.hiddenProperty().get()) {
                    allHidden = false;
                } else {
                    partialHidden = true;
                }
                if (!dg.mutedProperty().get()) {
                    allMuted = false;
                } else {
                    partialMuted = true;
                }
                if (!dg.soloProperty().get()) {
                    allSoloed = false;
                }
            }
        }
        // Indeterminate is set only for a mixed state. Solo has no partial flag, so it is either
        // selected or not.
        polarityButton.setIndeterminate(partialInverted && !allInverted);
        polarityButton.setSelected(allInverted);

        muteButton.setIndeterminate(partialMuted && !allMuted);
        muteButton.setSelected(allMuted);

        hideButton.setIndeterminate(partialHidden && !allHidden);
        hideButton.setSelected(allHidden);

        soloButton.setSelected(allSoloed);
    }

    public void refreshMeter() {
        // The start value stays in place when no D3BaseGroup is selected, and the meter is set to
        // it.
        double max = -1000.0;
        for (BaseGroup group : soundSystem.getGroupItemsModel().getSelectedGroups()) {
            if (group instanceof D3BaseGroup dg) {
                if (dg.getMeterLevel() > max) {
                    max = dg.getMeterLevel();
                }
            }
        }
        gainMeter.setValue(max);
    }


    /**
     * isFirst is a copy of the caller's flag, so only this group's first setup receives the value
     * passed in, and the caller tracks its own flag across groups.
     */
    private void soloSpeakerItems(final boolean solo, final D3InputGroup inputGroup, boolean isFirst) {
        for (SpeakerSetup item : inputGroup.getSpeakerSetupList()) {
            service.soloItem(item, solo, isFirst);
            isFirst = false;
        }
    }
}
