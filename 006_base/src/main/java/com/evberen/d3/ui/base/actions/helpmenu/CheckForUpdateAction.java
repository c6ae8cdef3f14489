package com.evberen.d3.ui.base.actions.helpmenu;

import com.evberen.common.utils.ShellUtils;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.services.D3Install4JService;

import javafx.beans.value.ChangeListener;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;

import javax.inject.Inject;

/**
 * The action is responsible to check if a new update is available.
 */
public class CheckForUpdateAction extends AbstractD3Action {
    /**
     * The installer service used to check for version updates.
     */
    @Inject private D3Install4JService installerService;

    /**
     * Service to access the D3 UI model.
     */
    @Inject private UIModel uiModel;

    /**
     * Construct the action.
     */
    public CheckForUpdateAction() {
        super("checkforupdatesaction");

        /* set acceleration key combination */
        KeyCombination.Modifier[] modifiers = new KeyCombination.Modifier[] { KeyCombination.CONTROL_DOWN };
        // macOS uses Shift+Cmd+U instead of Ctrl+U.
        if (ShellUtils.isMacOS()) {
            modifiers = new KeyCombination.Modifier[] { KeyCombination.SHIFT_DOWN, KeyCombination.META_DOWN };
        }
        // The accelerator is fixed at construction, before configure runs.
        setAccelerator(new KeyCodeCombination(KeyCode.U, modifiers));
    }

    @Override
    public void configure() {
        super.configure();

        /* action is always available */
        setDisabled(false);

        /* action is not dependent on an opened project */
        setProjectDependentAction(false);

        /* listen for changes that indicate there is a new version available */
        ChangeListener listener = (ChangeListener<Boolean>)(observable, oldValue, newValue) -> {
            final String menuText;
            // valueOf on a null new value yields false, so the default text is shown.
            if (Boolean.valueOf(newValue)) {
                menuText = "checkforupdatesaction.availableupdate";
            }
            else {
                menuText = "checkforupdatesaction.text";
            }
            final String updateAvailableText = getActionsBundle().getString(menuText);
            setText(updateAvailableText);
        };
        // Listener is added on each configure call, so configuring twice registers it twice.
        uiModel.getIndicators().updateAvailableProperty().addListener(listener);
    }

    @Override
    public void performAction() {
        installerService.openUpdateDialog();
    }
}
