/*
 * Declares fixed rule lists that the validation engine checks models against, one list per kind of
 * model. Each list is an unmodifiable List.of built when the class loads. Several rules may name
 * the same field, and each reports its own failure. Numeric fields usually pair a RANGE rule with
 * a FINITE rule, because NaN passes both range comparisons: an audTargetGain of NaN gets no range
 * error, only the finite one. Dotted paths such as "eqOptimiser.environment.temperature" reach
 * into child objects. Custom checks return a message for the first problem they find, or null.
 */
package com.evberen.d3.model.project.venue.slice.d4.validation;

import com.evberen.d3.model.project.venue.slice.d4.ArrayGeometry2D;
import com.evberen.d3.model.project.venue.slice.d4.BoundingBox;
import com.evberen.d3.model.project.venue.slice.d4.ComputationStatus;
import com.evberen.d3.model.project.venue.slice.d4.Position2D;
import com.evberen.d3.model.project.venue.slice.d4.ReceiverSection;
import com.evberen.d3.model.project.venue.slice.d4.ReferencePosition;
import com.evberen.d3.model.project.venue.slice.d4.SectionPlane;
import com.evberen.d3.model.project.venue.slice.d4.UserSection;
import com.evberen.d3.model.project.venue.slice.d4.eqoptimiser.D4Environment;
import com.evberen.d3.model.project.venue.slice.d4.eqoptimiser.D4EqOptimiserModel;

import java.util.List;

/**
 * Holds only static constants.
 */
public final class ValidationSchemas {

  /**
   * Blocks instantiation.
   */
  private ValidationSchemas() {}

  // ========== SLICE MODEL SCHEMA ==========

  public static final List<ValidationRule> SLICE_MODEL_SCHEMA = List.of(
    ValidationRule.builder("sectionPlane", CheckType.OBJECT)
      .nullable(true)
      .expectedType(SectionPlane.class)
      .build(),
    ValidationRule.builder("boundingBox", CheckType.OBJECT)
      .expectedType(BoundingBox.class)
      .build(),
    ValidationRule.builder("sourcePosition", CheckType.OBJECT)
      .nullable(true)
      .expectedType(Position2D.class)
      .build(),
    ValidationRule.builder("sliceOrigin", CheckType.OBJECT)
      .nullable(true)
      .expectedType(Position2D.class)
      .build(),
    ValidationRule.builder("initialUserVertex", CheckType.OBJECT)
      .nullable(true)
      .expectedType(Position2D.class)
      .build(),
    ValidationRule.builder("sliceSection", CheckType.ARRAY)
      .range(0, Double.MAX_VALUE)
      .build(),
    ValidationRule.builder("arrayGeometry2D", CheckType.OBJECT)
      .expectedType(ArrayGeometry2D.class)
      .build(),
    ValidationRule.builder("aimingLines", CheckType.ARRAY)
      .range(0, Double.MAX_VALUE)
      .build(),
    ValidationRule.builder("userSection", CheckType.OBJECT)
      .nullable(true)
      .expectedType(UserSection.class)
      .build(),
    ValidationRule.builder("referencePosition", CheckType.OBJECT)
      .nullable(true)
      .expectedType(ReferencePosition.class)
      .build(),
    ValidationRule.builder("eqOptimiser", CheckType.OBJECT)
      .expectedType(D4EqOptimiserModel.class)
      .build()
  );

  // ========== EQ OPTIMISER MODEL SCHEMA ==========

