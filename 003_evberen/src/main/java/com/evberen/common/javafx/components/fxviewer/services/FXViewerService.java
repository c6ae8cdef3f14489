package com.evberen.common.javafx.components.fxviewer.services; public class FXViewerService {}
