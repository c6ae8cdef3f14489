/*
 * Entity for a receiver point: an id from AbstractEntity, a name, a venue face, a position, a
 * total SPL and a frequency-response list. The position is held both as a Point3D and as separate
 * x, y and z properties. setPoint is the only method that writes both forms; setting x, y or z
 * alone leaves point unchanged. Entity-changed listeners are registered through a
 * PropertyListeners helper that is bound to this point. MicrophoneFactory creates and positions
 * these points, and MicrophoneItemModel copies them for display.
 */
package com.evberen.d3.ui.base.components.dialogs.spl.mics.model;

import com.evberen.common.utils.math.datasets.ComplexDataSet;
import com.evberen.d3.model.base.AbstractEntity;
import com.evberen.d3.model.base.MutableEntity;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.base.events.utils.PropertyListeners;
import com.evberen.d3.model.project.venue.shell.Face;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.FloatProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleFloatProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Point3D;

/**
 * This is the SPL analysis receiver point.
 * 
 */
public class ReceiverPoint extends AbstractEntity implements MutableEntity {

	/**
	 * Created with this point as the source of its events.
	 */
	private PropertyListeners propertyListeners = new PropertyListeners(this);

	private final StringProperty name = new SimpleStringProperty();

	private final ObjectProperty<Face> venueFace = new SimpleObjectProperty<>();
	/**
	 * Stays null until setPoint is called; points positioned through the factory's
	 * saveReceiverPoint get x, y and z only, so point can remain null for them.
	 */
	private final ObjectProperty<Point3D> point = new SimpleObjectProperty<>();

	private final DoubleProperty x = new SimpleDoubleProperty();
	private final DoubleProperty y = new SimpleDoubleProperty();
	private final DoubleProperty z = new SimpleDoubleProperty();

	/**
	 * Backed by a primitive float, so getTotalSpl never returns null; it defaults to 0.
	 */
	private final FloatProperty totalSpl = new SimpleFloatProperty();

	/**
	 * Has no backing list until setFreqResp is called; MicrophoneItemModel shares whatever list is
	 * held here.
	 */
	private ObservableList<ComplexDataSet> freqResp = new SimpleListProperty<>();

	public ReceiverPoint(long id) {
		super(id);
	}

	public StringProperty nameProperty() {
		return name;
	}

	public String getName() {
		return name.get();
	}

	public void setName(String name) {
		this.name.set(name);
	}

	public ObjectProperty<Face> venueFaceProperty() {
		return venueFace;
	}

	public Face getVenueFace() {
		return venueFace.get();
	}

	public void setVenueFace(Face face) {
		this.venueFace.set(face);
	}

	public ObjectProperty<Point3D> pointProperty() {
		return point;
	}

	public Point3D getPoint() {
		return point.get();
	}

	public void setPoint(Point3D point) {
		// The Point3D is stored before its coordinates are copied, so a null point is stored and
		// then getX() throws, leaving x, y and z unchanged.
		this.point.set(point);
		this.setX(point.getX());
		this.setY(point.getY());
		this.setZ(point.getZ());
	}

	public DoubleProperty xProperty() {
		return x;
	}

	public double getX() {
		return x.get();
	}

	public void setX(double x) {
		this.x.set(x);
	}

	public DoubleProperty yProperty() {
		return y;
	}

	public double getY() {
		return y.get();
	}

	public void setY(double y) {
		this.y.set(y);
	}

	public DoubleProperty zProperty() {
		return z;
	}

	public double getZ() {
		return z.get();
	}

	public void setZ(double z) {
		this.z.set(z);
	}

	public FloatProperty totalSplProperty() {
		return totalSpl;
	}

	public Float getTotalSpl() {
		return totalSpl.get();
	}

	/**
	 * The argument is unboxed, so null throws NullPointerException.
	 */
	public void setTotalSpl(Float totalSpl) {
		this.totalSpl.set(totalSpl);
	}

	public ObservableList<ComplexDataSet> getFreqResp() {
		return freqResp;
	}

	public void setFreqResp(ObservableList<ComplexDataSet> freqResp) {
		this.freqResp = freqResp;
	}

	@Override
	public void addEntityChangedListener(PropertyChangedListener listener) {
		propertyListeners.addEntityChangedListener(listener);
	}

	@Override
	public void removeEntityChangedListener(PropertyChangedListener listener) {
		propertyListeners.removeEntityChangedListener(listener);
	}

	@Override
	public String toString() {
		// Includes the listener helper and each property's own string form alongside the inherited
		// id.
		return "ReceiverPoint [propertyListeners=" + propertyListeners
				+ ", name=" + name + ", face=" + venueFace + ", point=" + point
				+ ", x=" + x + ", y=" + y + ", z=" + z + ", totalSpl="
				+ totalSpl + ", freqResp=" + freqResp + ", getId()=" + getId()
				+ "]";
	}

}
