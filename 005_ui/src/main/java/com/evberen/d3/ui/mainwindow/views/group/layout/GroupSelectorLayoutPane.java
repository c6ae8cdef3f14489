/*
 * Lays out group views and speaker views on a grid that a horizontal group line splits in two, and
 * keeps the model's node list, its selection and the items model's group and speaker lists in
 * step. The constructor wires list listeners: adding a view to one of the model's "for add" lists
 * marks it with a border and writes its item into the input, output or elemental group selected at
 * that moment, and removing it reverses both. While any group is selected for adding, a click on
 * the viewport clears those selections, key events without Ctrl dim the other groups of the same
 * kind, and mouse events pull focus back to the pane. Insertion searches for groups above the line
 * first and for everything else below it; when no group slot is free, the line is pushed down two
 * rows.
 */
package com.evberen.d3.ui.mainwindow.views.group.layout;

import com.evberen.common.core.components.group.model.ElementalGroup;
import com.evberen.d3.ui.mainwindow.views.group.layoutpanel.BaseGroupView;
import com.evberen.d3.ui.mainwindow.views.group.layoutpanel.BaseSpeakerView;
import com.evberen.d3.ui.mainwindow.views.group.layoutpanel.GridSizeType;
import com.evberen.d3.ui.mainwindow.views.group.layoutpanel.LayoutNode;
import com.evberen.d3.ui.mainwindow.views.group.layoutpanel.LayoutPane;
import com.evberen.d3.ui.mainwindow.views.group.layoutpanel.UndoManager;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.WeakListChangeListener;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;

public class GroupSelectorLayoutPane extends LayoutPane {
    private GroupSelectorLayoutPaneModel layoutModel;
    /**
     * These listeners are registered only through WeakListChangeListener wrappers, so these fields
     * are what keep them reachable; if the fields were dropped, the listeners could be garbage
     * collected and would silently stop firing.
     */
    private ListChangeListener<InputSpeakerObjectView> addToInputGroupListener;
    private ListChangeListener<ElementalGroupView> addToOutputGroupListener;
    private ListChangeListener<SpeakerElementView> addToElementalGroupListener;


