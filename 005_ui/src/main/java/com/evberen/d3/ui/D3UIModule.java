package com.evberen.d3.ui;

import com.google.inject.AbstractModule;

/**
 * Guice module for the UI; it declares no bindings, so injection relies on just-in-time bindings.
 */
public class D3UIModule extends AbstractModule {

	@Override
	protected void configure() {
		// Place here any bindings that Guice should use
		super.configure();
	}
}
