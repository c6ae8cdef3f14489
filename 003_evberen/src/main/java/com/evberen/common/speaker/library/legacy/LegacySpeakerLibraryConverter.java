package com.evberen.common.speaker.library.legacy;

import com.evberen.common.speaker.library.ISpeakerLibrary;
import com.evberen.common.speaker.library.matlab.BalloonData;
import com.evberen.common.speaker.library.matlab.FilterData;
import com.evberen.common.speaker.library.matlab.FilterDataParam;
import com.evberen.common.speaker.library.xsd.speaker.AccConnBlockType;
import com.evberen.common.speaker.library.xsd.speaker.AccConnectorType;
import com.evberen.common.speaker.library.xsd.speaker.AccPivotsType;
import com.evberen.common.speaker.library.xsd.speaker.AnglesType;
import com.evberen.common.speaker.library.xsd.speaker.BoxConfigurationsType;
import com.evberen.common.speaker.library.xsd.speaker.ConBlockType;
import com.evberen.common.speaker.library.xsd.speaker.ConfigurationMapType;
import com.evberen.common.speaker.library.xsd.speaker.ConfigurationMapsType;
import com.evberen.common.speaker.library.xsd.speaker.ConnectorType;
import com.evberen.common.speaker.library.xsd.speaker.DeployBlockType;
import com.evberen.common.speaker.library.xsd.speaker.DeploymentType;
import com.evberen.common.speaker.library.xsd.speaker.FrameBlockType;
import com.evberen.common.speaker.library.xsd.speaker.FrameDeploymentsType;
import com.evberen.common.speaker.library.xsd.speaker.FrameType;
import com.evberen.common.speaker.library.xsd.speaker.FrameTypeEnum;
import com.evberen.common.speaker.library.xsd.speaker.Geometry;
import com.evberen.common.speaker.library.xsd.speaker.InputConfigurationsType;
import com.evberen.common.speaker.library.xsd.speaker.InputsType;
import com.evberen.common.speaker.library.xsd.speaker.LimBlockType;
import com.evberen.common.speaker.library.xsd.speaker.LimitType;
import com.evberen.common.speaker.library.xsd.speaker.LinksType;
import com.evberen.common.speaker.library.xsd.speaker.OrientationEnum;
import com.evberen.common.speaker.library.xsd.speaker.PinPointsType;
import com.evberen.common.speaker.library.xsd.speaker.PivotAngleType;
import com.evberen.common.speaker.library.xsd.speaker.PivotAnglesType;
import com.evberen.common.speaker.library.xsd.speaker.SetupBlockType;
import com.evberen.common.speaker.library.xsd.speaker.SetupBoxesType;
import com.evberen.common.speaker.library.xsd.speaker.SetupDeploymentsType;
import com.evberen.common.speaker.library.xsd.speaker.SetupFramesType;
import com.evberen.common.speaker.library.xsd.speaker.SetupType;
import com.evberen.common.speaker.library.xsd.speaker.SourceBlockType;
import com.evberen.common.speaker.library.xsd.speaker.SourceDefinitionType;
import com.evberen.common.speaker.library.xsd.speaker.SourcesType;
import com.evberen.common.speaker.library.xsd.speaker.SpeakerTypeEnum;
import com.evberen.common.speaker.library.xsd.speaker.SupportEnum;
import com.evberen.common.speaker.library.xsd.speaker.SystemHeaderType;
import com.evberen.common.speaker.library.xsd.speaker.Vector3Type;
import com.evberen.d3.speakerlibrary.model.SourceBlock;
import com.evberen.d3.speakerlibrary.model.SourceDefinition;
import com.evberen.d3.speakerlibrary.model.SystemHeader;
import com.evberen.d3.speakerlibrary.model.boxes.AccPivot;
import com.evberen.d3.speakerlibrary.model.boxes.AccPivots;
import com.evberen.d3.speakerlibrary.model.boxes.BoxType;
import com.evberen.d3.speakerlibrary.model.boxes.ConfigLengthItem;
import com.evberen.d3.speakerlibrary.model.boxes.ConfigMap;
import com.evberen.d3.speakerlibrary.model.boxes.IndexConfigItem;
import com.evberen.d3.speakerlibrary.model.boxes.Input;
import com.evberen.d3.speakerlibrary.model.boxes.InputConfiguration;
import com.evberen.d3.speakerlibrary.model.boxes.Link;
import com.evberen.d3.speakerlibrary.model.boxes.Source;
import com.evberen.d3.speakerlibrary.model.connectors.AccConnBlock;
import com.evberen.d3.speakerlibrary.model.connectors.AccConnector;
import com.evberen.d3.speakerlibrary.model.connectors.Angle;
import com.evberen.d3.speakerlibrary.model.connectors.Connector;
import com.evberen.d3.speakerlibrary.model.connectors.ConnectorBlock;
import com.evberen.d3.speakerlibrary.model.connectors.PivotAngle;
import com.evberen.d3.speakerlibrary.model.deployment.DeployBlock;
import com.evberen.d3.speakerlibrary.model.deployment.Deployment;
import com.evberen.d3.speakerlibrary.model.frames.DeploymentRef;
import com.evberen.d3.speakerlibrary.model.frames.Frame;
import com.evberen.d3.speakerlibrary.model.frames.FrameBlock;
import com.evberen.d3.speakerlibrary.model.frames.PinPoint;
import com.evberen.d3.speakerlibrary.model.geometry.GeometryDefinition;
import com.evberen.d3.speakerlibrary.model.limits.Limit;
import com.evberen.d3.speakerlibrary.model.limits.LimitBlock;
import com.evberen.d3.speakerlibrary.model.limits.LimitBoxType;
import com.evberen.d3.speakerlibrary.model.setups.Boxes;
import com.evberen.d3.speakerlibrary.model.setups.FrameRef;
import com.evberen.d3.speakerlibrary.model.setups.Setup;
import com.evberen.d3.speakerlibrary.model.setups.SetupBlock;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.IntStream;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts speaker library objects from the D3 format (com.evberen.d3.speakerlibrary.model)
 * to common packages and XSD definitions.
 */
public class LegacySpeakerLibraryConverter {

  /**
   * Custom exception for conversion failures with detailed context information.
   */
  public static class ConversionException extends RuntimeException {

    private final String sourceValue;
    private final String targetType;
    private final String fieldName;

    public ConversionException(String fieldName, String sourceValue, String targetType, Throwable cause) {
      super(String.format("Failed to convert field '%s' with value '%s' to type '%s'", fieldName, sourceValue, targetType), cause);
      this.fieldName = fieldName;
      this.sourceValue = sourceValue;
      this.targetType = targetType;
    }

    public String getSourceValue() {

      return sourceValue;
    }

    public String getTargetType() {

      return targetType;
    }

    public String getFieldName() {

      return fieldName;
    }
  }

  /**
   * Strategy for handling conversion failures.
   */
  public enum ConversionStrategy {
    /**
     * Throw exception on conversion failure.
     */
    FAIL_FAST,
    /**
     * Log warning and use default value.
     */
    LOG_AND_CONTINUE,
    /**
     * Silently use default value.
     */
    SILENT_DEFAULT
  }

  private ConversionStrategy conversionStrategy = ConversionStrategy.FAIL_FAST;

  private static final Logger LOGGER = LoggerFactory.getLogger(LegacySpeakerLibraryConverter.class);

  // Mesh processing constants
  static final double OUTLINE_CREASE_ANGLE_DEG = 30.0; // Feature edge angle threshold in degrees

