/*
 * Shows the project's symmetry planes in a single-selection table with a visibility checkbox, an
 * editable unique name and a fixed-width controls column, keeping the table and the model in step
 * both ways. attach builds the controls, then listens to the sound system for planes being added
 * or removed. Per-plane JavaFX properties are cached in two maps and updated from plane events
 * through planeListener. Writes to the model briefly remove planeListener so the change does not
 * come back as an event. Table selection is passed to SelectionUIService, and selection set from
 * outside detaches selectionListener so it is not passed back.
 */
package com.evberen.d3.ui.mainwindow.views.widgets.symmetry;

import com.google.inject.Injector;
import com.evberen.common.javafx.utils.CssFxUtils;
import com.evberen.d3.model.base.events.PropertyChange;
import com.evberen.d3.model.base.events.PropertyChangedArgs;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.model.project.soundsystem.symmetry.SymmetryPlane;
import com.evberen.d3.ui.base.actions.base.ActionsRegistry;
import com.evberen.d3.ui.base.actions.soundsystem.symmetry.InsertSymmetryPlaneAction;
import com.evberen.d3.ui.base.actions.soundsystem.symmetry.RemoveSymmetryPlaneAction;
import com.evberen.d3.ui.base.components.TextEditTableCell;
import com.evberen.d3.ui.base.components.widgets.base.AbstractWidget;
import com.evberen.d3.ui.base.components.widgets.base.ProjectWidget;
import com.evberen.d3.ui.base.components.widgets.base.SelectionWidget;
import com.evberen.d3.ui.base.services.SelectionUIService;
import com.evberen.d3.ui.base.services.SymmetryUIService;
import com.evberen.d3.ui.mainwindow.views.widgets.base.AbstractMigPaneWidget;
import com.evberen.d3.ui.mainwindow.views.widgets.symmetry.utils.BindSymmetryCellFactory;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.util.converter.DefaultStringConverter;

import javax.inject.Inject;

