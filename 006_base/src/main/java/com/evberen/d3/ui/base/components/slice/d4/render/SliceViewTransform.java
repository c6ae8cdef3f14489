package com.evberen.d3.ui.base.components.slice.d4.render;

import com.evberen.common.javafx.components.fxviewer.AttachedPoint2D;
import com.evberen.common.javafx.components.fxviewer.FXViewer;
import com.evberen.d3.core.slice.domain.CoordinateProjection;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Point3D;
import javafx.scene.transform.Affine;

/**
 * Maps slice UV coordinates onto the 2D screen space of an {@link FXViewer}
 * using three {@link AttachedPoint2D} reference points.
 *
 * <h3>Reference points</h3>
 * <ul>
 *   <li><b>Slice origin</b> — world position of slice UV (0, 0).</li>
 *   <li><b>Slice U-axis tip</b> — world position of slice UV (1, 0).</li>
 *   <li><b>Slice V-axis tip</b> — world position of slice UV (0, 1).</li>
 * </ul>
 *
 * <p>The world positions are obtained through
 * {@link CoordinateProjection#projectToWorld} at attachment time. Whenever
 * the attached screen positions change, the affine is rebuilt.
 *
 * <h3>Affine construction</h3>
 * <pre>
 *   p0   = ref0 screen position
 *   u    = ref1 - p0               (image of uv=(1,0))
 *   v    = ref2 - p0               (image of uv=(0,1))
 *
 *   mxx = u.x   mxy = v.x   tx = p0.x
 *   myx = u.y   myy = v.y   ty = p0.y
 * </pre>
 *
 * <p>The scale factor is the mean of the two axis lengths
 * ({@code hypot(mxx, myx)} and {@code hypot(mxy, myy)}), which stays
 * unchanged under pure rotation.
 */
public class SliceViewTransform {

    private final Affine affine = new Affine();
    private final DoubleProperty scaleFactor = new SimpleDoubleProperty(1.0);
    private final DoubleProperty rotationAngle = new SimpleDoubleProperty(0.0);
    private final BooleanProperty yFlipped = new SimpleBooleanProperty(false);

    private AttachedPoint2D ref0; // slice UV (0, 0)
    private AttachedPoint2D ref1; // slice UV (1, 0)
    private AttachedPoint2D ref2; // slice UV (0, 1)

    private final ChangeListener<Number> recomputeListener =
            (obs, old, val) -> recompute();

    /**
     * Attaches the 3 reference points and builds the Affine.
     *
     * @param viewer     the FXViewer to attach to
     * @param arrayX     array X passed to the world projection
     * @param arrayY     array Y passed to the world projection
     * @param rotateZDeg turn angle in degrees passed to the world projection
     */
    public void init(FXViewer viewer,
                     double arrayX, double arrayY, double rotateZDeg) {
        // UV (0,0), (1,0) and (0,1) are projected with the same array position and turn, so the
        // screen deltas of the three points give exactly the images of the two unit axes.
        double[] origin = CoordinateProjection.projectToWorld(
                0, 0, arrayX, arrayY, 0, rotateZDeg);
        double[] tipU = CoordinateProjection.projectToWorld(
                1, 0, arrayX, arrayY, 0, rotateZDeg);
        double[] tipV = CoordinateProjection.projectToWorld(
                0, 1, arrayX, arrayY, 0, rotateZDeg);

        ref0 = viewer.attach2DPoint(new Point3D(origin[0], origin[1], origin[2]));
        ref1 = viewer.attach2DPoint(new Point3D(tipU[0], tipU[1], tipU[2]));
        ref2 = viewer.attach2DPoint(new Point3D(tipV[0], tipV[1], tipV[2]));

        // All six coordinates are watched because any one of them moving changes the affine;
        // recompute may run several times for a single viewer update.
        ref0.xProperty().addListener(recomputeListener);
        ref0.yProperty().addListener(recomputeListener);
        ref1.xProperty().addListener(recomputeListener);
        ref1.yProperty().addListener(recomputeListener);
        ref2.xProperty().addListener(recomputeListener);
        ref2.yProperty().addListener(recomputeListener);

        // Runs once immediately so the affine and derived properties are valid before any attached
        // point changes.
        recompute();
    }

