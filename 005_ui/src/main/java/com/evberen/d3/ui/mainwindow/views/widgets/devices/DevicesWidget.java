package com.evberen.d3.ui.mainwindow.views.widgets.devices;

import com.google.inject.Injector;
import com.evberen.common.javafx.utils.CssFxUtils;
import com.evberen.d3.model.base.AbstractEntity;
import com.evberen.d3.model.base.events.PropertyChangedArgs;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.base.events.StructureChangedArgs;
import com.evberen.d3.model.base.events.TreeStructureChangedListener;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.SubArraySetup;
import com.evberen.d3.model.project.soundsystem.base.Connectable;
import com.evberen.d3.model.project.soundsystem.base.SpeakerSetupComponent;
import com.evberen.d3.model.project.soundsystem.deployment.Support;
import com.evberen.d3.model.project.soundsystem.mechanics.base.AbstractCompositePart;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.ui.base.components.widgets.base.AbstractWidget;
import com.evberen.d3.ui.base.components.widgets.base.ProjectWidget;
import com.evberen.d3.ui.base.components.widgets.base.SelectionWidget;
import com.evberen.d3.ui.base.services.SelectionUIService;
import com.evberen.d3.ui.mainwindow.views.widgets.devices.utils.DeviceTreeCell;
import com.evberen.d3.ui.mainwindow.views.widgets.devices.utils.DeviceTreeItem;
import com.evberen.d3.ui.mainwindow.views.widgets.devices.utils.DeviceTreeView;

import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.TreeItem;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a device widget in an application.
 * It extends the AbstractWidget class and implements the TreeStructureChangedListener, PropertyChangedListener, SelectionWidget interfaces.
 * The SelectionWidget interface deals with the current selection of SpeakerSetup objects.
 */
public class DevicesWidget extends AbstractWidget implements TreeStructureChangedListener, PropertyChangedListener, SelectionWidget<SpeakerSetup>, ProjectWidget {

    private static final Logger LOGGER = LoggerFactory.getLogger(DevicesWidget.class);

    @Inject
    private SelectionUIService selectionUIService;

    private DeviceTreeView treeView;

    // Flag to ignore model notifications
    private boolean ignoreModelNotifications;

    /**
     * Passes a tree selection on to the selection service and moves the highlight from the old
     * item to the new one.
     */
    private ChangeListener<TreeItem<AbstractEntity>> selectionListener = (observable, oldValue, newValue) -> {
        if (newValue != null) {
            // Get the underlying model entity
            AbstractEntity value = newValue.getValue();
            try {
                // Set while the selection is passed on, so the setSelection and clearSelection
                // callbacks from the service do nothing and do not change the tree again.
                ignoreModelNotifications = true;

                // Inform the selection UI service
                selectionUIService.select(value);

                // Inform the entity of the event
                if (value instanceof SpeakerSetupComponent component) {
                    component.invokeHighlighted(true);
                }
            }
            finally {
                ignoreModelNotifications = false;
            }
        }
        // Runs after the new item is highlighted, so selecting the same entity again would leave
        // it unhighlighted.
        if (oldValue != null) {
            // Make sure things that were highlighted are unhighlighted
            AbstractEntity value = oldValue.getValue();
            if (value instanceof SpeakerSetupComponent component) {
                component.invokeHighlighted(false);
            }
        }
    };

    @Inject
    public DevicesWidget(Injector injector) {
        super(WidgetDisplayStyle.ALWAYS_EXPANDED, WidgetDisplayStyle.ALWAYS_GROW);

        setTitle(getBundle().getString("widget.devices.title"));

        // Load the CSS file
        CssFxUtils.loadCssFile(this, "DevicesWidget.css");

        // Apply a custom style class to style it
        getStyleClass().add("device-list-widget");

        // Create the tree view
        this.treeView = new DeviceTreeView();
        this.treeView.setId("devicesTreeView");
        this.treeView.setEditable(true);
        // Each cell comes from the injector, so the cells get their dependencies injected.
        this.treeView.setCellFactory(param -> injector.getInstance(DeviceTreeCell.class));

        setWidgetContent(this.treeView);

        registerTreeViewListeners();
    }

    @Override
    public void attach(Project project) {
        // Register the TreeStructureChangedListener
        project.getSoundSystem().addStructureListener(this);
    }

    @Override
    public void detach(Project project) {
        // Remove the listener
        project.getSoundSystem().removeStructureListener(this);
    }