    public GroupSelectorLayoutPane(GroupSelectorLayoutPaneModel layoutModel) {
        // Passes an empty UndoManager subclass, a fixed NORMAL grid size type and two no-op
        // callbacks; it also hands over the model's own grid size properties, so the pane and the
        // model share the same values.
        super("groups", layoutModel, new UndoManager() {  // Anonymous class for UndoManager
        }, new SimpleObjectProperty<>(GridSizeType.NORMAL), layoutModel.baseGridSize, layoutModel.gridSize, ()->{}, ()->{});
        this.layoutModel = layoutModel;

        //Listener for all nodes added/removed
        this.nodeListener = change -> {
            while (change.next()) {
                if (change.wasAdded()){
                    List<? extends LayoutNode> addedList = change.getAddedSubList();
                    // The pane's content receives the same nodes, cast to Node, in the order they
                    // were added to the model list.
                    super.addContent(addedList.stream().map(n -> (Node)n).toList());
                    for(LayoutNode node : addedList){
                        if(node instanceof GroupView gv){
                            // The contains check keeps the items model free of duplicates when a
                            // view is added for a group or speaker it already knows.
                            if(!layoutModel.itemsModel.getAllGroups().contains(gv.baseGroup)){
                                layoutModel.itemsModel.getAllGroups().add(gv.baseGroup);
                            }
                        }else if(node instanceof BaseSpeakerView sv){
                            if(!layoutModel.itemsModel.getAllSpeakers().contains(sv.baseSpeaker)){
                                layoutModel.itemsModel.getAllSpeakers().add(sv.baseSpeaker);
                            }
                        }
                    }
                }else if(change.wasRemoved()){
                    super.removeContent(change.getRemoved().stream().map(n -> (Node)n).toList());
                    // Removed nodes also leave the selection, so a later delete or drag never acts
                    // on a node that is no longer in the pane.
                    layoutModel.selection.removeAll(change.getRemoved());
                    for(LayoutNode node : change.getRemoved()){
                        if(node instanceof GroupView gv){
                            layoutModel.itemsModel.getAllGroups().remove(gv.baseGroup);
                        }else if(node instanceof BaseSpeakerView sv){
                            layoutModel.itemsModel.getAllSpeakers().remove(sv.baseSpeaker);
                        }
                    }
                }
            }
        };
        // The model holds only a weak reference to nodeListener; the field inherited from
        // LayoutPane keeps it alive.
        layoutModel.nodes.addListener(new WeakListChangeListener(nodeListener));

        //Listener for speakers added/removed to an input group
        this.addToInputGroupListener = (change)->{
                while (change.next()){
                    if(change.wasAdded()){
                        change.getAddedSubList().forEach(n->{
                            n.getLayoutNode().setGroupAddSelectedBorder();

                            InputGroupView selectedInputGroup = layoutModel.selectedInputGroupForAdd.get();
                            // With no input group selected, only the border changes; the contains
                            // guard stops a speaker object from being listed twice in the group.
                            if(selectedInputGroup != null && !selectedInputGroup.getInputGroup().getSpeakers().contains(n.getSpeakerObject())){
                                selectedInputGroup.getInputGroup().getSpeakers().add(n.getSpeakerObject());
                            }
                        });
                    }else if(change.wasRemoved()){
                        change.getRemoved().forEach(n-> {
                            n.getLayoutNode().clearGroupAddSelectedBorder();

                            // The speaker is removed from whichever input group is selected at
                            // removal time, read afresh here rather than remembered from when it
                            // was added.
                            InputGroupView selectedInputGroup = layoutModel.selectedInputGroupForAdd.getValue();
                            if(selectedInputGroup != null){
                                selectedInputGroup.getInputGroup().getSpeakers().remove(n.getSpeakerObject());
                            }
                        });
                    }
                }
        };
        layoutModel.selectedInputSpeakersForAdd.addListener(new WeakListChangeListener(addToInputGroupListener));

        //Listener for elemental groups added/removed to an output group
        this.addToOutputGroupListener = (change)->{
            while (change.next()){
                if(change.wasAdded()){
                    change.getAddedSubList().forEach(n->{
                        n.setGroupAddSelectedBorder();

                        OutputGroupView selectedOutputGroup = layoutModel.selectedOutputGroupForAdd.getValue();
                        // This follows the same guard as the input case, but each added elemental
                        // group also lights up every speaker element that findSpeakerElements
                        // finds for it.
                        if(selectedOutputGroup != null && !selectedOutputGroup.getOutputGroup().getElementalGroups().contains(n.getElementalGroup())){
                            selectedOutputGroup.getOutputGroup().getElementalGroups().add(n.getElementalGroup());
                        }

                        // Add a hint border to speakers that are associated with this elemental group
                        findSpeakerElements(n.getElementalGroup()).forEach(e -> {
                            e.getLayoutNode().setAssociatedAddedHintBorder();
                        });
                    });
                }else if(change.wasRemoved()){
                    change.getRemoved().forEach(n->{
                        n.clearGroupAddSelectedBorder();

                        OutputGroupView selectedOutputGroup = layoutModel.selectedOutputGroupForAdd.getValue();
                        if(selectedOutputGroup != null){
                            selectedOutputGroup.getOutputGroup().getElementalGroups().remove(n.getElementalGroup());
                        }

                        // Remove the hint border from speakers associated with this elemental group
                        findSpeakerElements(n.getElementalGroup()).forEach(e -> {
                            e.getLayoutNode().clearAssociatedAddedHintBorder();
                        });
                    });
                }
            }
        };
        layoutModel.selectedElementGroupsForAdd.addListener(new WeakListChangeListener(addToOutputGroupListener));

        //Listener for SpeakerElements added/removed to an elemental group
        this.addToElementalGroupListener = (change)->{
            while (change.next()){
                if(change.wasAdded()){
                    change.getAddedSubList().forEach(n->{
                        n.getLayoutNode().setGroupAddSelectedBorder();

                        ElementalGroupView selectedElementalGroup = layoutModel.selectedElementalGroupForAdd.getValue();
                        // The group's speaker element list is changed in place, so any listeners
                        // on that list see the add directly.
                        if(selectedElementalGroup != null && !selectedElementalGroup.getElementalGroup().getSpeakerElements().contains(n.getSpeakerElement())){
                            ElementalGroup eg = selectedElementalGroup.getElementalGroup();
                            eg.getSpeakerElements().add(n.getSpeakerElement());
                        }
                    });
                }else if(change.wasRemoved()){
                    change.getRemoved().forEach(n->{
                        n.getLayoutNode().clearGroupAddSelectedBorder();

                        ElementalGroupView selectedElementalGroup = layoutModel.selectedElementalGroupForAdd.getValue();
                        if(selectedElementalGroup != null){
                            ElementalGroup eg = selectedElementalGroup.getElementalGroup();
                            eg.getSpeakerElements().remove(n.getSpeakerElement());
                        }
                    });
                }
            }
        };
        layoutModel.selectedElementalsForAdd.addListener(new WeakListChangeListener(addToElementalGroupListener));

        //Listener for deselection on empty space
        this.viewPortPane.addEventHandler(MouseEvent.MOUSE_CLICKED, (event)->{
             // disableSelectAndDrag is true while any group is selected for adding, so a click on
             // the viewport in that mode clears all three selections and their lists.
             if(disableSelectAndDrag()){
                 layoutModel.clearGroupsForAdd();
             }
        });

        //Disable groups when ctrl not pressed and in Grouping mode, editing only the selected Group
        this.addEventFilter(KeyEvent.ANY, (event)->{
            // The filter runs on every key event, including presses and releases. Holding Ctrl
            // re-enables and fully shows every group of each kind that has a selection. Without
            // Ctrl, every other group of that kind is disabled at 0.4 opacity, leaving only the
            // selected one clickable.
            if(event.isControlDown()){
                if(layoutModel.selectedInputGroupForAdd.get() != null) {
                    layoutModel.nodes.forEach(n -> {
                        if (n instanceof InputGroupView) {
                            n.setDisable(false);
                            n.setOpacity(1);
                        }
                    });
                }
                if(layoutModel.selectedOutputGroupForAdd.get() != null){
                    layoutModel.nodes.forEach(n -> {
                        if (n instanceof OutputGroupView) {
                            n.setDisable(false);
                            n.setOpacity(1);
                        }
                    });
                }
            }else{
                if(layoutModel.selectedInputGroupForAdd.get() != null){
                    layoutModel.nodes.forEach(n -> {
                        // The selected view is matched by reference, so it is the one group of its
                        // kind that stays enabled.
                        if (n != layoutModel.selectedInputGroupForAdd.get() && n instanceof InputGroupView) {
                            n.setDisable(true);
                            n.setOpacity(0.4);
                        }
                    });
                }
                if(layoutModel.selectedOutputGroupForAdd.get() != null){
                    layoutModel.nodes.forEach(n -> {
                        if (n != layoutModel.selectedOutputGroupForAdd.get() && n instanceof OutputGroupView) {
                            n.setDisable(true);
                            n.setOpacity(0.4);
                        }
                    });
                }
            }
        });

        //Keep focus on the pane while in grouping mode
        this.addEventFilter(MouseEvent.ANY, (event)-> {
            // While in grouping mode, each mouse event hands focus back to the pane, so the Ctrl
            // filter above keeps receiving key events.
            if(disableSelectAndDrag()){
                this.requestFocus();
            }
        });
    }

