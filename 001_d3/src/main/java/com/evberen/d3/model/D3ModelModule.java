/*
 * Guice module for the model layer that adds no bindings of its own and supplies the model
 * resource bundle under the name Model.
 */
package com.evberen.d3.model;

import com.google.inject.Provides;
import com.evberen.common.model.CommonModelModule;

import java.util.ResourceBundle;

import javax.inject.Named;

public class D3ModelModule extends CommonModelModule {

	@Override
	protected void configure() {
		// Bind classes here
	}

	@Provides
	@Named("Model")
	public ResourceBundle provideActions() {
		return ResourceBundle.getBundle("com/martinaudio/d3/model/Model");
	}
}
