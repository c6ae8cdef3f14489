/*
 * Extends the viewer model with a map from each Object3DGroup to its JavaFX Group and an
 * observable flag for whether the SPL color scale is shown.
 */
package com.evberen.d3.ui.base.model;

import com.evberen.common.javafx.components.fxviewer.ViewerModel;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.Group;

public class MainViewerModel extends ViewerModel {

	/**
	 * Starts empty and is handed out as is by getFxGroupsMap, so callers fill and change the live
	 * map.
	 */
	private Map<Object3DGroup, Group> fxGroupsMap;
	private BooleanProperty splColorScaleVisible;

	public MainViewerModel() {
		fxGroupsMap = new HashMap<Object3DGroup, Group>();
		splColorScaleVisible = new SimpleBooleanProperty();
	}

	public Map<Object3DGroup, Group> getFxGroupsMap() {
		return fxGroupsMap;
	}

	public BooleanProperty getSplColorScaleVisibleProperty() {
		return splColorScaleVisible;
	}

	public boolean isSplColorScaleVisible() {
		return splColorScaleVisible.get();
	}

	public void setSplColorScaleVisible( boolean visible ) {
		splColorScaleVisible.set( visible );
	}
}
