/*
 * Reacts to secondary clicks in the viewer, except in slice view mode. A click on a speaker finds
 * the speaker setup it belongs to, selects it and shows that setup's device context menu at the
 * pointer; in the venue context it shows nothing. A click anywhere else opens a movable Layers
 * popup whose table toggles layer visibility, highlights a layer's composites while hovered and
 * stores the name sort direction in the UI model.
 */
package com.evberen.d3.ui.base.components.d3viewer.handlers;

import com.evberen.common.javafx.components.fxviewer.handler.AbstractViewerHandler;
import com.evberen.common.javafx.components.fxviewer.handler.EventType;
import com.evberen.common.javafx.components.fxviewer.handler.ViewerEvent;
import com.evberen.d3.core.services.model.venue.VenueService;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.venue.layers.Layer;
import com.evberen.d3.model.project.venue.shell.base.Composite;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.actions.base.ActionsRegistry;
import com.evberen.d3.ui.base.components.popups.MovablePopup;
import com.evberen.d3.ui.base.model.UIContext;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.model.ViewMode;
import com.evberen.d3.ui.base.model.scene.physical.AbstractPhysicalObject;
import com.evberen.d3.ui.base.model.scene.physical.SpeakerObject;
import com.evberen.d3.ui.base.services.SelectionUIService;
import com.evberen.d3.ui.base.services.speakersetup.utils.SpeakerUIServiceFactory;
import com.evberen.d3.ui.base.utils.LayersTableSorter;

import java.util.List;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.Window;

import javax.inject.Inject;

public class ContextMenuHandler extends AbstractViewerHandler {

	@Inject
	private ActionsRegistry actionsRegistry;

	@Inject
	private VenueService venueService;
	
	@Inject
	private UIModel uiModel;	
	
	@Inject
	private SelectionUIService selectionUIService;

	@Inject
	private SpeakerUIServiceFactory speakerServiceFactory;
	
	public ContextMenuHandler() {
		super(EventType.SECONDARY_BUTTON_CLICKED);
	}

	public void handle(ViewerEvent event) {
		// currently, we do not display the context menu when user is in "slice" view mode
		if (!uiModel.getViewMode().equals(ViewMode.SLICE)) {

			if (event.getTarget() instanceof SpeakerObject) {
				// Returning here also skips the layers popup, so a speaker click in the venue
				// context opens no menu at all.
				if (uiModel.getContext() == UIContext.VENUE) {
					return;
				}
				AbstractPhysicalObject<?> target = (AbstractPhysicalObject<?>) event.getTarget();

				// Walks up from the clicked speaker node to the first representation whose model
				// is a SpeakerSetup; the result is null when none is found.
				HierarchyLookup lookup = new HierarchyLookup(new Class[] { SpeakerSetup.class }, target);
				SpeakerSetup speakerSetup = (SpeakerSetup) lookup.findCorrespondingObject();

				selectionUIService.select(speakerSetup);

				if (speakerSetup != null && target != null) {
					// Showing a menu anchored to a node needs that node to be in a scene with a
					// window; without one, no menu is shown.
					if (target.getScene() != null && target.getScene().getWindow() != null) {
						ContextMenu contextMenu = speakerServiceFactory.createDeviceContextMenu(speakerSetup);
						contextMenu.show(target, event.getMouseEvent().getScreenX(), event.getMouseEvent().getScreenY());
					}
				}
			} else {
				// Every target other than a speaker, including empty space, opens the layers
				// popup.
				Window window = event.getViewer().getScene().getWindow();

				// fixed offsets so the menu pops up under the cursor
				double showXPos = window.getX() + event.getMouseEvent().getSceneX() + 7;
				// For example, a window at (100, 50) and a click at scene (200, 80) place the
				// popup at (307, 165).
				double showYPos = window.getY() + event.getMouseEvent().getSceneY() + 35;

				openMenu(window, showXPos, showYPos);
			}
		}

	}

	@SuppressWarnings("unused")
	private void createSliceVertexMenuItem(ContextMenu contextMenu, Class<? extends AbstractD3Action> actionClass) {
		MenuItem menuItem = new MenuItem();
		actionsRegistry.bindAction(menuItem, actionClass);
		contextMenu.getItems().add(menuItem);
	}

	@SuppressWarnings("unused")
	public void openMenu(Window window) {
		TableView<Layer> table = createLayersTable();
		table.setPrefHeight(300);

		MovablePopup popup = new MovablePopup("Layers");
		// The popup closes on an outside click or Escape, and autoFix keeps it on screen.
		popup.setAutoHide(true);
		popup.setAutoFix(true);
		popup.setHideOnEscape(true);
		popup.setContent(table);

		popup.show(window);
	}

