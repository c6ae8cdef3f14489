/*
 * Builds a panel of three buttons, each bound to a rigging export action, laid out in a two-column
 * grid. The widget's height is pinned to its preferred height, so the panel neither shrinks nor
 * stretches vertically.
 */
package com.evberen.d3.ui.mainwindow.views.widgets.rigging;

import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.actions.rigging.Rigging2DDxfExportAction;
import com.evberen.d3.ui.base.actions.rigging.RiggingDxf3DExportAction;
import com.evberen.d3.ui.base.actions.rigging.RiggingPdfExportAction;
import com.evberen.d3.ui.base.components.widgets.base.AbstractWidget;
import com.evberen.d3.ui.mainwindow.views.widgets.base.AbstractMigPaneWidget;

import javafx.scene.control.Button;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

public class RiggingExportsWidget extends AbstractMigPaneWidget {

	private static final int COLUMNS = 2;
	private static final double BUTTON_GAP = 8;
	private static final double BUTTON_HEIGHT = 28;

	public RiggingExportsWidget() {
		super(AbstractWidget.WidgetDisplayStyle.ALWAYS_EXPANDED);
		setTitle(getBundle().getString("widget.riggingexports.title"));
		setMinHeight(Region.USE_PREF_SIZE);
		setMaxHeight(Region.USE_PREF_SIZE);
	}

	@Override
	protected void initControls() {
		GridPane buttons = new GridPane();
		buttons.getStyleClass().add("button-panel");
		buttons.setHgap(BUTTON_GAP);
		buttons.setVgap(BUTTON_GAP);
		// Equal-width columns that grow with the panel.
		for (int column = 0; column < COLUMNS; column++) {
			ColumnConstraints constraints = new ColumnConstraints();
			// With two columns, each column takes 50 percent of the width.
			constraints.setPercentWidth(100.0 / COLUMNS);
			constraints.setHgrow(Priority.ALWAYS);
			constraints.setFillWidth(true);
			buttons.getColumnConstraints().add(constraints);
		}

		add(buttons, 0, RiggingPdfExportAction.class, "Rigging PDF...");
		add(buttons, 1, RiggingDxf3DExportAction.class, "3D DXF...");
		add(buttons, 2, Rigging2DDxfExportAction.class, "2D DXF...");

		getRootLayout().add(buttons);
	}

	private void add(GridPane parent, int index, Class<? extends AbstractD3Action> action, String text) {
		Button button = new Button();
		actionsRegistry.bindAction(button, action, text);
		// An unbounded maximum width lets the button fill its grid cell instead of staying at its
		// text width.
		button.setMaxWidth(Double.MAX_VALUE);
		button.setMinHeight(BUTTON_HEIGHT);
		button.setPrefHeight(BUTTON_HEIGHT);
		button.setWrapText(true);
		// The index maps to column index % 2 and row index / 2, so PDF sits at (0,0), 3D DXF at
		// (1,0) and 2D DXF at (0,1).
		parent.add(button, index % COLUMNS, index / COLUMNS);
	}
}