  @Inject
  private LegacyDeviceLibraryService deviceLibraryService;

  /**
   * Creates a Vector3Type with validation.
   *
   * @param values List containing x, y, z coordinates
   * @return Vector3Type object
   */
  private Vector3Type createVector3Type(List<Double> values) {
    if (values == null) {
      throw new IllegalArgumentException("Vector3Type values cannot be null");
    }

    // Values beyond the third are ignored, so a 4-element list is accepted and only x, y and z are
    // used.
    if (values.size() < 3) {
      throw new IllegalArgumentException("Vector3Type values must have at least 3 elements, got " + values.size());
    }

    Vector3Type vector = new Vector3Type();
    // BigDecimal.valueOf uses the double's canonical string form, so 0.1 becomes 0.1 rather than
    // the exact binary expansion. NaN or infinite values throw NumberFormatException.
    vector.setX(BigDecimal.valueOf(values.get(0)));
    vector.setY(BigDecimal.valueOf(values.get(1)));
    vector.setZ(BigDecimal.valueOf(values.get(2)));
    return vector;
  }

  /**
   * Safely converts a string to an enum value with error handling.
   *
   * @param value        The string value to convert
   * @param converter    The function to convert the string to enum
   * @param defaultValue The default value to return if conversion fails
   * @param <T>          The enum type
   * @return The converted enum value or default if conversion fails
   */
  private <T> T safeEnumConversion(String value, Function<String, T> converter, T defaultValue) {
    return safeEnumConversion(value, converter, defaultValue, "unknown enum field");
  }

  /**
   * Safely converts a string to an enum value with error handling and field name context.
   *
   * @param value        The string value to convert
   * @param converter    The function to convert the string to enum
   * @param defaultValue The default value to return if conversion fails
   * @param fieldName    The name of the field being converted (for error reporting)
   * @param <T>          The enum type
   * @return The converted enum value or default if conversion fails
   * @throws ConversionException if conversion fails and strategy is FAIL_FAST
   */
  private <T> T safeEnumConversion(String value, Function<String, T> converter, T defaultValue, String fieldName) {
    try {
      if (value == null) {
        return defaultValue;
      }
      return converter.apply(value);
    } catch (Exception e) {
      // Only reached on a converter failure; a null value returns the default before this point.
      // The target type name comes from the default's runtime class, so a null default would throw
      // a NullPointerException here rather than a ConversionException.
      String targetType = defaultValue.getClass().getSimpleName();
      
      // FAIL_FAST is the field's initial value, so unless setConversionStrategy is called, any
      // unknown enum text aborts the whole conversion.
      switch (conversionStrategy) {
        case FAIL_FAST -> throw new ConversionException(fieldName, value, targetType, e);
        case LOG_AND_CONTINUE -> {
          LOGGER.warn("Failed to convert {} '{}' to {}, using default '{}'. Reason: {}",
                  fieldName, value, targetType, defaultValue, e.getMessage());
          return defaultValue;
        }
        case SILENT_DEFAULT -> {
          return defaultValue;
        }
        // Also reached if the strategy was set to null: switching on a null enum throws a
        // NullPointerException before any case runs.
        default -> {
          return defaultValue;
        }
      }
    }
  }

  /**
   * Sets the conversion strategy for handling conversion failures.
   * 
   * @param strategy The conversion strategy to use
   */
  public void setConversionStrategy(ConversionStrategy strategy) {
    this.conversionStrategy = strategy;
  }

  /**
   * Safely converts a double to BigDecimal.
   *
   * @param value The double value to convert
   * @return The converted BigDecimal
   */
  private BigDecimal safeBigDecimal(double value) {
    return BigDecimal.valueOf(value);
  }

  /**
   * Safely converts an int to BigInteger.
   *
   * @param value The int value to convert
   * @return The converted BigInteger
   */
  private BigInteger safeBigInteger(int value) {
    return BigInteger.valueOf(value);
  }

  /**
   * Converts mesh data (vertices and triangle indices) to XSD Geometry.
   *
   * @param systemId        The system identifier
   * @param geomDef         GeometryDefinition with file paths
   * @param vertices        Raw vertex data from the mesh component (mm coordinates)
   * @param triangleIndices Raw triangle indices from the mesh component (converted to 1-based)
   * @param mass            Component mass (if null, will throw exception)
   * @param centerOfMass    Center of mass coordinates (if null, will throw exception)
   * @return XSD Geometry object
   */
  public Geometry convertMeshDataToXSD(String systemId, GeometryDefinition geomDef, ArrayList<Double> vertices,
                                                             ArrayList<Short> triangleIndices, Double mass, List<Double> centerOfMass) {
    Geometry xsdGeometry = new Geometry();

    // Set component name from geometry definition
    xsdGeometry.setComponentName(geomDef.getInternalName());
    // Convert vertices
    convertVertices(xsdGeometry, vertices);

    // Convert triangle indices with validation
    convertTriangleIndices(xsdGeometry, triangleIndices, vertices.size() / 3);

    // Validate and set physical properties - these are required
    if (mass == null) {
      throw new IllegalArgumentException("Mass is required for speaker '" + systemId + "'");
    }
    if (centerOfMass == null) {
      throw new IllegalArgumentException("Center of mass is required for speaker '" + systemId + "'");
    }

    xsdGeometry.setMass(safeBigDecimal(mass));
    // centerOfMass must hold at least 3 values, otherwise createVector3Type throws
    // IllegalArgumentException.
    xsdGeometry.setCenterOfMass(createVector3Type(centerOfMass));

    return xsdGeometry;
  }

  private void convertVertices(Geometry xsdGeometry, ArrayList<Double> vertices) {
    if (!vertices.isEmpty()) {
      // A trailing partial vertex is ignored. For example, 7 values give 2 vertices.
      int vertexCount = vertices.size() / 3;
      double[][] surfVert = new double[vertexCount][3];

      for (int i = 0; i < vertexCount; i++) {
        // Source coordinates are millimetres. For example, 1250.0 mm becomes 1.25 m.
        surfVert[i][0] = vertices.get(i * 3) / 1000.0; // Convert mm to meters
        surfVert[i][1] = vertices.get(i * 3 + 1) / 1000.0;
        surfVert[i][2] = vertices.get(i * 3 + 2) / 1000.0;
      }

      xsdGeometry.setSurfVert(surfVert);
      // lineVert shares the surface vertices (in meters) so lineElem indices refer to the same points
      xsdGeometry.setLineVert(surfVert);
    } else {
      xsdGeometry.setSurfVert(new double[0][3]);
      xsdGeometry.setLineVert(new double[0][3]);
    }
  }

  private void convertTriangleIndices(Geometry xsdGeometry, ArrayList<Short> triangleIndices, int vertexCount) {
    // Triangles are only kept when there is at least one vertex. An empty vertex list with
    // non-empty indices gives empty surfElem and lineElem, not an error.
    if (!triangleIndices.isEmpty() && vertexCount > 0) {
      // Integer division drops trailing indices that do not make a full triangle. For example, 10
      // indices give 3 triangles and the last index is ignored.
      int triangleCount = triangleIndices.size() / 3;
      int maxVertexIndex = vertexCount - 1; // 0-based max index

      // Log mesh data for debugging
      LOGGER.debug("Mesh data - Vertices: {}, Triangles: {}, Max vertex index: {} (converting vertices mm→m, indices to 1-based for legacy compatibility)",
              vertexCount, triangleCount, maxVertexIndex);

      // Validate and convert triangles
      List<int[]> validTriangles = validateAndConvertTriangles(triangleIndices, triangleCount, maxVertexIndex);
      
      // The array elements are the same int[] instances passed to FeatureEdges below, so surfElem
      // and the outline edges come from one filtered triangle set.
      int[][] surfElem = validTriangles.toArray(new int[validTriangles.size()][3]);
      xsdGeometry.setSurfElem(surfElem);

      // Extract feature edges for outline
      xsdGeometry.setLineElem(FeatureEdges.extract(xsdGeometry.getLineVert(), validTriangles, OUTLINE_CREASE_ANGLE_DEG));
    } else {
      LOGGER.debug("Empty mesh data - triangleIndices.size(): {}, vertices.size(): {}",
              triangleIndices.size(), vertexCount * 3);
      xsdGeometry.setSurfElem(new int[0][3]);
      xsdGeometry.setLineElem(new int[0][2]);
    }
  }
  
