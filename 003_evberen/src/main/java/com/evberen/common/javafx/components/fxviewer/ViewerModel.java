package com.evberen.common.javafx.components.fxviewer;
public class ViewerModel { public enum Projection {PERSPECTIVE, PARALLEL} public enum MouseAction {ORBIT, MOVE} public enum Constraint {LOCK_ORBIT} }
