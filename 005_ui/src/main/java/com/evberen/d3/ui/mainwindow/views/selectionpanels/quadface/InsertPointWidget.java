/*
 * Edits the insertion point of a selected QuadFace through three length spinners for X, Y and Z,
 * an Origin button and a one-shot vertex-pick toggle. User edits travel from the spinners' change
 * listeners to CommandUIService. Changes coming back from the face arrive through
 * faceChangedListener, which writes them into the spinners with the matching spinner listener
 * detached, so the two directions never feed each other. initControls builds the controls from the
 * selected face. registerListeners and unregisterListeners attach and detach faceChangedListener
 * on that face, and clearSelection detaches and disposes the spinners.
 */
package com.evberen.d3.ui.mainwindow.views.selectionpanels.quadface;

import com.evberen.d3.model.base.events.PropertyChangedArgs;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.project.venue.shell.QuadFace;
import com.evberen.d3.model.project.venue.shell.Vertex;
import com.evberen.d3.ui.base.actions.base.ActionsRegistry;
import com.evberen.d3.ui.base.actions.selection.usertools.OneshotVertexSelectionAction;
import com.evberen.d3.ui.base.components.lengthspinner.LengthSpinner;
import com.evberen.d3.ui.base.services.CommandUIService;
import com.evberen.d3.ui.base.services.UserToolsUIService;
import com.evberen.d3.ui.mainwindow.views.selectionpanels.base.AbstractSelectionWidget;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

import javax.inject.Inject;

/**
 * Widget that allows the insert point of a {@link QuadFace} to be edited.
 */
class InsertPointWidget extends AbstractSelectionWidget<QuadFace> {
    // =================================================================================================================
    // Dependencies.
    @Inject private ActionsRegistry actionsRegistry;
    /**
     * Used to return the user tools to their default state once a vertex has been picked.
     */
    @Inject private UserToolsUIService userToolsUIService;
    @Inject private CommandUIService commandService;

    // =================================================================================================================
    // Widgets.

    private LengthSpinner xPosSpinner;
    private LengthSpinner yPosSpinner;
    private LengthSpinner zPosSpinner;

    // =================================================================================================================
    // UI Event Listeners.

    /**
     * Called when the face X position UI component changes.
     */
    private final ChangeListener<? super Double> xPosSpinnerChangeListener = (observable, oldValue, newValue) -> {
        // Reads the selection at the moment of the change, so the command targets whichever face
        // is selected now; a null face or a null spinner value sends nothing.
        final QuadFace face = getSelectedEntity();
        if (face != null && newValue != null) {
            commandService.quadInsertX(face, newValue.doubleValue());
        }
    };

    /**
     * Called when the face Y position UI component changes.
     */
    private final ChangeListener<? super Double> yPosSpinnerChangeListener = (observable, oldValue, newValue) -> {
        final QuadFace face = getSelectedEntity();
        if (face != null && newValue != null) {
            commandService.quadInsertY(face, newValue.doubleValue());
        }
    };

    /**
     * Called when the face Z position UI component changes.
     */
    private final ChangeListener<? super Double> zPosSpinnerChangeListener = (observable, oldValue, newValue) -> {
        final QuadFace face = getSelectedEntity();
        if (face != null && newValue != null) {
            commandService.quadInsertZ(face, newValue.doubleValue());
        }
    };

    // =================================================================================================================
    // PropertyChangedListener Implementations

    /**
     * Listens for changes in the face position.
     * Updates the position field controls accordingly.
     */
    private PropertyChangedListener faceChangedListener = (final PropertyChangedArgs args) -> {
        // The branches are exclusive, so one event updates at most one spinner, checked in the
        // order insertX, insertY, insertZ. The new value is cast to Double, so the model must
        // report these properties as Double.
        if (args.isChanged("insertX")) {
            // The spinner listener is detached while the value is set, so a model change is not sent
            // back as a quadInsertX command with the same value.
            xPosSpinner.valueProperty().removeListener(xPosSpinnerChangeListener);
            xPosSpinner.getValueFactory().setValue((Double) args.getNewValue());
            xPosSpinner.valueProperty().addListener(xPosSpinnerChangeListener);
        } else if (args.isChanged("insertY")) {
            // Same detach, set and reattach order as for X, which keeps the Y update from issuing
            // a quadInsertY command.
            yPosSpinner.valueProperty().removeListener(yPosSpinnerChangeListener);
            yPosSpinner.getValueFactory().setValue((Double) args.getNewValue());
            yPosSpinner.valueProperty().addListener(yPosSpinnerChangeListener);
        } else if (args.isChanged("insertZ")) {
            zPosSpinner.valueProperty().removeListener(zPosSpinnerChangeListener);
            zPosSpinner.getValueFactory().setValue((Double) args.getNewValue());
            zPosSpinner.valueProperty().addListener(zPosSpinnerChangeListener);
        }
    };

    // =================================================================================================================
    // Constructor / Set-up.

