/*
 * Holds two session-only JavaFX boolean switches, one instance per injector via @Singleton, each
 * exposed as a getter, a setter and an observable property; nothing here loads or saves them, so
 * they start at their defaults.
 */
package com.evberen.d3.core.config;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import javax.inject.Singleton;

@Singleton
public class SessionDebugSettings {
	
	private final BooleanProperty showFactoryVoicing = new SimpleBooleanProperty(false);
	
	public boolean isShowFactoryVoicing()
	{
		return showFactoryVoicing.get();
	}
	
	public void setShowFactoryVoicing(boolean showFactoryVoicing)
	{
		this.showFactoryVoicing.set(showFactoryVoicing);
	}
	
	public BooleanProperty showFactoryVoicingProperty()
	{
		return showFactoryVoicing;
	}
	
	/**
	 * Starts true, unlike showFactoryVoicing.
	 */
	private final BooleanProperty inputEqEnabled = new SimpleBooleanProperty(true);
	
	public boolean isInputEqEnabled()
	{
		return inputEqEnabled.get();
	}
	
	public void setInputEqEnabled(boolean inputEqEnabled)
	{
		this.inputEqEnabled.set(inputEqEnabled);
	}
	
	public BooleanProperty inputEqEnabledProperty()
	{
		return inputEqEnabled;
	}
}