  private List<int[]> validateAndConvertTriangles(ArrayList<Short> triangleIndices, int triangleCount, int maxVertexIndex) {
    List<int[]> validTriangles = new ArrayList<>();
    int invalidTriangles = 0;
    
    for (int i = 0; i < triangleCount; i++) {
      // shortValue() keeps the sign, so indices stored above 32767 arrive here negative and are
      // rejected by the range check below. For example, a stored -1 becomes 1-based 0 and original
      // -1, so the triangle is dropped.
      int idx0 = triangleIndices.get(i * 3).shortValue() + 1;     // Convert 0-based to 1-based for legacy compatibility
      int idx1 = triangleIndices.get(i * 3 + 1).shortValue() + 1; // Convert 0-based to 1-based for legacy compatibility
      int idx2 = triangleIndices.get(i * 3 + 2).shortValue() + 1; // Convert 0-based to 1-based for legacy compatibility

      // Convert back to 0-based for validation
      int orig0 = idx0 - 1;
      int orig1 = idx1 - 1;
      int orig2 = idx2 - 1;
      
      // Validate vertex indices
      if (orig0 < 0 || orig0 > maxVertexIndex || orig1 < 0 || orig1 > maxVertexIndex || orig2 < 0 || orig2 > maxVertexIndex) {
        invalidTriangles++;
        // Only the first five invalid triangles are logged, so a badly mismatched mesh does not
        // flood the log. The total still appears in the info line below.
        if (invalidTriangles <= 5) { // Log first few invalid triangles
          LOGGER.warn("Invalid triangle {}: [{}, {}, {}] (max: {}) -> 1-based: [{}, {}, {}]", 
              i, orig0, orig1, orig2, maxVertexIndex, idx0, idx1, idx2);
        }
        // Invalid triangles are dropped instead of failing, so surfElem may hold fewer triangles
        // than triangleIndices.size() / 3.
        continue;
      }
      
      validTriangles.add(new int[]{idx0, idx1, idx2});
    }
    
    if (invalidTriangles > 0) {
      LOGGER.info("Filtered out {} invalid triangles, keeping {}", invalidTriangles, validTriangles.size());
    }
    
    return validTriangles;
  }

  /**
   * Interpolates a matrix dataset to a new frequency vector using linear interpolation.
   * 
   * @param sourceFreq Original frequency vector
   * @param sourceMatrix 2D matrix data [angles][frequencies] or [coefficients][frequencies] 
   * @param targetFreq New frequency vector
   * @param format Balloon format (UNREFERENCED or REFERENCED) - if null, no scaling applied
   * @return Interpolated matrix data
   */
  private float[][] interpolateMatrix(float[] sourceFreq, float[][] sourceMatrix, float[] targetFreq, ISpeakerLibrary.BalloonFormat format) {
    // Returns null rather than an empty matrix, and the caller stores that null on the BalloonData
    // as is.
    if (sourceFreq == null || sourceMatrix == null || targetFreq == null) {
      return null;
    }

    int numRows = sourceMatrix.length;
    if (numRows == 0) {
      return new float[0][targetFreq.length];
    }

    int sourceFreqLength = sourceFreq.length;
    int targetFreqLength = targetFreq.length;

    // Validate dimensions
    if (sourceMatrix[0].length != sourceFreqLength) {
      LOGGER.warn("Source matrix frequency dimension ({}) doesn't match frequency vector length ({})",
              sourceMatrix[0].length, sourceFreqLength);
      return null;
    }

    float[][] result = new float[numRows][targetFreqLength];

    // Interpolate each row (angle/coefficient)
    for (int row = 0; row < numRows; row++) {
      for (int col = 0; col < targetFreqLength; col++) {
        float interpolatedValue = interpolateValue(sourceFreq, sourceMatrix[row], targetFreq[col]);
        
        // UNREFERENCED data is scaled by 2e-5
        // Note: Only apply to magnitude data, not phase
        if (format == ISpeakerLibrary.BalloonFormat.UNREFERENCED) {
          // The scaling is applied after interpolation, per element. For example, an interpolated
          // value of 50000 becomes 1.0 with UNREFERENCED. A null format, as used for phase, leaves
          // values unscaled.
          result[row][col] = 0.00002f * interpolatedValue;
        } else {
          result[row][col] = interpolatedValue;
        }
      }
    }

    return result;
  }

  /**
   * Overload for interpolateMatrix without format parameter (for phase data).
   */
  private float[][] interpolateMatrix(float[] sourceFreq, float[][] sourceMatrix, float[] targetFreq) {
    return interpolateMatrix(sourceFreq, sourceMatrix, targetFreq, null);
  }

  /**
   * Performs linear interpolation for a single value at the target frequency.
   * 
   * @param freqVec Source frequency vector
   * @param dataVec Source data vector
   * @param targetFreq Target frequency to interpolate
   * @return Interpolated value
   */
  private float interpolateValue(float[] freqVec, float[] dataVec, float targetFreq) {
    int n = freqVec.length;

    // Handle edge cases
    if (targetFreq <= freqVec[0]) {
      return dataVec[0];
    }

    if (targetFreq >= freqVec[n - 1]) {
      return dataVec[n - 1];
    }

    // Find the interval containing targetFreq
    int i = 0;
    // Linear scan from the start for each target, so a full matrix costs rows × targets × source
    // length. The loop stops at the interval whose upper bound is at or above the target.
    while (i < n - 1 && freqVec[i + 1] < targetFreq) {
      i++;
    }

    // Linear interpolation: y = y1 + (x - x1) * (y2 - y1) / (x2 - x1)
    float t = (targetFreq - freqVec[i]) / (freqVec[i + 1] - freqVec[i]);
    return dataVec[i] + t * (dataVec[i + 1] - dataVec[i]);
  }

  /**
   * Maps frequency range indices from the original frequency vector to the nearest
   * indices in a new frequency vector.
   * 
   * @param originalRange [startIdx, endIdx] into the original frequency vector
   * @param originalFreq Original D3 frequency vector
   * @param newFreq New target frequency vector
   * @return [startIdx, endIdx] (0-based) into the new frequency vector
   */
  private int[] updateFrequencyRangeIndices(int[] originalRange, float[] originalFreq, float[] newFreq) {
    if (originalRange == null || originalFreq == null || newFreq == null) {
      return originalRange;
    }

    // Check if ranges are valid (should be [start, end] with 2 elements)
    if (originalRange.length != 2) {
      LOGGER.warn("Expected frequency range with 2 elements, got {}", originalRange.length);
      return originalRange;
    }

    // Get the frequency values at the original indices, clamped to the vector bounds
    float startFreq = originalFreq[Math.max(0, Math.min(originalRange[0], originalFreq.length - 1))];
    float endFreq = originalFreq[Math.max(0, Math.min(originalRange[1], originalFreq.length - 1))];

    // Find the closest indices in the new frequency vector
    int newStartIdx = findNearestFrequencyIndex(newFreq, startFreq);
    int newEndIdx = findNearestFrequencyIndex(newFreq, endFreq);

    return new int[]{newStartIdx, newEndIdx};
  }