  public static final List<ValidationRule> EQ_OPTIMISER_MODEL_SCHEMA = List.of(
    ValidationRule.builder("boxResolution", CheckType.RANGE)
      .range(1, 4)
      .build(),
    ValidationRule.builder("invBandwidth", CheckType.ARRAY)
      .range(2, 2)
      .message("invBandwidth must have exactly 2 elements")
      .build(),
    ValidationRule.builder("invBandwidth", CheckType.CUSTOM)
      .custom(v -> {
        // Fires only for a double[] with exactly two elements. A wrong length is left to the ARRAY
        // rule above, and a List or float[] value passes here unchecked. Equal ends fail: {1000,
        // 1000} is rejected because 1000 >= 1000.
        if (v instanceof double[]) {
          double[] bw = (double[]) v;
          if (bw.length == 2 && bw[0] >= bw[1]) {
            return "invBandwidth low must be less than high";
          }
        }
        return null;
      })
      .build(),
    ValidationRule.builder("invBandwidth", CheckType.CUSTOM)
      .custom(v -> {
        if (v instanceof double[]) {
          double[] bw = (double[]) v;
          // Both ends are inclusive, so {20, 20000} passes and {10, 500} reports the low end. A
          // one-element array still has its low end checked here, while the ARRAY rule reports its
          // length.
          if (bw.length >= 1 && (bw[0] < 20 || bw[0] > 20000)) {
            return "invBandwidth low out of range [20, 20000]";
          }
        }
        return null;
      })
      .build(),
    ValidationRule.builder("invBandwidth", CheckType.CUSTOM)
      .custom(v -> {
        if (v instanceof double[]) {
          double[] bw = (double[]) v;
          // Requires a second element, so shorter arrays get only the ARRAY rule's length error. A
          // high end of 25000 fails here even when low is below high.
          if (bw.length >= 2 && (bw[1] < 20 || bw[1] > 20000)) {
            return "invBandwidth high out of range [20, 20000]";
          }
        }
        return null;
      })
      .build(),
    ValidationRule.builder("audTargetGain", CheckType.RANGE)
      .range(-12, 12)
      .build(),
    ValidationRule.builder("audTargetGain", CheckType.FINITE)
      .build(),
    ValidationRule.builder("nonAudSpec", CheckType.CUSTOM)
      .custom(v -> {
        // The comparison is exact and case-sensitive, so "Uniform" fails. A non-String value
        // passes this rule. Null never reaches it, because the rule is not nullable, so a null
        // value gives "nonAudSpec: is null".
        if (v instanceof String) {
          String s = (String) v;
          if (!s.equals("perturbed") && !s.equals("uniform")) {
            return "nonAudSpec must be 'perturbed' or 'uniform'";
          }
        }
        return null;
      })
      .build(),
    ValidationRule.builder("nonAudReduction", CheckType.RANGE)
      .range(0, 18)
      .build(),
    ValidationRule.builder("nonAudReduction", CheckType.FINITE)
      .build(),
    ValidationRule.builder("startdB", CheckType.RANGE)
      .range(-6, 6)
      .build(),
    ValidationRule.builder("startdB", CheckType.FINITE)
      .build(),
    ValidationRule.builder("stopdB", CheckType.RANGE)
      .range(-6, 6)
      .build(),
    ValidationRule.builder("stopdB", CheckType.FINITE)
      .build(),
    ValidationRule.builder("regFilterType", CheckType.CUSTOM)
      .custom(v -> {
        // Same exact-match pattern: only "classic" or "lfShelf" is accepted, and any other string
        // yields the fixed message.
        if (v instanceof String) {
          String s = (String) v;
          if (!s.equals("classic") && !s.equals("lfShelf")) {
            return "regFilterType must be 'classic' or 'lfShelf'";
          }
        }
        return null;
      })
      .build(),
    ValidationRule.builder("beta", CheckType.RANGE)
      .range(0, 1)
      .build(),
    ValidationRule.builder("beta", CheckType.FINITE)
      .build(),
    ValidationRule.builder("maxThresholdGain", CheckType.RANGE)
      .range(-3, 12)
      .build(),
    ValidationRule.builder("maxThresholdGain", CheckType.FINITE)
      .build(),
    ValidationRule.builder("reBalanceLowShelfF", CheckType.RANGE)
      .range(50, 1000)
      .build(),
    ValidationRule.builder("reBalanceLowShelfG", CheckType.RANGE)
      .range(0, 12)
      .build(),
    ValidationRule.builder("nTaps", CheckType.RANGE)
      .range(199, 7999)
      .build(),
    ValidationRule.builder("nTaps", CheckType.CUSTOM)
      .custom(v -> {
        // intValue truncates, so 200.9 becomes 200, which is even, and fails. Together with the
        // RANGE rule above, the accepted values are odd whole parts from 199 to 7999 inclusive,
        // for example 199, 201 or 7999.
        if (v instanceof Number && ((Number) v).intValue() % 2 == 0) {
          return "nTaps must be odd";
        }
        return null;
      })
      .build(),
    ValidationRule.builder("environment", CheckType.OBJECT)
      .expectedType(D4Environment.class)
      .build()
  );

