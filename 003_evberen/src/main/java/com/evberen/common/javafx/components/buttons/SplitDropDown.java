package com.evberen.common.javafx.components.buttons;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitMenuButton;

/**
 * Split menu button over a list of check items (e.g. view options). The arrow opens the list; the button
 * switches all items off, remembering which were on, and a second press switches those on again. The icon
 * shows the activated glyph while any item is on and the deactivated glyph otherwise.
 */
public class SplitDropDown extends SplitMenuButton {

	private final ObjectProperty<Node> activatedGlyph = new SimpleObjectProperty<>(this, "activatedGlyph");
	private final ObjectProperty<Node> deactivatedGlyph = new SimpleObjectProperty<>(this, "deactivatedGlyph");
	private final List<CheckMenuItem> remembered = new ArrayList<>();

	public SplitDropDown() {
		getStyleClass().add("split-drop-down");
		setOnAction(e -> toggleAll());
		activatedGlyph.addListener((obs, o, n) -> updateGlyph());
		deactivatedGlyph.addListener((obs, o, n) -> updateGlyph());
		// Each added check item updates the glyph when toggled, and the glyph is recomputed after
		// every list change, so removals count too.
		getItems().addListener((ListChangeListener<MenuItem>) change -> {
			while (change.next()) {
				for (MenuItem item : change.getAddedSubList()) {
					if (item instanceof CheckMenuItem) {
						((CheckMenuItem) item).selectedProperty().addListener((obs, o, n) -> updateGlyph());
					}
				}
			}
			updateGlyph();
		});
	}

	public void setActivatedGlyph(Node glyph) {
		activatedGlyph.set(glyph);
	}

	public Node getActivatedGlyph() {
		return activatedGlyph.get();
	}

	public void setDeactivatedGlyph(Node glyph) {
		deactivatedGlyph.set(glyph);
	}

	public Node getDeactivatedGlyph() {
		return deactivatedGlyph.get();
	}

	/**
	 * True while any check item is on.
	 */
	public boolean isActivated() {
		// Items that are not check items never count.
		return getItems().stream().anyMatch(i -> i instanceof CheckMenuItem && ((CheckMenuItem) i).isSelected());
	}

	/** Switches the selected items off, or switches the remembered ones on again; each item runs its own handler. */
	private void toggleAll() {
		if (isActivated()) {
			// Cleared first so that only the items on at this press are restored later.
			remembered.clear();
			for (MenuItem item : getItems()) {
				if (item instanceof CheckMenuItem && ((CheckMenuItem) item).isSelected()) {
					remembered.add((CheckMenuItem) item);
					item.fire();
				}
			}
		} else {
			for (CheckMenuItem item : remembered) {
				// Items already on again, or no longer in the menu, are skipped.
				if (!item.isSelected() && getItems().contains(item)) {
					item.fire();
				}
			}
			// The remembered set is used once; the next switch-off records a new one.
			remembered.clear();
		}
	}

	private void updateGlyph() {
		// A null glyph leaves the button without a graphic.
		setGraphic(isActivated() ? activatedGlyph.get() : deactivatedGlyph.get());
	}
}
