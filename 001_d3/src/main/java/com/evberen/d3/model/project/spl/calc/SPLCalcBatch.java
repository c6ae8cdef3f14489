/*
 * Holds one batch of receiver points and the acoustic results computed for them, so that a
 * calculation can fill in and reuse results step by step. Receiver points are added first. The
 * complex pressure, the filtered pressure and the filtered pressure with input EQ are then stored
 * per speaker setup, keyed by the setup's long id. The combined complex pressure sum and the final
 * SPL array belong to the batch as a whole. Each result has a has/get/set/clear group, so callers
 * can test for a cached value before they recompute it.
 */
package com.evberen.d3.model.project.spl.calc;

import com.evberen.common.utils.math.ComplexMatrix;
import com.evberen.common.utils.math.ComplexSpacialArray;
import com.evberen.d3.model.project.spl.ReceiverPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SPLCalcBatch {

	public enum State {
		INITIAL,
		COMPUTED
	}

	/**
	 * Each constructor call takes the next counter value, so batches get ids 0, 1, 2 and so on in
	 * creation order.
	 */
	private static int ID_COUNTER = 0;
	
	private final int id;
	/**
	 * Callers move the state with setState; nothing in this class changes it after the
	 * constructor.
	 */
	private State state;
	private List<ReceiverPoint> receiverPoints;
	/**
	 * A plain HashMap that getRecPointsVisibilityPerSetup hands out directly, so callers fill and
	 * read it in place.
	 */
	private Map<Long, float[][]> recPointsVisibilityPerSetup;
	/**
	 * The per-setup result maps are ConcurrentHashMaps, so different threads can store results for
	 * different setups at once; putting a null value into them throws a NullPointerException.
	 */
	private Map<Long, ComplexSpacialArray> cmplxPressure;
	private Map<Long, ComplexSpacialArray> filteredCmplxPressure;
	private Map<Long, ComplexMatrix> filteredCmplxPressureWithInputEq;
	/**
	 * Null means no SPL has been stored yet, and hasSpl and clearSpl rely on that.
	 */
	private float[] spl;
	/**
	 * Null means there is no sum yet; hasComplexPressureSum tests exactly this.
	 */
	private ComplexMatrix cmplxPressureSum;
	
	public SPLCalcBatch() {
		this.id = ID_COUNTER++;
		this.state = State.INITIAL;
		this.receiverPoints = new ArrayList<>(100);
		this.recPointsVisibilityPerSetup = new HashMap<>();
		this.cmplxPressure = new ConcurrentHashMap<>();
		this.filteredCmplxPressure = new ConcurrentHashMap<>();
		this.filteredCmplxPressureWithInputEq = new ConcurrentHashMap<>();
	}

	public int getId() {
		return id;
	}
	
	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public List<ReceiverPoint> getReceiverPoints() {
		// A read-only live view: points added later through addReceiverPoint show up in it, but
		// callers cannot change the list through it.
		return Collections.unmodifiableList(receiverPoints);
	}

	public void addReceiverPoint(ReceiverPoint receiverPoint) {
		this.receiverPoints.add(receiverPoint);
	}
	
	public void addReceiverPoints(List<ReceiverPoint> receiverPoints) {
		this.receiverPoints.addAll(receiverPoints);
	}

	public double[][] getReceiverPointsAsDoubleArray() {
		if (this.receiverPoints == null) {
			return null;
		}
		// One coordinate row per receiver point, in the order the points were added.
		return this.receiverPoints.stream().map(ReceiverPoint::getCoords).toArray(double[][]::new);
	}
	
	public int getReceiverPointCount() {
		return this.receiverPoints.size();
	}

	/**
	 * Tests key presence rather than the value, which is enough because these maps cannot hold
	 * null values.
	 */
	public boolean hasComplexPressure(long speakerSetupId) {
		return this.cmplxPressure.containsKey(speakerSetupId);
	}

	public ComplexSpacialArray getComplexPressure(long speakerSetupId) {
		return this.cmplxPressure.get(speakerSetupId);
	}

	public void setComplexPressure(long speakerSetupId, ComplexSpacialArray cmplxPressure) {
		this.cmplxPressure.put(speakerSetupId, cmplxPressure);
	}
	
	public void clearComplexPressure(long speakerSetupId) {
		this.cmplxPressure.remove(speakerSetupId);
	}

	public void clearComplexPressure() {
		this.cmplxPressure.clear();
	}

	public boolean hasFilteredComplexPressure(long speakerSetupId) {
		return this.filteredCmplxPressure.containsKey(speakerSetupId);
	}

	public ComplexSpacialArray getFilteredComplexPressure(long speakerSetupId) {
		return this.filteredCmplxPressure.get(speakerSetupId);
	}

	public void setFilteredComplexPressure(long speakerSetupId, ComplexSpacialArray cmplxPressure) {
		this.filteredCmplxPressure.put(speakerSetupId, cmplxPressure);
	}

	public void clearFilteredComplexPressure(long speakerSetupId) {
		this.filteredCmplxPressure.remove(speakerSetupId);
	}
	
	public void clearFilteredComplexPressure() {
		this.filteredCmplxPressure.clear();
	}
	
	public boolean hasFilteredComplexPressureWithInputEq(long speakerSetupId) {
		return this.filteredCmplxPressureWithInputEq.containsKey(speakerSetupId);
	}
	
	public ComplexMatrix getFilteredComplexPressureWithInputEq(long speakerSetupId) {
		return this.filteredCmplxPressureWithInputEq.get(speakerSetupId);
	}
	
	public void setFilteredComplexPressureWithInputEq(long speakerSetupId, ComplexMatrix cmplxPressure) {
		this.filteredCmplxPressureWithInputEq.put(speakerSetupId, cmplxPressure);
	}
	
	/**
	 * Removes only the input-EQ result for one setup and leaves the raw and filtered pressure maps
	 * alone.
	 */
	public void clearFilteredComplexPressureWithInput(long speakerSetupId) {
		this.filteredCmplxPressureWithInputEq.remove(speakerSetupId);
	}
	
	public void clearFilteredComplexPressureWithInputEq() {
		this.filteredCmplxPressureWithInputEq.clear();
	}

	public boolean hasComplexPressureSum() {
		return this.cmplxPressureSum != null;
	}
	
	public ComplexMatrix getComplexPressureSum() {
		return this.cmplxPressureSum;
	}

	public void setComplexPressureSum(ComplexMatrix cmplxPressureSum) {
		this.cmplxPressureSum = cmplxPressureSum;
	}

	public void clearComplexPressureSum() {
		this.cmplxPressureSum = null;
	}

	public boolean hasSpl() {
		return this.spl != null;
	}
	
	public float[] getSpl() {
		return this.spl;
	}

	public void setSpl(float[] spl) {
		this.spl = spl;
	}
	
	public void clearSpl() {
		this.spl = null;
	}
	
	public Map<Long, float[][]> getRecPointsVisibilityPerSetup() {
		return recPointsVisibilityPerSetup;
	}

}