  /**
   * Finds the index in the frequency vector that is closest to the target frequency.
   * 
   * @param freqVec Frequency vector to search
   * @param targetFreq Target frequency to find
   * @return Index (0-based) of the closest frequency
   */
  private int findNearestFrequencyIndex(float[] freqVec, float targetFreq) {
    // Precondition: freqVec has at least one element, otherwise reading freqVec[0] throws.
    int bestIdx = 0;
    float minDiff = Math.abs(freqVec[0] - targetFreq);
    
    for (int i = 1; i < freqVec.length; i++) {
      float diff = Math.abs(freqVec[i] - targetFreq);
      if (diff < minDiff) {
        minDiff = diff;
        bestIdx = i;
      }
    }
    
    return bestIdx;
  }

  /**
   * Converts D3 BalloonData to common format, interpolating onto the given
   * frequency vector and applying the given balloon format.
   */
  public BalloonData convertBalloonData(
          com.evberen.d3.speakerlibrary.model.BalloonData d3Data, float[] newFreqVector,
          ISpeakerLibrary.BalloonFormat format) {

    BalloonData commonData = new BalloonData();

    // Copy basic metadata
    commonData.setType(d3Data.getType());
    commonData.setRad(d3Data.getRad());
    // The D3 data map value is stored as the balloon name.
    commonData.setName(d3Data.getDataMap());

    // Use the supplied frequency vector
    commonData.setFullFrqVec(newFreqVector);
    commonData.setFrq(newFreqVector);

    // Set frequency range indices to 1..360
    if (d3Data.getFullFrqVec() != null && d3Data.getFullFrqVec().length > 0) {
      int[] iFrqRange = IntStream.rangeClosed(1, 360).toArray();
      commonData.setIFrqRange(iFrqRange);
    }

    // Convert matrix data to new frequency vector using interpolation
    if (d3Data.getFrq() != null && d3Data.getFrq().length > 0) {
      // Magnitude data (balMag) - needs interpolation and scaling
      if (d3Data.getBalMag() != null) {
        // Magnitude gets the format scaling. Phase, below, uses the overload without a format, so
        // it is never scaled.
        commonData.setBalMag(interpolateMatrix(d3Data.getFrq(), d3Data.getBalMag(), newFreqVector, format));
      }

      // Phase data (balPhs) - needs interpolation without scaling
      if (d3Data.getBalPhs() != null) {
        commonData.setBalPhs(interpolateMatrix(d3Data.getFrq(), d3Data.getBalPhs(), newFreqVector));
      }

      // Third octave frequencies are copied unchanged
      if (d3Data.getThirdOctFrq() != null) {
        commonData.setThirdOctFrq(d3Data.getThirdOctFrq());
      }
    }

    return commonData;
  }

  /**
   * Converts D3 SystemHeader to XSD SystemHeaderType.
   */
  public SystemHeaderType convertSystemHeader(SystemHeader d3Header) {
    SystemHeaderType systemHeaderType = new SystemHeaderType();
    systemHeaderType.setDisplaySystemName(d3Header.getDisplayName());
    systemHeaderType.setInternalSystemName(d3Header.getLibraryId());
    systemHeaderType.setDataVersion(d3Header.getDataVersion());
    systemHeaderType.setProdSeries(d3Header.getProdSeries());
    systemHeaderType.setSector(d3Header.getSector());
    systemHeaderType.setType(d3Header.getType());
    systemHeaderType.setDrive(d3Header.getDrive());
    systemHeaderType.setDescription(d3Header.getDescription());

    // Convert D2 types from int to BigInteger
    systemHeaderType.setD2ArrayType(safeBigInteger(d3Header.getD2ArrayType()));
    systemHeaderType.setDriverSize(safeBigDecimal(d3Header.getDriverSize()));

    // Convert system type with proper enum mapping
    systemHeaderType.setSystemType(safeEnumConversion(
            d3Header.getSystemType(),
            SpeakerTypeEnum::fromValue,
            SpeakerTypeEnum.LA,
            "system type"
    ));

    return systemHeaderType;
  }

  /**
   * Converts D3 FrameBlock to XSD FrameBlockType.
   */
  public FrameBlockType convertFrameBlockToXSD(FrameBlock d3FrameBlock) {
    FrameBlockType xsdFrameBlock = new FrameBlockType();
    FrameBlockType.Frames frames = new FrameBlockType.Frames();

    if (d3FrameBlock.getFrame() != null) {
      for (Frame d3Frame : d3FrameBlock.getFrame()) {
        FrameType xsdFrame = convertFrameToXSD(d3Frame);
        frames.getFrame().add(xsdFrame);
      }
    }

    xsdFrameBlock.setFrames(frames);
    return xsdFrameBlock;
  }

  /**
   * Converts D3 SourceBlock to XSD SourceBlockType.
   */
  public SourceBlockType convertSourceBlockToXSD(SourceBlock d3SourceBlock) {
    SourceBlockType xsdSourceBlock = new SourceBlockType();
    SourceBlockType.SourceDefinitions sourceDefinitions = new SourceBlockType.SourceDefinitions();

    if (d3SourceBlock.getSourceDefinition() != null) {
      for (SourceDefinition d3SourceDef : d3SourceBlock.getSourceDefinition()) {
        SourceDefinitionType xsdSourceDef = new SourceDefinitionType();
        xsdSourceDef.setInternalName(d3SourceDef.getInternalName());
        xsdSourceDef.setFile(d3SourceDef.getFile());
        sourceDefinitions.getSourceDefinition().add(xsdSourceDef);
      }
    }

    xsdSourceBlock.setSourceDefinitions(sourceDefinitions);
    return xsdSourceBlock;
  }

  /**
   * Converts D3 DeployBlock to XSD DeployBlockType.
   */
  public DeployBlockType convertDeployBlockToXSD(DeployBlock d3DeployBlock) {
    DeployBlockType xsdDeployBlock = new DeployBlockType();
    DeployBlockType.Deployments deployments = new DeployBlockType.Deployments();

    // Unlike the other block converters, a null deployment list or block is not guarded here and
    // throws a NullPointerException.
    for (Deployment d3Deployment : d3DeployBlock.getDeployments()) {
      DeploymentType xsdDeployment = convertDeploymentToXSD(d3Deployment);
      deployments.getDeployment().add(xsdDeployment);
    }

    xsdDeployBlock.setDeployments(deployments);
    return xsdDeployBlock;
  }

  /**
   * Converts D3 Deployment to XSD DeploymentType.
   */
  public DeploymentType convertDeploymentToXSD(Deployment d3Deployment) {
    DeploymentType xsdDeployment = new DeploymentType();
    xsdDeployment.setDisplayName(d3Deployment.getDisplayName());
    xsdDeployment.setInternalName(d3Deployment.getInternalName());
    xsdDeployment.setDefaultAim(safeBigDecimal(d3Deployment.getDefaultAim()));

    // The D3 value "none" has no XSD enum, so it maps to VERTICAL directly and never reaches the
    // converter, whatever the strategy.
    if("none".equalsIgnoreCase(d3Deployment.getOrientation())) {
      xsdDeployment.setOrientation(OrientationEnum.VERTICAL);
    } else{
      xsdDeployment.setOrientation(safeEnumConversion(
              d3Deployment.getOrientation(),
              OrientationEnum::fromValue,
              OrientationEnum.VERTICAL,
              "deployment orientation"
      ));
    }

    xsdDeployment.setSupport(safeEnumConversion(
            d3Deployment.getSupport(),
            SupportEnum::fromValue,
            SupportEnum.FLOWN,
            "deployment support"
    ));

    return xsdDeployment;
  }

