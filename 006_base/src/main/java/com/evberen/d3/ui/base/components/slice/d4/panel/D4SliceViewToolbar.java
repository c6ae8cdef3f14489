/*
 * Builds the slice view toolbar: a speaker picker, Draw, Snap, Delete and Reset Extents controls,
 * and Fit and Exit buttons. Draw, Fit, Exit and speaker selection are forwarded to optional
 * callbacks set by the owner. Delete and Reset Extents call the command service directly, and Snap
 * writes straight to the model. A model listener recomputes the enabled states when the user
 * section or the coverage extent values change, and the constructor computes them once at the end.
 * An updatingSelection flag suppresses the speaker callback while the owner changes the picker in
 * code.
 */
package com.evberen.d3.ui.base.components.slice.d4.panel;

import com.evberen.common.core.listeners.ListenerHandles;
import com.evberen.common.javafx.utils.CssFxUtils;
import com.evberen.common.javafx.utils.SvgIconUtils;
import com.evberen.common.model.base.listeners.ChangeListener;
import com.evberen.d3.core.slice.domain.CoverageExtentResolution;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.ui.base.services.slice.SliceCommandUIService;
import com.evberen.d3.ui.base.services.utils.ControlsFactoryUIService;

import java.net.URL;
import java.util.List;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.util.StringConverter;

/**
 * HBox toolbar for the D4 slice view mode.
 *
 * <p>Layout (left to right): editing-slice-for label + speaker picker -
 * separator - [Draw] [Snap] [Delete] [Reset Extents] - separator - [Fit] [Exit].
 *
 * <p>Derives button enabled states from model reactivity:
 * <ul>
 *   <li>Draw: disabled when a user section exists</li>
 *   <li>Delete: disabled when no user section exists</li>
 *   <li>Reset Extents: disabled when no user section exists or when
 *       extent positions are already tracking</li>
 * </ul>
 */
public class D4SliceViewToolbar extends HBox {

    private final D4SliceModel model;
    private final ComboBox<SpeakerSetup> speakerPicker;
    private final Button newButton;
    private final Button deleteButton;
    private final Button resetExtentsButton;
    private final Button fitButton;
    private final Button exitButton;
    private final ListenerHandles listenerHandles;

    /**
     * True while setLineArrays or setSelectedSpeaker change the picker, so the selection changes
     * they cause are not reported as user choices.
     */
    private boolean updatingSelection;

    /**
     * Optional callbacks; while one is null, the matching control does nothing.
     */
    private Runnable onTraceRequested;
    private Runnable onFitRequested;
    private Runnable onExitRequested;
    private Consumer<SpeakerSetup> onSpeakerSelected;

