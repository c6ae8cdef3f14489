/*
 * Shows the venue shell as a tree and keeps its selection in step with the application-wide
 * selection in both directions. The top level holds up to three branches, one per
 * FaceCreationOrigin. Each branch is built from the same shell root by its own
 * Model2TreeViewerService, and an empty branch is left out. selectionListener carries a selection
 * from uiModel into the tree, and treeViewListener carries a tree selection into
 * SelectionUIService. Each handler removes both listeners while it runs and adds them back after,
 * so its own change does not start the other. attach fills the tree and registers the listeners;
 * detach detaches the services, empties the top level and unregisters them.
 */
package com.evberen.d3.ui.mainwindow.views.widgets.venue.faces;

import com.evberen.common.javafx.utils.CssFxUtils;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.model.project.venue.shell.Group;
import com.evberen.d3.model.project.venue.shell.Vertex;
import com.evberen.d3.model.project.venue.shell.base.AbstractVenueEntity;
import com.evberen.d3.model.project.venue.shell.base.FaceCreationOrigin;
import com.evberen.d3.ui.base.components.base.treeview.Model2TreeViewerService;
import com.evberen.d3.ui.base.components.base.treeview.SimpleTreeItemProvider;
import com.evberen.d3.ui.base.components.widgets.base.ProjectWidget;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.model.scene.physical.VertexObject;
import com.evberen.d3.ui.base.model.selection.Selectable;
import com.evberen.d3.ui.base.services.SelectionUIService;
import com.evberen.d3.ui.base.services.utils.ControlsFactoryUIService;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import javax.inject.Inject;

public class FacesPanel extends VBox implements ProjectWidget {
    private TreeView<AbstractVenueEntity> treeView;
    /**
     * One service per creation origin; each one's getModel2ItemMap maps a model id to its
     * TreeItem, which selectionListener uses to find the row of a selected face.
     */
    private Model2TreeViewerService nativeFacesService;
    private Model2TreeViewerService sketchupFacesService;
    private Model2TreeViewerService d2FacesService;

    @Inject private SelectionUIService selectionUIService;
    @Inject private UIModel uiModel;

    /**
     * This listener looks to the current selection to work out which face was selected, then it looks up the corresponding TreeItem
     * in the service matching the face's creation origin, so the selected element in the tree can be updated.
     */
    private final ChangeListener<Selectable> selectionListener = (observable, oldValue, newValue) -> {
        // Detach the listeners so the updates below don't trigger them again
        unregisterListeners();

        // Only a selected face moves the tree selection; vertices or other selections leave the
        // tree row alone here.
        Face selectedFace = selectionUIService.getSelectedModelObject(Face.class);
        if (selectedFace != null) {
            // The appropriate handler will be used if a face was selected
            TreeItem<AbstractVenueEntity> item = null;
            // The face's origin decides which service's map to search; if no item is found, item
            // stays null and is passed to select as is.
            switch (selectedFace.getCreationOrigin()) {
                case DISPLAY_2:
                    item = d2FacesService.getModel2ItemMap().get(selectedFace.getId());
                    break;
                case SKETCH_UP:
                    item = sketchupFacesService.getModel2ItemMap().get(selectedFace.getId());
                    break;
                case NATIVE:
                    item = nativeFacesService.getModel2ItemMap().get(selectedFace.getId());
                    break;
            }
            treeView.getSelectionModel().select(item);
            // Reads the selected index after the select call above, so the view scrolls to the
            // newly selected row.
            scrollToSelection(treeView);
        }

        // Vertices are made visible only while selected through selectItem, so a vertex that just
        // lost the selection is hidden again.
        if (oldValue instanceof VertexObject) {
            ((VertexObject) oldValue).setVisible(false);
        }

        // With nothing selected anywhere, the tree selection is cleared as well, so no stale row
        // stays highlighted.
        if (!selectionUIService.isSelected()) {
            clearTreesSelection();
        }

        // Added back last, so the whole handler above runs with both listeners removed.
        registerListeners();
    };

    private final ChangeListener<TreeItem<AbstractVenueEntity>> treeViewListener = (observable, oldValue, newValue) -> {
        // A null item comes from a cleared tree selection, for example from clearTreesSelection;
        // ignoring it keeps clearing the tree from clearing the application selection.
        if (newValue != null) {
            unregisterListeners();
            selectItem(newValue);
            registerListeners();
        }
    };

    private void selectItem(TreeItem<AbstractVenueEntity> newValue) {
        // Hides the vertex picked earlier before selecting the new item.
        Vertex currentlySelectedVertex = selectionUIService.getSelectedModelObject(Vertex.class);
        if (currentlySelectedVertex != null) {
            currentlySelectedVertex.setVisible(false);
        }

        AbstractVenueEntity value = newValue.getValue();
        // Prepare the TreeItem content to fit on the Selection object and then select
        // it
        if (value instanceof Face) {
            Face face = (Face) value;
            selectionUIService.select(face);
        } else if (value instanceof Vertex) {
            Vertex vertex = (Vertex) value;
            vertex.setVisible(true);
            selectionUIService.select(vertex);
        } else if (selectionUIService.isSelected()) {
            selectionUIService.selectNone();
        }
    }

