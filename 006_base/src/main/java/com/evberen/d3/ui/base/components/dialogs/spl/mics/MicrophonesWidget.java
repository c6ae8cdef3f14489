/*
 * Shows the project's microphones as a multi-select tree and keeps that tree's selection and the
 * application-wide selection in step. attach builds the layout and controls and creates a root
 * item. It then lets MicrophonesWidgetConnector tie the sound system to the tree and installs the
 * cell factory, selection listener and context menu. detach clears the layout, disposes the
 * connector and empties the root. Picking a microphone item publishes its receiver point through
 * the selection service, while setSelection goes the other way by looking up the item for a
 * receiver point, and the ignoreEvents flag stops these two paths from triggering each other.
 */
package com.evberen.d3.ui.base.components.dialogs.spl.mics;

import com.google.inject.Injector;
import com.evberen.d3.core.services.LimiterService;
import com.evberen.d3.core.services.model.soundsystem.SoundSystemService;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.model.project.soundsystem.SoundSystem;
import com.evberen.d3.ui.base.components.dialogs.spl.mics.model.AbstractItemModel;
import com.evberen.d3.ui.base.components.dialogs.spl.mics.model.MicrophoneFactory;
import com.evberen.d3.ui.base.components.dialogs.spl.mics.model.ReceiverPoint;
import com.evberen.d3.ui.base.components.dialogs.spl.mics.tree.GroupItem;
import com.evberen.d3.ui.base.components.dialogs.spl.mics.tree.MicrophoneItem;
import com.evberen.d3.ui.base.components.dialogs.spl.mics.tree.TreeCellFactory;
import com.evberen.d3.ui.base.components.widgets.base.AbstractWidget;
import com.evberen.d3.ui.base.components.widgets.base.ProjectWidget;
import com.evberen.d3.ui.base.components.widgets.base.SelectionWidget;
import com.evberen.d3.ui.base.services.SelectionUIService;
import com.evberen.d3.ui.base.services.utils.ControlsFactoryUIService;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Orientation;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Separator;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;

import javax.inject.Inject;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.LC;

import org.controlsfx.glyphfont.FontAwesome;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tbee.javafx.scene.layout.MigPane;

