/*
 * Builds a ring of tiny spheres that marks out a drag status disc around one rotation axis.
 * getDisc walks the circle in half-degree steps and passes each point on a circle of the given
 * radius to getSphere. getSphere sizes, names, places and styles one sphere. Each sphere is named
 * with its angle as a locale-formatted integer, coloured by axis through the shared UI service,
 * and styled by the Draggable3DPositionMarker tied to the connector.
 */
package com.evberen.common.ui.components.positionmarker.factories.guides;

import com.evberen.common.ui.components.positionmarker.Draggable3DPositionMarker;
import com.evberen.common.ui.components.positionmarker.guides.components.NamedSphere;
import com.evberen.common.ui.components.positionmarker.services.PositionMarkerConnector;
import com.evberen.common.ui.components.positionmarker.services.PositionMarkerUIService;

import java.text.NumberFormat;
import java.util.Locale;

import javafx.geometry.Point3D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.shape.Shape3D;
import javafx.scene.transform.Rotate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SphericalSmallTicksDragStatusDiscFactory implements DragStatusDiscFactory{

  /**
   * Sphere radius is this fraction of the disc radius, so a disc of radius 100 gets spheres of
   * radius 0.6.
   */
  private static final double STATUS_DISC_NODE_SIZE_SCALE_FACTOR = 0.006;

  private static final Logger LOGGER = LoggerFactory.getLogger(SphericalSmallTicksDragStatusDiscFactory.class);

  /**
   * NumberFormat is not thread-safe, so each thread gets its own formatter.
   */
  private static final ThreadLocal<NumberFormat> integerFormatter = new ThreadLocal<NumberFormat>(){
    @Override
    protected NumberFormat initialValue(){
      return NumberFormat.getIntegerInstance(Locale.getDefault());
    }
  };

  private double radius;

  private Point3D axis;

  private PositionMarkerUIService service;

  private PositionMarkerConnector connector;

  public SphericalSmallTicksDragStatusDiscFactory(PositionMarkerConnector connector, double radius, Point3D axis){
    this.radius = radius;
    this.axis = axis;
    this.connector = connector;
    service = PositionMarkerUIService.getInstance();
  }

  private Shape3D getSphere(double firstTranslation, double secondTranslation, double angle){
    final NamedSphere sphere = new NamedSphere(radius * STATUS_DISC_NODE_SIZE_SCALE_FACTOR);
    // The integer formatter rounds half-even, so 12.5 is named 12 and 13.5 is named 14, and
    // neighbouring spheres can share a name.
    String formattedNameValue = integerFormatter.get().format(angle);
    sphere.setName(formattedNameValue);
    Color colour = service.getAxisColour(axis);
    // place the sphere in the plane perpendicular to the rotation axis
    if(axis == Rotate.X_AXIS){
      sphere.setTranslateY(firstTranslation);
      sphere.setTranslateZ(secondTranslation);
    }else if(axis == Rotate.Y_AXIS){
      sphere.setTranslateX(firstTranslation);
      sphere.setTranslateZ(secondTranslation);
    }else if(axis == Rotate.Z_AXIS){
      sphere.setTranslateX(firstTranslation);
      sphere.setTranslateY(secondTranslation);
    }else{
      LOGGER.warn("Unhandled case for axis {}!", axis);
    }
    sphere.setMouseTransparent(true);
    Draggable3DPositionMarker draggablePositionMarker = service.getDraggable3DPositionMarker(connector);
    draggablePositionMarker.styleShape(sphere, colour);
    return sphere;
  }

  @Override
  public Node getDisc(){
    Group disc = new Group();
    // Half-degree steps give 720 spheres per disc, at angles 0 through 359.5.
    for(double degrees = 0; degrees < 360; degrees += 0.5){
      double theta = (degrees * Math.PI) / 180;//converting to radians
      // Sine feeds the first coordinate and cosine the second, so 0 degrees sits at (0, radius).
      // With radius 10, 90 degrees gives x=10 and y≈0.
      double x = Math.sin(theta) * radius;
      double y = Math.cos(theta) * radius;
      LOGGER.trace("Creating sphere on disc's circumference at {} degrees ({} radians); x={}, y={} (radius = {})",
                   degrees, theta, x, y, radius);
      Shape3D sphere = getSphere(x, y, degrees);
      disc.getChildren().add(sphere);
    }
    return disc;
  }
}
