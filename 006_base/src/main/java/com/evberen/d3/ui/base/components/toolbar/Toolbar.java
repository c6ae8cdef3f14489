/*
 * Base toolbar that turns registry actions into icon-only buttons laid out in a wrapping row.
 * Subclasses call addActionButton with an action class. The action is fetched through
 * getActionInstance and made into a plain or toggle button. addButton then wires the button's
 * press effect and appends it. Each press runs buttonPressedEffect, which overlays a styled
 * snapshot on the button and fades it out.
 */
package com.evberen.d3.ui.base.components.toolbar;

import com.evberen.common.javafx.utils.CssFxUtils;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.actions.base.ActionsRegistry;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.effect.Blend;
import javafx.scene.effect.BlendMode;
import javafx.scene.effect.ImageInput;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Region;
import javafx.util.Duration;

import javax.inject.Inject;

import org.controlsfx.control.action.ActionUtils;

public abstract class Toolbar extends FlowPane {

	private static final int DEFAULT_HGAP = 6;

	public static enum ButtonsMode {
		BASIC, ALL
	};

	protected ActionsRegistry actionsRegistry;

	@Inject
	public Toolbar(ActionsRegistry actionsRegistry) {

		this.actionsRegistry = actionsRegistry;

		CssFxUtils.loadCssFile(Toolbar.class, this, "Toolbar.css");

		getStyleClass().add("toolbar");

		// The bidirectional binding means setting either width sets both, so the pane never grows
		// wider than its preferred width.
		maxWidthProperty().bindBidirectional(prefWidthProperty());

		setHgap(DEFAULT_HGAP);
	}

	public ActionsRegistry getActionsRegistry() {
		return actionsRegistry;
	}

	protected Button addActionButton(Class<? extends AbstractD3Action> actionClass) {
		AbstractD3Action action = getActionInstance(actionClass);
		// HIDE shows only the action's graphic on the button, not its text.
		Button result = ActionUtils.createButton(action, ActionUtils.ActionTextBehavior.HIDE);
		addButton(result);

		return result;
	}

	/**
	 * Works like the one-argument form, but the toggle button joins toggleGroup, so at most one
	 * button in that group is selected at a time.
	 */
	protected ToggleButton addActionButton(Class<? extends AbstractD3Action> actionClass, ToggleGroup toggleGroup) {
		AbstractD3Action action = getActionInstance(actionClass);
		ToggleButton result = ActionUtils.createToggleButton(action, ActionUtils.ActionTextBehavior.HIDE);
		result.setToggleGroup(toggleGroup);
		addButton(result);
		return result;
	}

	/**
	 * Retrieves the actual action from the registry. Overridable for custom subclass
	 * actions.
	 */
	protected AbstractD3Action getActionInstance(Class<? extends AbstractD3Action> actionClass) {
		return actionsRegistry.getAction(actionClass);
	}

	private void addButton(final ButtonBase button) {
		// Keyboard focus traversal skips every toolbar button.
		button.setFocusTraversable(false);
		// The handler runs on every action event, so each firing of the button restarts the visual
		// feedback.
		button.addEventHandler(ActionEvent.ACTION, event -> buttonPressedEffect(button));
		getChildren().add(button);
	}

	/**
	 * Creates a snapshot image effect on the button when pressed, fading out over time.
	 *
	 * @param button
	 *            The button on which the icon effect is applied.
	 */
	protected void buttonPressedEffect(final ButtonBase button) {
		// The region carries the toolbar's stylesheets and the button-effect class, so CSS decides
		// how the overlay looks.
		Region reg = new Region() {
			{
				getStylesheets().addAll(Toolbar.this.getStylesheets());
				getStyleClass().add("button-effect");
			}
		};
		// Sized to the button's local bounds so the snapshot covers the whole button.
		reg.setPrefSize(button.getBoundsInLocal().getWidth(), button.getBoundsInLocal().getHeight());
		// Gives the region a scene of its own so it can be styled and laid out before the snapshot
		// is taken.
		new Scene(reg);
		WritableImage snapshot = reg.snapshot(null, null);

		final ImageInput imgInput = new ImageInput(snapshot);
		final Blend blend = new Blend();
		// COLOR_BURN darkens the button's own rendering, which is the blend's bottom input, using
		// the snapshot as the top layer.
		blend.setMode(BlendMode.COLOR_BURN);
		blend.setTopInput(imgInput);

		// Fades the blend's opacity from 1.0 to 0.0 over 0.9 seconds.
		Timeline shadowAnimation = new Timeline(
				new KeyFrame(Duration.ZERO, new KeyValue(blend.opacityProperty(), 1.0)),
				new KeyFrame(Duration.seconds(0.9), new KeyValue(blend.opacityProperty(), 0.0)));

		button.setEffect(blend);
		// Once the fade ends, the button is left with no effect.
		shadowAnimation.setOnFinished(evt -> button.setEffect(null));
		shadowAnimation.play();
	}
}
