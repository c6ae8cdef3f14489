/*
 * Declares how each part of a position marker is built: the origin marker, plane group and single
 * planes, draggable arrows with their drag lines, rotate controls and drag status discs. Every
 * method except getOriginMarker takes the PositionMarkerConnector that the new part belongs to. A
 * size or radius sets the part's scale, and an axis picks which axis it serves.
 */
package com.evberen.common.ui.components.positionmarker.factories;

import com.evberen.common.ui.components.positionmarker.guides.ArrowDragLine;
import com.evberen.common.ui.components.positionmarker.guides.DragStatusDisc;
import com.evberen.common.ui.components.positionmarker.handles.OriginMarker;
import com.evberen.common.ui.components.positionmarker.handles.arrows.DraggableArrow;
import com.evberen.common.ui.components.positionmarker.handles.planes.Plane;
import com.evberen.common.ui.components.positionmarker.handles.planes.PlaneGroup;
import com.evberen.common.ui.components.positionmarker.handles.rotation.DraggableRotateControl;
import com.evberen.common.ui.components.positionmarker.services.PositionMarkerConnector;

import javafx.geometry.Point3D;
import javafx.scene.transform.Transform;

public interface ComponentFactory{

  OriginMarker getOriginMarker(double radius, Point3D origin);

  PlaneGroup getPlaneGroup(PositionMarkerConnector connector, double size);

  /**
   * The three translate factors, the xAxis and the rotateAngle together place and orient one plane
   * of the group.
   */
  Plane getPlane(PositionMarkerConnector connector,
                 double size,
                 double translateXFactor,
                 double translateYFactor,
                 double translateZFactor,
                 Point3D xAxis,
                 double rotateAngle);

  /**
   * The transforms are varargs, so callers may pass none, one or several to be applied to the
   * arrow's geometry.
   */
  DraggableArrow getDraggableArrow(PositionMarkerConnector connector, double size, Point3D axis, Transform... transforms);

  ArrowDragLine getArrowDragLine(PositionMarkerConnector connector, double size, Point3D axis);

  DraggableRotateControl getDraggableRotateControl(PositionMarkerConnector connector, double size, Point3D axis, Transform... transforms);

  /**
   * The origin and the trailing transforms position the disc, while the radius sets the size of
   * its circle.
   */
  DragStatusDisc getDragStatusDisc(PositionMarkerConnector connector, double radius, Point3D axis, Point3D origin, Transform... transforms);
}
