package com.evberen.common.javafx.components.fxviewer.handler; public class ViewerEvent {}
