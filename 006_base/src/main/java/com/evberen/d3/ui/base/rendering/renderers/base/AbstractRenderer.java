package com.evberen.d3.ui.base.rendering.renderers.base;

import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.model.project.utils.wrappers.GroupWrapper;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.model.project.venue.shell.Group;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.model.utils.ObjectsLookupCache;
import com.evberen.d3.ui.base.services.SceneManagerUIService;
import com.evberen.d3.ui.base.services.utils.Fx3DFactoryService;
import com.evberen.d3.ui.base.services.utils.LookupCachesUIService;

import java.util.Collection;

import javafx.scene.Node;

import javax.inject.Inject;

public abstract class AbstractRenderer {

	@Inject
	protected LookupCachesUIService lookupCachesUIService;

	@Inject
	protected Fx3DFactoryService fx3DFactoryService;

	@Inject
	protected UIModel uiModel;

	@Inject
	protected D3UserConfig userConfig;

	@Inject
	protected SceneManagerUIService sceneManagerUIService;

	private String id;
	protected boolean activated;

	public AbstractRenderer(String rendererId) {
		this.id = rendererId;
		activated = true;
	}

	public String getId() {
		return this.id;
	}

	public boolean isActivated() {
		return activated;
	}

	/**
	 * Does nothing when the state is unchanged, so onActivationChanged fires only on a real
	 * toggle. Cache node visibility is updated first, using the new flag, before subclasses are
	 * notified.
	 */
	public final void setActivated(boolean activated) {
		if (this.activated == activated) {
			return;
		}
		this.activated = activated;
		ObjectsLookupCache cache = getCache();
		// A renderer with no cache still gets the onActivationChanged callback.
		if (cache != null) {
			Collection<Node> allObjects = cache.getAllObjects();
			for (Node object : allObjects) {
				object.setVisible(isCacheNodeVisible(object));
			}
		}
		onActivationChanged(activated);
	}

	protected abstract void onActivationChanged(boolean activated);

	/**
	 * When renderer's activation changes, instead of forcibly showing or hiding
	 * all the nodes of the cache, it is possible that just some of them need to
	 * be set visible/invisible, and thus subclasses may override this method.
	 * 
	 * @param node
	 *            a node of the renderer's cache
	 * @return whether the node should be visible; by default the activation
	 *         state
	 */
	protected boolean isCacheNodeVisible(Node node) {
		return activated;
	}

	@Deprecated
	protected Face findFace(Group rootGroup, Node node) {
		ObjectsLookupCache cache = getCache();
		return findFace(cache, rootGroup, node);
	}

	/**
	 * Returns null when the node is not in the cache or no face with that id exists under
	 * rootGroup.
	 */
	@Deprecated
	protected Face findFace(ObjectsLookupCache cache, Group rootGroup, Node node) {
		Long faceId = cache.findFaceId(node);
		if (faceId == null) {
			return null;
		}
		GroupWrapper wrapper = new GroupWrapper(rootGroup);
		Face face = wrapper.findFaceById(faceId);
		if (face != null) {
			return face;
		}
		return null;
	}

	public abstract void setRootObject(Project project);

	public abstract void clear();

	protected abstract ObjectsLookupCache getCache();

	/**
	 * Empty by default; subclasses override when they need to redraw.
	 */
	public void refresh() {

	}

}
