/*
 * Guice module that binds nothing in configure and supplies one shared IdGenerator per injector
 * through a singleton provider method.
 */
package com.evberen.common.model;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.evberen.common.utils.IdGenerator;

public class CommonModelModule  extends AbstractModule {
	
	@Override
 	protected void configure() {
	}
	
	@Provides
	@Singleton
	public IdGenerator provideIdGenerator() {
		return new IdGenerator();
	}

}