    public InsertPointWidget() {
        super(QuadFace.class);
        setTitle("Insertion Point");
    }

    // =================================================================================================================
    // AbstractSelectionWidget Overrides.

    @Override
    protected void initControls() {

        // Construct layout.
        setRootLayout(layoutFactory.createPropertyWidgetLayout());

        // The root layout is set before this check, so a widget with no face still has an empty
        // layout. The spinner fields then stay null, which clearSelection allows for.
        final QuadFace face = getSelectedEntity();
        if (face == null) {
            return;
        }

        final Label xLabel = controlsFactory.createPropertyLabel("X");
        // Axis labels are coloured red, green and dark blue for X, Y and Z.
        xLabel.setStyle("-fx-text-fill: RED");

        getRootLayout().add(xLabel);
        xPosSpinner = controlsFactory.createLengthSpinnerHorizontal();
        // The model value is written before the listener is attached, so filling in the spinner
        // does not issue a quadInsertX command; the Y and Z spinners follow the same order.
        xPosSpinner.getValueFactory().setValue(face.getInsertX());
        xPosSpinner.valueProperty().addListener(xPosSpinnerChangeListener);
        getRootLayout().add(xPosSpinner);

        final Label yLabel = controlsFactory.createPropertyLabel("Y");
        yLabel.setStyle("-fx-text-fill: GREEN");

        getRootLayout().add(yLabel);
        yPosSpinner = controlsFactory.createLengthSpinnerHorizontal();
        yPosSpinner.getValueFactory().setValue(face.getInsertY());
        yPosSpinner.valueProperty().addListener(yPosSpinnerChangeListener);
        getRootLayout().add(yPosSpinner);

        final Label zLabel = controlsFactory.createPropertyLabel("Z");
        zLabel.setStyle("-fx-text-fill: DARKBLUE");

        getRootLayout().add(zLabel);
        zPosSpinner = controlsFactory.createLengthSpinnerHorizontal();
        zPosSpinner.getValueFactory().setValue(face.getInsertZ());
        zPosSpinner.valueProperty().addListener(zPosSpinnerChangeListener);
        getRootLayout().add(zPosSpinner);

        // Origin button.
        final Button originButton = controlsFactory.createButton(getBundle().getString("widget.insert-point.origin.label"));
        // Origin sends a single quadInsertOrigin command for the face captured when the controls
        // were built.
        originButton.setOnAction(event -> {
            if (face != null) {
                commandService.quadInsertOrigin(face);
            }
        });

        // Vertex button/toggle.
        final ToggleButton vertexButton = controlsFactory.createToggleButton();

        final HBox hbox = new HBox(originButton, vertexButton);
        hbox.setMaxWidth(Double.MAX_VALUE);
        getRootLayout().add(new Region());
        getRootLayout().add(hbox);

        // Create the new action for the face as an oneshot action.
        final OneshotVertexSelectionAction action = actionsRegistry.createOneShotAction(
                OneshotVertexSelectionAction.class, "snapToVertexAction"); // NON-NLS
        actionsRegistry.bindAction(vertexButton, action);
        // Any binding on the toggle's text is dropped before setText, since JavaFX throws when a
        // bound property is set directly.
        vertexButton.textProperty().unbind();
        vertexButton.setText(getBundle().getString("widget.insert-point.vertex.label"));

        // Register the callback.
        action.setSelectedVertexConsumer((Vertex vertex) -> {
            // When a vertex is picked, the insert point is snapped to it for the captured face,
            // and the user tools are reset so the pick mode ends after one use.
            if (face != null) {
                commandService.quadInsertVertex(face, vertex);
                userToolsUIService.resetToDefaultState();
            }
        });
    }

    @Override
    public void clearSelection() {

        // Each spinner is null when initControls returned early with no face, so its listener is
        // removed and the spinner disposed only if it was built.
        if (xPosSpinner != null) {
            xPosSpinner.valueProperty().removeListener(xPosSpinnerChangeListener);
            xPosSpinner.dispose();
        }

        if (yPosSpinner != null) {
            yPosSpinner.valueProperty().removeListener(yPosSpinnerChangeListener);
            yPosSpinner.dispose();
        }

        if (zPosSpinner != null) {
            zPosSpinner.valueProperty().removeListener(zPosSpinnerChangeListener);
            zPosSpinner.dispose();
        }

        // The base clear runs last, after the spinners have stopped sending commands.
        super.clearSelection();
    }

    // =================================================================================================================
    // IEntityChangedListener Implementations.

    @Override
    protected void registerListeners() {
        final QuadFace face = getSelectedEntity();
        if (face != null) {
            // The same faceChangedListener instance is added here and removed in
            // unregisterListeners, so both must see the same selected face for the removal to
            // match.
            face.addEntityChangedListener(faceChangedListener);
        }
    }

    @Override
    protected void unregisterListeners() {
        final QuadFace face = getSelectedEntity();
        if (face != null) {
            face.removeEntityChangedListener(faceChangedListener);
        }
    }
}