    /**
     * Returns an array of SpeakerSetup classes representing the speaker setups for display in the devices widget.
     * @return An array of SpeakerSetup classes.
     */
    @Override
    public Class<SpeakerSetup>[] getSelectionClasses() {
        // SubArraySetup is listed as well, even though the declared type only names SpeakerSetup.
        return new Class[] { SpeakerSetup.class, SubArraySetup.class };
    }

    /**
     * The selection listener is removed around the tree update so that a selection coming from
     * outside is not sent back to the service.
     */
    @Override
    public void setSelection(SpeakerSetup setup) {
        // Ignore selection changes triggered by this widget's own selection
        if (ignoreModelNotifications) {
            return;
        }

        // Unregister listeners on the tree view
        unregisterTreeViewListeners();

        // Select the item on the tree view that matches the supplied setup
        treeView.selectItem(setup);

        // Re-register listeners on the tree view
        registerTreeViewListeners();
    }

    @Override
    public boolean containsSelection() {
        return !treeView.getSelectionModel().isEmpty();
    }

    @Override
    public void clearSelection() {
        // Ignore selection changes triggered by this widget's own selection
        if (ignoreModelNotifications) {
            return;
        }

        // Unregister listeners on the tree view
        unregisterTreeViewListeners();

        // Clear the selection on the tree view
        treeView.selectItem(null);

        // Re-register listeners on the tree view
        registerTreeViewListeners();

        // Unhighlight everything
        highlightNone();
    }

    /**
     * An empty tree with no root item is a no-op.
     */
    private void highlightNone() {
        // Check if the root item is null
        DeviceTreeItem rootItem = treeView.getRootItem();
        if (rootItem != null) {
            // Recursively unhighlight all items in the tree
            highlightNone(rootItem);
        }
    }

    /**
     * Walks the whole tree depth first. The root item itself is not unhighlighted, only its
     * descendants.
     */
    private void highlightNone(TreeItem<AbstractEntity> rootItem) {
        // Iterate over all children of the root item
        for (TreeItem<AbstractEntity> treeItem : rootItem.getChildren()) {
            // Get the underlying model entity
            AbstractEntity entity = treeItem.getValue();
            // If the entity is a SpeakerSetupComponent, unhighlight it
            if (entity instanceof SpeakerSetupComponent component) {
                component.invokeHighlighted(false);
            }
            // Recursively unhighlight all children of the current item
            highlightNone(treeItem);
        }
    }