    public D4SliceViewToolbar(D4SliceModel model,
                              SliceCommandUIService cmdService,
                              ControlsFactoryUIService controlsFactory) {
        this.model = model;
        setSpacing(4);
        setAlignment(Pos.CENTER);
        setPadding(new Insets(4));

        // === Icon Loading ===
        URL svgIconsCss = SvgIconUtils.class.getResource("/com/evberen/common/javafx/icons/svg-icons.css");
        URL svgColorsCss = SvgIconUtils.class.getResource("/com/evberen/common/javafx/icons/svg-icon-colors.css");
        // Each stylesheet is skipped when its resource is not found on the classpath.
        if (svgIconsCss != null) CssFxUtils.loadCssFile(this, svgIconsCss);
        if (svgColorsCss != null) CssFxUtils.loadCssFile(this, svgColorsCss);

        // === Context: Editing slice for + speaker picker ===
        Label editingForLabel = controlsFactory.createLabel("Editing slice for:");

        speakerPicker = controlsFactory.createComboBox();
        speakerPicker.setTooltip(new Tooltip("Switch the slice view to another line array"));
        // Shows the library id and name, and renders null as empty. fromString returns null, so
        // typed text never maps to a setup.
        speakerPicker.setConverter(new StringConverter<>() {
            @Override
            public String toString(SpeakerSetup setup) {
                return setup == null ? "" : setup.getLibraryId() + " " + setup.getName();
            }

            @Override
            public SpeakerSetup fromString(String string) {
                return null;
            }
        });
        speakerPicker.getSelectionModel().selectedItemProperty().addListener((obs, oldSel, newSel) -> {
            // Forwards only non-null selections made outside programmatic updates, so a cleared
            // selection is never reported.
            if (!updatingSelection && newSel != null && onSpeakerSelected != null) {
                onSpeakerSelected.accept(newSel);
            }
        });

        getChildren().addAll(editingForLabel, speakerPicker);

        // === Draw / Snap / Delete / Reset Extents ===
        getChildren().add(new Separator(Orientation.VERTICAL));

        newButton = controlsFactory.createButton("Draw");
        newButton.setGraphic(SvgIconUtils.createSvgIcon("ma-icon-polygon", "svg-icon-dark"));

        deleteButton = controlsFactory.createButton("Delete");
        deleteButton.setGraphic(SvgIconUtils.createSvgIcon("ma-icon-delete", "svg-icon-dark"));

        newButton.setTooltip(new Tooltip("Trace a new slice section"));
        deleteButton.setTooltip(new Tooltip("Delete the current slice section"));

        newButton.setOnAction(e -> {
            if (onTraceRequested != null) {
                onTraceRequested.run();
            }
        });
        // Delete calls the command service directly, whereas Draw only asks the owner to start
        // tracing.
        deleteButton.setOnAction(e -> cmdService.deleteUserSection(model));

        resetExtentsButton = controlsFactory.createButton("Reset Extents");
        resetExtentsButton.setTooltip(new Tooltip("Reset coverage extents to base-derived positions"));
        resetExtentsButton.setOnAction(e -> {
            cmdService.resetCoverageExtents(model);
            // The state is recomputed right after the reset rather than relying only on a model
            // notification.
            updateResetExtentsState();
        });

        CheckBox snapCheckBox = new CheckBox("Snap");
        // The checkbox starts from the model's value and writes changes back. The model listener
        // does not watch snap, so later model-side changes are not reflected here.
        snapCheckBox.setSelected(model.isSnapToVenue());
        snapCheckBox.setTooltip(new Tooltip("Snap vertices to venue section"));
        snapCheckBox.selectedProperty().addListener((obs, oldVal, newVal) -> model.setSnapToVenue(newVal));

        getChildren().addAll(newButton, snapCheckBox, deleteButton, resetExtentsButton);

        // === Fit / Exit ===
        getChildren().add(new Separator(Orientation.VERTICAL));

        fitButton = controlsFactory.createButton("Fit");
        fitButton.setGraphic(SvgIconUtils.createSvgIcon("ma-icon-fitview", "svg-icon-dark"));

        exitButton = controlsFactory.createButton("Exit");
        exitButton.setGraphic(SvgIconUtils.createSvgIcon("ma-icon-exit", "svg-icon-dark"));

        fitButton.setTooltip(new Tooltip("Fit slice to view"));
        exitButton.setTooltip(new Tooltip("Exit slice mode"));

        // Uniform button widths across the Draw, Delete, Fit and Exit buttons
        Button[] allButtons = {newButton, deleteButton, fitButton, exitButton};
        // Minimum width starts at NEGATIVE_INFINITY, which JavaFX treats as "use preferred size".
        // Any width change then sets every button's minimum to the widest current width. For
        // example, widths 60, 70, 50 and 55 give all four a minimum of 70. Reset Extents is not
        // part of the group.
        for (Button btn : allButtons) {
            btn.setMinWidth(Double.NEGATIVE_INFINITY);
            btn.widthProperty().addListener((obs, oldVal, newVal) -> {
                double max = 0;
                for (Button b : allButtons) max = Math.max(max, b.getWidth());
                for (Button b : allButtons) b.setMinWidth(max);
            });
        }

        fitButton.setOnAction(e -> {
            if (onFitRequested != null) {
                onFitRequested.run();
            }
        });
        exitButton.setOnAction(e -> {
            if (onExitRequested != null) {
                onExitRequested.run();
            }
        });

        getChildren().addAll(fitButton, exitButton);

        // === Model Listener ===
        listenerHandles = new ListenerHandles();

        // A replaced section changes both state groups, while extent or base coverage changes
        // alone affect only Reset Extents.
        ChangeListener modelListener = notification -> {
            if (notification.isChanged("userSection")) {
                updateNewDeleteState();
                updateResetExtentsState();
            } else if (notification.isChangedAny(
                    "startCoverageExtentPosition",
                    "stopCoverageExtentPosition",
                    "baseCoverage")) {
                updateResetExtentsState();
            }
        };
        listenerHandles.attachListener(model, modelListener);

        // Sets the initial enabled states from the current model.
        updateNewDeleteState();
        updateResetExtentsState();
    }

    /**
     * Exactly one of Draw and Delete is enabled, depending on whether a user section exists.
     */
    private void updateNewDeleteState() {
        boolean hasSection = model.getUserSection() != null;
        newButton.setDisable(hasSection);
        deleteButton.setDisable(!hasSection);
    }

    /**
     * Reset is enabled only when a section exists and CoverageExtentResolution reports that the
     * extent positions are not already tracking.
     */
    private void updateResetExtentsState() {
        boolean hasSection = model.getUserSection() != null;
        boolean tracking = CoverageExtentResolution.areExtentPositionsTracking(model);
        resetExtentsButton.setDisable(!hasSection || tracking);
    }

    public void setOnTraceRequested(Runnable handler) {
        this.onTraceRequested = handler;
    }

    public void setOnFitRequested(Runnable handler) {
        this.onFitRequested = handler;
    }

    public void setOnExitRequested(Runnable handler) {
        this.onExitRequested = handler;
    }

    /**
     * Refreshes the speaker picker items.
     *
     * @param arrays speaker setups to list in the picker
     */
    public void setLineArrays(List<SpeakerSetup> arrays) {
        // The flag is cleared in finally, so an exception from setAll cannot leave the speaker
        // callback suppressed.
        updatingSelection = true;
        try {
            speakerPicker.getItems().setAll(arrays);
        } finally {
            updatingSelection = false;
        }
    }

    /**
     * Selects a specific speaker in the picker.
     *
     * @param setup speaker setup to select
     */
    public void setSelectedSpeaker(SpeakerSetup setup) {
        // Selecting in code does not reach onSpeakerSelected, because the flag is set around the
        // call.
        updatingSelection = true;
        try {
            speakerPicker.getSelectionModel().select(setup);
        } finally {
            updatingSelection = false;
        }
    }

    /**
     * Sets a callback invoked when the user selects a different speaker setup.
     *
     * @param handler callback receiving the selected setup
     */
    public void setOnSpeakerSelected(Consumer<SpeakerSetup> handler) {
        this.onSpeakerSelected = handler;
    }

    ComboBox<SpeakerSetup> getSpeakerPicker() {
        return speakerPicker;
    }

    Button getNewButton() {
        return newButton;
    }

    Button getDeleteButton() {
        return deleteButton;
    }

    Button getFitButton() {
        return fitButton;
    }

    Button getExitButton() {
        return exitButton;
    }

    /**
     * Only detaches the model listener; callbacks and controls are left as they are.
     */
    public void dispose() {
        listenerHandles.detachAll();
    }
}
