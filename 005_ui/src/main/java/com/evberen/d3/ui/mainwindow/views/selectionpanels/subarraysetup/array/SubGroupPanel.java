/*
 * Builds a four-column editor with one row per SubGroupItem: a position label and spinners for
 * horizontal aim, level and delay, under a header of column titles and "+"/"-" button pairs. Items
 * enter and leave through SubGroupPanelModel. A list listener registered in the constructor turns
 * additions into grid rows, removals into a cleared grid, and property updates into mirroring.
 * Each spinner and its item property are linked both ways, so a button click, a spinner edit or a
 * mirror write shows up in both places. In symmetrical mode the first half of the list drives the
 * second half in reverse order, with horizontal aim negated, and the driven items are disabled.
 */
package com.evberen.d3.ui.mainwindow.views.selectionpanels.subarraysetup.array;

import com.evberen.d3.ui.base.services.utils.ControlsFactoryUIService;

import java.util.List;

import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import javax.inject.Inject;

import jfxtras.scene.layout.HBox;

public class SubGroupPanel extends VBox {
    /**
     * Supplies every button, label and spinner, so their styling and spinner ranges come from that
     * service.
     */
    private ControlsFactoryUIService controlsFactory;

    private SubGroupPanelModel model;

    private GridPane header;
    private GridPane content;

    /**
     * Read by the disabling and mirroring logic; only setSymmetrical changes it, and it starts
     * false.
     */
    private boolean symmetrical;

    /**
     * Lays out the header and content grids and wires the model listener before any item can be
     * added, so every item passed to addSubItem gets its row.
     */
    @Inject
    public SubGroupPanel(final ControlsFactoryUIService controlsFactory) {
        this.controlsFactory = controlsFactory;

        setSpacing(5.0);

        // The four percentages sum to 100, giving the position column a tenth of the width and
        // each value column three tenths.
        final double col1PercentWidth = 10.0;
        final double col2PercentWidth = 30.0;
        final double col3PercentWidth = 30.0;
        final double col4PercentWidth = 30.0;

        // Column constraint to be used for both header and content
        final ColumnConstraints col1 = new ColumnConstraints();
        col1.setHalignment(HPos.CENTER);
        col1.setPercentWidth(col1PercentWidth);
        final ColumnConstraints col2 = new ColumnConstraints();
        col2.setHalignment(HPos.CENTER);
        col2.setPercentWidth(col2PercentWidth);
        final ColumnConstraints col3 = new ColumnConstraints();
        col3.setHalignment(HPos.CENTER);
        col3.setPercentWidth(col3PercentWidth);
        final ColumnConstraints col4 = new ColumnConstraints();
        col4.setHalignment(HPos.CENTER);
        col4.setPercentWidth(col4PercentWidth);

        // Create model 
        model = new SubGroupPanelModel();

        // Add model listener to keep the content grid rows in sync with the SubGroupItem list
        model.getItemList().addListener((ListChangeListener.Change<? extends SubGroupItem> change) -> {
            // A single change can hold several sub-ranges, so each is handled in turn. An update
            // change comes from the extractor in SubGroupPanelModel, which fires when horAim,
            // level or delay of a listed item changes.
            while (change.next()) {
                if (change.getAddedSize() > 0) {
                    change.getAddedSubList().forEach(item -> addSubUiItem(item));
                } else if (change.getRemovedSize() > 0) {
                    change.getRemoved().forEach(item -> removeSubUiItem(item));
                } else if (change.wasUpdated()) {
                    // getTo is exclusive, so a change from 2 to 3 covers only index 2.
                    int start = change.getFrom();
                    int end = change.getTo();

                    for (int i = start; i < end; i++) {
                        SubGroupItem updatedItem = change.getList().get(i);
                        updateSymmetricalItemValues(updatedItem);
                    }
                }
            }
        });

        // Create header
        header = new GridPane();
        header.getColumnConstraints().addAll(col1, col2, col3, col4);
        header.setHgap(5.0);
        header.setVgap(3.0);
        header.setMaxWidth(Double.MAX_VALUE);
        // The empty label occupies the position column so the header columns line up with the
        // content columns that share the same constraints.
        header.add(new Label(""), 0, 0);
        header.add(new Label("Hor Aim"), 1, 0);
        header.add(new Label("Level"), 2, 0);
        header.add(new Label("Delay"), 3, 0);

        final HBox horAimButtons = createHorAimButtons();
        // Row 1 under each title holds that column's increment and decrement buttons.
        header.add(horAimButtons, 1, 1);
        final HBox levelButtons = createLevelButtons();
        header.add(levelButtons, 2, 1);
        final HBox delayButtons = createDelayButtons();
        header.add(delayButtons, 3, 1);

        //////////////////////////////////////////////////////////////////
        // Create content

        content = new GridPane();
        content.getColumnConstraints().addAll(col1, col2, col3, col4);
        content.setHgap(5.0);
        content.setVgap(2.0);
        content.setMaxWidth(Double.MAX_VALUE);

        // Lets the content grid take any extra vertical space in this VBox while the header keeps
        // its preferred height.
        VBox.setVgrow(content, Priority.ALWAYS);

        getChildren().addAll(header, content);
    }

