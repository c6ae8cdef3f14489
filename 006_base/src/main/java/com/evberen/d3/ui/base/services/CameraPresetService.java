/*
 * Captures the viewer model's current camera state into a new named CameraPreset: the viewing
 * translation as position, the horizontal and vertical rotation angles, the projection, and the
 * rotation center split into x, y and z.
 */
package com.evberen.d3.ui.base.services;

import com.evberen.common.javafx.components.fxviewer.CameraPreset;
import com.evberen.common.javafx.components.fxviewer.ViewerModel;

import javafx.geometry.Point3D;

public class CameraPresetService {

	public CameraPreset createCameraPreset(ViewerModel viewerModel, String name) {
		double xPos = viewerModel.getViewingTranslate().getX();
		double yPos = viewerModel.getViewingTranslate().getY();
		double zPos = viewerModel.getViewingTranslate().getZ();
		double horAngle = viewerModel.getHorViewingRotate().getAngle();
		double verAngle = viewerModel.getVerViewingRotate().getAngle();
		Point3D rotCenter = viewerModel.getRotationCenter().getPoint();
		ViewerModel.Projection projection = viewerModel.getProjection();
		// Position, angles and rotation center are stored as primitive doubles, so later camera
		// moves do not alter the preset.
		CameraPreset preset = new CameraPreset(name);
		preset.setXPos(xPos);
		preset.setYPos(yPos);
		preset.setZPos(zPos);
		preset.setHorAngle(horAngle);
		preset.setVerAngle(verAngle);
		preset.setProjection(projection);
		preset.setxRotCenter(rotCenter.getX());
		preset.setyRotCenter(rotCenter.getY());
		preset.setzRotCenter(rotCenter.getZ());
		return preset;
	}

}
