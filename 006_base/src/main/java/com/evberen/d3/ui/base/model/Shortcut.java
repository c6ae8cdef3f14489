/*
 * Ties one keyboard shortcut, stored as a string in Config under its config id, to an optional
 * action's accelerator. The key is read from Config on construction, and every later change to the
 * key property is written back to Config and re-applied to the action. setAction applies the
 * current key at once, so the action and the key may be set in either order.
 */
package com.evberen.d3.ui.base.model;

import com.evberen.common.config.Config;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.input.KeyCombination;

public class Shortcut {

	public enum ShortcutType {
		SYSTEM, USER
	}

	private final StringProperty key;
	private final String preferenceId;
	private final String description;
	private final String category;
	private final int order;
	private final ShortcutType type;
	private AbstractD3Action action;

	public Shortcut( Config config, String configId, ShortcutType type, String description, String category, int order ) {
		this.preferenceId = configId;
		this.type = type;
		this.description = description;
		this.category = category;
		this.order = order;
		this.key = new SimpleStringProperty( config.getProperty( configId ) );
		// Runs only when the new string differs from the old one, so saving and re-parsing happen
		// once per real edit.
		this.key.addListener( ( observable, oldKey, newKey ) -> {
			config.setProperty( configId, newKey );
			updateActionAccelerator();
		} );
	}

	public void setAction( AbstractD3Action action ) {
		this.action = action;
		updateActionAccelerator();
	}

	public AbstractD3Action getAction() {
		return action;
	}

	/**
	 * Parses the key text with KeyCombination.keyCombination on every update; with no action set
	 * nothing is parsed.
	 */
	private void updateActionAccelerator() {
		if ( action != null ) {
			action.setAccelerator( KeyCombination.keyCombination( getKey() ) );
		}
	}

	public String getPreferenceId() {
		return preferenceId;
	}

	public String getDescription() {
		return description;
	}

	public StringProperty keyProperty() {
		return key;
	}

	public String getKey() {
		return key.get();
	}

	public void setKey( String key ) {
		this.key.set( key );
	}

	public ShortcutType getType() {
		return type;
	}

	public String getCategory() {
		return category;
	}

	public int getOrder() {
		return order;
	}
}