    /**
     * Recomputes the Affine from the 3 reference 2D positions.
     *
     * <p>Also extracts:
     * <ul>
     *   <li>{@code scaleFactor} = mean of the lengths of the two mapped
     *       axis vectors.</li>
     *   <li>{@code rotationAngle} = atan2(myx, mxx) in degrees.</li>
     *   <li>{@code yFlipped} = true if det &lt; 0.</li>
     * </ul>
     */
    void recompute() {
        // Screen-space deltas between the three reference points form the
        // linear part of the affine; ref0 gives the translation.
        double mxx = ref1.getX() - ref0.getX();
        // Example: ref0=(100,50), ref1=(110,50), ref2=(100,40) gives mxx=10, mxy=0, myx=0,
        // myy=-10, tx=100, ty=50.
        double mxy = ref2.getX() - ref0.getX();
        double tx  = ref0.getX();
        double myx = ref1.getY() - ref0.getY();
        double myy = ref2.getY() - ref0.getY();
        double ty  = ref0.getY();

        affine.setMxx(mxx);
        affine.setMxy(mxy);
        affine.setTx(tx);
        affine.setMyx(myx);
        affine.setMyy(myy);
        affine.setTy(ty);

        // Mean of the two axis lengths — unchanged under pure rotation.
        double scaleX = Math.sqrt(mxx * mxx + myx * myx);
        // With the example numbers both lengths are 10, so s=10; under pure rotation both lengths
        // keep their values and so does s.
        double scaleZ = Math.sqrt(mxy * mxy + myy * myy);
        double s = (scaleX + scaleZ) / 2.0;

        // Angle of the mapped U axis only; with shear the V axis is not at this angle plus 90
        // degrees.
        double angle = Math.atan2(myx, mxx);

        // Inverse of the linear part, multiplied by the scale factor:
        // s * (1/det) * [myy, -mxy; -myx, mxx]. Left unchanged when singular.
        double det = mxx * myy - mxy * myx;
        // Near-zero det means the three points are collinear or coincide; the previous correction
        // entries are kept rather than dividing by a tiny value.
        if (Math.abs(det) > 1e-12) {
            // With the example, det=-100 and rcp=-0.1, so the correction is [1, 0; 0, 1]: the flip
            // is cancelled and the scale of 10 restored.
            double rcp = s / det;
            markerCorrection.setMxx( myy * rcp);
            markerCorrection.setMxy(-mxy * rcp);
            markerCorrection.setMyx(-myx * rcp);
            markerCorrection.setMyy( mxx * rcp);
        }
        // Translation is cleared on every call, including the singular case.
        markerCorrection.setTx(0);
        markerCorrection.setTy(0);

        rotationAngle.set(Math.toDegrees(angle));
        // A negative determinant means the mapping reverses orientation; the example's det of -100
        // sets this to true.
        yFlipped.set(det < 0);
        scaleFactor.set(s);
    }

    /**
     * Detaches all reference points from the viewer.
     */
    public void dispose(FXViewer viewer) {
        // Each point is checked separately so dispose is harmless before init; listeners are
        // removed before detaching.
        if (ref0 != null) {
            ref0.xProperty().removeListener(recomputeListener);
            ref0.yProperty().removeListener(recomputeListener);
            viewer.detach2DPoint(ref0);
        }
        if (ref1 != null) {
            ref1.xProperty().removeListener(recomputeListener);
            ref1.yProperty().removeListener(recomputeListener);
            viewer.detach2DPoint(ref1);
        }
        if (ref2 != null) {
            ref2.xProperty().removeListener(recomputeListener);
            ref2.yProperty().removeListener(recomputeListener);
            viewer.detach2DPoint(ref2);
        }
    }

    /** Returns the 2D Affine encoding the slice UV → screen transform. */
    public Affine getAffine() { return affine; }

    /**
     * Rewritten only by recompute; stays the identity until the first non-singular recompute.
     */
    private final Affine markerCorrection = new Affine();

    /**
     * Returns the inverse of the affine's linear part multiplied by the
     * scale factor, with no translation. Combined with the main affine it
     * cancels rotation, shear and flip while keeping a uniform scale.
     */
    public Affine getMarkerCorrection() { return markerCorrection; }

    /** Scale factor of the 2D affine (mean length of the mapped unit axes). */
    public ReadOnlyDoubleProperty scaleFactorProperty() { return scaleFactor; }
    public double getScaleFactor() { return scaleFactor.get(); }

    /** Rotation angle of the 2D affine (degrees, atan2 of the mapped U axis). */
    public ReadOnlyDoubleProperty rotationAngleProperty() { return rotationAngle; }

    /** True if the 2D affine has a negative determinant. */
    public ReadOnlyBooleanProperty yFlippedProperty() { return yFlipped; }
}
