package com.evberen.common.javafx.components.fxviewer.handler; public enum EventType {PRIMARY_BUTTON_CLICKED}