    /**
     * Only the model is touched here; the grid row appears through the list listener.
     */
    public void addSubItem(final SubGroupItem item) {
        getModel().addItem(item);
    }

    /**
     * The model disposes each item before removing it, and each removal makes the listener clear
     * the whole grid.
     */
    public void removeAllSubItems() {
        getModel().removeAllItems();
    }

    public int getSubItemSize() {
        return getModel().getItemList().size();
    }

    private HBox createHorAimButtons() {
        // Use increments of 1.0
        Runnable incRunnable = () -> {
            // The target is whichever row has a focused spinner; with no focused spinner the click
            // does nothing. For example, an aim of 10.0 becomes 11.0, and the item's property
            // listener then pushes 11.0 back into that row's spinner.
            SubGroupItem subColItem = getSelectedSubGroupItem();
            if (subColItem != null) {
                subColItem.setHorAim(subColItem.getHorAim() + 1.0);
            }
        };
        Runnable decRunnable = () -> {
            SubGroupItem subGroupItem = getSelectedSubGroupItem();
            if (subGroupItem != null) {
                subGroupItem.setHorAim(subGroupItem.getHorAim() - 1.0);
            }
        };
        return createButtons(incRunnable, decRunnable);
    }

    private HBox createLevelButtons() {
        // Use increments of 0.5 for all levels
        Runnable incRunnable = () -> {
            SubGroupItem subColItem = getSelectedSubGroupItem();
            if (subColItem != null) {
                // A level of -3.0 becomes -2.5. The extractor turns this into an update change, so
                // in symmetrical mode a source row's mirror follows.
                subColItem.setLevel(subColItem.getLevel() + 0.5);
            }
        };
        Runnable decRunnable = () -> {
            SubGroupItem subColItem = getSelectedSubGroupItem();
            if (subColItem != null) {
                subColItem.setLevel(subColItem.getLevel() - 0.5);
            }
        };
        return createButtons(incRunnable, decRunnable);
    }

    private HBox createDelayButtons() {
        // use increments of 0.1
        Runnable incRunnable = () -> {
            SubGroupItem subColItem = getSelectedSubGroupItem();
            if (subColItem != null) {
                // Steps are added in floating point, so three clicks from 0.0 give
                // 0.30000000000000004 rather than exactly 0.3.
                subColItem.setDelay(subColItem.getDelay() + 0.1);
            }
        };
        Runnable decRunnable = () -> {
            SubGroupItem subColItem = getSelectedSubGroupItem();
            if (subColItem != null) {
                subColItem.setDelay(subColItem.getDelay() - 0.1);
            }
        };
        return createButtons(incRunnable, decRunnable);
    }

    /**
     * Shared by all three columns; the variable names say hor aim, but the buttons run whatever
     * runnables they are given.
     */
    private HBox createButtons(Runnable incRunnable, Runnable decRunnable) {
        // incHorAimButton
        Button incHorAimButton = controlsFactory.createButton("+");
        incHorAimButton.setOnAction((ActionEvent event) -> {
            incRunnable.run();
        });
        incHorAimButton.setPadding(new Insets(-1, 6, -1, 6));
        // A button that is not focus traversable does not request focus when pressed. The value
        // spinner therefore keeps focus, and getSelectedSubGroupItem can still find the row the
        // click should act on.
        incHorAimButton.setFocusTraversable(false);

        // decHorAimButton
        Button decHorAimButton = controlsFactory.createButton("-");
        decHorAimButton.setOnAction((ActionEvent event) -> {
            decRunnable.run();
        });
        decHorAimButton.setPadding(new Insets(-1, 8, -1, 9));
        decHorAimButton.setFocusTraversable(false);

        // horAimButtonBox
        HBox hbox = new HBox(5.0, incHorAimButton, decHorAimButton);
        hbox.setAlignment(Pos.CENTER);
        hbox.setFillHeight(false);

        return hbox;
    }

