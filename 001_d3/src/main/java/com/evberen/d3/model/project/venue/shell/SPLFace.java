package com.evberen.d3.model.project.venue.shell;

import com.evberen.common.utils.math.ComplexMatrix;
import com.evberen.d3.model.base.AbstractEntity;
import com.evberen.d3.model.project.spl.ReceiverPoint;

import java.util.List;
import java.util.Map;

/**
 * Wrapper of the Venue's faces adding and managing the receiver points and SPL values fields for
 * each surface.
 */
public class SPLFace extends AbstractEntity {

    /**
     * Venue face.
     */
    private Face venueFace;

    /**
     * Rendered mesh surfaces.
     */
    private double[][] splRenderFaceVertices;

    /**
     * Receivers on faces used to sample the SPL values.
     */
    private List<ReceiverPoint> recPoints;

    /**
     * Mesh connecting and forming the surfaces with the receivers.
     */
    private int[][] recPointsMeshTriangles;

    /**
     * Pre-computed visibility of the receiver points per setup.
     */
    private Map<Long, float[]> recPointsVisibilityPerSetup;

    /**
     * SPL values sampled at the receiver points on the surfaces.
     * Null if SPL hasn't been computed yet.
     */
    private float[] spl;
    
    /**
     * Complex sound pressure field, sum of all source pressures.
     */
    private ComplexMatrix complexPressureSum;

    /**
     * Constructor.
     */
    public SPLFace(Face venueFace) {
        // The base id is 0 and never used for lookup; getId returns the wrapped face's id so SPL
        // data maps one-to-one onto venue faces.
        super(0);

        this.venueFace = venueFace;
    }

    @Override
    public long getId() {
        // Throws if the wrapper was built with a null face.
        return venueFace.getId();
    }

    public Face getVenueFace() {
        return venueFace;
    }

    /**
     * Null spl means no SPL computed yet; clearSpl returns the wrapper to that state.
     */
    public boolean hasSpl() {
        return spl != null;
    }

    public float[] getSpl() {
        return spl;
    }

    /**
     * The array is stored as given, so later changes to the caller's array show here.
     */
    public void setSpl(float[] spl) {
        this.spl = spl;
    }

    public void clearSpl() {
        spl = null;
    }
    
    /**
     * The pressure sum is cleared independently of the SPL values, so one may exist without the
     * other.
     */
    public boolean hasComplexPressureSum() {
        return complexPressureSum != null;
    }

    public ComplexMatrix getComplexPressureSum() {
        return complexPressureSum;
    }

    public void setComplexPressureSum(ComplexMatrix complexPressureSum) {
        this.complexPressureSum = complexPressureSum;
    }

    public void clearComplexPressureSum() {
        complexPressureSum = null;
    }

    public List<ReceiverPoint> getReceiverPoints() {
        return recPoints;
    }

    public void setReceiverPoints(List<ReceiverPoint> receiverPoints) {
        recPoints = receiverPoints;
    }

    public double[][] getSplRenderFaceVertices() {
        return splRenderFaceVertices;
    }

    public void setSplRenderFaceVertices(double[][] splRenderFaceVertices) {
        this.splRenderFaceVertices = splRenderFaceVertices;
    }

    public int[][] getReceiverPointsMeshTriangles() {
        return recPointsMeshTriangles;
    }

    public void setReceiverPointsMeshTriangles(int[][] receiverPointsMeshTriangles) {
        this.recPointsMeshTriangles = receiverPointsMeshTriangles;
    }

    /**
     * No setter is shown, so this map stays null unless assigned elsewhere in this class.
     */
    public Map<Long, float[]> getRecPointsVisibilityPerSetup() {
        return recPointsVisibilityPerSetup;
    }
}
