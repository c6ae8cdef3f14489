package com.evberen.d3.ui.mainwindow.views.group.layoutpanel;

import com.evberen.common.ui.utils.ListenerUtils;
import com.evberen.common.ui.utils.TimerUtils;
import com.evberen.d3.ui.mainwindow.views.group.layoutpanel.zoompane.ZoomPaneOrigin;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.WeakListChangeListener;
import javafx.css.PseudoClass;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Control;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.transform.Transform;

/**
 * Pane that lays out LayoutNodes on a snapping grid, with zoom, pan, rubber band selection, node
 * drag with overlap checks, edge panning during drag and undo snapshots after each model change.
 */
public class LayoutPane extends ZoomPaneOrigin {

	public final BooleanProperty showGrid = new SimpleBooleanProperty(false);
	public final DoubleProperty gridSize;
	public final DoubleProperty baseGridSize;
	public final LayoutPaneModel layoutModel;
	private final List<LayoutNode> dragList = new ArrayList<>();
	private final UndoManager undoManager;
	public final String domainName;

	protected ListChangeListener<LayoutNode> nodeListener;
	protected ListChangeListener<LayoutNode> selectionListener;
	private Runnable preAddRunner;
	private Runnable postDeleteRunner;
	protected LayoutPaneSelector layoutPaneSelector;
	protected final LayoutPaneSelector layoutPaneNormalSelector;