    @Inject
    public FacesPanel(ControlsFactoryUIService controlsFactory) {
        VBox.setVgrow(this, Priority.ALWAYS);
        // The three services differ only in the origin they are given.
        nativeFacesService = new Model2TreeViewerService(new SimpleTreeItemProvider(), FaceCreationOrigin.NATIVE);
        sketchupFacesService = new Model2TreeViewerService(new SimpleTreeItemProvider(), FaceCreationOrigin.SKETCH_UP);
        d2FacesService = new Model2TreeViewerService(new SimpleTreeItemProvider(), FaceCreationOrigin.DISPLAY_2);
        getStyleClass().add("surfaces-widget");
        CssFxUtils.loadCssFile(this, "FacesPanel.css");
        treeView = createTreeView();
        VBox.setVgrow(treeView, Priority.ALWAYS);
        getChildren().add(treeView);
    }


    @Override
    public void attach(Project project) {
        // All three services convert the same root group; the origin passed to each service
        // decides what its branch holds.
        Group shellRoot = project.getVenueShell().getRoot();
        // An unlabelled root, hidden by setShowRoot(false), so the origin branches appear as the
        // top level.
        TreeItem<AbstractVenueEntity> rootItem = new TreeItem<>();
        TreeItem<AbstractVenueEntity> nativeRootItem = nativeFacesService.convertVenueRootToTreeItemRoot(shellRoot);
        autoAddRemoveChildItem(rootItem, nativeRootItem);
        TreeItem<AbstractVenueEntity> sketchupRootItem = sketchupFacesService.convertVenueRootToTreeItemRoot(shellRoot);
        autoAddRemoveChildItem(rootItem, sketchupRootItem);
        TreeItem<AbstractVenueEntity> d2RootItem = d2FacesService.convertVenueRootToTreeItemRoot(shellRoot);
        autoAddRemoveChildItem(rootItem, d2RootItem);
        // Maps each branch's root item to its origin, so VenueEntityCellFactory can give the
        // branch a fixed label instead of the group name.
        Map<TreeItem<AbstractVenueEntity>, Object> treeItemData = new HashMap<>();
        treeItemData.put(nativeRootItem,   FaceCreationOrigin.NATIVE);
        treeItemData.put(sketchupRootItem, FaceCreationOrigin.SKETCH_UP);
        treeItemData.put(d2RootItem,       FaceCreationOrigin.DISPLAY_2);
        treeView.setRoot(rootItem);
        ((VenueEntityCellFactory) treeView.getCellFactory()).setTreeItemData(treeItemData);

        // Registered only after the tree is filled, so setting the root and branches runs neither
        // handler.
        registerListeners();
    }

    /**
     * Keeps child under parent only while child has children. The listener removes the child when
     * it empties and appends it again when it gains items, and the contains check stops a
     * duplicate. A re-added branch goes to the end, so branch order can differ from the native,
     * SketchUp, D2 order used in attach.
     */
    private void autoAddRemoveChildItem(TreeItem<AbstractVenueEntity> parent, TreeItem<AbstractVenueEntity> child) {
        child.getChildren().addListener((ListChangeListener<? super TreeItem<AbstractVenueEntity>>) ch -> {
            if (child.getChildren().isEmpty()) {
                parent.getChildren().remove(child);
            } else {
                if (!parent.getChildren().contains(child)) {
                    parent.getChildren().add(child);
                }
            }
        });
        // A branch that starts empty is not added; the listener above adds it once its first child
        // arrives.
        if (!child.getChildren().isEmpty()) {
            parent.getChildren().add(child);
        }
    }

    @Override
    public void detach(Project project) {
        nativeFacesService.detach();
        sketchupFacesService.detach();
        d2FacesService.detach();
        treeView.getRoot().getChildren().clear();
        unregisterListeners();
    }

    /**
     * No-op; setup happens in the constructor and in attach.
     */
    public void initialise() {}

    public void dispose() {}

    private void clearTreesSelection() {
        // Passes null to the selection model to clear the tree selection.
        treeView.getSelectionModel().select(null);
    }

    private void scrollToSelection(TreeView<AbstractVenueEntity> treeView) {
        final int selectedIndex = treeView.getSelectionModel().getSelectedIndex();
        treeView.scrollTo(selectedIndex);
    }

    private void registerListeners() {
        uiModel.selectionProperty().addListener(selectionListener);
        treeView.getSelectionModel().selectedItemProperty().addListener(treeViewListener);
    }

    private void unregisterListeners() {
        uiModel.selectionProperty().removeListener(selectionListener);
        treeView.getSelectionModel().selectedItemProperty().removeListener(treeViewListener);
    }

    private TreeView<AbstractVenueEntity> createTreeView() {
        TreeView<AbstractVenueEntity> result = new TreeView<>();
        result.setCellFactory(new VenueEntityCellFactory());
        result.getStyleClass().add("faces-treeview");
        // SINGLE mode gives at most one selected item, which fits selectItem and
        // selectionListener, each handling one entity.
        result.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        result.setShowRoot(false);
        return result;
    }
}
