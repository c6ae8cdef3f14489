/*
 * Builds the camera and view controls for one EditViewer: view-point buttons, an orbit/move toggle
 * pair and, in ALL mode, a camera-preset button, a visibility drop-down and screenshot buttons,
 * all bound to actions through the inherited ActionsRegistry. The getActionInstance override picks
 * the action behind each button. In GLOBAL scope it is the registry's instance, pointed at this
 * viewer if it is a ViewerAction. In LOCAL scope it is a private copy of each mapped view action,
 * created once per toolbar and cached.
 */
package com.evberen.d3.ui.base.components.d3viewer;

import com.google.inject.Injector;
import com.evberen.common.javafx.components.buttons.SplitDropDown;
import com.evberen.common.javafx.components.fxviewer.CameraPreset;
import com.evberen.common.javafx.components.toggles.PersistToggleGroup;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.actions.base.ActionsRegistry;
import com.evberen.d3.ui.base.actions.camera.OpenCameraToolDialogAction;
import com.evberen.d3.ui.base.actions.screenshots.mainview.MainViewScreenshotClipboardAction;
import com.evberen.d3.ui.base.actions.screenshots.mainview.MainViewScreenshotFileAction;
import com.evberen.d3.ui.base.actions.soundpressure.ToggleSPLMeshVisibilityAction;
import com.evberen.d3.ui.base.actions.soundsystem.speakersetup.ToggleSpeakerGuidelinesAction;
import com.evberen.d3.ui.base.actions.soundsystem.symmetry.ToggleAllSymmetryPlanesAction;
import com.evberen.d3.ui.base.actions.view.MainViewerCameraPresetAction;
import com.evberen.d3.ui.base.actions.view.MainViewerFitViewAction;
import com.evberen.d3.ui.base.actions.view.MainViewerFrontViewAction;
import com.evberen.d3.ui.base.actions.view.MainViewerIsoViewAction;
import com.evberen.d3.ui.base.actions.view.MainViewerMoveAction;
import com.evberen.d3.ui.base.actions.view.MainViewerOrbitAction;
import com.evberen.d3.ui.base.actions.view.MainViewerProjectionAction;
import com.evberen.d3.ui.base.actions.view.MainViewerSideViewAction;
import com.evberen.d3.ui.base.actions.view.MainViewerTopViewAction;
import com.evberen.d3.ui.base.actions.view.Toggle2DLabelSpeakerNamesVisibilityAction;
import com.evberen.d3.ui.base.actions.view.Toggle2DLabelSpeakerTypesVisibilityAction;
import com.evberen.d3.ui.base.actions.view.ToggleAxisVisibilityAction;
import com.evberen.d3.ui.base.actions.view.ToggleMoveToolVisibilityAction;
import com.evberen.d3.ui.base.components.d3viewer.actions.ViewerAction;
import com.evberen.d3.ui.base.components.d3viewer.actions.ViewerFitViewAction;
import com.evberen.d3.ui.base.components.d3viewer.actions.ViewerFrontViewAction;
import com.evberen.d3.ui.base.components.d3viewer.actions.ViewerIsoViewAction;
import com.evberen.d3.ui.base.components.d3viewer.actions.ViewerMoveAction;
import com.evberen.d3.ui.base.components.d3viewer.actions.ViewerOrbitAction;
import com.evberen.d3.ui.base.components.d3viewer.actions.ViewerProjectionAction;
import com.evberen.d3.ui.base.components.d3viewer.actions.ViewerSideViewAction;
import com.evberen.d3.ui.base.components.d3viewer.actions.ViewerTopViewAction;
import com.evberen.d3.ui.base.components.toolbar.Toolbar;
import com.evberen.d3.ui.base.model.UIModel;

import java.util.HashMap;
import java.util.Map;

import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.geometry.Orientation;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.SplitMenuButton;
import javafx.scene.control.ToggleButton;
import javafx.scene.paint.Color;

import javax.inject.Inject;

