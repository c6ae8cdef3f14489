/*
 * Builds a five-column grid for editing broadside kernel items: a caption header above a content
 * grid that gets one row per item. Each row holds the item's name, a facing label, a cardioid
 * check box, and level and delay spinners kept in step with the item in both directions. After
 * each row is added, the header's cardioid caption is enabled or disabled from the model's whole
 * item list.
 */
package com.evberen.d3.ui.mainwindow.views.selectionpanels.subarraysetup.kernel;

import com.evberen.d3.ui.mainwindow.views.selectionpanels.subarraysetup.base.AbstractKernelPanel;
import com.evberen.d3.ui.mainwindow.views.selectionpanels.subarraysetup.base.KernelPanelItemModel;

import javafx.geometry.HPos;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class BroadsideKernelPanel extends AbstractKernelPanel {

	private GridPane header;
	private GridPane content;
	/**
	 * Held in a field so updateHeader can enable or disable this caption after items are added.
	 */
	private Label cardioidLabel;
	
	protected void createContent() {
		// The five percentages add up to 6+21+21+26+26 = 100, so the columns fill the whole grid
		// width.
		double col1PercentWidth = 6;
		double col2PercentWidth = 21;
		double col3PercentWidth = 21;
		double col4PercentWidth = 26;
		double col5PercentWidth = 26;
		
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

		ColumnConstraints col5 = new ColumnConstraints();
		col5.setHalignment(HPos.CENTER);
		col5.setPercentWidth(col5PercentWidth);

		// create header controls panel
		header = new GridPane();
		// Header and content use the same constraint objects and horizontal gap, so each caption
		// stays above its column.
		header.getColumnConstraints().addAll(col1, col2, col3, col4, col5);
		header.setHgap(5);
		header.setMaxWidth(Double.MAX_VALUE);
		
		header.add(new Label(""), 0, 0);		
		header.add(new Label("Facing"), 1, 0);
		cardioidLabel = new Label("Card");
		header.add(cardioidLabel, 2, 0);
		header.add(new Label("Level"), 3, 0);
		header.add(new Label("Delay"), 4, 0);

		// content panel
		content = new GridPane();
		content.getColumnConstraints().addAll(col1, col2, col3, col4, col5);
		content.setHgap(5);
		content.setVgap(2);
		content.setMaxWidth(Double.MAX_VALUE);
		VBox.setVgrow(content, Priority.ALWAYS);
		
		getChildren().addAll(header, content);
	}
	
	protected void addKernelUiItem(KernelPanelItemModel item) {
		// New rows are appended below the existing ones: the first item lands in row 0, the next
		// in row 1, and so on.
		final int row = content.getRowCount();

		// items
		final Label noLabel = new Label(item.getName());
		noLabel.setStyle("-fx-font-size: 0.8333em");
		content.add(noLabel, 0, row);
		
		final Label facingLabel = new Label("F");
		content.add(facingLabel, 1, row);
		// Re-runs updateFacingLabel whenever the cardioid flag changes, then once now so the label
		// matches the current state.
		item.cardioidProperty().addListener((obs, oldVal, cardiod) -> updateFacingLabel(facingLabel, item));
		updateFacingLabel(facingLabel, item);
		
		CheckBox cardioidBox = new CheckBox();
		cardioidBox.setScaleX(.737);
		cardioidBox.setScaleY(.737);
		cardioidBox.setDisable(item.isCardioidDisabled());
		// The binding first copies the item's cardioid value into the box, then keeps both in
		// step.
		cardioidBox.selectedProperty().bindBidirectional(item.cardioidProperty());
		content.add(cardioidBox, 2, row);
		
		Spinner<Double> levelSpinner = controlsFactory.createSmallGainSpinner();
		levelSpinner.getValueFactory().setValue(item.getLevel());
		// Writes the editor text straight from the item's level, formatted by the spinner's own
		// converter, so the field shows that value at once.
		levelSpinner.getEditor().setText(levelSpinner.getValueFactory().getConverter().toString(item.getLevel()));
		levelSpinner.valueProperty().addListener((obs, oldVal, gain) -> item.setLevel(gain));
		// Changes made to the item elsewhere show up in the spinner; an equal value does not echo back.
		item.levelProperty().addListener((obs, oldVal, level) -> levelSpinner.getValueFactory().setValue(level.doubleValue()));
		levelSpinner.getEditor().setAlignment(Pos.CENTER);
		content.add(levelSpinner, 3, row);

		Spinner<Double> delaySpinner = controlsFactory.createSmallDelaySpinner();
		delaySpinner.getValueFactory().setValue(item.getDelay());
		delaySpinner.getEditor().setText(delaySpinner.getValueFactory().getConverter().toString(item.getDelay()));
		delaySpinner.valueProperty().addListener((obs, oldVal, delay) -> item.setDelay(delay));
		item.delayProperty().addListener((obs, oldVal, delay) -> delaySpinner.getValueFactory().setValue(delay.doubleValue()));
		delaySpinner.getEditor().setAlignment(Pos.CENTER);
		content.add(delaySpinner, 4, row);
		
		updateHeader();
	}
	
	/**
	 * With every child gone the row count falls back to 0, so the next added item starts at the
	 * top again.
	 */
	protected void removeKernelUiItem(KernelPanelItemModel item) {
		// clears all added controls regardless of the given item
		content.getChildren().clear();
	}

	/**
	 * allMatch is true on an empty list, so with no items the caption is disabled; one capable
	 * item among three is enough to enable it.
	 */
	private void updateHeader() {
		// only enable the cardioid header label if ANY of the subs are cardioid capable
		boolean cardiodDisabled = getModel().getItemList().stream().allMatch(i -> i.isCardioidDisabled());
		cardioidLabel.setDisable(cardiodDisabled);
	}
}