    //Used to find all SpeakerElements from an ElementalGroup
    public List<SpeakerElementView> findSpeakerElements(ElementalGroup group) {
        // Only LineArrayView nodes are scanned. Each of their single-line views is kept when its
        // speaker element is in the group's list, so the result is empty when nothing matches or
        // no line arrays exist.
        List<SpeakerElementView> acc = new ArrayList<>();

        for (LayoutNode node : layoutModel.nodes) {
            if (node instanceof LineArrayView lav) {
                for (SingleLineArraySpeakerView sev : lav.getSingleLineViews()) {
                    if (group.getSpeakerElements().contains(sev.getSpeakerElement())) {
                        acc.add(sev);
                    }
                }
            }
        }
        return acc;
    }

    //Validate proper deletion of Group
    @Override
    public boolean validateDeleteSelection() {
        //List of nodes which should never be deleted
        List<LayoutNode> dontDeleteList = new ArrayList<>();
        // The flag starts true and is combined with &=, which always evaluates its right side.
        // Every non-empty group therefore still shows its dialog, and a single refusal makes the
        // whole result false.
        boolean delete = true;

        //Get selected nodes which should not be deleted
        for(LayoutNode node : layoutModel.selection) {
            if (node instanceof InputGroupView inputView) {
                if (!inputView.getInputGroup().getSpeakers().isEmpty()) {
                    // Empty groups pass without a prompt; only a group holding speakers asks for
                    // confirmation.
                    delete &= showGroupDeleteConfirm("Group: " + inputView.text.get());
                }
            }else if(node instanceof OutputGroupView outputView) {
                if (!outputView.getOutputGroup().getElementalGroups().isEmpty()) {
                    delete &= showGroupDeleteConfirm("Group: " + outputView.text.get());
                }
            }else{
                // Every node that is not an input or output group is collected here and then
                // removed from the selection, whatever the dialogs return.
                dontDeleteList.add(node);
            }
        }

        //Do not delete the nodes that are not input or output groups
        layoutModel.selection.removeAll(dontDeleteList);
        return delete;
    }

