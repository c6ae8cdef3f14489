package com.evberen.common.javafx.components.fxviewer.services;

/**
 * Base of the services that work on an {@link com.evberen.common.javafx.components.fxviewer.FXViewer}
 * (the application's viewer service extends it with the viewer it serves and its conversions).
 */
public abstract class FXViewerService {
}
