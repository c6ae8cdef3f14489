/*
 * Toggles whether the SPL results mesh renderer is shown. A user on/off flag is kept separate from
 * whether results exist. The selected state is the flag ANDed with "the SPL model has data". The
 * enabled state depends on a created project, the UI context, the view mode and the SPL
 * indicators. attachModel registers listeners on three SPL indicator properties and on the context
 * property so that status is refreshed when they change, and detachModel removes them. Renderer
 * changes are applied only in the Loudspeakers or SPL contexts and are queued onto the FX thread.
 */
package com.evberen.d3.ui.base.actions.soundpressure;

import com.evberen.d3.core.soundpressure.SPLService;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.model.UIContext;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.model.ViewMode;
import com.evberen.d3.ui.base.rendering.RendererManagerService;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ToggleSPLMeshVisibilityAction extends AbstractD3Action {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ToggleSPLMeshVisibilityAction.class);
	
	@Inject private UIModel uiModel;
	@Inject private RendererManagerService rendererManagerService;
	@Inject private SPLService splService;
	
	/**
	 * The user's on/off choice, flipped only by performAction. It is kept while results are
	 * unavailable, so the mesh follows the last choice once results arrive; the selected state is
	 * derived from it rather than stored.
	 */
	private boolean isActivated;
	
	/**
	 * A context change both refreshes status and reapplies the current flag to the renderer, so
	 * entering a relevant context restores the chosen visibility.
	 */
	private final ChangeListener<? super UIContext> uiContextChangeListener = (observable, oldValue, uiContext) -> {
		handleContextChange(uiContext);
	};
	
	/**
	 * Shared by the three SPL indicator properties; it refreshes the enabled and selected state
	 * only and never touches the renderer.
	 */
	private final ChangeListener<? super Boolean> splPropertyListener = (observable, oldValue, newValue) -> {
		refreshStatus();
	};

	public ToggleSPLMeshVisibilityAction() {
		super("togglesplmeshvisibility");
		
		LOGGER.trace(String.format("Instantiating ToggleSPLMeshVisibilityAction..."));
		
		/*
		 * This action will be relevant to a "selected" project model, if available.
		 */
		setProjectDependentAction(true);
		
		/* By default, when the action is created, 
		 * we should show the results.
		 */
		isActivated = true;
		/* The action starts out disabled,
		 * because when the model is initialised
		 * we do not have the simulation results available.
		 */
		setDisabled(true);
		
	}
	
	/**
	 * Enabled state is refreshed before selection. Example: flag true but an empty SPL model gives
	 * unselected, so the toggle never shows as on without results.
	 */
	private void refreshStatus() {
		refreshDisabled();
		setSelected(!splService.getSPLModel().isEmpty() && isActivated);
		LOGGER.trace(String.format("SPL Results available? %s", !splService.getSPLModel().isEmpty()));
	}
	
	private void handleContextChange(UIContext uiContext) {
		refreshStatus();
		setSPLRendererVisibility(uiContext, isActivated);
	}
	
	private void setSPLRendererVisibility(UIContext uiContext, boolean show) {
		// Outside the Loudspeakers and SPL contexts nothing is sent to the renderer manager; the
		// flag is applied later by handleContextChange when a relevant context is entered.
		if (isInRelevantContext(uiContext)) {
			Platform.runLater(()->{
				rendererManagerService.setRendererActiveStatus("spl-renderer", show);
			});
		}
	}

	@Override
	protected boolean evaluateDisabled() {
				
		// Without a created project the action stays disabled, and neither the SPL model nor the
		// indicators are consulted.
		if (!projectModelService.isProjectCreated()) {
			return true;
		}
		
		// Results count as ready only when the model has data and the indicators do not disable
		// the SPL controls.
		boolean splResultsReady = !splService.getSPLModel().isEmpty() 
				&& !uiModel.getIndicators().isSplControlsDisabled();
				
		
		boolean isInSliceView = uiModel.getViewMode()==ViewMode.SLICE;
		
		// Disabled if any one condition holds. Example: SPL context, non-slice view, results
		// present and controls not disabled gives false, so the action is enabled.
		return (
			!isInRelevantContext(uiModel.getContext())
			|| isInSliceView
			|| !splResultsReady
		);
		
	}
	
	private boolean isInRelevantContext(UIContext uiContext) {
		return uiContext==UIContext.LOUDSPEAKERS || uiContext==UIContext.SPL;
	}

	@Override
	public void attachModel() {
		super.attachModel();
		uiModel.getIndicators().splControlsDisabledProperty().addListener(splPropertyListener);
		uiModel.getIndicators().splAvailableProperty().addListener(splPropertyListener);
		uiModel.getIndicators().splDirtyProperty().addListener(splPropertyListener);
		uiModel.contextProperty().addListener(uiContextChangeListener);
	}
	
	@Override
	public void detachModel() {
		super.detachModel();
		uiModel.getIndicators().splControlsDisabledProperty().removeListener(splPropertyListener);
		uiModel.getIndicators().splAvailableProperty().removeListener(splPropertyListener);
		uiModel.getIndicators().splDirtyProperty().removeListener(splPropertyListener);
		uiModel.contextProperty().removeListener(uiContextChangeListener);
	}

	@Override
	public void performAction() {
		LOGGER.trace(String.format("Performing action on ToggleSPLMeshVisibilityAction, this.isSelected()=%s", this.isSelected()));
		// The flag is flipped before refreshing so the selected state reflects the new choice, and
		// only then is it pushed to the renderer.
		isActivated = !isActivated;
		refreshStatus();
		
		setSPLRendererVisibility(uiModel.getContext(), isActivated);
		
	}

}