    //Display Group non-empty deletion confirmation
    private boolean showGroupDeleteConfirm(String text){
        // The dialog is owned by this pane's window, so the pane must already be in a scene;
        // showAndWait blocks until the user answers.
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, text + " is not empty. Delete Anyway?");
        alert.initOwner(getScene().getWindow());
        alert.showAndWait();

        // Only the OK button counts as consent; Cancel or closing the dialog gives false.
        if(alert.getResult() == ButtonType.OK){
            return true;
        }else{
            return false;
        }
    }

    //Draw a dotted line at the cutoff to groups and other objects
    @Override
    public void refreshGrid(){
        double scale = super.getScale();
        Pane backgroundPane = super.getBackgroundPane();
        backgroundPane.getChildren().clear();
        // The background is cleared first, and the line is redrawn only when the base grid is at
        // least 5 and the scale is above 0.3. This hides it when zoomed far out.
        if(baseGridSize.get() >= 5.0 && scale > .3) {
            // The line sits lineBreakPos base cells down. For example, a base of 12 with
            // lineBreakPos 4 gives y = 48, drawn 10000 wide with 2-on, 5-off dashes.
            double i = baseGridSize.get() * layoutModel.itemsModel.lineBreakPos.get();
            Line line = new Line(0, i, 10000, i);
            line.setStroke(Color.grayRgb(128));
            line.setStrokeWidth(1.3);
            line.getStrokeDashArray().addAll(2d, 5d);
            backgroundPane.getChildren().addAll(line);
        }
    }

    //Keep speakers below the group line when snapping vertically
    @Override
    protected double snapToY(Node node, double x){
        // The parameter named x holds the vertical position. Speakers are clamped only while the
        // background pane is visible, which handleNodeDrag ties to no non-group sitting above the
        // line.
        if(node instanceof BaseSpeakerView && this.backgroundPane.isVisible()){
            x = Math.round(x / this.gridSize.get()) * this.gridSize.get();
            if(!this.infiniteBoundaries.get()){
                // For example, with gridSize 12, a base of 12 and lineBreakPos 4, y = 20 rounds to
                // 24 and is then raised to the line at 48.
                return Math.max(baseGridSize.get() * layoutModel.itemsModel.lineBreakPos.get(),x);
            }else{
                return x;
            }
        }else{
            return super.snapToY(node,x);
        }
    }

    //Returns true if all groups are above the group line
    public boolean allGroupsAbove(){
        for(LayoutNode node : layoutModel.nodes){
            // A group counts as above only if its bottom edge, layoutY plus height, does not pass
            // the line.
            if(node instanceof BaseGroupView && node.getLayoutY() + node.getHeight() > baseGridSize.get() * layoutModel.itemsModel.lineBreakPos.get()){
                return false;
            }
        }
        return true;
    }
    //Returns false if anything that's not a group is above the group line
    public boolean allNonGroupsBelow(){
        for(LayoutNode node : layoutModel.nodes){
            // Only the top edge is tested here, so a non-group whose layoutY is on or past the
            // line passes.
            if((!(node instanceof BaseGroupView) && node.getLayoutY() < baseGridSize.get() * layoutModel.itemsModel.lineBreakPos.get())){
                return false;
            }
        }
        return true;
    }


    //Drop all items at or below the group line down by two rows
    public boolean shiftAllBelowLineDown(){
        for(LayoutNode node : layoutModel.nodes){
            // The >= test means nodes lying exactly on the line also move. With a base of 12, each
            // one drops by 24. The method always returns true.
            if(node.getLayoutY() >= baseGridSize.get() * layoutModel.itemsModel.lineBreakPos.get()) {
                node.setLayoutY(node.getLayoutY() + baseGridSize.get() * 2);
            }
        }
        return true;
    }

    //Drag occurred
    @Override
    protected void handleNodeDrag(double sceneX, double sceneY) {
        // The visibility is set before the drag is handled, so snapToY during this drag already
        // sees whether speaker clamping applies.
        backgroundPane.setVisible(allNonGroupsBelow());

        super.handleNodeDrag(sceneX, sceneY);
    }


    @Override
    protected void insertNode(LayoutNode node){
        // The node's own bounds are measured, and the visible viewport is converted into content
        // coordinates for the searches below.
        BoundingBox listBounds = _getContentBounds(List.of(node));
        Bounds viewPortBounds = viewPortPane.localToScene(viewPortPane.getBoundsInLocal());
        Bounds contentBounds = contentPane.sceneToLocal(viewPortBounds);

        // The node is offset by its bounds' minimum corner, so that its content starts at its
        // layout origin.
        node.setLayoutX(node.getLayoutX() - listBounds.getMinX());
        node.setLayoutY(node.getLayoutY() - listBounds.getMinY());
        // Adding the node to the model list fires nodeListener, which adds it to the content and
        // to the items model.
        layoutModel.nodes.add(node);
        addNodeDragHandlers(node);

        double gridSize = baseGridSize.get();

        BoundingBox insertBounds = listBounds;
        int lineBreakPos = layoutModel.itemsModel.lineBreakPos.get();

        //Group positioning
        if(node instanceof BaseGroupView){
            // The search walks rows from one cell down up to the line, and columns across the
            // visible width. A spot is used only when attemptInsert succeeds one cell to the left
            // and then, after the layout is reset to the origin, at (x, y) itself.
            for(double y = gridSize; y < baseGridSize.get()*lineBreakPos; y+=gridSize){
                for (double x = gridSize; x < contentBounds.getMaxX()-insertBounds.getWidth()-gridSize; x += gridSize) {
                    if (attemptInsert(List.of(node), x-gridSize, y)) {
                        node.setLayoutX(0.0);
                        node.setLayoutY(0.0);

                        if(attemptInsert(List.of(node), x, y)){
                            if(!contentBounds.contains(x, y+insertBounds.getHeight())){
                                // The pane scrolls only when the node's lower edge would fall
                                // outside the visible area.
                                util.scrollToXY2(this,x,y);
                            }

                            return;
                        }
                    }
                }
            }
            // If no slot is free above the line and no non-group sits above it, every node on or
            // below the line moves down two rows. For example, lineBreakPos 4 with a base of 12
            // moves them by 24, sets lineBreakPos to 6 and places the group at y = 48. Otherwise
            // the group falls through to the searches below.
            if(allNonGroupsBelow()){
                //Drop everything below the group line by 2 rows
                shiftAllBelowLineDown();
                lineBreakPos += 2;
                layoutModel.itemsModel.lineBreakPos.set(lineBreakPos);
                refreshGrid();

                //Insert on new line
                double x = gridSize;
                double y = baseGridSize.get() * (lineBreakPos - 2);
                if (attemptInsert(List.of(node), x , y)) {
                    if(!contentBounds.contains(x, y+insertBounds.getHeight())){
                        util.scrollToXY2(this,x,y);
                    }
                    return;
                }
            }
        }


        //Insertion inside the visible area below the group line
        for (double y = contentBounds.getMinY() + gridSize; y < contentBounds.getMaxY()-gridSize; y+=gridSize) {
            for (double x = contentBounds.getMinX() + gridSize; x < contentBounds.getMaxX()-insertBounds.getWidth()-gridSize; x += gridSize) {
                if(!(y < baseGridSize.get()*lineBreakPos)){
                    if (attemptInsert(List.of(node), x-gridSize, y-gridSize)) {
                        node.setLayoutX(0.0);
                        node.setLayoutY(0.0);

                        if(attemptInsert(List.of(node), x, y)){
                            return;
                        }
                    }
                }
            }
        }

        //Left-edge insertion below the group line, moving down until a free spot is found
        double y = contentBounds.getMinY();
        // The node is tried at the left edge of each row, starting at the visible top and stepping
        // down one cell at a time; the loop returns only once a placement succeeds.
        while (true) {
            if(!(y < baseGridSize.get()*lineBreakPos)){
                double x = contentBounds.getMinX() + gridSize;
                if (attemptInsert(List.of(node), x-gridSize, y-gridSize)) {
                    node.setLayoutX(0.0);
                    node.setLayoutY(0.0);

                    if(attemptInsert(List.of(node), x, y)){
                        if(!contentBounds.contains(x, y+insertBounds.getHeight())){
                            // Unlike the group case, this scroll target sits one cell to the left
                            // and one cell past the node's bottom.
                            util.scrollToXY(this, x-gridSize, y+listBounds.getHeight()+gridSize);
                        }
                        return;
                    }
                }
            }
            y += gridSize;
        }
    }

    //True while a group is selected for adding items
    @Override
    protected boolean disableSelectAndDrag() {
        // All three "selected for add" properties are checked, so grouping mode stays on until
        // every one of them is null.
        return layoutModel.selectedInputGroupForAdd.get() != null || layoutModel.selectedOutputGroupForAdd.get() != null || layoutModel.selectedElementalGroupForAdd.get() != null;
    }
}
