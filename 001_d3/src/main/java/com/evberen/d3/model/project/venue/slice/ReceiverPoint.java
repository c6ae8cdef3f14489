/*
 * A deprecated model of a receiver point: a named object with a 3D position, a coverage zone and a
 * selected flag. Each setter stores the new value, logs it at trace level, and reports the old and
 * new values through the inherited notifySet under one of the public property-name constants. A
 * copy constructor lets callers duplicate a point without sharing its position object.
 */
package com.evberen.d3.model.project.venue.slice;

import com.evberen.common.model.base.NamedMAObject;
import com.evberen.d3.model.project.coverage.Coverage;

import javafx.geometry.Point3D;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @deprecated Scheduled for removal.
 */
@Deprecated(since = "1.1", forRemoval = true)
public class ReceiverPoint extends NamedMAObject {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ReceiverPoint.class);
    
    public static final String PROP_POSITION = "position";

    public static final String PROP_SELECTED = "selected";

    public static final String PROP_ZONE = "zone";
    
    private Coverage.Zone zone;
    
    private Point3D position;

    private boolean selected;
    
    public ReceiverPoint() {
        // The other constructors chain to this one, so every instance logs this trace line.
        LOGGER.trace("Instantiating instance of ReceiverPoint...");
    }
    
    public ReceiverPoint(Point3D position, Coverage.Zone zone) {
        this();
        this.position = position;
        this.zone = zone;
    }
    
    public ReceiverPoint(ReceiverPoint original) {
        this();
        setName(original.getName());
        // The position is rebuilt from its coordinates, and a null position stays null; the zone
        // reference is shared, not copied.
        if (original.position != null) {
            this.position = new Point3D(original.position.getX(),
                    original.position.getY(),
                    original.position.getZ());
        }
        this.zone = original.zone;
        this.selected = original.selected;
    }

    public Coverage.Zone getZone() {
        return zone;
    }

    public void setZone(Coverage.Zone zone) {
        Coverage.Zone oldValue = this.zone;
        this.zone = zone;
        LOGGER.trace("Zone set to {} on {}", zone, this);
        // Notification follows the assignment, so listeners that read the point see the new zone.
        notifySet(PROP_ZONE, oldValue, zone);
    }

    public Point3D getPosition() {
        return position;
    }

    public void setPosition(Point3D position) {
        Point3D oldValue = this.position;
        LOGGER.trace("Position set to {} on {}", position, this);
        this.position = position;
        notifySet(PROP_POSITION, oldValue, position);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        boolean oldValue = this.selected;
        LOGGER.trace("Selected flag set to {} on {}", selected, this);
        this.selected = selected;
        notifySet(PROP_SELECTED, oldValue, selected);
    }

    @Override
    public String toString() {
        return "ReceiverPoint [zone=" + zone + ", " + "position=" + position + "selected=" + selected
                + ", " + "name=" + getName() + "]";
    }

}
