/*
 * Builds one instance of each listed renderer through the Guice injector at construction and keeps
 * them by renderer id in the array's order. Callers switch renderers on and off by id.
 * registerRenderers creates the 3D scene groups once and hands the current project to each
 * renderer. clear and refresh are passed on to every renderer in the same order.
 */
package com.evberen.d3.ui.base.rendering;

import com.google.inject.Injector;
import com.evberen.d3.model.services.ProjectModelService;
import com.evberen.d3.ui.base.model.Object3DGroup;
import com.evberen.d3.ui.base.rendering.renderers.CenterOfGravityRenderer;
import com.evberen.d3.ui.base.rendering.renderers.CoverageRenderer;
import com.evberen.d3.ui.base.rendering.renderers.LayerAndOriginRenderer;
import com.evberen.d3.ui.base.rendering.renderers.MainVenueRenderer;
import com.evberen.d3.ui.base.rendering.renderers.MicrophoneRenderer;
import com.evberen.d3.ui.base.rendering.renderers.PositionMarkerRenderer;
import com.evberen.d3.ui.base.rendering.renderers.SPLRenderer;
import com.evberen.d3.ui.base.rendering.renderers.SectionPlaneRenderer;
import com.evberen.d3.ui.base.rendering.renderers.SoundSystemRenderer;
import com.evberen.d3.ui.base.rendering.renderers.SymmetryRenderer;
import com.evberen.d3.ui.base.rendering.renderers.TrimHeightRenderer;
import com.evberen.d3.ui.base.rendering.renderers.base.AbstractRenderer;
import com.evberen.d3.ui.base.services.SceneManagerUIService;
import com.evberen.d3.ui.base.services.utils.Fx3DFactoryService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.Group;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Class controlling rendering and displaying views in 3D scene.
 */
@Singleton
public class RendererManagerService {
	
	/**
	 * This order fixes the map order, and so the order of root assignment, clearing and
	 * refreshing, and the order of the ids that getActiveRenderers returns.
	 */
	private static final Class<? extends AbstractRenderer>[] allRendererClasses = new Class[] {
			MainVenueRenderer.class,
			LayerAndOriginRenderer.class,
			SoundSystemRenderer.class,
			SectionPlaneRenderer.class,
			CenterOfGravityRenderer.class,
			TrimHeightRenderer.class,
			CoverageRenderer.class,
			SPLRenderer.class,
			SymmetryRenderer.class,
			PositionMarkerRenderer.class,
			MicrophoneRenderer.class
	};
	
	/**
	 * Guice injects these fields after the constructor runs, so initRenderers works only from the
	 * injector parameter.
	 */
	@Inject
	private ProjectModelService projectModelService;
	@Inject
	private Fx3DFactoryService factoryService;
	@Inject
	private SceneManagerUIService sceneManagerUIService;
	
	private Map<String, AbstractRenderer> renderersMap = new LinkedHashMap<>();
	
	@Inject
	public RendererManagerService(Injector injector) {
		initRenderers(injector);
	}
	
	public String[] getActiveRenderers() {
		List<String> activeRendererIds = new ArrayList<>();
		for (AbstractRenderer renderer : renderersMap.values()) {
			if (renderer.isActivated()) {
				activeRendererIds.add(renderer.getId());
			}
		}
		return activeRendererIds.toArray(new String[activeRendererIds.size()]);
	}
	
	/**
	 * Renderers whose ids are not in the array are deactivated before the listed ones are
	 * activated. Unknown ids are ignored, and a null array deactivates everything because
	 * ArrayUtils.contains treats it as empty.
	 */
	public void setActiveRenderers(String[] activeRenderers) {
		renderersMap.values().stream()
				.filter(rend -> !ArrayUtils.contains(activeRenderers, rend.getId()))
				.forEach(rend -> rend.setActivated(false));
		renderersMap.values().stream()
				.filter(rend -> ArrayUtils.contains(activeRenderers, rend.getId()))
				.forEach(rend -> rend.setActivated(true));
	}
	
	/**
	 * Unknown ids report false instead of failing.
	 */
	public boolean getRendererActiveStatus(String rendererID) {
		AbstractRenderer renderer = renderersMap.get(rendererID);
		if (renderer != null) {
			return renderer.isActivated();
		}
		return false;
	}
	
	/**
	 * Unknown ids are ignored.
	 */
	public void setRendererActiveStatus(String rendererID, boolean activated) {
		AbstractRenderer renderer = renderersMap.get(rendererID);
		if (renderer != null) {
			renderer.setActivated(activated);
		}
	}
	
	/**
	 * Groups are created only when the scene manager reports none yet, so repeated calls add no
	 * duplicates. Within this method they are created before any renderer receives the project.
	 */
	public void registerRenderers() {
		if (!this.sceneManagerUIService.isGroupsCreated()) {
			init3DSceneGroups();
		}
		for (AbstractRenderer renderer : renderersMap.values()) {
			renderer.setRootObject(projectModelService.getProject());
		}
	}
	
	public void clearRenderers() {
		for (AbstractRenderer renderer : renderersMap.values()) {
			renderer.clear();
		}
	}
	
	public void refreshRenderers() {
		for (AbstractRenderer renderer : renderersMap.values()) {
			renderer.refresh();
		}
	}
	
	/**
	 * Looks the renderer up by this fixed id and does nothing if no renderer has that id or if it
	 * is not an SPLRenderer.
	 */
	public void refreshSplTextures() {
		AbstractRenderer renderer = renderersMap.get("spl-renderer");
		if (renderer instanceof SPLRenderer) {
			((SPLRenderer) renderer).updateSplTextures();
		}
	}
	
	/**
	 * Each group gets a view order value that is passed to the factory. The position markers group
	 * is also flagged in its properties map under the fxviewer.excludeFromFit key.
	 */
	private void init3DSceneGroups() {
		addSceneGroup(Object3DGroup.VENUE_SHELL, 400d);
		addSceneGroup(Object3DGroup.SOUND_SYSTEM, 300d);
		addSceneGroup(Object3DGroup.COVERAGE, 200d);
		addSceneGroup(Object3DGroup.SPL, 100d);
		addSceneGroup(Object3DGroup.SECTION_PLANES, 1d);
		addSceneGroup(Object3DGroup.SYMMETRY_PLANES, 1d);
		addSceneGroup(Object3DGroup.MICROPHONES, 2d);
		Group positionMarkersGroup = addSceneGroup(Object3DGroup.POSITION_MARKERS, 2d);
		positionMarkersGroup.getProperties().put("fxviewer.excludeFromFit", Boolean.TRUE);
	}
	
	/**
	 * The group id is the enum constant's name, for example VENUE_SHELL.
	 */
	private Group addSceneGroup(Object3DGroup objectGroup, double viewOrder) {
		Group fxGroup = factoryService.createEmptyFxGroup(viewOrder);
		fxGroup.setId(objectGroup.name());
		sceneManagerUIService.addFxGroup(objectGroup, fxGroup);
		return fxGroup;
	}
	
	/**
	 * If two renderers share an id, only the later one is kept, and it sits at the earlier one's
	 * position in the map.
	 */
	private void initRenderers(Injector injector) {
		for (Class<? extends AbstractRenderer> rendererClass : allRendererClasses) {
			AbstractRenderer renderer = injector.getInstance(rendererClass);
			renderersMap.put(renderer.getId(), renderer);
		}
	}

}