  // ========== ACOUSTIC 2D MODEL SCHEMA ==========

  public static final List<ValidationRule> ACOUSTIC_2D_MODEL_SCHEMA = List.of(
    ValidationRule.builder("status", CheckType.TYPE)
      .expectedType(ComputationStatus.class)
      .build(),
    ValidationRule.builder("baseResult", CheckType.OBJECT)
      .nullable(true)
      .build(),
    ValidationRule.builder("idealResult", CheckType.OBJECT)
      .nullable(true)
      .build(),
    ValidationRule.builder("optimisedResult", CheckType.OBJECT)
      .nullable(true)
      .build(),
    // Validate baseResult internals when present
    ValidationRule.builder("baseResult.frequencyGrid", CheckType.ARRAY)
      .nullable(true)
      .range(1, Double.MAX_VALUE)
      .build(),
    ValidationRule.builder("baseResult.splMatrix", CheckType.OBJECT)
      .nullable(true)
      .build(),
    ValidationRule.builder("baseResult.minSpl", CheckType.FINITE)
      .nullable(true)
      .build(),
    ValidationRule.builder("baseResult.maxSpl", CheckType.FINITE)
      .nullable(true)
      .build()
  );

  // ========== VENUE MODEL SCHEMA ==========

  public static final List<ValidationRule> VENUE_MODEL_SCHEMA = List.of(
    ValidationRule.builder("sliceSection", CheckType.ARRAY)
      .range(0, Double.MAX_VALUE)
      .build(),
    ValidationRule.builder("boundingBox", CheckType.OBJECT)
      .expectedType(BoundingBox.class)
      .build(),
    ValidationRule.builder("boundingBox.minX", CheckType.FINITE)
      .build(),
    ValidationRule.builder("boundingBox.maxX", CheckType.FINITE)
      .build()
  );

  // ========== ARRAY MODEL SCHEMA ==========

