/*
 * Supplies table cells for a symmetry-plane column, each showing a toggle button bound to a
 * one-shot CreateSymmetryGroupAction for that row's plane. Actions are created lazily on a cell's
 * first update for a plane and cached in actionMap by plane id, so later updates reuse the same
 * action. removeBinding and clear remove cached actions and dispose them through the
 * ActionsRegistry. Whoever owns the table must call them as planes go away, or their actions stay
 * registered.
 */
package com.evberen.d3.ui.mainwindow.views.widgets.symmetry.utils;

import com.google.inject.Injector;
import com.evberen.d3.model.project.soundsystem.symmetry.SymmetryPlane;
import com.evberen.d3.ui.base.actions.base.ActionsRegistry;
import com.evberen.d3.ui.base.actions.selection.usertools.OneshotSpeakerSelectionAction;
import com.evberen.d3.ui.base.actions.soundsystem.symmetry.CreateSymmetryGroupAction;
import com.evberen.d3.ui.base.services.utils.ControlsFactoryUIService;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.util.Callback;

import javax.inject.Inject;

public class BindSymmetryCellFactory implements Callback<TableColumn<SymmetryPlane, String>, TableCell<SymmetryPlane, String>> {

    @Inject protected ActionsRegistry actionsRegistry;
    @Inject protected Injector injector;
    @Inject private ControlsFactoryUIService factoryUIService;

    /**
     * One action per plane id, kept until removeBinding or clear; a cell redrawn or recycled for
     * the same plane binds its new button to the existing action instead of registering another.
     */
    private Map<Long, CreateSymmetryGroupAction> actionMap = new HashMap<>();

    /**
     * Takes the plane's action out of the cache and disposes it in the registry, so the next cell
     * update for that plane creates a new one.
     */
    public void removeBinding(SymmetryPlane plane) {
        OneshotSpeakerSelectionAction action = (OneshotSpeakerSelectionAction) actionMap.remove(plane.getId());
        actionsRegistry.disposeOneShotAction(action.getActionId());
    }

    /**
     * Disposes every registered action and empties actionMap, so later cells create fresh
     * actions.
     */
    public void clear() {
        for (OneshotSpeakerSelectionAction value : actionMap.values()) {
            actionsRegistry.disposeOneShotAction(value.getActionId());
        }
        actionMap.clear();
    }

    @Override
    public TableCell<SymmetryPlane, String> call(TableColumn<SymmetryPlane, String> param) {

        TableCell<SymmetryPlane, String> cell = new TableCell<SymmetryPlane, String>() {

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);

                // Cells are reused across rows, so an empty cell must drop the button, text and
                // tooltip left from a previous row.
                if (empty) {
                    setGraphic(null);
                    setText(null);
                    setTooltip(null);
                } else {
                    // The plane comes from the row, not from the cell's String item, which this
                    // cell never displays.
                    SymmetryPlane plane = getTableRow().getItem();

                    // the row has no plane behind it
                    if (plane == null) {
                        return;
                    }

                    CreateSymmetryGroupAction selectTargetAction = null;
                    if (!actionMap.containsKey(plane.getId())) {
                        // The action name takes the plane id, so no two planes held in the map
                        // share a name.
                        long index = plane.getId();
                        selectTargetAction =
                                actionsRegistry.createOneShotAction(CreateSymmetryGroupAction.class,
                                        "bindSourceAction" + index);
                        selectTargetAction.setSymmetryPlane(plane);
                        actionMap.put(plane.getId(), selectTargetAction);
                    } else {
                        selectTargetAction = actionMap.get(plane.getId());
                    }

                    // A fresh button is built on every update and replaces the previous graphic;
                    // only the action is shared between updates.
                    ToggleButton selectSourceButton = factoryUIService.createToggleButton();
                    selectSourceButton.setFocusTraversable(false);
                    selectSourceButton.getStyleClass().addAll("bind-speaker-button", "small-button", "selection-button");
                    actionsRegistry.bindAction(selectSourceButton, selectTargetAction);

                    // Setting a bound JavaFX property throws, so any binding on the text is
                    // removed before the fixed label is set.
                    selectSourceButton.textProperty().unbind();
                    selectSourceButton.setText("Speaker");

                    setGraphic(selectSourceButton);
                    setTooltip(new Tooltip("Choose loudspeaker to mirror."));
                    // GRAPHIC_ONLY keeps the cell showing just the button.
                    setContentDisplay(ContentDisplay.GRAPHIC_ONLY);

                }
            }
        };
        return cell;
    }

}
