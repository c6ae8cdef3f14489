/*
 * Guice module whose only contribution is a provider method that hands out
 * PositionMarkerUIService.getInstance() under singleton scope.
 */
package com.evberen.common.ui;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.evberen.common.ui.components.positionmarker.services.PositionMarkerUIService;

public class CommonUIModule extends AbstractModule {

  @Override
  protected void configure() {
    // No bindings are added here; the provider method below supplies the only one.
    super.configure();
  }

  @Singleton
  @Provides
  public PositionMarkerUIService providePositionMarkerUIService() {
    return PositionMarkerUIService.getInstance();
  }
}