	/**
	 * preAddRunner runs before every add; postDeleteRunner runs after delete and clear. Both are
	 * called without a null check, so neither may be null.
	 */
	public LayoutPane(String domainName, LayoutPaneModel layoutModel, UndoManager undoManager, ObjectProperty<GridSizeType> gridType, DoubleProperty baseGridSize, DoubleProperty gridSize, Runnable preAddRunner, Runnable postDeleteRunner) {
		getStyleClass().add("layout-pane");
		this.domainName = domainName;
		this.layoutModel = layoutModel;
		this.undoManager = undoManager;
		this.baseGridSize = baseGridSize;
		this.gridSize = gridSize;
		this.preAddRunner = preAddRunner;
		this.postDeleteRunner = postDeleteRunner;
		// set the zoom pane selector (default selector is normal selector)
		layoutPaneNormalSelector = new LayoutPaneSelector(this, contentPane, layoutModel, undoManager);
		layoutPaneSelector = layoutPaneNormalSelector;
		// bind properties
		getScaleProperty().bindBidirectional(layoutModel.scale);
		contentPane.translateXProperty().bindBidirectional(layoutModel.translateX);
		contentPane.translateYProperty().bindBidirectional(layoutModel.translateY);
		// add listeners to update the grid
		ListenerUtils.addInvalidationListener(sceneProperty(), showGrid, e -> refreshGrid());
		ListenerUtils.addInvalidationListener(sceneProperty(), gridSize, e -> refreshGrid());
		contentPane.translateXProperty().addListener((InvalidationListener) e -> refreshGrid());
		contentPane.translateYProperty().addListener((InvalidationListener) e -> refreshGrid());
		scaleProperty().addListener((InvalidationListener) e -> refreshGrid());
		// add an event filter to handle certain keys
		addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			// control-a
			if (event.getCode() == KeyCode.A & event.isControlDown())
				selectAll();
			// escape
			if (event.getCode() == KeyCode.ESCAPE)
				layoutModel.selection.clear();
			// delete, backspace
			if (event.getCode() == KeyCode.DELETE || event.getCode() == KeyCode.BACK_SPACE)
				// make sure we are not in a text control before delete selection
				if (!(getScene().focusOwnerProperty().get() instanceof Control))
					deleteSelection();
		});
		// when the model's selection is modified (not the content view), update the border for the added and removed nodes
		selectionListener = change -> {
			// Borders are set only on the added and removed items, but inner controls are reset on
			// every node each time, so no node stays disabled after the selection shrinks.
			while (change.next()) {
				for (LayoutNode additem : change.getAddedSubList())
					additem.setSelectedBorder();
				for (LayoutNode remitem : change.getRemoved())
					remitem.clearSelectedBorder();
				// if zero or one is selected, enable the inner controls of all nodes
				// if > 1 is selected, disable the inner controls of the selected nodes
				layoutModel.nodes.forEach(LayoutNode::enableInnerControls);
				if (layoutModel.selection.size() > 1)
					layoutModel.selection.forEach(LayoutNode::disableInnerControls);
			}
		};
		// The listener is held in a field and attached through a weak wrapper, so the model does
		// not keep this pane alive. The field keeps it reachable for as long as the pane lives.
		layoutModel.selection.addListener(new WeakListChangeListener(selectionListener));
	}

	@Override
	public void updateScrollBars() {
		// Called from the super constructor before layoutModel is assigned, so the grid refresh is
		// skipped while it is still null.
		if (layoutModel != null)
			refreshGrid();
		super.updateScrollBars();
	}

	/** the layout pane i.e. 2d design has an x and y axis so we need to snap to a rectangular grid and the x and y base grids can be different */
	protected double snapToY(Node node, double x) {
		// in the 2d pane, we snap x and y to the same standard base grid
		return snapTo(x);
	}

	/** snap x to nearest base grid */
	protected double snapTo(double x) {
		// Rounds to the nearest multiple of gridSize. With gridSize 20, 29 gives 20 and 31 gives
		// 40. Unless boundaries are infinite, negative results clamp to 0.
		x = Math.round(x / gridSize.get()) * gridSize.get();
		if (!infiniteBoundaries.get())
			return Math.max(0, x);
		else return x;
	}

	public void refreshGrid() {
		double scale = super.getScale();
		Pane backgroundPane = super.getBackgroundPane();
		// The old grid is cleared first, so turning the grid off or zooming out past the threshold
		// leaves an empty background.
		backgroundPane.getChildren().clear();
		// only draw grid if enabled and not too small and the zoom level is ok
		if (!showGrid.get() || gridSize.get() < 5 || scale <= .3)
			return;
		double x, y;
		// Maps this pane's top left corner into background coordinates, so lines are drawn only
		// across the visible area.
		Point2D sceneXY = super.localToScene(0, 0);
		Point2D localXY = backgroundPane.sceneToLocal(sceneXY);
		x = localXY.getX();
		y = localXY.getY();
		// snap so the grid lines line up from 0, 0
		x = snapTo(x);
		y = snapTo(y);
		// The visible size is divided by scale to convert it to content units. At scale 0.5, a 400
		// pixel wide view spans 800 units.
		final double WIDTH = getWidth() / scale;
		final double HEIGHT = getHeight() / scale;
		// One extra gridSize past the height makes the last partial row visible after snapping
		// moves the start up.
		for (double i = y; i < y + HEIGHT + gridSize.get(); i += gridSize.get()) {
			Line line = new Line(x, i, x + WIDTH, i);
			line.setStroke(Color.grayRgb(128));
			line.setStrokeWidth(1.3);
			// line is dashed
			line.getStrokeDashArray().addAll(0d, gridSize.get());
			backgroundPane.getChildren().add(line);
		}
	}

	/** mouse pressed (on the viewport) drives the selection, if on a device then event was consumed */
	@Override
	protected void viewPortMousePressed(MouseEvent event) {
		layoutPaneSelector.viewPortMousePressed(event);
	}

	/** used for the rubber band selection, delegate to the selector */
	@Override
	protected void viewPortMouseDragged(MouseEvent event) {
		layoutPaneSelector.viewPortMouseDragged(event);
	}

	/** handle the mouse released event for rubber band selection, used to select a device on mouse click (release) delegate to selector */
	@Override
	protected void viewPortMouseReleased(MouseEvent event) {
		layoutPaneSelector.viewPortMouseReleased(event);
	}

	public boolean isOverlap(LayoutNode node1, LayoutNode node2) {
		double baseGridSize = this.baseGridSize.get();
		// Compares node1's laid out rectangle with node2's ghost rectangle. Sizes are format units
		// times baseGridSize. The -1 lets edges that only touch not count as overlap.
		return node1.getLayoutX() + node1.getFormatWidth() * (baseGridSize) - 1 >= node2.ghostX && node1.getLayoutX() <= node2.ghostX + node2.getFormatWidth() * baseGridSize - 1 && node1.getLayoutY() + node1.getFormatHeight() * baseGridSize - 1 >= node2.ghostY && node1.getLayoutY() <= node2.ghostY + node2.getFormatHeight() * baseGridSize - 1;
	}

	// check if listToCheck is overlapping any of the other nodes in the layout. listToCheck will be the ghost nodes.
	private boolean checkForOverlap(List<LayoutNode> listToCheck) {
		// The nodes being checked are removed first, so a dragged group is never tested against
		// itself.
		ArrayList<LayoutNode> allNodes = new ArrayList<>(layoutModel.nodes);
		allNodes.removeAll(listToCheck);
		for (LayoutNode node1 : allNodes)
			for (LayoutNode node2 : listToCheck)
				if (isOverlap(node1, node2))
					return true;
		return false;
	}

	protected boolean disableSelectAndDrag() {
		return false;
	}

	/**
	 * Tolerance of one scene pixel on each axis. It is used to treat a press and release as a
	 * click, not a drag.
	 */
	public static boolean equalWithin1Pixel(double startX, double startY, double endX, double endY) {
		return Math.abs(startX - endX) <= 1 && Math.abs(startY - endY) <= 1;
	}

	/** drag handlers for the nodes on the layout pane */
	public void addNodeDragHandlers(LayoutNode thisNode) {
		thisNode.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> {
			// used by derived class to disable select and drag
			if (disableSelectAndDrag())
				return;
			// disable drag with right click
			if (event.isSecondaryButtonDown())
				return;
			if (event.getButton() == MouseButton.SECONDARY)
				return;

			List<LayoutNode> nodesToDrag = new ArrayList<>();
			// if the clicked node is not selected, only drag that node
			if (!layoutModel.selection.contains(thisNode))
				nodesToDrag.add(thisNode);
			else
				nodesToDrag = layoutModel.selection;
			// put all nodes to drag in the drag state, and fill in the starting location for each of the nodes
			for (LayoutNode node : nodesToDrag) {
				node.pseudoClassStateChanged(DRAG_PSEUDO_CLASS, true);
				// ghost and starting positions both begin at the current layout. Drag offsets are
				// applied to startingX/Y, and ghostX/Y tracks the last accepted snapped spot.
				node.ghostX = node.startingX = node.getLayoutX();
				node.ghostY = node.startingY = node.getLayoutY();
			}
			// set the x and y where the drag started (only looking at the one node that was pressed)
			nodeDragStartX.set(event.getSceneX());
			nodeDragStartY.set(event.getSceneY());
			thisNode.requestFocus();
			thisNode.setCursor(Cursor.HAND);
			dragList.clear();
			dragList.addAll(nodesToDrag);
			event.consume();
			// The viewport position is recorded so the drag handler can work out the direction,
			// which edge panning uses.
			Point2D vp = viewPortPane.sceneToLocal(event.getSceneX(), event.getSceneY());
			lastDragX = vp.getX();
			lastDragY = vp.getY();
			up = false;
			down = false;
			left = false;
			right = false;
		});

		thisNode.addEventHandler(MouseEvent.MOUSE_RELEASED, event -> {
			if (disableSelectAndDrag())
				return;
			if (event.isSecondaryButtonDown())
				return;
			if (event.getButton() == MouseButton.SECONDARY)
				return;
			thisNode.setCursor(Cursor.DEFAULT);
			// on mouse release, if within 1 pixel of where the drag started (in scene coordinates), then actually select the device, which will cause the selected border
			if (equalWithin1Pixel(nodeDragStartX.get(), nodeDragStartY.get(), event.getSceneX(), event.getSceneY()))
				layoutPaneSelector._selectNode(thisNode, event);
			else undoManager.takeModelSnapshot("Drag");
			// clear out the drag state
			for (Node node : dragList)
				node.pseudoClassStateChanged(DRAG_PSEUDO_CLASS, false);
			dragList.clear();
			// Removes any ghost images left from a blocked drag.
			foregroundPane.getChildren().clear();
			event.consume();
		});

		thisNode.addEventHandler(MouseEvent.MOUSE_DRAGGED, event -> {
			if (disableSelectAndDrag())
				return;
			if (event.isSecondaryButtonDown())
				return;
			if (event.getButton() == MouseButton.SECONDARY)
				return;
			double sceneX, sceneY;
			sceneX = event.getSceneX();
			sceneY = event.getSceneY();
			Point2D vp = viewPortPane.sceneToLocal(event.getSceneX(), event.getSceneY());
			// Direction flags change only on the axis that actually moved, so a purely horizontal
			// move keeps the last vertical direction.
			if (vp.getY() != lastDragY) {
				up = vp.getY() < lastDragY;
				down = vp.getY() > lastDragY;
			}
			if (vp.getX() != lastDragX) {
				left = vp.getX() < lastDragX;
				right = vp.getX() > lastDragX;
			}
			// handle the drag at the edge of the viewport i.e. once the viewport pans, we want this to continue panning
			handleEdgeDrag(vp.getX(), vp.getY());
			handleNodeDrag(sceneX, sceneY);
			lastDragX = vp.getX();
			lastDragY = vp.getY();
			event.consume();
		});

		// anytime a node is dragged or resized the gridX and gridY values will be updated, so we can use these values to restore the layout (on refresh)
		thisNode.layoutXProperty().addListener((InvalidationListener) e -> thisNode.gridX = thisNode.getLayoutX() / baseGridSize.get());
		thisNode.layoutYProperty().addListener((InvalidationListener) e -> thisNode.gridY = thisNode.getLayoutY() / baseGridSize.get());
	}

	private long lastDragTime = 0;
	private double lastDragX = 0;
	private double lastDragY = 0;

	protected void handleNodeDrag(double sceneX, double sceneY) {
		final double scale = layoutModel.scale.get();
		Bounds boundsInScene = localToScene(getBoundsInLocal());
		// Clamps the pointer to this pane's scene bounds, so nodes cannot be dragged past the
		// visible edges.
		if (sceneX > boundsInScene.getMaxX())
			sceneX = boundsInScene.getMaxX();
		if (sceneY > boundsInScene.getMaxY())
			sceneY = boundsInScene.getMaxY();
		if (sceneX <= boundsInScene.getMinX())
			sceneX = boundsInScene.getMinX();
		if (sceneY <= boundsInScene.getMinY())
			sceneY = boundsInScene.getMinY();
		// diff to roll back as we hit the boundries
		double minX = Double.MAX_VALUE;
		double minY = Double.MAX_VALUE;
		// sign so we roll the correct way after hitting the boundary
		double signX = 0;
		double signY = 0;
		// put the drag nodes at the new location (or near the new location which is in increments of the base grid size), the above code ensures we are inbounds
		for (LayoutNode node : dragList) {
			double x = snapTo(node.startingX + ((sceneX - nodeDragStartX.get()) / scale));
			double y = snapToY(node, node.startingY + ((sceneY - nodeDragStartY.get()) / scale));
			// roll back, this handles the left and the top border (and stops drag before hit far left and far top)
			double diffX = node.ghostX - x;
			double diffY = node.ghostY - y;
			// The smallest move of any node in the group is applied to every node. That way a node
			// clamped by snapTo at 0 stops the whole group, and the group keeps its shape. The
			// sign comes from the last node.
			minX = Math.min(minX, Math.abs(diffX));
			minY = Math.min(minY, Math.abs(diffY));
			signX = Math.signum(diffX);
			signY = Math.signum(diffY);
		}
		// adjust to roll back/ reduce the movement, as required (to stop at bounding box)
		for (LayoutNode node : dragList) {
			node.ghostX -= minX * signX;
			node.ghostY -= minY * signY;
		}
		// now do the actual render
		foregroundPane.getChildren().clear();
		// todo should this just be simplified to update the layout x and layout y from the ghostX and ghostY?
		if (!checkForOverlap(dragList))
			dragList.forEach(node -> {
				node.setLayoutX(node.ghostX);
				node.setLayoutY(node.ghostY);
			});
		else
			renderGhostNodes();
	}

	private void handleEdgeDrag(double x, double y) {
		if (dragList.isEmpty())
			return;
		// Throttles panning to one step every gridSize*5 ms. With gridSize 20, that is at most one
		// step per 100 ms.
		if (lastDragTime + (int) gridSize.get() * 5 >= System.currentTimeMillis())
			return;
		lastDragTime = System.currentTimeMillis();
		final double scaleFactor = layoutModel.scale.get();
		Point2D originInParent = contentPane.localToParent(0, 0);
		List<Node> nodeList = dragList.stream().map(Node.class::cast).toList();
		// Bounds come from the ghosts when any are shown, otherwise from the dragged nodes.
		Bounds bounds = super.getContentBounds(foregroundPane.getChildren().isEmpty() ? nodeList : foregroundPane.getChildren());
		bounds = contentPane.localToParent(bounds);
		if (bounds.getMaxX() > viewPortPane.getWidth() && right) {
			translateContent(-gridSize.get(), 0);
			// Panning the content by one gridSize shifts startingX by gridSize/scale, so the node
			// follows the content and stays under the pointer.
			dragList.forEach(node -> node.startingX += gridSize.get() / scaleFactor);
			Point2D scene = localToScene(x, y);
			handleNodeDrag(scene.getX(), scene.getY());
		} else if (bounds.getMinX() < 0 && left && (Math.round(originInParent.getX()) < 0 || infiniteBoundaries.get())) {
			translateContent(gridSize.get(), 0);
			dragList.forEach(node -> node.startingX -= gridSize.get() / scaleFactor);
			Point2D scene = localToScene(x, y);
			handleNodeDrag(scene.getX(), scene.getY());
		}
		if (bounds.getMinY() < 0 && up) {
			if (Math.round(originInParent.getY()) < 0 || infiniteBoundaries.get()) {
				translateContent(0, gridSize.get());
				dragList.forEach(node -> node.startingY -= gridSize.get() / scaleFactor);
				Point2D scene = localToScene(x, y);
				handleNodeDrag(scene.getX(), scene.getY());
			}
		} else if (bounds.getMaxY() > viewPortPane.getHeight() && down) {
			translateContent(0, -gridSize.get());
			dragList.forEach(node -> node.startingY += gridSize.get() / scaleFactor);
			Point2D scene = localToScene(x, y);
			handleNodeDrag(scene.getX(), scene.getY());
		}
		// keep panning while the drag continues
		TimerUtils.runAfter((int) gridSize.get() * 8, () -> handleEdgeDrag(lastDragX, lastDragY));
	}

	private void renderGhostNodes() {
		for (LayoutNode node : dragList) {
			// The drag pseudo class is cleared during the snapshot, so the ghost shows the normal
			// style. It is set again afterwards.
			node.pseudoClassStateChanged(DRAG_PSEUDO_CLASS, false);
			// The snapshot is taken at 4x and then fit back to node size, so ghosts stay sharp
			// when zoomed.
			WritableImage image = new WritableImage((int) Math.round(node.getWidth() * 4), (int) Math.round(node.getHeight() * 4));
			SnapshotParameters spa = new SnapshotParameters();
			spa.setFill(Color.TRANSPARENT);
			spa.setTransform(Transform.scale(4.0, 4.0));
			ImageView view = new ImageView(node.snapshot(spa, image));
			view.setLayoutX(node.ghostX);
			view.setLayoutY(node.ghostY);
			view.setFitWidth(node.getWidth());
			view.setFitHeight(node.getHeight());
			view.setOpacity(.3);
			foregroundPane.getChildren().add(view);
			node.pseudoClassStateChanged(DRAG_PSEUDO_CLASS, true);
		}
	}

	private DoubleProperty nodeDragStartX = new SimpleDoubleProperty();
	private DoubleProperty nodeDragStartY = new SimpleDoubleProperty();
	private static final PseudoClass DRAG_PSEUDO_CLASS = PseudoClass.getPseudoClass("drag");
	private boolean up;
	private boolean down;
	private boolean left;
	private boolean right;

	@Override
	public void clearContent() {
		layoutModel.nodes.clear();
		undoManager.takeModelSnapshot("Clear All");
		postDeleteRunner.run();
	}

	/** cut means copy and delete */
	public void cut() {
		copy();
		deleteSelection();
	}

	/** clear the paste list and copy all selected nodes into the paste list */
	public void copy() {
		layoutModel.copyPasteList.clear();
		layoutModel.selection.forEach(node -> layoutModel.copyPasteList.add(node.copyNode()));
	}

	/** add a copy of everything from the paste list */
	public void paste() {
		addNodeList(layoutModel.copyPasteList.stream().map(node -> node.copyNode()).toList());
	}

	/** select all the nodes in the content pane */
	public void selectAll() {
		layoutModel.selection.clear();
		layoutModel.selection.addAll(layoutModel.nodes);
		undoManager.takeModelSnapshot("Select All");
	}

	/** delete every item on the selection from the content pane */
	public void deleteSelection() {
		if (validateDeleteSelection()) {
			// iterate over the copy of the selection, because the selection is updated as we remove nodes from the operation model list
			for (Node node : new ArrayList<>(layoutModel.selection))
				layoutModel.nodes.remove(node);
			undoManager.takeModelSnapshot("Delete Selection");
			postDeleteRunner.run();
		}
	}

	/** returns false if delete selection should be not happen*/
	public boolean validateDeleteSelection() {
		return true;
	}

	/** adds a single node to the pane */
	public void addNode(LayoutNode node) {
		addNodeList(List.of(node));
	}

	/** add a list of nodes to the content pane, and use a timer to clear the border we are using to highlight the add */
	public void addNodeList(List<LayoutNode> nodeList) {
		preAddRunner.run();
		for (LayoutNode node : nodeList) {
			insertNode(node);
			node.setAddedBorder();
		}
		// one timer per node
		for (LayoutNode node : nodeList)
			TimerUtils.runAfter(1000 + nodeList.size() * 20, () -> node.clearAddedBorder());
		undoManager.takeModelSnapshot("Add Device");
	}

	/** get the bounds of the given nodes in layout coordinates */
	public BoundingBox _getContentBounds(List<LayoutNode> content) {
		double baseGridSize = this.baseGridSize.get();
		// Empty pane content gives a zero box even when the content argument is not empty. When
		// the pane has content but the list is empty, min ends above max and the box has negative
		// size.
		if (getContent().isEmpty())
			return new BoundingBox(0, 0, 0, 0);
		double minX, minY, maxX, maxY;
		minX = minY = Integer.MAX_VALUE;
		maxX = maxY = Integer.MIN_VALUE;
		for (LayoutNode node : content) {
			minX = Math.min(minX, node.getLayoutX());
			minY = Math.min(minY, node.getLayoutY());
			maxX = Math.max(maxX, node.getLayoutX() + node.getFormatWidth() * baseGridSize);
			maxY = Math.max(maxY, node.getLayoutY() + node.getFormatHeight() * baseGridSize);
		}
		return new BoundingBox(minX, minY, maxX - minX, maxY - minY);
	}

	// derived class can handle the insert of the device, so we have insert a device model object (vs an op model object)
	protected void insertNode(LayoutNode node) {

	}

	/** if list fits acceptable bounds and does not overlap other nodes, place at the requested location on the grid and return true else return false */
	protected boolean attemptInsert(List<LayoutNode> list, double x, double y) {
		// set the ghost nodes
		list.forEach(node -> node.ghostX = snapTo(x + node.getLayoutX()));
		list.forEach(node -> node.ghostY = snapTo(y + node.getLayoutY()));


		if (!checkForOverlap(list)) {
			list.forEach(node -> {
				node.setLayoutX(node.ghostX);
				node.setLayoutY(node.ghostY);
			});
			return true;
		} else
			return false;
	}

	/** when restoring the history, reposition all of the nodes on the layout pane using the grid location values that were cached */
	public void restoreRefresh() {
		layoutModel.nodes.forEach(node -> {
			node.setLayoutX(baseGridSize.get() * node.gridX);
			node.setLayoutY(baseGridSize.get() * node.gridY);
		});
		layoutModel.nodes.forEach(this::addNodeDragHandlers);
		updateScrollBars();
	}

	@Override
	public Bounds getContentBounds() {
		// A zero sized bounds is returned as it is, so an empty layout gets no grid margin.
		Bounds bounds = super.getContentBounds();
		if (bounds.getWidth() == 0 && bounds.getHeight() == 0)
			return bounds;
		if (infiniteBoundaries.get())
			return new BoundingBox(bounds.getMinX() - gridSize.get(), bounds.getMinY() - gridSize.get(), bounds.getWidth() + gridSize.get() * 2.0, bounds.getHeight() + gridSize.get() * 2.0);
		else return new BoundingBox(bounds.getMinX(), bounds.getMinY(), bounds.getWidth() + gridSize.get(), bounds.getHeight() + gridSize.get());
	}

	/** add a node to the layout, will place at the requested location if possible, otherwise moves it to 0, 0 and adds it through addNode */
	public void addNode(LayoutNode node, double x, double y) {
		preAddRunner.run();
		// set the ghost nodes, needed when checking for overlap
		node.ghostX = x;
		node.ghostY = y;
		// set the layout properties
		node.setLayoutX(node.ghostX);
		node.setLayoutY(node.ghostY);
		// if there is overlap, then recall add node with a new starting location and return
		for (LayoutNode listNode : new ArrayList<>(layoutModel.nodes))
			if (isOverlap(node, listNode)) {
				node.ghostX = 0;
				node.ghostY = 0;
				// set the layout properties
				node.setLayoutX(0);
				node.setLayoutY(0);
				addNode(node);
				return;
			}
		// add the new node
		layoutModel.nodes.add(node);
		addNodeDragHandlers(node);
		undoManager.takeModelSnapshot("Add Device");
	}

}