public class MicrophonesWidget
        extends AbstractWidget
        implements ProjectWidget, SelectionWidget<ReceiverPoint> {
    private static final Logger LOGGER = LoggerFactory.getLogger(MicrophonesWidget.class);
    private MigPane rootLayout;

    @Inject
    protected SoundSystemService soundSystemService;

    @Inject
    protected LimiterService limiterService;

    @Inject
    private SelectionUIService selectionUIService;

    @Inject
    protected Injector injector;

    @Inject
    protected MicrophonesWidgetService service;
    @Inject
    protected ControlsFactoryUIService controlsFactory;

    @Inject
    private MicrophoneFactory microphoneFactory;

    private TreeView<AbstractItemModel> treeView;
    private MicrophonesWidgetConnector modelConnector;

    private MicrophonePatternEditorWidget microphonePatternEditorWidget;

    /**
     * True only while runIgnoringEvents is running its task.
     */
    private boolean ignoreEvents;

    public MicrophonesWidget() {
        super(WidgetDisplayStyle.ALWAYS_EXPANDED, WidgetDisplayStyle.ALWAYS_GROW);

        getStyleClass().add(".microphones.widget");
        setTitle(getBundle().getString("widget.microphones.title"));
    }

    private MigPane getRootLayout() {
        return rootLayout;
    }

    /**
     * One column that fills and grows, with a row gap of 1. Each gap() in the row constraints
     * moves on to the next row, so fill and grow apply to the third row, which holds the tree
     * after the tools box and the separator.
     */
    private MigPane createPaneLayout() {
        return new MigPane(new LC().insets("0").gridGapY("1").wrapAfter(1),
                new AC().fill().grow(),
                new AC().gap().gap().fill().grow());
    }

    private void initControls() {
        LOGGER.debug("Creating and populating MicrophonesWidget...");

        treeView = new TreeView<>();
        treeView.getStyleClass().add("microphones-tree-view");
        treeView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // The root is only a container for groups, so it is hidden.
        treeView.setShowRoot(false);
        // The pattern editor adds its microphone groups to this tree.
        microphonePatternEditorWidget = injector.getInstance(MicrophonePatternEditorWidget.class);
        microphonePatternEditorWidget.setTreeView(treeView);

        Button addGroupButton = controlsFactory.createIconButton(FontAwesome.Glyph.PLUS_SQUARE,
                Color.rgb(22, 200, 85), 16, "Group");
        Tooltip.install(addGroupButton, new Tooltip("Use mouse to Drag and Drop microphone between groups."));
        // Selecting the new group first clears any earlier multi-selection. The selection listener
        // then sees a non-microphone item and publishes an empty selection, and scrollTo uses the
        // group's index among the root's children.
        addGroupButton.setOnAction(event -> {
            GroupItem item = service.addGroup(treeView, treeView.getRoot());
            int itemIndex = treeView.getRoot().getChildren().indexOf(item);
            treeView.getSelectionModel().clearSelection();
            treeView.getSelectionModel().select(item);
            treeView.scrollTo(itemIndex);
        });

        HBox tools = new HBox(addGroupButton);
        tools.getStyleClass().add("tools-layout");

        getRootLayout().add(tools);
        getRootLayout().add(new Separator(Orientation.HORIZONTAL));
        getRootLayout().add(treeView);
    }

    @Override
    public void attach(Project project) {
        rootLayout = createPaneLayout();
        setWidgetContent(rootLayout);

        // Must run before the root is set, since it creates the tree view used below.
        initControls();

        SoundSystem soundSystem = project.getSoundSystem();

        TreeItem<AbstractItemModel> rootItem = new TreeItem<>();
        treeView.setRoot(rootItem);

        // Created on each attach and disposed in detach.
        modelConnector = new MicrophonesWidgetConnector(soundSystem, treeView, injector);

        treeView.setCellFactory(injector.getInstance(TreeCellFactory.class));

        // Null values, such as those from a cleared selection, are ignored, so clearing the tree
        // does not clear the application selection.
        treeView.getSelectionModel().selectedItemProperty().addListener(
                (ChangeListener<? super TreeItem<AbstractItemModel>>) (observable, oldValue, newValue) -> {
                    if (newValue != null) {
                        handleTreeItemSelectionChanged(newValue);
                    }
                });

        ContextMenu contextMenu = service.createContextMenu(treeView, treeView);
        treeView.setContextMenu(contextMenu);
    }

    @Override
    public void detach(Project project) {
        rootLayout.getChildren().clear();

        // modelConnector stays null until attach has run.
        if (modelConnector != null) {
            modelConnector.dispose();
        }
        if (treeView.getRoot() != null) {
            treeView.getRoot().getChildren().clear();
        }
    }

    public TreeView<AbstractItemModel> getTreeView() {
        return treeView;
    }

    @Override
    public Class<ReceiverPoint>[] getSelectionClasses() {
        // A new array on each call, listing the single type this widget accepts.
        return new Class[]{ReceiverPoint.class};
    }

    @Override
    public void setSelection(ReceiverPoint recPoint) {
        // Guarded so that the tree selection change it causes does not publish the point back: the
        // nested guarded call in handleTreeItemSelectionChanged is skipped because the flag is
        // already set.
        runIgnoringEvents(() -> {
            MicrophoneItem item = modelConnector.findMicrophoneItem(recPoint);
            treeView.getSelectionModel().clearSelection();
            treeView.getSelectionModel().select(item);
        });
    }

    @Override
    public boolean containsSelection() {
        // True when any tree item is selected, whether a group or a microphone.
        return !treeView.getSelectionModel().isEmpty();
    }

    @Override
    public void clearSelection() {
        runIgnoringEvents(() -> treeView.getSelectionModel().clearSelection());
    }

    /**
     * Group items and any other non-microphone items map to an empty application selection.
     */
    private void handleTreeItemSelectionChanged(TreeItem<AbstractItemModel> item) {
        runIgnoringEvents(() -> {
            if ((item != null) && (item instanceof MicrophoneItem)) {
                ReceiverPoint recPoint = modelConnector.findReceiverPoint((MicrophoneItem) item);
                LOGGER.debug(String.format("Found ReceiverPoint %s for tree item %s", recPoint, item));
                selectionUIService.select(recPoint);
            } else {
                selectionUIService.selectNone();
            }
        });
    }

    /**
     * Not reentrant: a call made while the flag is set is dropped rather than queued. The finally
     * block resets the flag even if the task throws, so later events are still handled.
     */
    private void runIgnoringEvents(Runnable runnable) {
        if (!ignoreEvents) {
            ignoreEvents = true;
            try {
                runnable.run();
            } finally {
                ignoreEvents = false;
            }
        }
    }
}
