/*
 * An empty Guice module: every injected type here is resolved through Guice's just-in-time
 * bindings.
 */
package com.evberen.common.sketchup;

import com.google.inject.AbstractModule;

public class SketchupModule extends AbstractModule {

}