  /**
   * Converts D3 Frame to XSD FrameType.
   */
  public FrameType convertFrameToXSD(Frame d3Frame) {
    FrameType xsdFrame = new FrameType();
    xsdFrame.setDisplayName(d3Frame.getDisplayName());
    xsdFrame.setInternalName(d3Frame.getInternalName());
    // The geometry file name is the frame's internal name.
    xsdFrame.setGeometryFile(d3Frame.getInternalName());

    xsdFrame.setType(convertFrameType(d3Frame.getType()));

    // Both pivots must be present with at least 3 values. Frames have no zero default, unlike box
    // configurations.
    xsdFrame.setThisPivot(createVector3Type(d3Frame.getThisPivot()));
    xsdFrame.setNextPivot(createVector3Type(d3Frame.getNextPivot()));

    xsdFrame.setDeployments(convertFrameDeployments(d3Frame.getDeployments()));

    xsdFrame.setPinPoints(convertFramePinPoints(d3Frame.getPinPoint()));

    return xsdFrame;
  }

  /**
   * Converts D3 frame deployments to FrameDeploymentsType.
   */
  private FrameDeploymentsType convertFrameDeployments(List<DeploymentRef> d3Deployments) {
    FrameDeploymentsType deploymentsType = new FrameDeploymentsType();

    if (d3Deployments != null) {
      for (DeploymentRef d3DeploymentRef : d3Deployments) {
        FrameDeploymentsType.Deployment xsdDeployment = new FrameDeploymentsType.Deployment();
        xsdDeployment.setInternalName(d3DeploymentRef.getInternalName());
        deploymentsType.getDeployment().add(xsdDeployment);
      }
    }

    return deploymentsType;
  }

  /**
   * Converts D3 frame pin points to PinPointsType.
   */
  private PinPointsType convertFramePinPoints(List<PinPoint> d3PinPoints) {
    PinPointsType pinPointsType = new PinPointsType();

    if (d3PinPoints != null) {
      for (PinPoint d3PinPoint : d3PinPoints) {
        PinPointsType.PinPoint xsdPinPoint = new PinPointsType.PinPoint();
        xsdPinPoint.setName(d3PinPoint.getName());
        xsdPinPoint.setPosition(createVector3Type(d3PinPoint.getPosition()));
        pinPointsType.getPinPoint().add(xsdPinPoint);
      }
    }

    return pinPointsType;
  }

  /**
   * Converts the D3 frame type string to FrameTypeEnum.
   *
   * @param d3FrameType the frame type string from D3 ("Flown", "Groundstack", or an enum value)
   * @return the corresponding FrameTypeEnum
   * @throws ConversionException if the value is null or conversion fails
   */
  private FrameTypeEnum convertFrameType(String d3FrameType) {
    if (d3FrameType == null) {
      throw new ConversionException("frame type", "null", "FrameTypeEnum",
              new IllegalArgumentException("Frame type cannot be null"));
    }
    
    // The match ignores case. Any other text goes to the enum's own fromValue and always throws
    // ConversionException on failure, whatever the conversion strategy.
    if ("Flown".equalsIgnoreCase(d3FrameType)) {
      return FrameTypeEnum.FLOWN;
    } else if ("Groundstack".equalsIgnoreCase(d3FrameType)) {
      return FrameTypeEnum.STACK;
    } else {
      // Handle enum values directly
      try {
        return FrameTypeEnum.fromValue(d3FrameType);
      } catch (Exception e) {
        throw new ConversionException("frame type", d3FrameType, "FrameTypeEnum", e);
      }
    }
  }

  /**
   * Converts D3 box type to XSD BoxType.
   */
  public com.evberen.common.speaker.library.xsd.speaker.BoxType convertBoxType(com.evberen.d3.speakerlibrary.model.boxes.BoxType d3BoxType, String systemId) {
    com.evberen.common.speaker.library.xsd.speaker.BoxType xsdBoxType = new com.evberen.common.speaker.library.xsd.speaker.BoxType();
    xsdBoxType.setDisplayName(d3BoxType.getDisplayName());
    xsdBoxType.setInternalName(d3BoxType.getSpeakerId());
    xsdBoxType.setImageFile(d3BoxType.getImageFile());
    xsdBoxType.setHorizontalOpeningAngle(safeBigDecimal(d3BoxType.getHorizontalOpeningAngle()));
    xsdBoxType.setVerticalOpeningAngle(safeBigDecimal(d3BoxType.getVerticalOpeningAngle()));

    // Convert D2 types from int to BigInteger
    xsdBoxType.setD2BoxType(safeBigInteger(d3BoxType.getD2BoxType()));

    xsdBoxType.setPreAmpGaindB(safeBigDecimal(d3BoxType.getPreAmpGainDb()));
    xsdBoxType.setPowerAmpGaindB(safeBigDecimal(d3BoxType.getPowerAmpGainDb()));
    xsdBoxType.setLatency(safeBigDecimal(d3BoxType.getLatency()));

    xsdBoxType.setFlyable(d3BoxType.isFlyable());
    xsdBoxType.setStackable(d3BoxType.isStackable());
    xsdBoxType.setIntrinsicCardioid(d3BoxType.isIntrinsicCardioid());

    // Variable coverage is always off
    xsdBoxType.setVariableCoverage(false);

    xsdBoxType.setSources(convertSources(d3BoxType.getSource()));
    xsdBoxType.setInputConfigurations(convertInputConfigurations(d3BoxType.getInputConfiguration()));
    // Box configurations are built from the input configurations, one per input configuration, and
    // each one calls the device library service.
    xsdBoxType.setBoxConfigurations(convertBoxConfigurations(d3BoxType, systemId));
    xsdBoxType.setConfigurationMaps(convertConfigurationMaps(d3BoxType.getConfigMap()));

    return xsdBoxType;
  }

  /**
   * Converts D3 sources to SourcesType.
   */
  public SourcesType convertSources(List<Source> d3Sources) {
    SourcesType sourcesType = new SourcesType();

    if (d3Sources != null) {
      for (Source d3Source : d3Sources) {
        SourcesType.Source xsdSource = convertSourceToXSD(d3Source);
        sourcesType.getSource().add(xsdSource);
      }
    }

    return sourcesType;
  }

  /**
   * Converts D3 source to XSD Source.
   */
  public SourcesType.Source convertSourceToXSD(Source d3Source) {
    SourcesType.Source xsdSource = new SourcesType.Source();
    xsdSource.setDisplayName(d3Source.getDisplayName());
    xsdSource.setInternalName(d3Source.getInternalName());
    xsdSource.setDfn(d3Source.getDfn());
    xsdSource.setMaxRmsVolts(safeBigDecimal(d3Source.getMaxRmsVolts()));

    // Set position from D3 source
    xsdSource.setPosition(createVector3Type(d3Source.getPosition()));

    // Set rotation from D3 source
    xsdSource.setRotation(createVector3Type(d3Source.getRotation()));

    // The balloon name is the DFN
    xsdSource.setBalloonName(d3Source.getDfn());
    return xsdSource;
  }