	public void openMenu(Window window, double x, double y) {
		TableView<Layer> table = createLayersTable();
		table.setPrefHeight(300);

		MovablePopup popup = new MovablePopup("Layers");
		popup.setAutoHide(true);
		popup.setAutoFix(true);
		popup.setHideOnEscape(true);
		popup.setContent(table);

		// x and y are screen coordinates, as computed in handle.
		popup.show(window, x, y);
	}
	
	private TableView<Layer> createLayersTable() {

		ObservableList<Layer> layers = venueService.getLayers();

		TableView<Layer> layerTable = new TableView<Layer>();

		layerTable.getStyleClass().add("context-menu-layer-table");

		// The table and the column must both be editable for the checkbox cells to write back.
		layerTable.setEditable(true);

		// Columns share the table width; the visibility column is fixed at 25 px, so the name
		// column takes the rest.
		layerTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

		TableColumn<Layer, Boolean> visibleColumn = new TableColumn<Layer, Boolean>();
		visibleColumn.setReorderable(false);
		visibleColumn.setSortable(false);
		visibleColumn.setMinWidth(25);
		visibleColumn.setMaxWidth(25);
		visibleColumn.setPrefWidth(25);
		visibleColumn.setEditable(true);
		// "visible" resolves to each layer's visibleProperty, so ticking a cell changes the layer
		// itself.
		visibleColumn.setCellValueFactory(new PropertyValueFactory<Layer, Boolean>("visible"));
		visibleColumn.setCellFactory(CheckBoxTableCell.<Layer>forTableColumn(visibleColumn));

		// add a checkbox in the column header
		CheckBox allVisibleCheckbox = new CheckBox();
		// Sets every row's visibility; the list listener below then recomputes the header state.
		allVisibleCheckbox.setOnAction(ae -> {
			boolean visible = allVisibleCheckbox.isSelected();
			layerTable.getItems().forEach(item -> item.setVisible(visible));
		});

		visibleColumn.setGraphic(allVisibleCheckbox);

		// ensure the all visible checkbox is updated if individual
		// layers are modified
		ObservableList<Layer> obsLayers = FXCollections.observableArrayList(layer -> new Observable[] { layer.visibleProperty() });
		// Keeps obsLayers mirroring the service's layer list, so the listener follows that list's
		// changes.
		Bindings.bindContent(obsLayers, layers);
		obsLayers.addListener((javafx.collections.ListChangeListener.Change<? extends Layer> ch) -> {
			// check if all layers are now visible
			boolean allVisible = !layerTable.getItems().stream().anyMatch(layer -> !layer.isVisible());
			allVisibleCheckbox.setSelected(allVisible);
		});

		layerTable.getColumns().add(visibleColumn);

		TableColumn<Layer, String> nameColumn = new TableColumn<Layer, String>();
		nameColumn.setResizable(true);
		nameColumn.setReorderable(false);
		nameColumn.setCellValueFactory(new PropertyValueFactory<Layer, String>("name"));
		nameColumn.setGraphic(new Label("All"));
		layerTable.getColumns().add(nameColumn);

		layerTable.setRowFactory(tableView -> {
			final TableRow<Layer> row = new TableRow<>();
			// Hovering adds this layer's composites to the highlight list, and leaving clears the
			// whole list; empty rows have no item and are ignored.
			row.hoverProperty().addListener((javafx.beans.Observable observable) -> {
				Layer layer = row.getItem();
				if (layer != null) {
					List<Composite<?>> composites = layer.getComposites();
					if (row.isHover()) {
						uiModel.getHighlightedComposites().addAll(composites);
					} else {
						uiModel.getHighlightedComposites().clear();
					}
				}
			});

			return row;
		});

		// Items are set once here; the table holds a copy of the layers at creation time.
		layerTable.getItems().setAll(layers);

		new LayersTableSorter(layerTable, nameColumn);

		// The last stored direction is restored, and the listener stores each change, so the next
		// popup opens sorted the same way.
		nameColumn.setSortType(uiModel.getLayersSortType());
		nameColumn.sortTypeProperty().addListener((javafx.beans.value.ChangeListener<? super TableColumn.SortType>) (obs, oldVal,
				sortType) -> {
			uiModel.setLayersSortType(sortType);
		});

		// Sorting runs once items, columns and sort type are all set.
		layerTable.sort();

		return layerTable;
	}

}
