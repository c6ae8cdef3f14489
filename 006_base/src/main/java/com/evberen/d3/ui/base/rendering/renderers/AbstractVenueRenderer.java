/*
 * Mirrors a venue shell model tree of groups, faces and vertices as a JavaFX scene graph, and maps
 * each model id to its node in a lookup cache that the subclass supplies. setVenueShell builds the
 * whole tree by recursing through addGroup, then subscribes to model subtree events and to the UI
 * model's hidden-face and highlighted-composite lists. Events go to add, remove and update
 * helpers, and an update rebuilds a face or group by removing it and adding it again. A parent
 * group's node must already be cached before its faces and vertices are added, because they look
 * up their parent node by id.
 */
package com.evberen.d3.ui.base.rendering.renderers;

import com.evberen.common.javafx.utils.FxUtils;
import com.evberen.common.utils.math.MathUtils;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.model.project.utils.wrappers.VertexWrapper;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.model.project.venue.shell.Group;
import com.evberen.d3.model.project.venue.shell.QuadFace;
import com.evberen.d3.model.project.venue.shell.Vertex;
import com.evberen.d3.model.project.venue.shell.base.AbstractVenueEntity;
import com.evberen.d3.model.project.venue.shell.base.Composite;
import com.evberen.d3.model.project.venue.shell.events.SubtreeChangedEventArgs;
import com.evberen.d3.model.project.venue.shell.events.SubtreeChangedListener;
import com.evberen.d3.ui.base.model.scene.base.ExtraRenderedObject;
import com.evberen.d3.ui.base.model.scene.base.RenderMode;
import com.evberen.d3.ui.base.model.scene.groups.FaceObject;
import com.evberen.d3.ui.base.model.scene.physical.VertexObject;
import com.evberen.d3.ui.base.model.utils.ObjectsLookupCache;
import com.evberen.d3.ui.base.rendering.renderers.base.AbstractModelRenderer;
import com.evberen.d3.ui.base.services.utils.ModelFactoryUIService;