  public static final List<ValidationRule> ARRAY_MODEL_SCHEMA = List.of(
    ValidationRule.builder("arrayGeometry2D", CheckType.OBJECT)
      .expectedType(ArrayGeometry2D.class)
      .build(),
    ValidationRule.builder("aimingLines", CheckType.ARRAY)
      .range(0, Double.MAX_VALUE)
      .build(),
    ValidationRule.builder("sourcePosition", CheckType.OBJECT)
      .nullable(true)
      .expectedType(Position2D.class)
      .build(),
    ValidationRule.builder("sourcePosition", CheckType.CUSTOM)
      .nullable(true)
      .custom(v -> {
        // Checks x before z and returns only the first failure. A value that is not a Position2D
        // passes here and is reported by the OBJECT rule on the same field instead. Because the
        // rule is nullable, an absent position passes both rules.
        if (v instanceof Position2D) {
          Position2D p = (Position2D) v;
          if (Double.isNaN(p.getX()) || Double.isInfinite(p.getX())) {
            return "sourcePosition.x must be finite";
          }
          if (Double.isNaN(p.getZ()) || Double.isInfinite(p.getZ())) {
            return "sourcePosition.z must be finite";
          }
        }
        return null;
      })
      .build(),
    ValidationRule.builder("sliceOrigin", CheckType.OBJECT)
      .nullable(true)
      .expectedType(Position2D.class)
      .build(),
    ValidationRule.builder("sliceOrigin", CheckType.CUSTOM)
      .nullable(true)
      .custom(v -> {
        // Identical finiteness test for the slice origin. An origin at (Infinity, NaN) reports
        // only the x message, since z is examined only once x is finite.
        if (v instanceof Position2D) {
          Position2D p = (Position2D) v;
          if (Double.isNaN(p.getX()) || Double.isInfinite(p.getX())) {
            return "sliceOrigin.x must be finite";
          }
          if (Double.isNaN(p.getZ()) || Double.isInfinite(p.getZ())) {
            return "sliceOrigin.z must be finite";
          }
        }
        return null;
      })
      .build(),
    ValidationRule.builder("initialUserVertex", CheckType.OBJECT)
      .nullable(true)
      .expectedType(Position2D.class)
      .build(),
    ValidationRule.builder("sectionPlane", CheckType.OBJECT)
      .nullable(true)
      .expectedType(SectionPlane.class)
      .build(),
    ValidationRule.builder("sectionPlane", CheckType.CUSTOM)
      .nullable(true)
      .custom(v -> {
        if (v instanceof SectionPlane) {
          SectionPlane sp = (SectionPlane) v;
          // Compares the squared length, so no square root is needed. The band 0.99 to 1.01 on the
          // square corresponds to a length of roughly 0.995 to 1.005. For example, (0.6, 0, 0.8)
          // gives 0.36 + 0.64 = 1.0 and passes, while (1, 0, 1) gives 2.0 and fails.
          double fLen = sp.getForwardX() * sp.getForwardX() + sp.getForwardY() * sp.getForwardY() + sp.getForwardZ() * sp.getForwardZ();
          if (fLen < 0.99 || fLen > 1.01) {
            return "sectionPlane forward vector must be unit length";
          }
          // The up vector is reached only after the forward vector passes. A plane with both
          // vectors off reports just the forward one.
          double uLen = sp.getUpX() * sp.getUpX() + sp.getUpY() * sp.getUpY() + sp.getUpZ() * sp.getUpZ();
          if (uLen < 0.99 || uLen > 1.01) {
            return "sectionPlane up vector must be unit length";
          }
        }
        return null;
      })
      .build(),
    ValidationRule.builder("eqOptimiser", CheckType.OBJECT)
      .expectedType(D4EqOptimiserModel.class)
      .build(),
    ValidationRule.builder("eqOptimiser.boxResolution", CheckType.RANGE)
      .range(1, 4)
      .build(),
    ValidationRule.builder("eqOptimiser.environment", CheckType.OBJECT)
      .expectedType(D4Environment.class)
      .build(),
    ValidationRule.builder("eqOptimiser.environment.temperature", CheckType.FINITE)
      .build()
  );

  // ========== GEOMETRY SCHEMAS ==========