import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.Glyph;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewToolbar extends Toolbar {

	private static final Logger LOGGER = LoggerFactory.getLogger(ViewToolbar.class);

	/**
	 * GLOBAL retargets the registry's action instances to this viewer; LOCAL gives this toolbar
	 * its own copies of the mapped view actions and leaves the registry's instances alone.
	 */
	public enum ActionScope {
		GLOBAL, LOCAL
	};

	@Inject
	private UIModel uiModel;
	@Inject
	private Injector injector;
	private EditViewer viewer;

	private ActionScope actionScope = ActionScope.GLOBAL;

	/**
	 * Local copies for this toolbar only, keyed by the main-viewer action class they replace, so
	 * each class yields one cached copy that later requests reuse.
	 */
	private final Map<Class<? extends AbstractD3Action>, AbstractD3Action> localActions = new HashMap<>();

	/**
	 * Maps each main-viewer action to its viewer-bound counterpart; a class absent here has no
	 * local copy. Map.of rejects duplicate keys at class load and takes at most ten pairs, so more
	 * entries would need Map.ofEntries.
	 */
	private static final Map<Class<? extends AbstractD3Action>, Class<? extends ViewerAction>> LOCAL_ACTION_CLASSES = Map.of(//
			MainViewerIsoViewAction.class, ViewerIsoViewAction.class, //
			MainViewerFrontViewAction.class, ViewerFrontViewAction.class, //
			MainViewerTopViewAction.class, ViewerTopViewAction.class, //
			MainViewerSideViewAction.class, ViewerSideViewAction.class, //
			MainViewerFitViewAction.class, ViewerFitViewAction.class, //
			MainViewerProjectionAction.class, ViewerProjectionAction.class, //
			MainViewerOrbitAction.class, ViewerOrbitAction.class, //
			MainViewerMoveAction.class, ViewerMoveAction.class //
	);

	@Inject
	public ViewToolbar(ActionsRegistry actionsRegistry) {
		super(actionsRegistry);
		getStyleClass().add("viewtoolbar");
	}

	/**
	 * Adds controls in display order; only ButtonsMode.ALL adds the groups after the second
	 * separator.
	 */
	public void initControls(EditViewer viewer, ButtonsMode buttonsMode, ActionScope actionScope) {
		// Stored before any button is added, because getActionInstance reads both fields.
		this.viewer = viewer;
		this.actionScope = actionScope;

		addActionButton(MainViewerIsoViewAction.class);
		addActionButton(MainViewerFrontViewAction.class);
		addActionButton(MainViewerTopViewAction.class);
		addActionButton(MainViewerSideViewAction.class);
		addActionButton(MainViewerFitViewAction.class);
		addActionButton(MainViewerProjectionAction.class);

		getChildren().add(new Separator(Orientation.VERTICAL));

		// Orbit and Move share one toggle group so a single mouse mode shows as active; Orbit is
		// the one selected at start.
		PersistToggleGroup toggleGroup = new PersistToggleGroup();
		ToggleButton toggleButton = addActionButton(MainViewerOrbitAction.class, toggleGroup);
		toggleButton.setSelected(true);
		addActionButton(MainViewerMoveAction.class, toggleGroup);

		getChildren().add(new Separator(Orientation.VERTICAL));

		if (buttonsMode == ButtonsMode.ALL) {
			initAllButtons();
			getChildren().add(new Separator(Orientation.VERTICAL));
			addActionButton(MainViewScreenshotClipboardAction.class);
			addActionButton(MainViewScreenshotFileAction.class);
		}

	}

	/**
	 * Used only in ALL mode; it reads the injected uiModel and injector, so injection must be
	 * complete first.
	 */
	private void initAllButtons() {

		/*
		 * Camera preset split button
		 */
		SplitMenuButton cameraPresetSplitButton = new SplitMenuButton();
		Glyph cameraIcon = new Glyph("FontAwesome", FontAwesome.Glyph.VIDEO_CAMERA);
		cameraIcon.setColor(Color.rgb(51, 51, 51));
		cameraPresetSplitButton.setGraphic(cameraIcon);

		getChildren().add(cameraPresetSplitButton);

		cameraPresetSplitButton.addEventHandler(ActionEvent.ACTION,
				event -> buttonPressedEffect(cameraPresetSplitButton));

		getActionsRegistry().bindAction(cameraPresetSplitButton, OpenCameraToolDialogAction.class, "");

		// On any change to the preset list the menu is cleared and rebuilt from the whole list, so
		// removed presets drop out and item order follows the list; each preset gets an action
		// from the injector, carrying the preset and its name, bound to its own menu item.
		uiModel.getCameraPresets().addListener((ListChangeListener.Change<? extends CameraPreset> change) -> {
			cameraPresetSplitButton.getItems().clear();
			uiModel.getCameraPresets().forEach(preset -> {
				MenuItem menuItem = new MenuItem(preset.getName());
				MainViewerCameraPresetAction cameraPresetAction = injector
						.getInstance(MainViewerCameraPresetAction.class);
				cameraPresetAction.setText(preset.getName());
				cameraPresetAction.setCameraPreset(preset);
				getActionsRegistry().bindAction(menuItem, cameraPresetAction);
				cameraPresetSplitButton.getItems().add(menuItem);
			});
		});

		/*
		 * View split button with menu items
		 */
		SplitDropDown splitDropDown = new SplitDropDown();
		// Eye while activated, crossed-out eye while deactivated, both at size 20.
		Glyph activatedIcon = new Glyph("FontAwesome", FontAwesome.Glyph.EYE);
		activatedIcon.size(20);
		splitDropDown.setActivatedGlyph(activatedIcon);
		Glyph deactivatedIcon = new Glyph("FontAwesome", FontAwesome.Glyph.EYE_SLASH);
		deactivatedIcon.size(20);
		splitDropDown.setDeactivatedGlyph(deactivatedIcon);
		splitDropDown.setFocusTraversable(false);

		splitDropDown.addEventHandler(ActionEvent.ACTION, event -> buttonPressedEffect(splitDropDown));

		getChildren().add(splitDropDown);

		// Generic arrays cannot be created directly, hence the raw array under an unchecked
		// warning; each class becomes one check item in the drop-down, in this order.
		@SuppressWarnings("unchecked")
		Class<? extends AbstractD3Action>[] viewActions = new Class[] { ToggleAllSymmetryPlanesAction.class,
				ToggleSpeakerGuidelinesAction.class, ToggleAxisVisibilityAction.class,
				Toggle2DLabelSpeakerTypesVisibilityAction.class, Toggle2DLabelSpeakerNamesVisibilityAction.class,
				ToggleSPLMeshVisibilityAction.class, ToggleMoveToolVisibilityAction.class };
		for (Class<? extends AbstractD3Action> action : viewActions) {
			CheckMenuItem item = new CheckMenuItem();
			getActionsRegistry().bindAction(item, action);
			splitDropDown.getItems().add(item);
		}
	}

	/**
	 * Example in LOCAL scope: MainViewerOrbitAction maps to ViewerOrbitAction, so a private copy
	 * bound to this viewer is returned without asking the registry. An unmapped class, or a copy
	 * that failed to build, falls through to the registry instance.
	 */
	@Override
	protected AbstractD3Action getActionInstance(Class<? extends AbstractD3Action> actionClass) {
		if (actionScope == ActionScope.LOCAL) {
			AbstractD3Action localAction = getLocalActionInstance(actionClass);
			if (localAction != null) {
				return localAction;
			}
		}

		AbstractD3Action action = super.getActionInstance(actionClass);
		// A registry ViewerAction is pointed at this viewer only in GLOBAL scope; in LOCAL scope
		// reaching here means it has no local copy, so its viewer is left unchanged and the gap is
		// logged.
		if (action instanceof ViewerAction va) {
			if (actionScope == ActionScope.LOCAL) {
				LOGGER.error("No local equivalent of {} - leaving it bound to the main viewer", actionClass.getName());
			} else {
				va.setViewer(viewer);
			}
		}
		return action;
	}

	/**
	 * Returns the cached copy, builds a new one, or returns null when there is no mapping or
	 * construction fails; null makes the caller use the registry instance.
	 */
	private AbstractD3Action getLocalActionInstance(Class<? extends AbstractD3Action> actionClass) {
		AbstractD3Action existing = localActions.get(actionClass);
		if (existing != null) {
			return existing;
		}

		Class<? extends ViewerAction> localActionClass = LOCAL_ACTION_CLASSES.get(actionClass);
		if (localActionClass == null) {
			return null;
		}

		try {
			// The id is the copy's simple class name, e.g. "ViewerOrbitAction", passed through the
			// public String constructor that each mapped class must keep.
			String actionId = localActionClass.getSimpleName();
			ViewerAction localAction = localActionClass.getConstructor(String.class).newInstance(actionId);
			// Members are injected after construction, so these constructors cannot rely on
			// injected fields; the copy is cached only once it is configured as local and attached
			// to the viewer.
			injector.injectMembers(localAction);
			localAction.configureAsLocalAction();
			localAction.setViewer(viewer);
			localActions.put(actionClass, localAction);
			return localAction;
		} catch (ReflectiveOperationException e) {
			LOGGER.error("Cannot create a local instance of {} - falling back to the global action",
					localActionClass.getName(), e);
			return null;
		}
	}
}
