/*
 * A calculator button that requests an SPL recalculation from SplCalculationStateModel.
 * evaluateDisabled disables it while SPL is unavailable or the view is in slice mode. That state
 * is refreshed when the SPL-available indicator changes or when either of two user config
 * properties changes. A listener on the SPL-dirty indicator swaps the "dirty" and "fresh" style
 * classes, so the button shows whether results are stale.
 */
package com.evberen.d3.ui.base.actions.soundpressure;

import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.model.ViewMode;
import com.evberen.d3.ui.base.soundpressure.SoundPressureUIService;
import com.evberen.d3.ui.base.updater.spl.SplCalculationStateModel;

import java.beans.PropertyChangeListener;

import javafx.scene.paint.Color;

import javax.inject.Inject;

import org.controlsfx.glyphfont.FontAwesome;

public class ExecuteSPLCalculationAction extends AbstractD3Action {

    @Inject
    private SoundPressureUIService soundPressureUIService;
    @Inject
    private SplCalculationStateModel splCalculationStateModel;
    @Inject
    private UIModel uiModel;
    @Inject
    private D3UserConfig d3UserConfig;

    private ExecuteSPLCalculationAction.UserConfigChangeHandler userConfigChangeHandler = new ExecuteSPLCalculationAction.UserConfigChangeHandler();

    public ExecuteSPLCalculationAction() {
        super("executesplcalculationaction");
    }

    /**
     * Kept in a field so that one listener instance is registered with the user config. Events are
     * forwarded to the inner handler by property name, old value and new value.
     */
    private PropertyChangeListener userConfigListener = evt -> userConfigChangeHandler.handleUserPropertyChanged(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());

    @Override
    public void configure() {
		super.configure();
        setFontAwesomeIcon(FontAwesome.Glyph.CALCULATOR, Color.BLACK);

        // The button starts styled as dirty, before the dirty listener first reports.
        this.getStyleClass().addAll("spl-button", "dirty");

        // refresh critical dependencies
        uiModel.getIndicators().splAvailableProperty().addListener((observable, oldValue, splAvailable) -> {
            refreshDisabled();
        });

        uiModel.getIndicators().splDirtyProperty().addListener((observable, oldValue, splDirty) -> {
            // apply styling upon dirty status
            if (splDirty) {
                // The guard stops "dirty" from being added twice, and the else branch uses
                // removeAll so that every copy is dropped.
                if (!this.getStyleClass().contains("dirty")) {
                    this.getStyleClass().add("dirty");
                }
                this.getStyleClass().remove("fresh");
            } else {
                this.getStyleClass().add("fresh");
                this.getStyleClass().removeAll("dirty");
            }
        });

        d3UserConfig.addPropertyChangeListener(userConfigListener);

    }

    @Override
    public void performAction() {
        splCalculationStateModel.requestRecalc();
    }

    @Override
    protected boolean evaluateDisabled() {
        return !soundPressureUIService.isSplAvailable() || uiModel.getViewMode() == ViewMode.SLICE;
    }

    private class UserConfigChangeHandler {
        void handleUserPropertyChanged(String propertyName, Object oldVal, Object newVal) {
            switch (propertyName) {
                // Only these two properties affect availability here, and any other property name
                // is ignored.
                case "fast.gpu.spl", "max.gpu.spl.dimensions.product" ->
                    refreshDisabled();
            }
        }
    }
}