  /**
   * Converts D3 input configuration to XSD InputConfiguration.
   */
  public InputConfigurationsType.InputConfiguration convertInputConfigToXSD(InputConfiguration d3InputConfig) {
    InputConfigurationsType.InputConfiguration xsdInputConfig = new InputConfigurationsType.InputConfiguration();
    populateInputConfigurationFields(d3InputConfig, xsdInputConfig);

    return xsdInputConfig;
  }

  /**
   * Converts D3 input configurations to InputConfigurationsType.
   * If the list is null or empty, the result contains no input configurations.
   */
  public InputConfigurationsType convertInputConfigurations(List<InputConfiguration> d3InputConfigs) {
    InputConfigurationsType inputConfigsType = new InputConfigurationsType();

    if (d3InputConfigs != null) {
      for (InputConfiguration d3InputConfig : d3InputConfigs) {
        InputConfigurationsType.InputConfiguration xsdInputConfig = new InputConfigurationsType.InputConfiguration();
        populateInputConfigurationFields(d3InputConfig, xsdInputConfig);

        inputConfigsType.getInputConfiguration().add(xsdInputConfig);
      }
    }

    return inputConfigsType;
  }

  /**
   * Populates input configuration fields.
   */
  private void populateInputConfigurationFields(InputConfiguration d3InputConfig, Object xsdInputConfig) {
    // The cast throws ClassCastException for any other type. Both callers pass an
    // InputConfigurationsType.InputConfiguration.
    InputConfigurationsType.InputConfiguration config = (InputConfigurationsType.InputConfiguration) xsdInputConfig;

    config.setDisplayName(d3InputConfig.getDisplayName());
    config.setInternalName(d3InputConfig.getInternalName());
    // The box configuration reference is the input configuration's own internal name. This matches
    // the internal name given to each BoxConfiguration in
    // convertInputConfigAndBoxTypeToBoxConfiguration, so the two stay linked.
    config.setBoxConfiguration(d3InputConfig.getInternalName());
    config.setPresetDfn(d3InputConfig.getPreset());
    config.setOrientation(d3InputConfig.getOrientation());
    config.setCardioid(d3InputConfig.isCardioid());

    // Set inputs if available
    if (d3InputConfig.getInputs() != null) {
      config.setInputs(convertInputs(d3InputConfig.getInputs()));
    } else {
      // An empty InputsType is set, not null, so the output always has an inputs element.
      config.setInputs(new com.evberen.common.speaker.library.xsd.speaker.InputsType());
    }
  }

  /**
   * Converts D3 inputs to InputsType.
   */
  public InputsType convertInputs(List<Input> d3Inputs) {
    InputsType inputsType = new InputsType();

    if (d3Inputs != null) {
      for (Input d3Input : d3Inputs) {
        InputsType.Input xsdInput = new InputsType.Input();
        xsdInput.setDisplayName(d3Input.getDisplayName());

        xsdInput.setLinks(convertLinks(d3Input.getLinks()));

        inputsType.getInput().add(xsdInput);
      }
    }

    return inputsType;
  }

  /**
   * Converts D3 links to LinksType.
   */
  public LinksType convertLinks(List<Link> d3Links) {
    LinksType linksType = new LinksType();

    if (d3Links != null) {
      for (Link d3Link : d3Links) {
        LinksType.Link xsdLink = new LinksType.Link();
        xsdLink.setSource(d3Link.getSource());
        xsdLink.setFilter(d3Link.getFilter());
        linksType.getLink().add(xsdLink);
      }
    }

    return linksType;
  }

  /**
   * Converts D3 Link to XSD Link.
   */
  public LinksType.Link convertLinkToXSD(Link d3Link) {
    LinksType.Link xsdLink = new LinksType.Link();
    xsdLink.setSource(d3Link.getSource());
    xsdLink.setFilter(d3Link.getFilter());
    return xsdLink;
  }

  /**
   * Converts D3 box configurations to BoxConfigurationsType.
   */
  public BoxConfigurationsType convertBoxConfigurations(com.evberen.d3.speakerlibrary.model.boxes.BoxType d3BoxType,
                                                                          String systemId) {
    BoxConfigurationsType boxConfigsType = new BoxConfigurationsType();

    if (d3BoxType.getInputConfiguration() != null) {
      for (InputConfiguration inputConfig : d3BoxType.getInputConfiguration()) {
        BoxConfigurationsType.BoxConfiguration boxConfig = convertInputConfigAndBoxTypeToBoxConfiguration(inputConfig, d3BoxType,
                systemId);
        boxConfigsType.getBoxConfiguration().add(boxConfig);
      }
    }

    return boxConfigsType;
  }

  /**
   * Converts an InputConfiguration to a BoxConfiguration using information from BoxType.
   *
   * @param inputConfig The InputConfiguration containing configuration details
   * @param d3BoxType   The BoxType containing physical properties and pivot points
   * @param systemId    The system identifier to look up actual geometry file names
   * @return A populated BoxConfiguration object
   */
  public BoxConfigurationsType.BoxConfiguration convertInputConfigAndBoxTypeToBoxConfiguration(InputConfiguration inputConfig, BoxType d3BoxType,
                                                                                                             String systemId) {
    BoxConfigurationsType.BoxConfiguration boxConfig = new BoxConfigurationsType.BoxConfiguration();

    // Set basic properties from InputConfiguration
    boxConfig.setInternalName(inputConfig.getInternalName());

    // Look up the actual geometry file name from device library
    String geometryId = deviceLibraryService.findGeometryId(systemId, d3BoxType.getSpeakerId(), inputConfig.getInternalName());
    boxConfig.setGeometryFile(geometryId);

    // Set pivot points from BoxType
    if (d3BoxType.getThisPivot() != null) {
      // Missing pivots default to the origin instead of failing. A present list with fewer than 3
      // values still throws.
      boxConfig.setThisPivot(createVector3Type(d3BoxType.getThisPivot()));
    } else {
      // Set default pivot position
      boxConfig.setThisPivot(createVector3Type(Arrays.asList(0.0, 0.0, 0.0)));
    }

    if (d3BoxType.getNextPivot() != null) {
      boxConfig.setNextPivot(createVector3Type(d3BoxType.getNextPivot()));
    } else {
      // Set default next pivot position
      boxConfig.setNextPivot(createVector3Type(Arrays.asList(0.0, 0.0, 0.0)));
    }

    // Convert acc pivots from BoxType - only set when there is at least one valid pivot
    AccPivotsType accPivotsXSD = convertAccPivotsToXSD(d3BoxType.getAccPivots());
    // accPivots is left unset, not empty, when no pivot survives conversion.
    if (accPivotsXSD != null) {
      boxConfig.setAccPivots(accPivotsXSD);
    }

    return boxConfig;
  }

  /**
   * Converts D3 acc pivots to XSD AccPivotsType.
   */
  private AccPivotsType convertAccPivotsToXSD(List<AccPivots> d3AccPivots) {
    if (d3AccPivots == null || d3AccPivots.isEmpty()) {
      return null;
    }

    AccPivotsType accPivotsType = new AccPivotsType();

    // Each AccPivots in the list might contain multiple AccPivot objects
    int pivotIndex = 0;
    for (AccPivots accPivotsContainer : d3AccPivots) {
      if (accPivotsContainer != null && accPivotsContainer.getAccPivots() != null) {
        // Process all AccPivot objects in this container
        for (AccPivot d3AccPivot : accPivotsContainer.getAccPivots()) {
          AccPivotsType.AccPivot xsdAccPivot = convertSingleAccPivot(d3AccPivot, pivotIndex);
          if (xsdAccPivot != null) {
            accPivotsType.getAccPivot().add(xsdAccPivot);
            // The index advances only for kept pivots, so names stay consecutive. For example, if
            // the second of three pivots is invalid, the names are accPivot_0 and accPivot_1.
            pivotIndex++;
          }
        }
      }
    }

    return accPivotsType.getAccPivot().isEmpty() ? null : accPivotsType;
  }

