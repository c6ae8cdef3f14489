package com.evberen.common.javafx.components.fxviewer; public enum ViewPoint {CENTER}
