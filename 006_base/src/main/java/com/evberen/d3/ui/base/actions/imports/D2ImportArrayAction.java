/*
 * Imports one array from a D2 slice. It opens the array import wizard and, on Finish, makes sure a
 * project exists before passing the wizard settings to processSpeakers. Its enabled state is
 * recomputed on every UI context change, and it is disabled in the venue context or while SPL
 * controls are disabled.
 */
package com.evberen.d3.ui.base.actions.imports;

import com.evberen.common.javafx.mafont.MAFont;
import com.evberen.d3.ui.base.components.wizards.imports.d2slices.D2ArrayImportWizard;
import com.evberen.d3.ui.base.model.UIContext;
import com.evberen.d3.ui.base.model.UIModel;

import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableMap;
import javafx.scene.control.ButtonBar;
import javafx.scene.paint.Color;

import javax.inject.Inject;

public class D2ImportArrayAction extends AbstractD2ImportAction {

    @Inject
    protected UIModel uiModel;

    public D2ImportArrayAction() {
        super("d2importarrayaction");
    }

    @Override
    public void configure() {
        super.configure();
        setMAFontIcon(MAFont.Glyph.DISPLAY2_ADD, Color.BLACK);
        setSplInvalidAction(true);
        // Re-runs evaluateDisabled on each context switch, because the venue-context test there
        // depends on the current context.
        uiModel.contextProperty().addListener((ChangeListener<? super UIContext>) (observable, oldValue, newValue) -> {
            refreshDisabled();
        });
    }

    @Override
    public void performAction() {
        D2ArrayImportWizard wizard = injector.getInstance(D2ArrayImportWizard.class);
        wizard.showAndWait().ifPresent(result -> {
            // Any other closing button, or an empty result, imports nothing and creates no
            // project.
            if (result.getButtonData() == ButtonBar.ButtonData.FINISH) {
                if (!projectService.isProjectCreated()) {
                    projectService.createNewProject();
                }
                ObservableMap<String, Object> settings = wizard.getSettings();
                processSpeakers(settings);
            }
        });
    }

    @Override
    protected boolean evaluateDisabled() {
        boolean isDisabled = super.evaluateDisabled();
        return isDisabled
                || uiModel.getIndicators().isSplControlsDisabled()
                || uiModel.getContext() == UIContext.VENUE;
    }

}