public class SymmetryPlanesWidget extends AbstractMigPaneWidget
        implements SelectionWidget<SymmetryPlane>, ProjectWidget, PropertyChangedListener {

    @Inject
    private SelectionUIService selectionUIService;

    @Inject
    private SymmetryUIService symmetryUIService;

    @Inject
    private ActionsRegistry actionsRegistry;

    @Inject
    private Injector injector;

    private TableView<SymmetryPlane> symmetryTable;

    /**
     * One property per plane, created lazily by the cell value factories so the table cells and
     * planeListener share the same instance; entries are dropped when the plane is removed.
     */
    private Map<SymmetryPlane, SimpleBooleanProperty> visiblePropertyMap;
    private Map<SymmetryPlane, StringProperty> namePropertyMap;

    // boolean to disable model update when getting event about model change to
    // prevent recursion in plane name edit
    private boolean disableModelUpdates;

    /**
     * Taken from the injector in initControls, then cleared on detach and told to drop a plane's
     * binding when that plane is removed.
     */
    private BindSymmetryCellFactory symmetryCellFactory;

    /**
     * A null selection is ignored, so clearing the table does not clear the service's selection.
     * The listener is removed while the service is told, so any table change made during that call
     * is not passed on again.
     */
    private ChangeListener<SymmetryPlane> selectionListener = (observable,
            oldValue, newValue) -> {
        if (newValue != null) {
            unregisterTableViewListeners();
            selectionUIService.select(newValue);
            registerTableViewListeners();
        }
    };

    /**
     * Planes whose row has not yet been drawn have no cached property, so their events are ignored
     * here. The visibility property's own listener compares with plane.isVisible() and so does not
     * write back. For a name change the flag stops the name listener from calling setName again.
     */
    private PropertyChangedListener planeListener = args -> {

        if (args.isChanged("visible")) {

            SimpleBooleanProperty visibleProperty = visiblePropertyMap
                    .get(args.getSource());

            if (visibleProperty != null) {
                visibleProperty.setValue((Boolean) args.getNewValue());
            }

        } else if (args.isChanged("name")) {

            StringProperty nameProperty = namePropertyMap.get(args.getSource());

            if (nameProperty != null) {
                disableModelUpdates = true;
                nameProperty.setValue((String) args.getNewValue());
                disableModelUpdates = false;
            }

        }

    };

    /**
     * Only the maps and styling are set up here; the table is created in initControls, which runs
     * from attach.
     */
    public SymmetryPlanesWidget() {

        super(AbstractWidget.WidgetDisplayStyle.ALWAYS_EXPANDED, AbstractWidget.WidgetDisplayStyle.ALWAYS_GROW);

        setTitle(getBundle().getString("widget.symmetryplanes.title"));

        visiblePropertyMap = new HashMap<SymmetryPlane, SimpleBooleanProperty>();

        namePropertyMap = new HashMap<SymmetryPlane, StringProperty>();

        CssFxUtils.loadCssFile(this, "SymmetryPlanesWidget.css");
        getStyleClass().addAll("symmetry-planes-widget");

    }

    /**
     * initControls must run first because registerTableViewListeners reads symmetryTable; each
     * attach builds a new table. The widget itself receives the sound system's entity events in
     * handleEntityChangedEvent.
     */
    @Override
    public void attach(Project project) {
        super.attach(project);
        initControls();
        project.getSoundSystem().addEntityChangedListener(this);
        registerTableViewListeners();
    }

    /**
     * Stops listening and empties the table and the controls-column bindings so that a later
     * attach starts from an empty table.
     */
    @Override
    public void detach(Project project) {
        project.getSoundSystem().removeEntityChangedListener(this);
        unregisterTableViewListeners();
        visiblePropertyMap.clear();
        symmetryTable.getItems().clear();
        symmetryCellFactory.clear();
    }

    @Override
    public Class<SymmetryPlane>[] getSelectionClasses() {
        return new Class[] { SymmetryPlane.class };
    }

    /**
     * The selection listener is detached so that a selection coming from the service is not sent
     * back to it. The plane is found by its position in the table's items.
     */
    @Override
    public void setSelection(SymmetryPlane plane) {
        unregisterTableViewListeners();
        if (plane == null) {
            symmetryTable.getSelectionModel().select(null);
        } else {

            int index = symmetryTable.getItems().indexOf(plane);

            symmetryTable.getSelectionModel().select(index);

        }
        registerTableViewListeners();
    }

    @Override
    public boolean containsSelection() {
        return !symmetryTable.getSelectionModel().isEmpty();
    }

    /**
     * Clears only the table's selection, with the listener detached so SelectionUIService is not
     * told.
     */
    @Override
    public void clearSelection() {
        unregisterTableViewListeners();
        symmetryTable.getSelectionModel().select(null);
        registerTableViewListeners();
    }

    @Override
    public void handleEntityChangedEvent(PropertyChangedArgs args) {

        // A new plane is watched for visibility and name changes before it is added as a row; its
        // cached properties are created once the row is drawn.
        if (args.isChanged("symmetryPlanes", PropertyChange.ADDED)) {

            final SymmetryPlane plane = (SymmetryPlane) args.getNewValue();

            plane.addEntityChangedListener(planeListener);

            symmetryTable.getItems().add(plane);

        }

        else if (args.isChanged("symmetryPlanes", PropertyChange.REMOVED)) {

            final SymmetryPlane plane = (SymmetryPlane) args.getNewValue();

            plane.removeEntityChangedListener(planeListener);

            symmetryTable.getItems().remove(plane);

            symmetryCellFactory.removeBinding(plane);

            visiblePropertyMap.remove(plane);
            namePropertyMap.remove(plane);

        }

    }

    @Override
    protected void initControls() {

        symmetryTable = new TableView<SymmetryPlane>();
        symmetryTable.getStyleClass().add("symmetry-table");
        symmetryTable.setFocusTraversable(false);
        symmetryTable.getStyleClass().addAll("headerless", "no-border");
        symmetryTable.setBackground(null);
        // Editing must be enabled on the table as well as on the columns for the checkbox and name
        // cells to accept edits.
        symmetryTable.setEditable(true);

        symmetryTable.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        symmetryTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        Label placeholder = new Label("Use + button\nto add a new symmtery");
        placeholder.setTextAlignment(TextAlignment.CENTER);

        symmetryTable.setPlaceholder(placeholder);

        // Visible checbox column
        TableColumn<SymmetryPlane, Boolean> visibleColumn = new TableColumn<SymmetryPlane, Boolean>();
        visibleColumn.getStyleClass().add("visible-column");
        visibleColumn.setReorderable(false);
        visibleColumn.setSortable(false);
        visibleColumn.setResizable(false);
        visibleColumn.setEditable(true);

        visibleColumn.setMinWidth(25);
        visibleColumn.setMaxWidth(25);
        visibleColumn.setPrefWidth(25);

        // The property is created on first request and then reused. A change from the checkbox is
        // written to the plane only when it differs from the model value, and planeListener is
        // removed during the write so the model event does not come back to this property.
        visibleColumn.setCellValueFactory(param -> {

            final SymmetryPlane plane = param.getValue();

            SimpleBooleanProperty visibleProperty = visiblePropertyMap
                    .get(plane);

            if (visibleProperty == null) {

                visibleProperty = new SimpleBooleanProperty();

                visibleProperty.setValue(plane.isVisible());

                visibleProperty.addListener((observable, oldValue,
                        newValue) -> {
                    if (plane.isVisible() != newValue.booleanValue()) {
                        plane.removeEntityChangedListener(planeListener);
                        plane.setVisible(newValue);
                        plane.addEntityChangedListener(planeListener);
                    }
                });

                visiblePropertyMap.put(plane, visibleProperty);

            }

            return visibleProperty;

        });

        visibleColumn
                .setCellFactory(CheckBoxTableCell.forTableColumn(visibleColumn));

        symmetryTable.getColumns().add(visibleColumn);

        TableColumn<SymmetryPlane, String> nameColumn = new TableColumn<SymmetryPlane, String>();
        nameColumn.getStyleClass().add("name-column");
        nameColumn.setEditable(true);
        nameColumn.setResizable(true);
        nameColumn.setReorderable(false);
        nameColumn.setSortable(false);

        // Same lazy caching as the visibility column. Edits reach the plane unless
        // disableModelUpdates is set, which planeListener does while copying a model change in.
        nameColumn.setCellValueFactory(param -> {

            final SymmetryPlane plane = param.getValue();

            StringProperty nameProperty = namePropertyMap.get(plane);

            if (nameProperty == null) {

                nameProperty = new SimpleStringProperty();

                nameProperty.setValue(plane.getName());

                nameProperty.addListener((observable, oldValue,
                        newValue) -> {
                    if (!disableModelUpdates) {
                        plane.removeEntityChangedListener(planeListener);
                        plane.setName(newValue);
                        plane.addEntityChangedListener(planeListener);
                    }
                });

                namePropertyMap.put(plane, nameProperty);

            }

            return nameProperty;

        });

        // commitEdit trims the text and compares it case-insensitively with the trimmed names of
        // every plane from SymmetryUIService. On any match the edit is cancelled. For example,
        // renaming "Left" to "left " is cancelled because the plane's own name matches, and so is
        // a rename to " right" when a plane "Right" exists.
        nameColumn.setCellFactory(column -> {
            return new TextEditTableCell<SymmetryPlane, String>(
                    new DefaultStringConverter()) {

                @Override
                public void commitEdit(String newValue) {

                    final String newName = newValue.trim();

                    final boolean nameExists = getPlanes().stream()
                            .anyMatch(sp -> sp.getName().trim()
                                    .equalsIgnoreCase(newName));

                    if (!nameExists) {
                        super.commitEdit(newName);
                    }

                    else {
                        super.cancelEdit();
                    }

                }

            };
        });

        symmetryTable.getColumns().add(nameColumn);

        // Shows per-plane controls built by the injected BindSymmetryCellFactory, at a fixed width
        // of 90.
        TableColumn<SymmetryPlane, String> controlsColumn = new TableColumn<SymmetryPlane, String>();
        controlsColumn.getStyleClass().add("controls-column");
        controlsColumn.setReorderable(false);
        controlsColumn.setSortable(false);
        controlsColumn.setResizable(false);

        controlsColumn.setMinWidth(90);
        controlsColumn.setMaxWidth(90);
        controlsColumn.setPrefWidth(90);

        // Taken from the injector rather than constructed, so the factory's own injected members
        // are filled; the same instance is kept for removeBinding and clear.
        symmetryCellFactory = injector
                .getInstance(BindSymmetryCellFactory.class);
        controlsColumn.setCellFactory(symmetryCellFactory);

        symmetryTable.getColumns().add(controlsColumn);

        Button addSymmetryButton = new Button();
        // Clicking the button runs InsertSymmetryPlaneAction; the new row appears only through the
        // ADDED event in handleEntityChangedEvent.
        actionsRegistry.bindAction(addSymmetryButton,
                InsertSymmetryPlaneAction.class);
        addSymmetryButton.getStyleClass().add("add-symmetry-button");

        HBox tools = new HBox(addSymmetryButton);
        tools.setAlignment(Pos.CENTER_LEFT);

        VBox.setVgrow(symmetryTable, Priority.ALWAYS);

        VBox content = new VBox(8, tools, new Separator(Orientation.HORIZONTAL),
                symmetryTable);

        setWidgetContent(content);

        ContextMenu cm = new ContextMenu();

        MenuItem renameMenu = new MenuItem("Rename");
        // Starts an in-place edit of the name cell on the selected row; commitEdit in the name
        // cell factory then applies the uniqueness check.
        renameMenu.setOnAction(event -> {

            int rowIndex = symmetryTable.getSelectionModel()
                    .getSelectedIndex();
            SymmetryPlane plane = getSelectedPlane();

            if (plane != null) {
                symmetryTable.edit(rowIndex, nameColumn);
            }

        });
        cm.getItems().add(renameMenu);

        cm.getItems().add(new SeparatorMenuItem());

        MenuItem deleteMenu = new MenuItem("Delete");
        // Removal goes through RemoveSymmetryPlaneAction rather than the table; the row is removed
        // later, when the REMOVED event arrives.
        deleteMenu.setOnAction(event -> {
            SymmetryPlane plane = getSelectedPlane();
            if (plane != null) {

                RemoveSymmetryPlaneAction removeAction = actionsRegistry
                        .getAction(RemoveSymmetryPlaneAction.class);
                removeAction.setSymmetryPlane(plane);
                removeAction.performAction();
            }
        });
        cm.getItems().add(deleteMenu);

        symmetryTable.setContextMenu(cm);

    }

    /**
     * The same selectionListener instance is added and removed, so a register must follow each
     * unregister to restore forwarding.
     */
    private void registerTableViewListeners() {
        symmetryTable.getSelectionModel().selectedItemProperty()
                .addListener(selectionListener);
    }

    private void unregisterTableViewListeners() {
        symmetryTable.getSelectionModel().selectedItemProperty()
                .removeListener(selectionListener);
    }

    /**
     * Planes as listed by SymmetryUIService, used for the name uniqueness check rather than the
     * table's own items.
     */
    private ObservableList<SymmetryPlane> getPlanes() {
        return symmetryUIService.getSymmetryPlanes();
    }

    private SymmetryPlane getSelectedPlane() {
        return symmetryTable.getSelectionModel().getSelectedItem();
    }

}
