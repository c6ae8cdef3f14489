/*
 * Builds a four-column grid for castellated kernel items: a Row/Facing/Level/Delay header above a
 * content grid that gets one row per item. Each row shows the item's name, a facing label set when
 * the row is added, and level and delay spinners kept in step with the item in both directions.
 * Removing any item empties the whole content grid.
 */
package com.evberen.d3.ui.mainwindow.views.selectionpanels.subarraysetup.kernel;

import com.evberen.d3.ui.mainwindow.views.selectionpanels.subarraysetup.base.AbstractKernelPanel;
import com.evberen.d3.ui.mainwindow.views.selectionpanels.subarraysetup.base.KernelPanelItemModel;

import javafx.geometry.HPos;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class CastellatedKernelPanel extends AbstractKernelPanel {

	private GridPane header;
	private GridPane content;

	protected void createContent() {
		
		// The widths add up to 16+24+30+30 = 100 percent, so the columns span the full grid.
		double col1PercentWidth = 16;
		double col2PercentWidth = 24;
		double col3PercentWidth = 30;
		double col4PercentWidth = 30;

		ColumnConstraints col1 = new ColumnConstraints();
		col1.setHalignment(HPos.CENTER);
		col1.setPercentWidth(col1PercentWidth);
		
		ColumnConstraints col2 = new ColumnConstraints();
		col2.setHalignment(HPos.CENTER);
		col2.setPercentWidth(col2PercentWidth);
		
		ColumnConstraints col3 = new ColumnConstraints();
		col3.setHalignment(HPos.CENTER);
		col3.setPercentWidth(col3PercentWidth);

		ColumnConstraints col4 = new ColumnConstraints();
		col4.setHalignment(HPos.CENTER);
		col4.setPercentWidth(col4PercentWidth);

		// create header controls panel
		header = new GridPane();
		// Both grids share these constraints and the gap, so the captions line up over their
		// columns.
		header.getColumnConstraints().addAll(col1, col2, col3, col4);
		header.setHgap(5);
		header.setMaxWidth(Double.MAX_VALUE);		
		
		header.add(new Label("Row"), 0, 0);
		header.add(new Label("Facing"), 1, 0);
		header.add(new Label("Level"), 2, 0);
		header.add(new Label("Delay"), 3, 0);
		
		// content panel
		content = new GridPane();
		content.getColumnConstraints().addAll(col1, col2, col3, col4);
		content.setHgap(5);
		content.setVgap(2);
		content.setMaxWidth(Double.MAX_VALUE);
		VBox.setVgrow(content, Priority.ALWAYS);
		
		getChildren().addAll(header, content);
	}
	
	protected void addKernelUiItem(KernelPanelItemModel item) {
		// New rows go below existing ones: the first item lands in row 0, the second in row 1.
		final int row = content.getRowCount();

		// items
		final Label rowLabel = new Label(item.getName());
		rowLabel.setStyle("-fx-font-size: 0.8333em");
		content.add(rowLabel, 0, row);
		
		final Label facingLabel = new Label("F");
		content.add(facingLabel, 1, row);
		// Sets the label once from the item's current state; this panel adds no cardioid listener.
		updateFacingLabel(facingLabel, item);
		
		Spinner<Double> levelSpinner = controlsFactory.createSmallGainSpinner();
		levelSpinner.getValueFactory().setValue(item.getLevel());
		// Writes the editor text from the item's level through the spinner's converter so the
		// field shows it right away.
		levelSpinner.getEditor().setText(levelSpinner.getValueFactory().getConverter().toString(item.getLevel()));
		// User edits push the new gain into the item; the listener below carries changes the other
		// way.
		levelSpinner.valueProperty().addListener((obs, oldVal, gain) -> item.setLevel(gain));
		// Changes made to the item elsewhere show up in the spinner; an equal value does not echo back.
		item.levelProperty().addListener((obs, oldVal, level) -> levelSpinner.getValueFactory().setValue(level.doubleValue()));
		levelSpinner.getEditor().setAlignment(Pos.CENTER);
		content.add(levelSpinner, 2, row);

		Spinner<Double> delaySpinner = controlsFactory.createSmallDelaySpinner();
		delaySpinner.getValueFactory().setValue(item.getDelay());
		delaySpinner.getEditor().setText(delaySpinner.getValueFactory().getConverter().toString(item.getDelay()));
		// Same two-way sync as the level spinner, applied to delay.
		delaySpinner.valueProperty().addListener((obs, oldVal, delay) -> item.setDelay(delay));
		item.delayProperty().addListener((obs, oldVal, delay) -> delaySpinner.getValueFactory().setValue(delay.doubleValue()));
		delaySpinner.getEditor().setAlignment(Pos.CENTER);
		content.add(delaySpinner, 3, row);
	}
	
	/**
	 * With all children gone the row count drops to 0, so the next item starts at the top again.
	 */
	protected void removeKernelUiItem(KernelPanelItemModel item) {
		// clears all added controls regardless of the given item
		content.getChildren().clear();
	}
}