    private void addSubUiItem(final SubGroupItem item) {
        // New rows go below the existing ones, so row index matches list index as long as items
        // are added in list order. After the grid is cleared the count is zero again.
        int row = content.getRowCount();

        // posLabel
        Label posLabel = controlsFactory.createLabel(String.valueOf(item.getPosition()));
        content.add(posLabel, 0, row);

        // horAimSpinner
        Spinner<Double> horAimSpinner = controlsFactory.createSmallAngleSpinner(-90.0, 90.0);
        // Disabled items, the mirrored ones in symmetrical mode, cannot be edited through their
        // spinners.
        horAimSpinner.disableProperty().bind(item.disabledProperty());
        horAimSpinner.getValueFactory().setValue(item.getHorAim());
        // The spinner writes to the item and the item listener below writes back to the spinner;
        // the loop stops because setting an equal value fires no further change.
        horAimSpinner.valueProperty().addListener((obs, oldVal, newVal) -> {
            item.setHorAim(newVal);
        });
        // Focus on any of the row's three spinners marks the item highlighted, and losing focus
        // clears the flag.
        horAimSpinner.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
            item.setHighlighted(isFocused);
        });
        item.horAimProperty().addListener((obs, oldHorAim, horAim) -> {
            horAimSpinner.getValueFactory().setValue(horAim.doubleValue());
        });
        content.add(horAimSpinner, 1, row);

        // levelSpinner
        Spinner<Double> levelSpinner = controlsFactory.createSmallGainSpinner();
        levelSpinner.disableProperty().bind(item.disabledProperty());
        levelSpinner.getValueFactory().setValue(item.getLevel());
        levelSpinner.valueProperty().addListener((obs, oldVal, newVal) -> {
            item.setLevel(newVal);
        });
        levelSpinner.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
            item.setHighlighted(isFocused);
        });
        item.levelProperty().addListener((obs, oldLevel, level) -> {
            levelSpinner.getValueFactory().setValue(level.doubleValue());
        });
        content.add(levelSpinner, 2, row);

        // delaySpinner
        Spinner<Double> delaySpinner = controlsFactory.createSmallDelaySpinner();
        delaySpinner.disableProperty().bind(item.disabledProperty());
        delaySpinner.getValueFactory().setValue(item.getDelay());
        delaySpinner.valueProperty().addListener((obs, oldVal, newVal) -> {
            item.setDelay(newVal);
        });
        delaySpinner.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
            item.setHighlighted(isFocused);
        });
        item.delayProperty().addListener((obs, oldDelay, delay) -> {
            delaySpinner.getValueFactory().setValue(delay.doubleValue());
        });
        content.add(delaySpinner, 3, row);
    }

    /**
     * Runs once for each removed item, so removing several items clears the already empty grid
     * again with no further effect.
     */
    private void removeSubUiItem(final SubGroupItem item) {
        // Clears all content rows, not only the row of the given item
        content.getChildren().clear();
    }

    /**
     * Decides editability from position. In symmetrical mode, items at or past the first mirrored
     * index are disabled: with five items, indexes 3 and 4 are disabled and 0 to 2 stay editable;
     * with four items, indexes 2 and 3 are disabled.
     */
    private void updateItemDisabledProperty(SubGroupItem item) {
        if (symmetrical) {
            List<SubGroupItem> list = model.getItemList();
            // Centre item of an odd count stays editable
            int firstSymItemIndex = getFirstSymmetryItemIndex(false);
            int itemIndex = list.indexOf(item);
            item.setDisabled(itemIndex >= firstSymItemIndex);
        } else {
            item.setDisabled(false);
        }
    }

    private void updateSymmetricalItemValues(SubGroupItem item) {
        if (!symmetrical) {
            return;
        }
        List<SubGroupItem> list = model.getItemList();
        int itemCount = model.getItemCount();
        int itemIndex = list.indexOf(item);
        // With five items this is 1, so only indexes 0 and 1 are sources, paired with 4 and 3; the
        // centre item 2 is neither copied from nor overwritten. With four items it is also 1,
        // pairing 0 with 3 and 1 with 2.
        int maxSymSrcIndex = (itemCount / 2) - 1;
        // Only sync destination if this item is one of the symmetrical source items
        if (itemIndex <= maxSymSrcIndex) {
            SubGroupItem symItem = getSymmetryPairItem(item);
            // Aim is negated while level and delay are copied, so a source aim of 15.0 gives its
            // mirror -15.0. Each write fires an update change for the mirror, which comes back
            // here without further copying because its index is past the source range.
            symItem.setHorAim(-item.getHorAim());
            symItem.setLevel(item.getLevel());
            symItem.setDelay(item.getDelay());
        }
    }

    /**
     * Applies the new mode to every current item. Disabled flags are recomputed either way, and in
     * symmetrical mode each source pushes its values to its mirror at once. Turning the mode off
     * only re-enables items and leaves mirrored values as they are.
     */
    public void setSymmetrical(boolean symmetrical) {
        this.symmetrical = symmetrical;
        List<SubGroupItem> list = model.getItemList();
        int itemCount = model.getItemCount();
        for (int i = 0; i < itemCount; i++) {
            SubGroupItem item = list.get(i);

            // Update disabled property on all items
            updateItemDisabledProperty(item);

            // Update mirrored item values if symmetrical
            if (symmetrical) {
                updateSymmetricalItemValues(item);
            }
        }
    }

    /**
     * Reflects the index around the list centre: with five items, index 1 maps to 5 - 1 - 1 = 3.
     * indexOf finds the first occurrence, so an item listed twice resolves from its first
     * position.
     */
    private SubGroupItem getSymmetryPairItem(SubGroupItem item) {
        int index = model.getItemList().indexOf(item);
        int symSrcIndex = model.getItemCount() - index - 1;
        return model.getItemList().get(symSrcIndex);
    }

    private SubGroupItem getSelectedSubGroupItem() {
        List<SubGroupItem> subColItemList = model.getItemList();
        // Grid row numbers are used as list indexes, which relies on rows having been added in
        // list order.
        for (int row = 0; row < subColItemList.size(); row++) {
            // Looping from column 1 to 3, testing for focused node owned by
            // any of the three spinners (horAim, level and delay) 
            for (int col = 1; col <= 3; col++) {
                Node node = getNode(col, row);
                if (node.isFocused()) {
                    return subColItemList.get(row);
                }
            }
        }
        return null;
    }

    /**
     * Returns the items that are not mirrors, as a subList view of the read-only list, so callers
     * cannot modify it. With five items and symmetry on, hor aim gets indexes 0 and 1, while other
     * values get 0 to 2.
     */
    private List<SubGroupItem> getNonSymmetryItemList(boolean isHorAim) {
        // For hor aim, don't include the central item of an odd number set size
        if (!symmetrical) {
            return model.getItemList();
        }
        int firstSymItemIndex = getFirstSymmetryItemIndex(isHorAim);
        return model.getItemList().subList(0, firstSymItemIndex);
    }

    /**
     * Five items give 2 when the centre is skipped and 3 otherwise; four items give 2 either way.
     */
    private int getFirstSymmetryItemIndex(boolean skipCentreItem) {
        // Mirror first half onto second half. If using odd number of columns,
        // use excess column for leftmost side
        int itemCount = model.getItemCount();
        int symItemStartIndex = itemCount / 2;
        if (!skipCentreItem) {
            if (itemCount % 2 == 1) {
                symItemStartIndex++;
            }
        }
        return symItemStartIndex;
    }

    /**
     * Scans the grid children linearly, comparing the column and row indexes that GridPane.add set
     * on each. Returns null when no node sits at that cell.
     */
    private Node getNode(final int col, final int row) {
        for (Node node : content.getChildren()) {
            if (GridPane.getColumnIndex(node) == col && GridPane.getRowIndex(node) == row) {
                return node;
            }
        }

        return null;
    }

    private SubGroupPanelModel getModel() {
        return model;
    }
}
