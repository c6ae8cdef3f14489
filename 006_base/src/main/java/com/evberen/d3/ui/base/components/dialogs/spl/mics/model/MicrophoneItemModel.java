/*
 * Item model for one microphone. It adds a number, a relative-mode flag, an x/y/z position, a
 * venue face, an SPL-available flag and a frequency-response list to the shared item state. The
 * ReceiverPoint constructor copies the point's values into these properties once, so later changes
 * to the point do not reach this model. The frequency-response list, however, is shared with the
 * point by reference. Coordinates can also be read as text through the shared per-thread
 * formatter.
 */
package com.evberen.d3.ui.base.components.dialogs.spl.mics.model;

import com.evberen.common.utils.math.datasets.ComplexDataSet;
import com.evberen.d3.model.project.venue.shell.Face;

import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

public class MicrophoneItemModel extends AbstractItemModel {

	private final LongProperty micNumber = new SimpleLongProperty();
	private final BooleanProperty relativeMode = new SimpleBooleanProperty();

	private final DoubleProperty x = new SimpleDoubleProperty();
	private final DoubleProperty y = new SimpleDoubleProperty();
	private final DoubleProperty z = new SimpleDoubleProperty();
	private final ObjectProperty<Face> venueFace = new SimpleObjectProperty<>();
	private final BooleanProperty splAvailable = new SimpleBooleanProperty();

	/**
	 * Starts as a SimpleListProperty with no backing list; the ReceiverPoint constructor and
	 * setFreqResp replace this reference.
	 */
	private ObservableList<ComplexDataSet> freqResp = new SimpleListProperty<>();

	public MicrophoneItemModel() {

	}

	public MicrophoneItemModel(ReceiverPoint receiverPoint) {
		this();
		// The point's entity id becomes the mic number.
		setMicNumber(receiverPoint.getId());
		setName(receiverPoint.getName());
		x.set(receiverPoint.getX());
		y.set(receiverPoint.getY());
		z.set(receiverPoint.getZ());
		setVenueFace(receiverPoint.getVenueFace());
		// The point's SPL is a float property, so this is never null; a nonzero value also
		// triggers the listener that rewrites the SPL text.
		setTotalSpl(receiverPoint.getTotalSpl());
		// This takes the point's own list rather than a copy, so changes made to its contents
		// through either object are seen by both.
		this.freqResp = receiverPoint.getFreqResp();
		// splAvailable is set only when the point has a non-empty list, and is never
		// cleared here.
		if (this.freqResp != null && !this.freqResp.isEmpty()) {
			splAvailable.set(true);
		}
	}

	public LongProperty micNumberProperty() {
		return micNumber;
	}

	public long getMicNumber() {
		return micNumber.get();
	}

	public void setMicNumber(long micNumber) {
		this.micNumber.set(micNumber);
	}

	public BooleanProperty relativeModeProperty() {
		return relativeMode;
	}

	public Boolean isRelativeMode() {
		return relativeMode.get();
	}

	public void setRelativeMode(Boolean relativeMode) {
		this.relativeMode.set(relativeMode);
	}

	/**
	 * Builds a new property on every call that holds the current x as text; it is not updated when
	 * x changes later, so callers must call again to get fresh text.
	 */
	public StringProperty xTextProperty() {
		StringProperty xTextProperty = new SimpleStringProperty();
		xTextProperty.set(getXString());
		return xTextProperty;
	}

	/**
	 * Uses the shared per-thread formatter; for example, 2.34567 becomes "2.346" with the default
	 * three fraction digits.
	 */
	public String getXString() {
		return decimalFormatter.get().format(x.doubleValue());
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

	public StringProperty yTextProperty() {
		StringProperty yTextProperty = new SimpleStringProperty();
		yTextProperty.set(getYString());
		return yTextProperty;
	}

	public String getYString() {
		return decimalFormatter.get().format(y.doubleValue());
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

	public StringProperty zTextProperty() {
		StringProperty zTextProperty = new SimpleStringProperty();
		zTextProperty.set(getZString());
		return zTextProperty;
	}

	public String getZString() {
		return decimalFormatter.get().format(z.doubleValue());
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

	public ObjectProperty<Face> venueFaceProperty() {
		return venueFace;
	}

	public Face getVenueFace() {
		return venueFace.get();
	}

	public void setVenueFace(Face face) {
		this.venueFace.set(face);
	}

	public BooleanProperty splAvailableProperty() {
		return splAvailable;
	}

	public Boolean getSplAvailable() {
		return splAvailable.get();
	}

	/**
	 * This setter does not touch freqResp, and setFreqResp does not touch this flag, so callers
	 * keep the two in step themselves.
	 */
	public void setSplAvailable(Boolean splAvailable) {
		this.splAvailable.set(splAvailable);
	}

	/**
	 * Returns the stored list itself, typed only as List, or null if null was set.
	 */
	public List<ComplexDataSet> getFreqResp() {
		return freqResp;
	}

	public void setFreqResp(ObservableList<ComplexDataSet> freqResp) {
		this.freqResp = freqResp;
	}

	/**
	 * Own fields print through the properties' toString, while inherited state is read through
	 * getters because those fields are private to the base class.
	 */
	@Override
	public String toString() {
		return "MicrophoneItemModel [micNumber=" + micNumber
				+ ", relativeMode=" + relativeMode + ", x=" + x + ", y=" + y
				+ ", z=" + z + ", venueFace=" + venueFace + ", splAvailable="
				+ splAvailable + ", freqResp=" + freqResp
				+ ", getItemStyleAttributes()=" + getItemStyleAttributes()
				+ ", isOn()=" + isOn() + ", getTotalSplString()="
				+ getTotalSplString() + ", getName()=" + getName() + "]";
	}

}
