/*
 * Builds the default concrete parts of a position marker, with each get method creating one
 * specific implementation. Every part except the origin marker and the plane group is switched to
 * VisualState.INACTIVE before it is returned, so those parts start in their inactive look. Arrow
 * colour comes from the shared PositionMarkerUIService, keyed by axis. The rotate control and the
 * drag status disc each receive a freshly made sub-factory that supplies their geometry:
 * cylinder-based handles for the control, and a ring of small spheres for the disc.
 */
package com.evberen.common.ui.components.positionmarker.factories;

import com.evberen.common.ui.components.positionmarker.factories.guides.DragStatusDiscFactory;
import com.evberen.common.ui.components.positionmarker.factories.guides.SphericalSmallTicksDragStatusDiscFactory;
import com.evberen.common.ui.components.positionmarker.factories.handles.CylinderBasedDraggableRotateHandleFactory;
import com.evberen.common.ui.components.positionmarker.factories.handles.DraggableRotateHandleFactory;
import com.evberen.common.ui.components.positionmarker.guides.ArrowDragLine;
import com.evberen.common.ui.components.positionmarker.guides.DefaultDragStatusDisc;
import com.evberen.common.ui.components.positionmarker.guides.DragStatusDisc;
import com.evberen.common.ui.components.positionmarker.guides.SmallSphericalArrowDragLine;
import com.evberen.common.ui.components.positionmarker.handles.OriginMarker;
import com.evberen.common.ui.components.positionmarker.handles.VisualState;
import com.evberen.common.ui.components.positionmarker.handles.arrows.DefaultDraggableArrow;
import com.evberen.common.ui.components.positionmarker.handles.arrows.DraggableArrow;
import com.evberen.common.ui.components.positionmarker.handles.meshes.MeshBasedArrow;
import com.evberen.common.ui.components.positionmarker.handles.planes.Plane;
import com.evberen.common.ui.components.positionmarker.handles.planes.PlaneGroup;
import com.evberen.common.ui.components.positionmarker.handles.rotation.DefaultDraggableRotateControl;
import com.evberen.common.ui.components.positionmarker.handles.rotation.DraggableRotateControl;
import com.evberen.common.ui.components.positionmarker.services.PositionMarkerConnector;
import com.evberen.common.ui.components.positionmarker.services.PositionMarkerUIService;

import javafx.geometry.Point3D;
import javafx.scene.paint.Color;
import javafx.scene.transform.Transform;

public class DefaultComponentFactory implements ComponentFactory{

  /**
   * Looked up once in the constructor and used only by getDraggableArrow to pick an arrow's colour
   * from its axis.
   */
  private PositionMarkerUIService service;

  public DefaultComponentFactory(){
    service = PositionMarkerUIService.getInstance();
  }

  @Override
  public OriginMarker getOriginMarker(double radius, Point3D origin){
    return new OriginMarker(radius, origin);
  }

  @Override
  public PlaneGroup getPlaneGroup(PositionMarkerConnector connector, double size){
    // The plane group is handed this factory itself, together with the connector and the size.
    return new PlaneGroup(this, connector, size);
  }

  @Override
  public Plane getPlane(PositionMarkerConnector connector,
                        double size,
                        double translateXFactor,
                        double translateYFactor,
                        double translateZFactor,
                        Point3D xAxis,
                        double rotateAngle){
    Plane plane = new Plane(connector, size, translateXFactor, translateYFactor, translateZFactor, xAxis, rotateAngle);
    plane.setVisualState(VisualState.INACTIVE);
    return plane;
  }

  @Override
  public DraggableArrow getDraggableArrow(
          PositionMarkerConnector connector,
          double size,
          Point3D axis,
          Transform... transforms){
    // The returned object is the DefaultDraggableArrow; the mesh is built separately from the axis
    // colour and the given transforms.
    DraggableArrow arrow = new DefaultDraggableArrow(connector, axis);
    Color colour = service.getAxisColour(axis);
    MeshBasedArrow meshBasedArrow = new MeshBasedArrow(connector, size, colour, transforms);
    // The mesh is not returned, so this setContainer call is the only link made here between the
    // mesh and the arrow.
    meshBasedArrow.setContainer(arrow);
    arrow.setVisualState(VisualState.INACTIVE);
    return arrow;
  }

  @Override
  public ArrowDragLine getArrowDragLine(PositionMarkerConnector connector, double size, Point3D axis){
    SmallSphericalArrowDragLine arrowDragLine = new SmallSphericalArrowDragLine(connector, size, axis);
    arrowDragLine.setVisualState(VisualState.INACTIVE);
    return arrowDragLine;
  }

  @Override
  public DraggableRotateControl getDraggableRotateControl(PositionMarkerConnector connector,
                                                          double size,
                                                          Point3D axis,
                                                          Transform... transforms){
    // The handle sub-factory gets the same connector, size and axis as the control, so the handles
    // share the control's scale and axis.
    DefaultDraggableRotateControl draggableRotateControl
            = new DefaultDraggableRotateControl(getDraggableRotateHandleFactory(connector, size, axis), connector, size, axis, transforms);
    draggableRotateControl.setVisualState(VisualState.INACTIVE);
    return draggableRotateControl;
  }

  @Override
  public DragStatusDisc getDragStatusDisc(PositionMarkerConnector connector, double radius, Point3D axis, Point3D origin, Transform... transforms){
    // The disc constructor takes origin before axis, the reverse of this method's parameters. Its
    // sub-factory gets only the connector, radius and axis, not the origin or the transforms.
    DefaultDragStatusDisc dragStatusDisc = new DefaultDragStatusDisc(getDragStatusDiscFactory(connector, radius, axis), connector, radius, origin, axis, transforms);
    dragStatusDisc.setVisualState(VisualState.INACTIVE);
    return dragStatusDisc;
  }

  /**
   * A new sub-factory is created on each call, so no two discs share one.
   */
  private DragStatusDiscFactory getDragStatusDiscFactory(PositionMarkerConnector connector, double radius, Point3D axis){
    return new SphericalSmallTicksDragStatusDiscFactory(connector, radius, axis);
  }

  /**
   * A new sub-factory is created on each call, so no two rotate controls share one.
   */
  private DraggableRotateHandleFactory getDraggableRotateHandleFactory(PositionMarkerConnector connector, double size, Point3D axis){
    return new CylinderBasedDraggableRotateHandleFactory(connector, size, axis);
  }
}
