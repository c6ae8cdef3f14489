package com.evberen.common.javafx.components.fxviewer.handler; public abstract class AbstractViewerHandler { public AbstractViewerHandler(EventType... t){} }