  public static final List<ValidationRule> GEOMETRY_SCHEMAS = List.of(
    ValidationRule.builder("userSection", CheckType.OBJECT)
      .nullable(true)
      .expectedType(UserSection.class)
      .build(),
    ValidationRule.builder("userSection", CheckType.CUSTOM)
      .nullable(true)
      .custom(v -> {
        if (v instanceof UserSection) {
          UserSection us = (UserSection) v;
          // The vertex count is tested first, so 2 vertices with 2 segments reports only the
          // vertex error. Four vertices with 3 segments passes that test and then fails the
          // count-equality test.
          if (us.getVertexCount() < 3) {
            return "userSection must have at least 3 vertices";
          }
          if (us.getSegmentCount() != us.getVertexCount()) {
            return "userSection segment count must equal vertex count";
          }
        }
        return null;
      })
      .build(),
    ValidationRule.builder("receiverSection", CheckType.OBJECT)
      .nullable(true)
      .expectedType(ReceiverSection.class)
      .build(),
    ValidationRule.builder("receiverPoints", CheckType.ARRAY)
      .nullable(true)
      .range(0, Double.MAX_VALUE)
      .build(),
    ValidationRule.builder("startCoverageExtentPosition", CheckType.OBJECT)
      .nullable(true)
      .expectedType(Position2D.class)
      .build(),
    ValidationRule.builder("startCoverageExtentPosition", CheckType.CUSTOM)
      .nullable(true)
      .custom(v -> {
        // The start extent point follows the same x-then-z finiteness test as the other positions.
        if (v instanceof Position2D) {
          Position2D p = (Position2D) v;
          if (Double.isNaN(p.getX()) || Double.isInfinite(p.getX())) {
            return "startCoverageExtentPosition.x must be finite";
          }
          if (Double.isNaN(p.getZ()) || Double.isInfinite(p.getZ())) {
            return "startCoverageExtentPosition.z must be finite";
          }
        }
        return null;
      })
      .build(),
    ValidationRule.builder("stopCoverageExtentPosition", CheckType.OBJECT)
      .nullable(true)
      .expectedType(Position2D.class)
      .build(),
    ValidationRule.builder("stopCoverageExtentPosition", CheckType.CUSTOM)
      .nullable(true)
      .custom(v -> {
        // The stop extent point gets its own rule, so both extent points can each report a failure
        // in the same run.
        if (v instanceof Position2D) {
          Position2D p = (Position2D) v;
          if (Double.isNaN(p.getX()) || Double.isInfinite(p.getX())) {
            return "stopCoverageExtentPosition.x must be finite";
          }
          if (Double.isNaN(p.getZ()) || Double.isInfinite(p.getZ())) {
            return "stopCoverageExtentPosition.z must be finite";
          }
        }
        return null;
      })
      .build(),
    ValidationRule.builder("referencePosition", CheckType.OBJECT)
      .nullable(true)
      .expectedType(ReferencePosition.class)
      .build(),
    ValidationRule.builder("referencePosition", CheckType.CUSTOM)
      .nullable(true)
      .custom(v -> {
        if (v instanceof ReferencePosition) {
          ReferencePosition rp = (ReferencePosition) v;
          // Checks x, then z, then the segment index, stopping at the first failure. A segment
          // index of 0 is accepted.
          if (Double.isNaN(rp.getX()) || Double.isInfinite(rp.getX())) {
            return "referencePosition.x must be finite";
          }
          if (Double.isNaN(rp.getZ()) || Double.isInfinite(rp.getZ())) {
            return "referencePosition.z must be finite";
          }
          if (rp.getSegmentIndex() < 0) {
            return "referencePosition.segmentIndex must be >= 0";
          }
        }
        return null;
      })
      .build(),
    ValidationRule.builder("boundingBox", CheckType.CUSTOM)
      .custom(v -> {
        // Equal bounds pass, so a zero-width box is valid. This rule is not nullable, so a null
        // box yields "boundingBox: is null". The two FINITE rules below then resolve their parent
        // as null and also report "is null", giving three errors.
        if (v instanceof BoundingBox) {
          BoundingBox bb = (BoundingBox) v;
          if (bb.getMinX() > bb.getMaxX()) {
            return "boundingBox.minX must be <= maxX";
          }
          if (bb.getMinZ() > bb.getMaxZ()) {
            return "boundingBox.minZ must be <= maxZ";
          }
        }
        return null;
      })
      .build(),
    ValidationRule.builder("boundingBox.minX", CheckType.FINITE)
      .build(),
    ValidationRule.builder("boundingBox.maxX", CheckType.FINITE)
      .build()
  );
}