  /**
   * Converts a D3 AccPivot to XSD AccPivotsType.AccPivot.
   * The name is "accPivot_" + global index, the position comes from the coordinates.
   *
   * @param d3AccPivot The D3 AccPivot object
   * @param index      Global index of the accPivot (used for unique naming)
   * @return The XSD AccPivot object or null if invalid
   */
  private AccPivotsType.AccPivot convertSingleAccPivot(AccPivot d3AccPivot, int index) {
    // A pivot with fewer than 3 coordinates is skipped instead of throwing as createVector3Type
    // would.
    if (d3AccPivot == null || d3AccPivot.getCoordinates() == null || d3AccPivot.getCoordinates().size() < 3) {
      return null;
    }

    AccPivotsType.AccPivot xsdAccPivot = new AccPivotsType.AccPivot();

    // Unique names using global index
    xsdAccPivot.setName("accPivot_" + index);

    // Set position from coordinates [x, y, z]
    List<Double> coordinates = d3AccPivot.getCoordinates();
    xsdAccPivot.setPosition(createVector3Type(coordinates));

    return xsdAccPivot;
  }

  /**
   * Converts D3 configuration maps to ConfigurationMapsType.
   */
  public ConfigurationMapsType convertConfigurationMaps(List<ConfigMap> d3ConfigMaps) {
    ConfigurationMapsType configMapsType = new ConfigurationMapsType();

    if (d3ConfigMaps != null) {
      for (ConfigMap d3ConfigMap : d3ConfigMaps) {
        // ConfigMap contains a list of ConfigLengthItem objects
        if (d3ConfigMap.getConfigItemList() != null) {
          for (ConfigLengthItem configLengthItem : d3ConfigMap.getConfigItemList()) {
            // Each ConfigLengthItem contains a list of IndexConfigItem objects
            if (configLengthItem.getIndexes() != null) {
              for (IndexConfigItem indexConfigItem : configLengthItem.getIndexes()) {
                // Each IndexConfigItem contains a list of integer indexes
                if (indexConfigItem.getIndexes() != null && !indexConfigItem.getIndexes().isEmpty()) {
                  ConfigurationMapType configMapType = new ConfigurationMapType();
                  
                  // Convert all indexes for this configuration item
                  for (Integer index : indexConfigItem.getIndexes()) {
                    // Indexes are copied as-is
                    configMapType.getValue().add(index);
                  }
                  
                  configMapsType.getConfigurationMap().add(configMapType);
                }
              }
            }
          }
        }
      }
    }

    return configMapsType;
  }


  /**
   * Converts D3 FilterData to MATLAB FilterData.
   */
  public FilterData convertFilterData(com.evberen.d3.speakerlibrary.model.filters.FilterData d3FilterData) {
    FilterData matlabFilterData = new FilterData();

    // Copy basic properties
    matlabFilterData.setType(d3FilterData.getType());
    matlabFilterData.setState(d3FilterData.getState());
    matlabFilterData.setExist(d3FilterData.isExist());

    // Convert filter parameters - parameter names are preserved exactly as in D3 format
    List<FilterDataParam> matlabParams = new ArrayList<>();
    // Unlike most list conversions here, a null params list is not guarded and throws a
    // NullPointerException.
    for (com.evberen.d3.speakerlibrary.model.filters.FilterDataParam d3Param : d3FilterData.getParams()) {
      FilterDataParam matlabParam = convertFilterDataParam(d3Param);
      matlabParams.add(matlabParam);
    }
    matlabFilterData.setParams(matlabParams);

    return matlabFilterData;
  }

  /**
   * Converts D3 FilterDataParam to MATLAB FilterDataParam.
   */
  public FilterDataParam convertFilterDataParam(com.evberen.d3.speakerlibrary.model.filters.FilterDataParam d3Param) {
    FilterDataParam matlabParam = new FilterDataParam();

    // Copy all properties
    matlabParam.setName(d3Param.getName());
    matlabParam.setContinuous(d3Param.isContinuous());
    matlabParam.setRange(d3Param.getRange());
    matlabParam.setDefaultValue(d3Param.getDefaultValue());
    matlabParam.setCurrentValue(d3Param.getCurrentValue());

    return matlabParam;
  }

  /**
   * Converts D3 Limit to XSD Limit.
   */
  public LimitType convertLimitToXSD(Limit d3Limit) {
    LimitType xsdLimit = new LimitType();
    xsdLimit.setInternalName(d3Limit.getInternalName());
    xsdLimit.setDeploymentMode(d3Limit.getDeploymentMode());

    xsdLimit.setBoxTypes(new com.evberen.common.speaker.library.xsd.speaker.LimitType.BoxTypes());
    for (LimitBoxType d3LimitBoxType : d3Limit.getLimitBoxTypes()) {
      xsdLimit.getBoxTypes().getBoxType().add(convertLimitBoxTypeToXSD(d3LimitBoxType));
    }

    return xsdLimit;
  }

  /**
   * Converts D3 LimitBoxType to XSD Limit.BoxType.
   */
  public LimitType.BoxTypes.BoxType convertLimitBoxTypeToXSD(LimitBoxType d3LimitBoxType) {
    LimitType.BoxTypes.BoxType xsdBoxType = new LimitType.BoxTypes.BoxType();
    xsdBoxType.setInternalName(d3LimitBoxType.getInternalName());
    // BigInteger.valueOf takes a long, so getDefNumber and getMaxNumber must be integral.
    xsdBoxType.setDefNumber(BigInteger.valueOf(d3LimitBoxType.getDefNumber()));
    xsdBoxType.setMaxNumber(BigInteger.valueOf(d3LimitBoxType.getMaxNumber()));
    return xsdBoxType;
  }

  /**
   * Converts D3 ConnectorBlock to XSD ConBlockType.
   */
  public ConBlockType convertConnectorBlockToXSD(ConnectorBlock d3ConnectorBlock) {
    ConBlockType xsdConBlock = new ConBlockType();
    ConBlockType.Connectors connectors = new ConBlockType.Connectors();
    
    if (d3ConnectorBlock != null && d3ConnectorBlock.getConnector() != null) {
      for (Connector d3Connector : d3ConnectorBlock.getConnector()) {
        ConnectorType xsdConnector = convertConnectorToXSD(d3Connector);
        connectors.getConnector().add(xsdConnector);
      }
    }
    
    xsdConBlock.setConnectors(connectors);
    return xsdConBlock;
  }

  /**
   * Converts D3 Connector to XSD ConnectorType.
   */
  public ConnectorType convertConnectorToXSD(Connector d3Connector) {
    ConnectorType xsdConnector = new ConnectorType();
    
    xsdConnector.setUpper(d3Connector.getUpper());
    xsdConnector.setLower(d3Connector.getLower());
    
    // Convert angles
    AnglesType anglesType = convertConnectorAngles(d3Connector.getAngle());
    xsdConnector.setAngles(anglesType);
    
    return xsdConnector;
  }