import javafx.collections.ListChangeListener;
import javafx.geometry.Bounds;
import javafx.scene.Node;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractVenueRenderer extends AbstractModelRenderer implements SubtreeChangedListener {

	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractVenueRenderer.class);

	/**
	 * A non-null value marks the renderer as bound to a shell; clear resets this field together
	 * with rootFxGroup.
	 */
	private Group rootGroup;
	private javafx.scene.Group rootFxGroup;

	@Inject
	private ModelFactoryUIService uiModelFactory;

	public AbstractVenueRenderer(String id) {
		super(id);
	}

	public Group getRootGroup() {
		return rootGroup;
	}

	public javafx.scene.Group getRootFxGroup() {
		return rootFxGroup;
	}

	@Override
	public void setRootObject(Project project) {
		Group rootGroup = project.getVenueShell().getRoot();
		setVenueShell(rootGroup);
	}

	/**
	 * Any previous shell is cleared first so that its subtree listener and cached nodes are
	 * dropped before the new tree is built.
	 */
	public void setVenueShell(Group rootGroup) {
		if (this.rootGroup != null) {
			clear();
		}
		this.rootGroup = rootGroup;
		// The root has no model parent, so addGroup attaches it nowhere and just returns its node
		// for callers to place.
		this.rootFxGroup = addGroup(rootGroup);
		rootGroup.addSubtreeChangedListener(this);
		// Added and removed faces both go through updateCacheNodeVisibility, which rereads list
		// membership via isFaceVisible, so one method handles both hiding and showing.
		uiModel.getHiddenVenueFaces().addListener((ListChangeListener.Change<? extends Face> change) -> {
			if (isActivated()) {
				// Show/hide
				while (change.next()) {
					if (change.wasAdded()) {
						change.getAddedSubList().forEach(face -> updateCacheNodeVisibility(face));
					}
					if (change.wasRemoved()) {
						change.getRemoved().forEach(face -> updateCacheNodeVisibility(face));
					}
				}
			}
		});
		// Within each change, removals are applied before additions, so a composite that is both
		// removed and re-added ends up highlighted.
		uiModel.getHighlightedComposites().addListener((ListChangeListener.Change<? extends Composite<?>> change) -> {
			if (isActivated()) {
				// Highlight/Unhighlight
				while (change.next()) {
					if (change.wasRemoved()) {
						change.getRemoved().forEach(cmp -> highlightNode(cmp, false));
					}
					if (change.wasAdded()) {
						change.getAddedSubList().forEach(cmp -> highlightNode(cmp, true));
					}
				}
			}
		});
	}

	@Override
	public void handleSubtreeChangedEvent(SubtreeChangedEventArgs args) {
		AbstractVenueEntity source = args.getSource();
		AbstractVenueEntity child = args.getElement();

		switch (args.getChangeType()) {
		case ADDED:
			addObject(child);
			break;
		case REMOVED:
			removeObject(child);
			break;
		// CHANGED rebuilds the event source, while ADDED and REMOVED act on the child element.
		case CHANGED:
			updateObject(source);
			break;
		case VISIBILITY:
			// Visibility events from any other entity type are ignored.
			if (source instanceof Face) {
				updateCacheNodeVisibility((Face) source);
			} else if (source instanceof Vertex) {
				updateVertexVisibility((Vertex) source);
			}
		default:
			break;
		}
	}

	private void updateCacheNodeVisibility(Face face) {
		if (face == null) {
			return;
		}
		Node node = getCache().findCached(face.getId());
		if (node != null) {
			node.setVisible(isFaceVisible(face));
		}
	}

	private void updateVertexVisibility(Vertex vertex) {
		VertexObject vertexObject = (VertexObject) getCache().findCached(vertex.getId());
		if (vertexObject != null) {
			if (vertex.isVisible()) {
				Face parentFace = (Face) vertex.getParent();
				// When the parent face is not visible, the vertex node keeps its current state.
				if (isFaceVisible(parentFace)) {
					// Update point radius
					Bounds bounds = rootFxGroup.getLayoutBounds();
					double maxSize = MathUtils.max(bounds.getWidth(), bounds.getHeight(), bounds.getDepth());
					double radius = MathUtils.keepInBounds(0.2, 0.8, maxSize * 0.005);
					vertexObject.setRadius(radius);
					// Show vertex
					FxUtils.toggleControl(vertexObject, true);
				}
			} else {
				// Hide vertex
				FxUtils.toggleControl(vertexObject, false);
			}
		}
	}

	/**
	 * Highlighting sets the node's visibility from the model, while unhighlighting can only hide
	 * it and never shows it.
	 */
	private void highlightNode(Composite<?> cmp, boolean highlight) {
		if (!isActivated()) {
			return;
		}
		Node node = getCache().findCached(cmp.getId());
		if (node != null) {
			if (highlight) {
				node.setVisible(isVisible(cmp));
			} else {
				if (!isVisible(cmp)) {
					node.setVisible(false);
				}
			}
			if (node instanceof ExtraRenderedObject) {
				if (highlight) {
					((ExtraRenderedObject) node).addRenderMode(RenderMode.HIGHLIGHTED);
				} else {
					((ExtraRenderedObject) node).removeRenderMode(RenderMode.HIGHLIGHTED);
				}
			}
		}
	}

	private boolean isVisible(Composite<?> cmp) {
		// The composite is compared against a list of faces, so only face composites can be
		// excluded by this check.
		return cmp.isVisible() && !uiModel.getHiddenVenueFaces().contains(cmp);
	}

	@Override
	public void clear() {
		// A renderer without a bound shell has nothing to tear down.
		if (rootGroup == null) {
			return;
		}
		rootGroup.removeSubtreeChangedListener(this);
		// removeGroup on the root stops caching the whole tree, and clearCache then drops anything
		// that is left.
		removeGroup(rootGroup);
		getCache().clearCache();
		rootGroup = null;
		rootFxGroup = null;
	}

	@Override
	public void refresh() {
		// Each direct child of the root is rebuilt through updateObject, which removes and re-adds
		// its nodes.
		rootGroup.getChildren().forEach(child -> updateObject(child));
	}

	@Override
	protected boolean isCacheNodeVisible(Node object) {
		// Vertex nodes report their own flag because updateVertexVisibility toggles them directly,
		// while face nodes are recomputed from the model.
		if (object instanceof VertexObject) {
			return object.isVisible();
		} else if (object instanceof FaceObject) {
			FaceObject fxFace = (FaceObject) object;
			return isFaceVisible(fxFace.getModelObject());
		} else {
			return super.isCacheNodeVisible(object);
		}
	}

	private boolean isFaceVisible(Face face) {
		// Activation is checked first, so an inactive renderer treats every face as hidden.
		return isActivated() && face != null && face.isVisible() && !uiModel.getHiddenVenueFaces().contains(face);
	}

	@Override
	protected abstract ObjectsLookupCache getCache();

	private void addObject(AbstractVenueEntity element) {
		if (element instanceof Face) {
			addFace((Face) element);
		} else if (element instanceof Group) {
			addGroup((Group) element);
		}
	}

	private void removeObject(AbstractVenueEntity element) {
		if (element instanceof Face) {
			removeFace((Face) element);
		} else if (element instanceof Group) {
			removeGroup((Group) element);
		}
	}

	private void updateObject(AbstractVenueEntity element) {
		if (element instanceof Face) {
			updateFace((Face) element);
		} else if (element instanceof Group) {
			updateGroup((Group) element);
		} else if (element instanceof Vertex) {
			// A vertex change rebuilds its whole parent face, including all of that face's
			// vertices.
			updateFace((Face) element.getParent());
		}
	}

	private javafx.scene.Group addGroup(Group group) {
		// An existing cached node is reused, so a repeated addGroup walks the children again and
		// reattaches the node.
		javafx.scene.Group newGroup = (javafx.scene.Group) getCache().findCached(group.getId());
		if (newGroup == null) {
			newGroup = new javafx.scene.Group();
			newGroup.setUserData(group);
			getCache().startCaching(group.getId(), newGroup);
		}
		for (AbstractVenueEntity entity : group.getChildren()) {
			if (entity instanceof Face) {
				Face face = (Face) entity;
				addFace(face);
			} else if (entity instanceof Group) {
				Group subgroup = (Group) entity;
				addGroup(subgroup);
			}
		}
		// The node is attached only when the parent's node is cached; the root has no parent and
		// is left unattached.
		Group parentGroup = (Group) group.getParent();
		if (parentGroup != null) {
			javafx.scene.Group parentFxGroup = (javafx.scene.Group) getCache().findCached(parentGroup.getId());
			if (parentFxGroup != null) {
				parentFxGroup.getChildren().add(newGroup);
			}
		}
		return newGroup;
	}

	private void removeGroup(Group modelGroup) {
		javafx.scene.Group groupFxGroup = (javafx.scene.Group) getCache().findCached(modelGroup.getId());
		Group parentGroup = (Group) modelGroup.getParent();
		if (parentGroup != null) {
			javafx.scene.Group parentFxGroup = (javafx.scene.Group) getCache().findCached(parentGroup.getId());
			parentFxGroup.getChildren().remove(groupFxGroup);
			FxUtils.removeChildInFxThread(parentFxGroup, groupFxGroup);
		}
		// Children are removed before this group stops being cached, so that they can still find
		// this group's node.
		for (AbstractVenueEntity child : modelGroup.getChildren()) {
			if (child instanceof Face) {
				removeFace((Face) child);
			} else if (child instanceof Group) {
				removeGroup((Group) child);
			}
		}
		getCache().stopCaching(modelGroup.getId());
	}

	private void updateGroup(Group sourceGroup) {
		removeGroup(sourceGroup);
		addGroup(sourceGroup);
	}

	private void addFace(Face face) {
		// A face that is already cached reuses its node and only gets reattached and given
		// vertices.
		FaceObject fxFace = (FaceObject) getCache().findCached(face.getId());
		if (fxFace == null) {
			if (face instanceof QuadFace) {
				fxFace = uiModelFactory.createFaceObject((QuadFace) face);
			} else {
				fxFace = uiModelFactory.createFaceObject(face);
			}
			// When the factory produces nothing, the face is logged and skipped along with its
			// vertices.
			if (fxFace == null) {
				LOGGER.warn("Error rendering face id {}", face.getId());
				return;
			}
			// Cache new object
			getCache().startCaching(face.getId(), fxFace);
			// Connect model object
			fxFace.connectModelObject();
		}
		Group parentGroup = (Group) face.getParent();
		// This requires the parent group to be cached already, which addGroup ensures by caching
		// itself before recursing.
		javafx.scene.Group parentFxGroup = (javafx.scene.Group) getCache().findCached(parentGroup.getId());
		parentFxGroup.getChildren().add(fxFace);
		// Add vertices
		for (Vertex vertex : face.getChildren()) {
			addVertex(vertex);
		}
	}

	private void removeFace(Face face) {
		// stopCaching returns the removed node; a null result means the face was never rendered,
		// so its vertices are left alone.
		FaceObject fxFace = (FaceObject) getCache().stopCaching(face.getId());
		if (fxFace != null) {
			// Disconnect events
			fxFace.disconnectModelObject();
			Group parent = (Group) face.getParent();
			javafx.scene.Group parentFxGroup = (javafx.scene.Group) getCache().findCached(parent.getId());
			parentFxGroup.getChildren().remove(fxFace);
			// Remove vertices
			for (Vertex vertex : face.getChildren()) {
				removeVertex(vertex);
			}
		}
	}

	private void updateFace(Face modelFace) {
		removeFace(modelFace);
		addFace(modelFace);
	}

	private void addVertex(Vertex vertex) {
		// A new node is always created, so the vertex id is mapped to this fresh node.
		VertexObject vertexObject = uiModelFactory.createVertexObject(vertex);
		getCache().startCaching(vertex.getId(), vertexObject);
		vertexObject.connectModelObject();
		// Vertices start hidden and are shown only by a later visibility event.
		FxUtils.toggleControl(vertexObject, false);
		VertexWrapper wrapper = new VertexWrapper(vertex);
		// Vertex nodes are attached to the containing group's node rather than the face node.
		Group group = wrapper.findContainingGroup();
		javafx.scene.Group parentFxGroup = (javafx.scene.Group) getCache().findCached(group.getId());
		parentFxGroup.getChildren().add(vertexObject);
	}

	private void removeVertex(Vertex vertex) {
		// A vertex that was never cached has no node to remove and is skipped.
		VertexObject vertexObject = (VertexObject) getCache().stopCaching(vertex.getId());
		if (vertexObject == null) {
			return;
		}
		vertexObject.disconnectModelObject();
		VertexWrapper wrapper = new VertexWrapper(vertex);
		Group parentGroup = wrapper.findContainingGroup();
		javafx.scene.Group parentFxGroup = (javafx.scene.Group) getCache().findCached(parentGroup.getId());
		parentFxGroup.getChildren().remove(vertexObject);
	}

}
