package com.evberen.common.javafx.components.fxviewer; public abstract class FXViewerExtension {}