  /**
   * Converts D3 Angles to XSD AnglesType.
   */
  private AnglesType convertConnectorAngles(List<Angle> d3Angles) {
    AnglesType anglesType = new AnglesType();
    
    if (d3Angles != null) {
      for (Angle d3Angle : d3Angles) {
        AnglesType.Angle xsdAngle = new AnglesType.Angle();
        xsdAngle.setDisplay(d3Angle.getDisplay());
        xsdAngle.setReal(safeBigDecimal(d3Angle.getReal()));
        anglesType.getAngle().add(xsdAngle);
      }
    }
    
    return anglesType;
  }

  /**
   * Converts D3 LimitBlock to XSD LimBlockType.
   */
  public LimBlockType convertLimitBlockToXSD(LimitBlock d3LimitBlock) {
    LimBlockType xsdLimBlock = new LimBlockType();
    LimBlockType.Limits limits = new LimBlockType.Limits();
    
    if (d3LimitBlock != null && d3LimitBlock.getLimit() != null) {
      for (Limit d3Limit : d3LimitBlock.getLimit()) {
        LimitType xsdLimit = convertLimitToXSD(d3Limit);
        limits.getLimit().add(xsdLimit);
      }
    }
    
    xsdLimBlock.setLimits(limits);
    return xsdLimBlock;
  }

  /**
   * Converts D3 SetupBlock to XSD SetupBlockType.
   */
  public SetupBlockType convertSetupBlockToXSD(SetupBlock d3SetupBlock) {
    SetupBlockType xsdSetupBlock = new SetupBlockType();
    SetupBlockType.Setups setups = new SetupBlockType.Setups();
    
    if (d3SetupBlock != null && d3SetupBlock.getSetups() != null) {
      for (Setup d3Setup : d3SetupBlock.getSetups()) {
        SetupType xsdSetup = convertSetupToXSD(d3Setup);
        setups.getSetup().add(xsdSetup);
      }
    }
    
    xsdSetupBlock.setSetups(setups);
    return xsdSetupBlock;
  }

  /**
   * Converts D3 Setup to XSD SetupType.
   */
  public SetupType convertSetupToXSD(Setup d3Setup) {
    SetupType xsdSetup = new SetupType();
    
    xsdSetup.setDisplayName(d3Setup.getDisplayName());
    xsdSetup.setInternalName(d3Setup.getInternalName());
    xsdSetup.setNumBox(safeBigInteger(d3Setup.getNumBox()));
    
    // Convert deployments
    xsdSetup.setDeployments(convertSetupDeployments(d3Setup.getDeployments()));
    
    // Convert frames
    xsdSetup.setFrames(convertSetupFrames(d3Setup.getFrames()));
    
    // Convert boxes
    xsdSetup.setBoxes(convertSetupBoxes(d3Setup.getBoxes()));
    
    return xsdSetup;
  }

  /**
   * Converts D3 Setup deployments to XSD.
   */
  private SetupDeploymentsType convertSetupDeployments(List<DeploymentRef> d3Deployments) {
    SetupDeploymentsType xsdDeployments = new SetupDeploymentsType();
    
    if (d3Deployments != null) {
      for (DeploymentRef d3DeployRef : d3Deployments) {
        SetupDeploymentsType.DeploymentRef xsdDeployRef = new SetupDeploymentsType.DeploymentRef();
        xsdDeployRef.setInternalName(d3DeployRef.getInternalName());
        xsdDeployments.getDeploymentRef().add(xsdDeployRef);
      }
    }
    
    return xsdDeployments;
  }

  /**
   * Converts D3 Setup frames to XSD.
   */
  private SetupFramesType convertSetupFrames(List<FrameRef> d3Frames) {
    SetupFramesType xsdFrames = new SetupFramesType();
    
    if (d3Frames != null) {
      for (FrameRef d3FrameRef : d3Frames) {
        SetupFramesType.FrameRef xsdFrameRef = new SetupFramesType.FrameRef();
        xsdFrameRef.setInternalName(d3FrameRef.getInternalName());
        xsdFrames.getFrameRef().add(xsdFrameRef);
      }
    }
    
    return xsdFrames;
  }

  /**
   * Converts D3 Setup boxes to XSD.
   */
  private SetupBoxesType convertSetupBoxes(List<Boxes> d3Boxes) {
    SetupBoxesType xsdBoxes = new SetupBoxesType();
    
    if (d3Boxes != null) {
      for (Boxes d3Box : d3Boxes) {
        SetupBoxesType.SetupBox xsdSetupBox = new SetupBoxesType.SetupBox();
        xsdSetupBox.setDisplayName(d3Box.getDisplayName());
        xsdSetupBox.setBoxType(d3Box.getBoxType());
        xsdSetupBox.setVerticalOpeningAngle(safeBigDecimal(d3Box.getVerticalOpeningAngle()));
        xsdSetupBox.setPosition(createVector3Type(d3Box.getPosition()));
        xsdSetupBox.setRotation(createVector3Type(d3Box.getRotation()));
        xsdBoxes.getSetupBox().add(xsdSetupBox);
      }
    }
    
    return xsdBoxes;
  }


  /**
   * Converts D3 AccConnBlock to XSD AccConnBlockType.
   */
  public AccConnBlockType convertAccConnBlockToXSD(AccConnBlock d3AccConnBlock) {
    AccConnBlockType xsdAccConnBlock = new AccConnBlockType();
    AccConnBlockType.Connectors connectors = new AccConnBlockType.Connectors();
    
    if (d3AccConnBlock != null && d3AccConnBlock.getConnector() != null) {
      for (AccConnector d3AccConn : d3AccConnBlock.getConnector()) {
        AccConnectorType xsdAccConn = convertAccConnectorToXSD(d3AccConn);
        connectors.getAccConnector().add(xsdAccConn);
      }
    }
    
    xsdAccConnBlock.setConnectors(connectors);
    return xsdAccConnBlock;
  }

  /**
   * Converts D3 AccConnector to XSD AccConnectorType.
   */
  public AccConnectorType convertAccConnectorToXSD(AccConnector d3AccConnector) {
    AccConnectorType xsdAccConnector = new AccConnectorType();
    xsdAccConnector.setUpper(d3AccConnector.getUpper());
    xsdAccConnector.setLower(d3AccConnector.getLower());
    // pivotAngles is left unset when the D3 angle list is null or empty.
    if (d3AccConnector.getAngle() != null && !d3AccConnector.getAngle().isEmpty()) {
      PivotAnglesType xsdPivotAngles = convertPivotAngles(d3AccConnector.getAngle());
      xsdAccConnector.setPivotAngles(xsdPivotAngles);
    }

    return xsdAccConnector;
  }


  private PivotAnglesType convertPivotAngles(List<PivotAngle> d3PivotAngles) {
    PivotAnglesType xsdPivotAngles = new PivotAnglesType();
    if (d3PivotAngles != null) {
      for (PivotAngle d3PivotAngle : d3PivotAngles) {
        PivotAngleType xsdPivotAngle = convertPivotAngle(d3PivotAngle);
        xsdPivotAngles.getPivotAngle().add(xsdPivotAngle);
      }
    }
    return xsdPivotAngles;
  }

  /**
   * Converts a D3 PivotAngle to XSD PivotAngleType.
   */
  private PivotAngleType convertPivotAngle(PivotAngle d3PivotAngle) {
    PivotAngleType xsdPivotAngle = new PivotAngleType();
    if (d3PivotAngle.getReal() != null) {
      // The real values are appended to the list the XSD getter returns, not replaced, and the
      // list is not copied element by element.
      xsdPivotAngle.getReal().addAll(d3PivotAngle.getReal());
    }
    return xsdPivotAngle;
  }

}
