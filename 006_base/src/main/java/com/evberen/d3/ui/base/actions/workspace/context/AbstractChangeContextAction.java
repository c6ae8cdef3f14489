package com.evberen.d3.ui.base.actions.workspace.context;

import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.model.UIContext;
import com.evberen.d3.ui.base.model.UIModel;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the base class of my Change Context Actions.
 *
 */
public abstract class AbstractChangeContextAction extends AbstractD3Action {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractChangeContextAction.class);

    @Inject
    protected UIModel uiModel;
    private UIContext context;

    @Inject
    public AbstractChangeContextAction(String actionId) {
        super(actionId);
    }

    @Override
    public void configure() {
        super.configure();

        // Stack the icon above the text label and use that as the graphic
        Label text = new Label(getText());
        // The label is built from the text before it is cleared, so it must come first; clearing
        // the text keeps the title from showing twice beside the stacked graphic.
        Node graphic = getGraphic();
        VBox tabGraphic = new VBox(graphic, text);
        setText("");
        setGraphic(tabGraphic);

        // getText() is already empty here, so the logged text is always blank.
        LOGGER.debug("Action {} configured with actionID={}, text={}, graphic={}", this, getActionId(), getText(), getGraphic());
    }

    /**
     * @param context Context to change to when performing the action.
     */
    public void setContext(UIContext context) {
        this.context = context;
    }

    @Override
    public void performAction() {
        // Without a context set, performing the action does nothing.
        if (context != null) {
            uiModel.setContext(context);
        }
    }

}