    /**
     * Speaker setups go under the root together with their existing connectables. A single
     * connectable goes under the item of its setup and is dropped if that setup is not in the
     * tree.
     */
    public void handleChildAddedEvent(StructureChangedArgs<?> args) {
        AbstractEntity entity = (AbstractEntity) args.getEntity();

        // Check if the entity should be added to the tree view
        if (!isDisplayableEntity(entity)) {
            return;
        }

        boolean isSpeakerSetup = entity instanceof SpeakerSetup;

        // Get the root item
        DeviceTreeItem rootItem = treeView.getRootItem();

        // Create a new item for the entity and add it to the tree view
        DeviceTreeItem entityItem = new DeviceTreeItem(entity, args.getSpeakerSetup());
        if (isSpeakerSetup) {
            // If the entity is a SpeakerSetup, we add it as a child of the root item.
            rootItem.getChildren().add(entityItem);

            // We also register the new setup with a listener to capture property changes
            SpeakerSetup setup = (SpeakerSetup) entity;
            // Registered here and removed in removeChild, so name, disabled and muted changes
            // refresh the cell.
            setup.addEntityChangedListener(this);

            // Create a wrapper of the setup to easily access connectibles and insert them
            SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);

            // Add all the existing connectibles to the tree
            List<Connectable> existingConnectibles = wrapper.getConnectibles();
            // Because non-FLOWN setups insert at index 0, their connectables appear in reverse of
            // the list order.
            for (int i = 0; i < existingConnectibles.size(); i++) {
                Connectable connectable = existingConnectibles.get(i);
                DeviceTreeItem connectibleItem = new DeviceTreeItem((AbstractEntity) connectable, setup);
                addConnectibleToParent(entityItem, connectibleItem, setup);
            }
        }
        else {
            // If not a SpeakerSetup, it is a Connectable
            SpeakerSetup setup = args.getSpeakerSetup();

            // Find the "item"
            DeviceTreeItem parent = treeView.findTreeItem(setup);
            if (parent != null) {
                // Add the connectibleItem to the correct position based on the deployment type
                addConnectibleToParent(parent, entityItem, setup);
            }
        }
    }

    /**
     * For a composite part, its displayable sub-parts are removed before the part itself.
     */
    public void handleChildRemovedEvent(StructureChangedArgs<?> args) {
        AbstractEntity entity = (AbstractEntity) args.getEntity();
        SpeakerSetup setup = args.getSpeakerSetup();

        // If the entity is a composite look for all the removed connectables
        if (entity instanceof AbstractCompositePart<?> cmpPart) {
            for (Object child : cmpPart.getSubParts()) {
                if (child instanceof AbstractEntity) {
                    // Remove all the child entities from the tree view
                    removeChild((AbstractEntity) child, setup);
                }
            }
        }

        // Remove this entity from the tree view
        removeChild(entity, args.getSpeakerSetup());
    }

    private void removeChild(AbstractEntity entity, SpeakerSetup speakerSetup) {
        // Check if the entity should be removed from the tree view, skip it if not
        if (!isDisplayableEntity(entity)) {
            return;
        }

        boolean isSpeakerSetup = entity instanceof SpeakerSetup;

        // Find the item
        DeviceTreeItem entityItem = treeView.findTreeItem(entity);
        // An entity that is missing from the tree, for example one removed earlier, is logged and
        // skipped.
        if (entityItem == null) {
            LOGGER.warn("Tree item not found for entity: {}", entity);
            return;
        }

        // If the entity was a SpeakerSetup, delete it from the root
        if (isSpeakerSetup) {
            DeviceTreeItem rootItem = treeView.getRootItem();
            rootItem.getChildren().remove(entityItem);

            SpeakerSetup setup = (SpeakerSetup) entity;
            setup.removeEntityChangedListener(this);
        }
        else {
            // If it wasn't a speaker setup, it was a connectible, we remove it from the parent
            DeviceTreeItem parent = treeView.findTreeItem(speakerSetup);
            if (parent != null) {
                parent.getChildren().remove(entityItem);
            }
            else {
                LOGGER.warn("Parent tree item not found for speaker setup: {}", speakerSetup);
            }
        }
    }

    /**
     * Handles an entity changed event by refreshing the associated DeviceTreeItem, if applicable.
     * @param args the PropertyChangedArgs containing the event details
     */
    @Override
    public void handleEntityChangedEvent(PropertyChangedArgs args) {
        // Only the speaker setups listened to from handleChildAddedEvent are handled here. A setup
        // that is not shown in the tree is ignored.
        if (args.getSource() instanceof SpeakerSetup) {
            SpeakerSetup speakerSetup = (SpeakerSetup) args.getSource();

            // First of all, check if this setup should be displayed in the tree view or not
            DeviceTreeItem item = treeView.findTreeItem(speakerSetup);
            if (item == null) {
                return;
            }

            // Check if the properties have changed and refresh accordingly
            if (args.isChangedAny("name", "disabled", "muted")) {
                item.refreshDeviceCell();
            }
        }
    }

    /**
     * Registers listeners for various events on the tree view.
     */
    private void registerTreeViewListeners() {
        // Add a ChangeListener on the selectedItemProperty of the selection model of the treeView
        treeView.getSelectionModel().selectedItemProperty().addListener(selectionListener);
    }

    /**
     * Removes listeners for various events on the tree view.
     */
    private void unregisterTreeViewListeners() {
        // Unregister the SelectionListener from the TreeViewSelectionModel
        treeView.getSelectionModel().selectedItemProperty().removeListener(selectionListener);
    }

    /**
     * Only connectables and speaker setups get tree items, and every other entity is ignored.
     */
    private boolean isDisplayableEntity(AbstractEntity entity) {
        return entity instanceof Connectable || entity instanceof SpeakerSetup;
    }

    /**
     * Adds a connectible item into a parent tree item, depending on the deployment type of the speaker setup.
     */
    private void addConnectibleToParent(DeviceTreeItem parentItem, DeviceTreeItem connectibleItem, SpeakerSetup setup) {
        // Check the deployment type to find out where to insert it
        // No deployment or FLOWN = append at the end, any other type = insert at the start
        if (setup.getDeployment() == null || setup.getDeployment().getType() == Support.FLOWN) {
            // Add to end
            parentItem.getChildren().add(connectibleItem);
        }
        else {
            parentItem.getChildren().add(0, connectibleItem);
        }
    }
}
