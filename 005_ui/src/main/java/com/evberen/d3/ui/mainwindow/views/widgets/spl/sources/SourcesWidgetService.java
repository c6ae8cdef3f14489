/*
 * Carries out the sources widget's row actions on speaker setups and the UI model, and summarises
 * the speaker rows under a tree root. Solo goes through UIModel, while mute, hide and input
 * inversion are written to the SpeakerSetup itself, and only when the value differs. The state
 * queries collect the root's direct SpeakerItem children and reduce one flag per item to a
 * ButtonState of ALL, NONE or INDETERMINATE. Speaker rows get their context menu from
 * SpeakerUIServiceFactory; any other item gets an empty, auto-hiding menu.
 */
package com.evberen.d3.ui.mainwindow.views.widgets.spl.sources;

import com.google.inject.Injector;
import com.evberen.common.javafx.components.tristate.ButtonState;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.ui.base.actions.soundsystem.speakersetup.mute.MuteSelectedDeviceAction;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.services.SelectionUIService;
import com.evberen.d3.ui.base.services.speakersetup.utils.SpeakerUIServiceFactory;
import com.evberen.d3.ui.mainwindow.views.widgets.spl.sources.model.AbstractItemModel;
import com.evberen.d3.ui.mainwindow.views.widgets.spl.sources.model.SpeakerItemModel;
import com.evberen.d3.ui.mainwindow.views.widgets.spl.sources.tree.SpeakerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SourcesWidgetService {
    private static final Logger LOGGER = LoggerFactory.getLogger(SourcesWidgetService.class);

    @Inject
    private Injector injector;
    @Inject
    private SpeakerUIServiceFactory speakerServiceFactory;
    @Inject
    private UIModel uiModel;
    @Inject
    private SelectionUIService selectionUIService;

    /**
     * Only SpeakerItemModel rows get a populated menu; for every other item an empty menu is
     * returned.
     */
    public ContextMenu createContextMenu(Object item, TreeView<AbstractItemModel> treeView) {
        if (item instanceof SpeakerItemModel) {
            SpeakerItemModel speakerItemModel = (SpeakerItemModel) item;
            SpeakerSetup speakerSetup = speakerItemModel.getSetup();
            return speakerServiceFactory.createDeviceContextMenu(speakerSetup);
        }
        ContextMenu contextMenu = new ContextMenu();
        contextMenu.setAutoHide(true);
        return contextMenu;
    }

    /**
     * soloExclusively is used only when soloing; unsoloing ignores it.
     */
    public void soloItem(SpeakerSetup setup, boolean solo, boolean soloExclusively) {
        LOGGER.trace(String.format("Ready to %s in UIModel: setup=%s", (solo ? "solo" : "unsolo"), setup));
        if (solo) {
            uiModel.soloSetup(setup, soloExclusively);
            LOGGER.trace(String.format("Soloed %s", setup));
        } else {
            uiModel.unSoloSetup(setup);
            LOGGER.trace(String.format("Unsoloed %s", setup));
        }
        LOGGER.trace(String.format("%s in UIModel complete: setup=%s", (solo ? "Solo" : "Unsolo"), setup));
    }
    
    public boolean isSoloed(SpeakerSetup speakerSetup) {
        return uiModel.isSoloedSetup(speakerSetup);
    }

    /**
     * When the mute flag changes, a MuteSelectedDeviceAction is fetched from the injector on each
     * call and its unsoloItem is called with the setup and the new flag. An unchanged flag does
     * nothing.
     */
    public void muteItem(SpeakerSetup setup, boolean muted) {
        if (setup.isMuted() != muted) {
            setup.setMuted(muted);
            MuteSelectedDeviceAction action = injector.getInstance(MuteSelectedDeviceAction.class);
            action.unsoloItem(setup, muted);
            LOGGER.trace(String.format("%s speaker setup %s", muted ? "Muted" : "Unmuted", setup));
        }
    }

    /**
     * Writes the disabled flag only when it differs from the requested hidden state.
     */
    public void hideItem(SpeakerSetup setup, boolean hidden) {
        if (setup.isDisabled() != hidden) {
            setup.setDisabled(hidden);
        }
    }

    public void inverseItem(SpeakerSetup setup, boolean inverted) {
        if (setup.isInputInverted() != inverted) {
            setup.setInputInverted(inverted);
        }
    }

    public ButtonState getSpeakerItemsMuteState(TreeItem<AbstractItemModel> root) {
        return getSpeakerItemsState(root, (item) -> item.getModel().isMuted());
    }

    public ButtonState getSpeakerItemsSoloState(TreeItem<AbstractItemModel> root) {
        return getSpeakerItemsState(root, (item) -> item.getModel().isSolo());
    }

    public ButtonState getSpeakerItemsSoloDisabledState(TreeItem<AbstractItemModel> root) {
        return getSpeakerItemsState(root, (item) -> item.getModel().isSoloDisabled());
    }

    public ButtonState getSpeakerItemsInverseState(TreeItem<AbstractItemModel> root) {
        return getSpeakerItemsState(root, (item) -> item.getModel().isInverted());
    }

    public ButtonState getSpeakerItemsHideState(TreeItem<AbstractItemModel> root) {
        return getSpeakerItemsState(root, (item) -> item.getModel().isHidden());
    }

    /**
     * With no speaker rows the result is NONE, the same as when no row passes. The loop stops once
     * both a passing and a failing row are seen; for flags true, false, true it stops at the
     * second row and returns INDETERMINATE.
     */
    private ButtonState getSpeakerItemsState(TreeItem<AbstractItemModel> root, Predicate<SpeakerItem> predicate) {
        List<SpeakerItem> items = getSpeakerItems(root);
        if (items.isEmpty()) {
            return ButtonState.NONE;
        }
        boolean allPassed = true;
        boolean nonePassed = true;
        for (SpeakerItem item : items) {
            boolean passed = predicate.test(item);
            if (passed)
                nonePassed = false;
            else
                allPassed = false;
            if (!nonePassed && !allPassed)
                break;
        }
        if (allPassed)
            return ButtonState.ALL;
        if (nonePassed)
            return ButtonState.NONE;
        return ButtonState.INDETERMINATE;
    }

    /**
     * Picks the row with the largest meter level minus meter limit, and the earlier row wins a
     * tie. For (level, limit) pairs (-3, 0) and (2, 0) the overheads are -3 and 2, so the second
     * row is returned. With no speaker rows the result is null.
     */
    public SpeakerItem getFirstToLimitSpeakerItem(TreeItem<AbstractItemModel> root) {
        List<SpeakerItem> items = getSpeakerItems(root);
        if (items.isEmpty())
            return null;
        SpeakerItem result = items.get(0);
        for (int i = 1; i < items.size(); i++) {
            double overhead1 = items.get(i).getModel().getMeterLevel() - items.get(i).getModel().getMeterLimit();
            double overhead2 = result.getModel().getMeterLevel() - result.getModel().getMeterLimit();
            if (overhead1 > overhead2) {
                result = items.get(i);
            }
        }
        return result;
    }

    /**
     * Only direct children of root are visited, in tree order; grandchildren and items that are
     * not SpeakerItem are skipped.
     */
    public List<SpeakerItem> getSpeakerItems(TreeItem<AbstractItemModel> root) {
        List<SpeakerItem> speakerItems = new ArrayList<>();
        for (TreeItem<AbstractItemModel> item : root.getChildren()) {
            if (item instanceof SpeakerItem) {
                speakerItems.add((SpeakerItem) item);
            }
        }
        return speakerItems;
    }

    /**
     * The setup is selected first and then set as the filter EQ target.
     */
    public void displayFilterEQ(SpeakerSetup setup) {
        selectionUIService.select(setup);
        uiModel.filterEqTargetProperty().set(setup);
    }

}
