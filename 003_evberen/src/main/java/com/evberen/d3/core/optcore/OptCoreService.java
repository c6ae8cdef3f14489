/*
 * Connects the application's venue, speaker, filter and slice models to a compiled MATLAB library.
 * Each public method converts its Java inputs into MWArray values and calls one function on a
 * Calc, Venue, Helpers, FilterProcessor or Slice proxy, which it fetches from the lifecycle
 * service at call time. It then turns the outputs back into model objects, XML-bound types or
 * plain arrays, shifting MATLAB's 1-based indices to 0-based ones at the boundary. Geometry and
 * pressure work passes numeric matrices, while slice operations send XML byte arrays and get XML
 * strings back. Native arrays are handed to a try-with-resources MatlabContext or released with
 * MWArray.disposeArray in a finally block. MATLAB failures become OptCoreException, with their
 * text passed through readableMessage and, for the slice operations, through matlabError.
 */
package com.evberen.d3.core.optcore;

import D3Export9.Calc;
import D3Export9.FilterProcessor;
import D3Export9.Helpers;
import D3Export9.Slice;
import D3Export9.Venue;

import com.evberen.common.model.filters.base.FilterSet;
import com.evberen.common.model.services.CommonFilterService;
import com.evberen.common.model.spl.FreqVector;
import com.evberen.common.preset.services.PresetService;
import com.evberen.common.preset.services.XmlConverterService;
import com.evberen.common.preset.xsd.Preset;
import com.evberen.common.preset.xsd.slice.linearray.D3LineArray;
import com.evberen.common.preset.xsd.slice.pointdata.PointData;
import com.evberen.common.preset.xsd.slice.recpoints.SliceRecPoints;
import com.evberen.common.preset.xsd.slice.results.SliceResults;
import com.evberen.common.speaker.library.matlab.BalloonData;
import com.evberen.common.speaker.library.matlab.FilterData;
import com.evberen.common.speaker.library.matlab.FilterDataParam;
import com.evberen.common.speaker.library.services.filter.FilterConversionService;
import com.evberen.common.speaker.library.xsd.SpeakerLibrarySchema;
import com.evberen.common.speaker.library.xsd.filter.FilterContainer;
import com.evberen.common.utils.exceptions.ValidationException;
import com.evberen.common.utils.math.ComplexMatrix;
import com.evberen.common.utils.math.Point3D;
import com.evberen.common.utils.xml.XmlUtils;
import com.evberen.d3.core.config.D3AppConfig;
import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.core.optcore.exceptions.D2SliceFileUnreadableException;
import com.evberen.d3.core.optcore.exceptions.MatlabSpeakerDataMissingException;
import com.evberen.d3.core.optcore.exceptions.OptCoreException;
import com.evberen.d3.core.optcore.response.parsers.SplayResultsParser;
import com.evberen.d3.core.optcore.response.wrappers.ConfigMeta;
import com.evberen.d3.core.optcore.response.wrappers.SliceComposeResponseWrapper;
import com.evberen.d3.core.optcore.response.wrappers.SliceGetPointsResponseWrapper;
import com.evberen.d3.core.optcore.response.wrappers.SliceSolveResponseWrapper;
import com.evberen.d3.core.optcore.response.wrappers.SplayResults;
import com.evberen.d3.core.optcore.response.wrappers.SplaySolveResponseWrapper;
import com.evberen.d3.core.optcore.resultstores.d2slice.D2Array;
import com.evberen.d3.core.optcore.resultstores.d2slice.D2Slice;
import com.evberen.d3.core.optcore.utils.MatlabApiUtils;
import com.evberen.d3.core.soundpressure.datastores.SpeakerData;
import com.evberen.d3.core.utils.MatlabContext;
import com.evberen.d3.model.project.spl.ReceiverPoint;
import com.evberen.d3.model.project.utils.wrappers.FaceWrapper;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.model.project.venue.shell.Hole;
import com.evberen.d3.model.project.venue.shell.SPLFace;
import com.evberen.d3.model.project.venue.shell.Vertex;
import com.evberen.d3.model.services.utils.VenueShellFactory;
import com.mathworks.toolbox.javabuilder.MWArray;
import com.mathworks.toolbox.javabuilder.MWCellArray;
import com.mathworks.toolbox.javabuilder.MWCharArray;
import com.mathworks.toolbox.javabuilder.MWClassID;
import com.mathworks.toolbox.javabuilder.MWComplexity;
import com.mathworks.toolbox.javabuilder.MWException;
import com.mathworks.toolbox.javabuilder.MWLogicalArray;
import com.mathworks.toolbox.javabuilder.MWNumericArray;
import com.mathworks.toolbox.javabuilder.MWStructArray;

import jakarta.xml.bind.JAXBException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.linear.RealMatrix;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The service keeps no state of its own besides the injected services. Every MATLAB proxy is
 * looked up per call, so a method fails with OptCoreException whenever the lifecycle service has
 * no matching interface.
 */
public class OptCoreService implements OptimizationCore {

    private static final Logger LOGGER = LoggerFactory.getLogger(OptCoreService.class);

    /**
     * A named logger rather than a class-based one, so the timing lines from
     * computeReceiverPoints, convertBalloonData and sliceSplaySolve can be configured apart from
     * ordinary logging.
     */
    private static final Logger PROFILE_LOGGER = LoggerFactory.getLogger("ProfileLogger");

    /**
     * Supplies the MATLAB proxy objects read by the get...Interface helpers. It also supplies the
     * recent MATLAB error records that readableMessage uses to repair mangled messages.
     */
    @Inject
    private OptCoreLifecycleService lifecycleService;
    /**
     * Read at call time for mesh spacing and level-of-detail values, the MATLAB dump flag,
     * solve-input export and the development speaker library path. A config change therefore
     * affects the next call.
     */
    @Inject
    private D3UserConfig userConfig;
    /**
     * Read only to choose the production speaker library path and to log which profile was used.
     */
    @Inject
    private D3AppConfig appConfig;
    /**
     * Converts the raw FilterData lists read from a D2 .mat file into FilterSet objects.
     */
    @Inject
    private FilterConversionService filterConversionService;
    /**
     * Creates the Vertex and Face objects returned by splitFace and cleanFace.
     */
    @Inject
    private VenueShellFactory venueShellFactory;
    /**
     * Turns the deduplicated filter sets into a Preset and serialises it to bytes for MATLAB in
     * computeTransferFunction.
     */
    @Inject
    private PresetService presetService;
    /**
     * Serialises slice and line-array models to XML bytes for MATLAB, and parses MATLAB's XML
     * strings back into those models.
     */
    @Inject
    private XmlConverterService xmlConverterService;
    /**
     * Used only to compare filter sets by content while deduplicating them in
     * computeTransferFunction.
     */
    @Inject
    private CommonFilterService commonFilterService;

    /**
     * Reads every slice in a D2 .mat file through Helpers.extractD2DataFromFile, asking for nine
     * outputs and reading the count at index 0, per-slice cells at indices 1 to 5 and matrices at
     * index 8. Each slice becomes a D2Slice that holds the file path, its 1-based position in the
     * file and one typed point per vertex column. When an array definition is present, the slice
     * also gets a D2Array. A count of zero returns an empty list.
     */
    @Override
    public List<D2Slice> loadD2Slices(String absoluteFilePath) throws OptCoreException {
        // Preflight: reject unreadable/invalid files with a typed exception before MATLAB is invoked.
        D2SliceFilePreflight.check(new File(absoluteFilePath));

        List<D2Slice> result = new ArrayList<>();
        Object[] matlabResult = null;
        try {
            // Cell arrays are read with the 1-based get(i + 1) and getCell(i + 1), while asList()
            // yields a Java list read 0-based with get(i). Both address slice i.
            matlabResult = getHelpersInterface().extractD2DataFromFile(9, absoluteFilePath);
            MWNumericArray slicesCount = (MWNumericArray) matlabResult[0];
            // The count is read again as the loop bound, so the number of slices comes from this
            // output and not from the sizes of the cell arrays.
            if (slicesCount.getInt() == 0) {
                return result;
            }
            MWCellArray sliceVerts = (MWCellArray) matlabResult[1];
            MWCellArray sliceName = (MWCellArray) matlabResult[2];
            MWCellArray sliceOffset = (MWCellArray) matlabResult[3];
            MWCellArray sliceCoverages = (MWCellArray) matlabResult[4];
            MWCellArray arrayDef = (MWCellArray) matlabResult[5];
            MWCellArray tfMatrixDef = (MWCellArray) matlabResult[8];
            // Converted to a list once, outside the loop, because slice i reads entry i when it
            // has an array.
            List<MWArray> tfMatrixList = tfMatrixDef.asList();
            for (int i = 0; i < slicesCount.getInt(); i++) {
                // Row 0 of the vertex matrix holds x and row 1 holds y, so point j is column j of
                // both rows.
                double[][] sliceVert = (double[][]) sliceVerts.get(i + 1);
                MWStructArray sliceCoverage = (MWStructArray) sliceCoverages.asList().get(i);
                // The coverage flags are struct fields read by position (3, 6 and 7). Each must be
                // a logical vector with at least one entry per point, because the point loop
                // indexes it with j.
                boolean[] avoidLines = (boolean[]) sliceCoverage.getField(3).getData();
                boolean[] stageLines = (boolean[]) sliceCoverage.getField(6).getData();
                boolean[] specialAvoidLines = (boolean[]) sliceCoverage.getField(7).getData();
                // Only the first row of the offset matrix is used, and offsets[j] pairs with point
                // j.
                double[] offsets = ((double[][]) sliceOffset.get(i + 1))[0];
                double[] xValues = sliceVert[0];
                double[] yValues = sliceVert[1];
                // Checked only when assertions are enabled. The point loop relies on x and y
                // having the same length, since the point count is taken from x.
                assert xValues.length == yValues.length;
                D2Slice slice = new D2Slice();
                slice.setMatFilePath(absoluteFilePath);
                // Stored as MATLAB numbers the slice (1-based), not as the 0-based loop index.
                slice.setMatFileIndex(i + 1);
                // getCell returns the MWArray in the cell, and toString on a character array gives
                // its text.
                String name = sliceName.getCell(i + 1).toString();
                slice.setName(name);
                int pointsCount = xValues.length;
                for (int j = 0; j < pointsCount; j++) {
                    double x = xValues[j];
                    double y = yValues[j];
                    double offset = offsets[j];
                    boolean isAvoid = avoidLines[j];
                    boolean isStage = stageLines[j];
                    boolean isSpecialAvoid = specialAvoidLines[j];
                    // The flags are tested in a fixed order: stage, then avoid, then special
                    // avoid, else audience. A point flagged both avoid and stage is STAGE, and a
                    // point with no flag set is AUDIENCE.
                    D2Slice.Type type;
                    if (isStage) {
                        type = D2Slice.Type.STAGE;
                    } else if (isAvoid) {
                        type = D2Slice.Type.AVOID;
                    } else if (isSpecialAvoid) {
                        type = D2Slice.Type.SPECIAL_AVOID;
                    } else {
                        type = D2Slice.Type.AUDIENCE;
                    }
                    slice.addPoint(x, y, offset, type);
                }
                // A null cell means the slice has no array definition, and the slice keeps no
                // D2Array.
                MWStructArray arrayArray = (MWStructArray) arrayDef.getCell(i + 1);
                if (arrayArray != null) {
                    D2Array array = new D2Array();
                    // Array fields are read by position: 1 is the name, 3 to 5 the angles, 6 to 8
                    // the position, 9 the box types and 10 the pin positions.
                    String arrayName = arrayArray.getField(1).toString();
                    array.setName(arrayName);
                    // Each scalar field is unboxed from its first element with get(1). A field
                    // that is not a double throws ClassCastException, which the MWException
                    // handler does not catch.
                    double angleX = (Double) arrayArray.getField(3).get(1);
                    array.setAngleX(angleX);
                    double angleY = (Double) arrayArray.getField(4).get(1);
                    array.setAngleY(angleY);
                    double angleZ = (Double) arrayArray.getField(5).get(1);
                    array.setAngleZ(angleZ);
                    Point3D position = new Point3D();
                    double positionX = (Double) arrayArray.getField(6).get(1);
                    position.setX(positionX);
                    double positionY = (Double) arrayArray.getField(7).get(1);
                    position.setY(positionY);
                    double positionZ = (Double) arrayArray.getField(8).get(1);
                    position.setZ(positionZ);
                    array.setPosition(position);
                    // The box type ids arrive as MATLAB doubles and are converted to an int array.
                    double[] boxTypeIds = (double[]) arrayArray.getField(9).getData();
                    array.setBoxTypeId(MatlabApiUtils.convertToIntArray(boxTypeIds));
                    int[] pinPositions = MatlabApiUtils.convertToIntArray((double[]) arrayArray.getField(10).getData());
                    // Called on the array without keeping a return value, so any change to the pin
                    // positions is made in place before they are stored.
                    MatlabApiUtils.convertToJavaIndexing(pinPositions);
                    array.setPinPositions(pinPositions);
                    // A transfer-function matrix is attached only when the list has an entry at
                    // this slice's index. The matrix is split into float real and imaginary parts.
                    if (tfMatrixList.size() > i) {
                        MWNumericArray tfmatrixArray = (MWNumericArray) tfMatrixList.get(i);
                        float[][] tfMatrixReal = (float[][]) tfmatrixArray.toFloatArray();
                        float[][] tfMatrixImag = (float[][]) tfmatrixArray.toImagFloatArray();
                        array.setTfMatrixReal(tfMatrixReal);
                        array.setTfMatrixImag(tfMatrixImag);
                    }
                    slice.setD2Array(array);

                }
                // A slice is added even when it has no array, so the result has one entry per
                // slice in file order.
                result.add(slice);
            }
        } catch (MWException e) {
            // A MATLAB message showing that the expected slice variable is missing becomes a
            // D2SliceFileUnreadableException with a NOT_D2_SLICE_FILE reason. Callers can then
            // tell a wrong file apart from a runtime failure.
            if (D2SliceFilePreflight.isMissingD2SliceVariable(e.getMessage())) {
                throw new D2SliceFileUnreadableException(
                        D2SliceFileUnreadableException.Reason.NOT_D2_SLICE_FILE,
                        new File(absoluteFilePath),
                        "Not a Display 2 slice file (MATLAB found no 'tmp' variable in it): " + absoluteFilePath,
                        e);
            }
            throw new OptCoreException("Cannot open D2 slice file " + absoluteFilePath
                    + " - MATLAB runtime error: " + readableMessage(e), e);
        } finally {
            // Runs on every exit, including the early return for zero slices and both throws.
            MWArray.disposeArray(matlabResult);
        }
        return result;
    }

    /**
     * Packs each face's vertices into an n×3 double matrix inside a 1×N MATLAB cell array and
     * calls Venue.MCORE_mergeFaces with the threshold. It unpacks the returned cell array into one
     * matrix per output face. The number of matrices returned comes from the output cell array,
     * not from the input list. A null MATLAB result is passed on as null. For example, faces of 4
     * and 3 vertices are sent as a 4×3 matrix in cell 1 and a 3×3 matrix in cell 2.
     */
    public List<double[][]> mergeFaces(List<Face> faces, double connectionThreshold) throws OptCoreException {
        try (MatlabContext mc = new MatlabContext()) {
            MWCellArray mwFacesIn = mc.add(new MWCellArray(1, faces.size()));
            for(int i = 0; i<faces.size(); i++) {
                List<Vertex> faceVertices = faces.get(i).getChildren();
                double[][] verticesIn = faceVertices.stream()
                        .map(vert -> new double[]{vert.getX(), vert.getY(), vert.getZ()})
                        .toArray(double[][]::new);
                MWNumericArray mwVerticesIn = mc.add(new MWNumericArray(verticesIn, MWClassID.DOUBLE));
                // Cells are 1-based, so face i goes into cell i + 1.
                mwFacesIn.set(i + 1, mwVerticesIn);
            }
            // The leading 1 is the number of outputs requested. The whole output array is
            // registered with mc, so the context's close covers it.
            Object[] matlabResult = mc.add(getVenueInterface().MCORE_mergeFaces(1, mwFacesIn, connectionThreshold));
            if (matlabResult == null) {
                return null;
            }
            MWCellArray mwFacesOut = mc.add((MWCellArray) matlabResult[0]);
            int numFacesOut = mwFacesOut.numberOfElements();
            List<double[][]> facesOut = new ArrayList<>(numFacesOut);
            for(int i = 0; i<numFacesOut; i++) {
                // get returns the cell's content as a Java double matrix, one row per vertex.
                double[][] faceOut = (double[][]) mwFacesOut.get(i + 1);
                facesOut.add(faceOut);
            }
            return facesOut;
        } catch (MWException e) {
            // Only MWException is mapped; the cast and index errors above are not caught here.
            throw new OptCoreException("Error merging faces - MATLAB runtime error: " + readableMessage(e), e);
        }

    }

    /**
     * Asks Venue.ven3DGetMaxLOD for one output and reads it as a single integer, which is
     * auto-unboxed on return. The output array is disposed in finally whether or not the
     * extraction succeeds.
     */
    public int getMaxLevelOfDetail() throws OptCoreException {
        Object[] matlabResult = null;
        try {
            matlabResult = getVenueInterface().ven3DGetMaxLOD(1);
            Integer result = MatlabApiUtils.extractSingleInteger(matlabResult);
            return result;
        } catch (MWException e) {
            throw new OptCoreException("Failed to get LOD maximum - MATLAB runtime error: " + readableMessage(e), e);
        } finally {
            MWArray.disposeArray(matlabResult);
        }
    }

    /**
     * Meshes each SPL face into receiver points and triangles in MATLAB, drops points and
     * triangles that fall inside the venue face's holes, and stores both on the SPLFace. Speaker
     * setups and config values are converted once and shared by all faces. Each face's own arrays
     * live in a nested MatlabContext that closes after that face. The method returns the total
     * number of kept points. A MATLAB failure on one face aborts the call, but faces handled
     * before it keep their new points.
     */
    public int computeReceiverPoints(List<SPLFace> splFaces, double[][] speakerSetupsPositions, double[][] speakerSetupsOrientations, boolean directionalMesh) throws OptCoreException {
        long startTime = System.currentTimeMillis();
        int numReceiverPoints = 0;
        try (MatlabContext mc = new MatlabContext()) {
            // These arrays live in the outer context because every face's call reuses them.
            MWNumericArray mwSetupsPositions = mc.add(new MWNumericArray(speakerSetupsPositions, MWClassID.DOUBLE));
            MWNumericArray setupsOrientationsArray = mc.add(new MWNumericArray(speakerSetupsOrientations, MWClassID.DOUBLE));
            double basePatchLength = userConfig.basePatchLength();
            double halfLife = userConfig.lodChangeRate();
            MWLogicalArray mwDirectionalMesh = mc.add(new MWLogicalArray(directionalMesh));
            for(SPLFace splFace : splFaces) {
                double[][] faceVertices = splFace.getSplRenderFaceVertices();
                Face venueFace = splFace.getVenueFace();
                
                // A per-face context closes that face's arrays at the end of each iteration
                // instead of holding all of them until the method ends.
                try (MatlabContext mcForFace = new MatlabContext()) {
                    MWNumericArray mwFaceVertices = mcForFace.add(new MWNumericArray(faceVertices, MWClassID.DOUBLE));
                    Object[] matlabResult;
                    // linearResolution selects a fixed-spacing mesh call that is given neither
                    // orientations nor directionalMesh. Otherwise the V3 call receives both.
                    // Either call is asked for three outputs, and only the first two are read:
                    // points, one row each, and triangles, as 1-based point indices per row.
                    if(userConfig.linearResolution()) {
                        double spacing = userConfig.linearResolutionSpacing();
                        matlabResult = mcForFace.add(getVenueInterface().ven3DGetAnAreaLinRecPointsV2(3, mwFaceVertices, mwSetupsPositions, spacing, basePatchLength, halfLife));
                    } else {
                        matlabResult = mcForFace.add(getVenueInterface().ven3DGetAnAreaNonLinRecPointsV3(3, mwFaceVertices, mwSetupsPositions, setupsOrientationsArray, basePatchLength, halfLife, mwDirectionalMesh));
                    }
                    MWNumericArray rPointsArray = (MWNumericArray) matlabResult[0];
                    double[][] receiverPoints = (double[][]) rPointsArray.toDoubleArray();
                    MWNumericArray meshTriangles = (MWNumericArray) matlabResult[1];
                    double[][] trianglesDouble = (double[][]) meshTriangles.toDoubleArray();
                    
                    // Filter out receiver points and triangles that are inside holes
                    List<ReceiverPoint> receiverPointList;
                    int[][] trianglesInt;
                    // Filtering runs only when a venue face exists and has holes. A null venue
                    // face takes the plain conversion branch.
                    if (venueFace != null && venueFace.hasHoles()) {
                        FilterResult filterResult = filterPointsAndTrianglesInHoles(receiverPoints, trianglesDouble, venueFace, faceVertices);
                        receiverPointList = filterResult.filteredPoints;
                        trianglesInt = filterResult.filteredTriangles;
                        // The count of removed points is the MATLAB point count minus the kept
                        // list size, used only for logging.
                        int removed = receiverPoints.length - receiverPointList.size();
                        LOGGER.info("Face {}: Filtered {} receiver points inside {} holes (kept {}/{})", 
                                venueFace.getId(), removed, venueFace.getHoles().size(), 
                                receiverPointList.size(), receiverPoints.length);
                    } else {
                        // No holes, but still need to convert triangles
                        receiverPointList = Arrays.stream(receiverPoints)
                                .map(ReceiverPoint::new)
                                .toList();
                        // Converts each 1-based MATLAB triangle row to 0-based indices into
                        // receiverPointList. For example, [1, 4, 5] becomes [0, 3, 4].
                        trianglesInt = new int[trianglesDouble.length][3];
                        for(int i=0; i<trianglesDouble.length; i++) {
                            trianglesInt[i][0] = (int) trianglesDouble[i][0] - 1;
                            trianglesInt[i][1] = (int) trianglesDouble[i][1] - 1;
                            trianglesInt[i][2] = (int) trianglesDouble[i][2] - 1;
                        }
                    }
                    
                    // Kept points are counted, so a face that lost points to holes adds fewer than
                    // MATLAB produced.
                    numReceiverPoints += receiverPointList.size();
                    // Triangles and points are set together, so the triangle indices always refer
                    // to the list stored on the same face.
                    splFace.setReceiverPointsMeshTriangles(trianglesInt);
                    splFace.setReceiverPoints(receiverPointList);
                }
            }
        } catch (MWException e) {
            throw new OptCoreException("Failed to compute receiver points - MATLAB runtime error: " + readableMessage(e), e);
        }
        long endTime = System.currentTimeMillis();
        // The elapsed time covers conversion, all MATLAB calls and hole filtering, but is logged
        // only on success.
        PROFILE_LOGGER.debug("[SPL] {} receiver points across {} faces computed in {} ms", numReceiverPoints, splFaces.size(), endTime-startTime);
        return numReceiverPoints;
    }
    
    /**
     * Helper class to hold filtered points and triangles.
     */
    private static class FilterResult {
        /**
         * The kept points in their original order, and the triangles whose indices refer to
         * positions in that kept list.
         */
        List<ReceiverPoint> filteredPoints;
        int[][] filteredTriangles;
        
        FilterResult(List<ReceiverPoint> points, int[][] triangles) {
            this.filteredPoints = points;
            this.filteredTriangles = triangles;
        }
    }
    
    /**
     * Filter out receiver points and their triangles that are inside hole boundaries.
     * Uses a point-in-polygon test with ray casting algorithm.
     * The receiver points are computed on the (possibly elevated) render face, so
     * the hole vertices are shifted by the same Z elevation.
     */
    private FilterResult filterPointsAndTrianglesInHoles(double[][] receiverPoints, double[][] trianglesDouble, Face venueFace, double[][] splRenderVertices) {
        // Works in three passes. It marks points that fall inside any hole, renumbers the
        // surviving points, and then keeps only triangles whose three corners survived, rewriting
        // them to the new numbers.
        List<Hole> holes = venueFace.getHoles();
        boolean[] keepPoint = new boolean[receiverPoints.length];
        // Every point is kept unless a hole test below clears its flag.
        Arrays.fill(keepPoint, true);
        
        // Get the original face vertices (without Z elevation applied)
        FaceWrapper faceWrapper = new FaceWrapper(venueFace);
        // The venue face's own vertices, compared below with the render vertices to find the
        // elevation.
        double[][] originalFaceVertices = faceWrapper.toDoubleMatrix();
        
        // Calculate Z-elevation offset that was applied to splRenderVertices
        double zElevation = 0.0;
        // The elevation is taken from the first vertex only, as render z minus venue z. For
        // example, a render z of 1.2 over a venue z of 0.0 gives 1.2, which is added to each hole
        // vertex z. Both matrices must list the same vertex first for this difference to mean
        // anything.
        if (splRenderVertices.length > 0 && originalFaceVertices.length > 0) {
            // Compare first vertex Z values to detect elevation
            zElevation = splRenderVertices[0][2] - originalFaceVertices[0][2];
            // Differences up to 0.001 are treated as no elevation, for logging only.
            if (Math.abs(zElevation) > 0.001) {
                LOGGER.debug("Face {}: Detected Z-elevation of {} (audience height)", 
                        venueFace.getId(), zElevation);
            }
        }
        
        // Calculate face normal to determine if it's horizontal
        double[] normal = calculateFaceNormal(originalFaceVertices);
        // A threshold of 0.9 on the unit normal's z part means the normal lies within about 26
        // degrees of vertical.
        boolean isHorizontalFace = Math.abs(normal[2]) > 0.9; // Normal mostly pointing up/down
        
        LOGGER.debug("Face {} normal: [{}, {}, {}], horizontal: {}", 
                venueFace.getId(), normal[0], normal[1], normal[2], isHorizontalFace);
        
        // Log receiver points bounds for debugging
        if (receiverPoints.length > 0) {
            // The bounds start at plus and minus Double.MAX_VALUE so the first point sets both
            // minimum and maximum. Double.MIN_VALUE would be wrong here, because it is the
            // smallest positive double, not the most negative.
            double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
            double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
            
            for (double[] point : receiverPoints) {
                minX = Math.min(minX, point[0]);
                maxX = Math.max(maxX, point[0]);
                minY = Math.min(minY, point[1]);
                maxY = Math.max(maxY, point[1]);
            }
            
            LOGGER.info("Face {} receiver points bounds: X[{}, {}], Y[{}, {}]", 
                    venueFace.getId(), minX, maxX, minY, maxY);
        }
        
        // Log hole bounds for debugging
        for (int h = 0; h < holes.size(); h++) {
            Hole hole = holes.get(h);
            List<Vertex> holeVerts = hole.getChildren();
            if (!holeVerts.isEmpty()) {
                // The same bounds scheme as for the points, applied per hole. Holes without
                // vertices are skipped.
                double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
                double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
                
                for (Vertex v : holeVerts) {
                    minX = Math.min(minX, v.getX());
                    maxX = Math.max(maxX, v.getX());
                    minY = Math.min(minY, v.getY());
                    maxY = Math.max(maxY, v.getY());
                }
                
                LOGGER.info("Face {} hole {} bounds: X[{}, {}], Y[{}, {}] ({} vertices)", 
                        venueFace.getId(), h, minX, maxX, minY, maxY, holeVerts.size());
            }
        }
        
        // Every point is tested against the holes in list order, and the break stops at the first
        // hole that contains it.
        for (int i = 0; i < receiverPoints.length; i++) {
            double[] point = receiverPoints[i];
            
            // Use the receiver point position directly; only transform the hole
            // coordinates to match the point's coordinate system
            for (int h = 0; h < holes.size(); h++) {
                Hole hole = holes.get(h);
                // Create a version of the hole polygon at the same Z as the receiver point
                List<double[]> transformedHoleVertices = new ArrayList<>();
                for (Vertex v : hole.getChildren()) {
                    double[] transformedVertex = {
                        v.getX(),
                        v.getY(),
                        v.getZ() + zElevation  // Apply same elevation to hole vertices
                    };
                    transformedHoleVertices.add(transformedVertex);
                }
                
                // Use 2D point-in-polygon test on X-Y plane
                if (isPointInPolygon2D(point, transformedHoleVertices)) {
                    keepPoint[i] = false;
                    
                    // Log a sample of matches (every 100th point index)
                    if (LOGGER.isDebugEnabled() && i % 100 == 0) {
                        LOGGER.debug("Point {} at [{}, {}, {}] is inside hole {}", 
                                i, point[0], point[1], point[2], h);
                    }
                    break; // No need to check other holes
                }
            }
        }
        
        // Build mapping from old point indices to new point indices
        List<ReceiverPoint> filteredPoints = new ArrayList<>();
        // For example, five points with point 2 inside a hole give keepPoint [T, T, F, T, T] and
        // oldToNewIndex [0, 1, -1, 2, 3].
        int[] oldToNewIndex = new int[receiverPoints.length];
        Arrays.fill(oldToNewIndex, -1); // -1 means point was filtered out
        
        int newIndex = 0;
        for (int i = 0; i < receiverPoints.length; i++) {
            if (keepPoint[i]) {
                filteredPoints.add(new ReceiverPoint(receiverPoints[i]));
                oldToNewIndex[i] = newIndex++;
            }
        }
        
        // Filter triangles - keep only triangles where ALL three vertices are kept
        // Also update vertex indices to match the filtered receiver points array
        List<int[]> filteredTriangles = new ArrayList<>();
        
        // Continuing that example, MATLAB triangle [1, 4, 5] becomes [0, 3, 4] and is kept as [0,
        // 2, 3]. Triangle [2, 3, 4] becomes [1, 2, 3] and is dropped because point 2 was removed.
        // MATLAB indices must lie between 1 and the point count.
        for (double[] triangle : trianglesDouble) {
            // Convert from MATLAB 1-based to Java 0-based indexing
            int v0 = (int) triangle[0] - 1;
            int v1 = (int) triangle[1] - 1;
            int v2 = (int) triangle[2] - 1;
            
            if (keepPoint[v0] && keepPoint[v1] && keepPoint[v2]) {
                // Map to new point indices
                int newV0 = oldToNewIndex[v0];
                int newV1 = oldToNewIndex[v1];
                int newV2 = oldToNewIndex[v2];
                
                // Only add if all vertices have valid new indices
                if (newV0 >= 0 && newV1 >= 0 && newV2 >= 0) {
                    filteredTriangles.add(new int[]{newV0, newV1, newV2});
                }
            }
        }
        
        // Convert to array
        int[][] trianglesArray = filteredTriangles.toArray(new int[filteredTriangles.size()][]);
        
        return new FilterResult(filteredPoints, trianglesArray);
    }
    
    /**
     * Test if a 2D point is inside a polygon using ray casting algorithm (X-Y plane).
     * Uses only X and Y coordinates, ignoring Z.
     */
    private boolean isPointInPolygon2D(double[] point, List<double[]> polygon) {
        // Fewer than three vertices cannot enclose an area, so the point counts as outside.
        if (polygon == null || polygon.size() < 3) {
            return false;
        }
        
        boolean inside = false;
        int n = polygon.size();
        double px = point[0];
        double py = point[1];
        
        // j trails i by one and starts at the last vertex, so every edge, including the closing
        // edge from the last vertex back to the first, is visited once.
        for (int i = 0, j = n - 1; i < n; j = i++) {
            double[] vi = polygon.get(i);
            double[] vj = polygon.get(j);
            
            double xi = vi[0], yi = vi[1];
            double xj = vj[0], yj = vj[1];
            
            // Check if ray from point going right crosses edge from i to j
            // This uses only X-Y coordinates
            if (((yi > py) != (yj > py)) &&
                (px < (xj - xi) * (py - yi) / (yj - yi) + xi)) {
                inside = !inside;
            }
        }
        
        return inside;
    }
    
    /**
     * Calculate face normal vector from vertices.
     */
    private double[] calculateFaceNormal(double[][] vertices) {
        // Fewer than three vertices default to the +Z normal.
        if (vertices.length < 3) {
            return new double[]{0, 0, 1}; // Default to Z-normal
        }
        
        // Use cross product of two edges
        double[] v0 = vertices[0];
        double[] v1 = vertices[1];
        
        // Pairs v0 and v1 with each later vertex until the cross product's length exceeds 0.001,
        // which skips collinear triples. For example, (0,0,0), (1,0,0), (0,1,0) give edges (1,0,0)
        // and (0,1,0), cross product (0,0,1) and length 1. The sign follows the vertex winding. If
        // every triple is nearly collinear, the +Z fallback is returned.
        for (int i = 2; i < vertices.length; i++) {
            double[] v2 = vertices[i];
            
            // Edge vectors
            double[] edge1 = {v1[0] - v0[0], v1[1] - v0[1], v1[2] - v0[2]};
            double[] edge2 = {v2[0] - v0[0], v2[1] - v0[1], v2[2] - v0[2]};
            
            // Cross product
            double[] cross = {
                edge1[1] * edge2[2] - edge1[2] * edge2[1],
                edge1[2] * edge2[0] - edge1[0] * edge2[2],
                edge1[0] * edge2[1] - edge1[1] * edge2[0]
            };
            
            // Normalize
            double magnitude = Math.sqrt(cross[0] * cross[0] + cross[1] * cross[1] + cross[2] * cross[2]);
            if (magnitude > 0.001) {
                return new double[]{cross[0] / magnitude, cross[1] / magnitude, cross[2] / magnitude};
            }
        }
        
        return new double[]{0, 0, 1}; // Default to Z-normal
    }

    /**
     * Triangulates one venue face with the same non-linear MATLAB mesh call used by
     * computeReceiverPoints. Here it is given a fixed single speaker setup, a fixed patch length
     * and rate, and no directional mesh, so the result does not depend on user config. Each mesh
     * triangle becomes a new three-vertex Face. Shared points are created again for each triangle,
     * so two triangles sharing an edge yield six Vertex objects.
     */
    public List<Face> splitFace(Face face) throws OptCoreException {
        List<Face> result = new ArrayList<>();

        try (MatlabContext mc = new MatlabContext()) {
            // A single setup as a 1×3 position row with a matching 1×2 orientation row. The call
            // needs both arguments even for this fixed layout.
            double[][] speakerSetupsPositions = new double[][] {{0, 0, 6}};
            double[][] speakerSetupsOrientations = new double[][] {{0, 0}};
            MWNumericArray mwSetupsPositions = mc.add(new MWNumericArray(speakerSetupsPositions, MWClassID.DOUBLE));
            MWNumericArray setupsOrientationsArray = mc.add(new MWNumericArray(speakerSetupsOrientations, MWClassID.DOUBLE));
            double basePatchLength = 120;
            double halfLife = 1;
            MWLogicalArray mwDirectionalMesh = mc.add(new MWLogicalArray(false));
            FaceWrapper faceWrapper = new FaceWrapper(face);
            double[][] faceVertices = faceWrapper.toDoubleMatrix();
            MWNumericArray mwFaceVertices = mc.add(new MWNumericArray(faceVertices, MWClassID.DOUBLE));
            Object[] matlabResult = mc.add(getVenueInterface().ven3DGetAnAreaNonLinRecPointsV3(3, mwFaceVertices, mwSetupsPositions, setupsOrientationsArray, basePatchLength, halfLife, mwDirectionalMesh));
            MWNumericArray rPointsArray = (MWNumericArray) matlabResult[0];
            double[][] receiverPoints = (double[][]) rPointsArray.toDoubleArray();
            MWNumericArray meshTriangles = (MWNumericArray) matlabResult[1];
            double[][] trianglesDouble = (double[][]) meshTriangles.toDoubleArray();
            int[][] trianglesInt = new int[trianglesDouble.length][3];
            // The same 1-based to 0-based triangle conversion as in computeReceiverPoints. For
            // example, [3, 1, 2] becomes [2, 0, 1].
            for(int i=0; i<trianglesDouble.length; i++) {
                trianglesInt[i][0] = (int) trianglesDouble[i][0]-1;
                trianglesInt[i][1] = (int) trianglesDouble[i][1]-1;
                trianglesInt[i][2] = (int) trianglesDouble[i][2]-1;
            }

            for (int i = 0; i < trianglesInt.length; i++) {
                // Each index selects a row of receiverPoints holding x, y and z.
                double[] v1 = receiverPoints[trianglesInt[i][0]];
                Vertex vertex1 = venueShellFactory.createVertex(v1[0], v1[1], v1[2]);
                double[] v2 = receiverPoints[trianglesInt[i][1]];
                Vertex vertex2 = venueShellFactory.createVertex(v2[0], v2[1], v2[2]);
                double[] v3 = receiverPoints[trianglesInt[i][2]];
                Vertex vertex3 = venueShellFactory.createVertex(v3[0], v3[1], v3[2]);

                Face newface = venueShellFactory.createFace(new Vertex[]{vertex1, vertex2, vertex3});
                result.add(newface);
            }

        } catch  (MWException e) {
            throw new OptCoreException("Failed to split face - MATLAB runtime error: " + readableMessage(e), e);
        }

        return result;
    }

    /**
     * Builds, for each speaker, a 1×n MATLAB cell array of balloon structs keyed by speaker id.
     * Balloons that are equal as map keys are converted once, and the same struct is placed in
     * every cell that uses them. For example, two speakers sharing one balloon produce one struct
     * referenced from both cell arrays. All arrays go into the caller's mc rather than a local
     * context, so their lifetime follows the caller's.
     */
    public Map<Long, MWCellArray> convertBalloonData(List<SpeakerData> speakerDataList, MatlabContext mc) throws OptCoreException {
        long startTime = System.currentTimeMillis();
        Map<Long, MWCellArray> result = new HashMap<>();
        // A cache keyed by BalloonData equality, so it lasts only for this call.
        Map<BalloonData, MWStructArray> convertedBalloonMap = new HashMap<>();

        for (SpeakerData speakerData : speakerDataList) {
            List<BalloonData> balloons = speakerData.getBalloons();
            MWCellArray paddedBalloons = mc.add(new MWCellArray(1, balloons.size()));
            for (int i = 0; i < balloons.size(); i++) {
                BalloonData balloon = balloons.get(i);
                MWStructArray paddedBalloon = convertedBalloonMap.get(balloon);
                if (paddedBalloon == null) {
                    MWStructArray balloonStruct = mc.add(convertBalloonData(balloon, mc));
                    paddedBalloon = balloonStruct;
                    convertedBalloonMap.put(balloon, paddedBalloon);
                }
                // Cells are 1-based, so balloon i goes into cell i + 1 and keeps the speaker's
                // balloon order.
                paddedBalloons.set(i + 1, paddedBalloon);
            }
            // A repeated speaker id replaces the earlier entry in the map.
            result.put(speakerData.getId(), paddedBalloons);
        }
        long endTime = System.currentTimeMillis();
        PROFILE_LOGGER.debug("[CPU-SPL] Balloon Data for {} speakers computed in {} ms", speakerDataList.size(), (endTime-startTime));
        return result;
    }

    /**
     * Runs Calc.calc3DFullSparse for all sources and receiver points and returns its first output.
     * The environment array must hold at least three values, read as temperature, atmospheric
     * pressure and relative humidity into a 1×1 struct. The balloon indexes are sent as INT16.
     * balloonStoreArray and the returned array are not added to mc, so they stay outside this
     * method's context.
     */
    public MWNumericArray computeComplexPressure(List<RealMatrix> sourcePositions, double[][] receiverPoints, MWCellArray balloonStoreArray, int[] balloonIndexes, double[] environment) throws OptCoreException {
        try (MatlabContext mc = new MatlabContext()) {
            MWNumericArray sourceMatricesArray = mc.add(MatlabApiUtils.convertMatrices(sourcePositions));
            MWNumericArray receiverPointArray = mc.add(new MWNumericArray(receiverPoints, MWClassID.DOUBLE));
            MWStructArray environmentArray = mc.add(new MWStructArray(1, 1, new String[]{"Temp", "AtmPress", "RelHum"}));
            environmentArray.set("Temp", 1, environment[0]);
            environmentArray.set("AtmPress", 1, environment[1]);
            environmentArray.set("RelHum", 1, environment[2]);
            MWNumericArray balloonIndexesArray = mc.add(new MWNumericArray(balloonIndexes, MWClassID.INT16));
            // When the user enables MATLAB dumps, a logical true asks the MATLAB side to dump its
            // data for this call.
            MWLogicalArray dumpOutputData = mc.add(new MWLogicalArray(userConfig.enableMatlabDumps()));
            Object[] matlabResult = getCalcInterface().calc3DFullSparse(1, dumpOutputData,
                    sourceMatricesArray, receiverPointArray, balloonStoreArray, balloonIndexesArray, environmentArray);
            return (MWNumericArray) matlabResult[0];
        } catch (MWException e) {
            throw new OptCoreException("Failed to compute complex pressure - MATLAB runtime error: " + readableMessage(e), e);
        }
    }

    /**
     * Joins the real and imaginary float matrices into one complex MATLAB array and asks
     * Calc.calc3DTotalPressureBand for one output, using the music type and the frequency indices
     * iFrqStart and iFrqStop. The inputs are disposed one by one in finally. The output array is
     * returned to the caller and is not disposed here.
     */
    public MWNumericArray computeTotalPressure(float[][] realSumPressure, float[][] imagSumPressure, String musicType, FreqVector freqVector, int iFrqStart, int iFrqStop) throws OptCoreException {
        MWLogicalArray dumpOutputData = null;
        MWNumericArray sumCmplxPressureArray = null;
        MWCharArray spectrumTypeArray = null;
        MWNumericArray fullFreqVectorArray = null;
        Object[] matlabResult = null;
        try {
            sumCmplxPressureArray = new MWNumericArray(realSumPressure, imagSumPressure, MWClassID.DOUBLE);
            spectrumTypeArray = new MWCharArray(musicType);
            // The frequency vector is sent as SINGLE, unlike the complex pressure, which is sent
            // as DOUBLE.
            fullFreqVectorArray = new MWNumericArray(freqVector.toDoubleArray(), MWClassID.SINGLE);
            dumpOutputData = new MWLogicalArray(userConfig.enableMatlabDumps());
            matlabResult = getCalcInterface().calc3DTotalPressureBand(1,
                    dumpOutputData, sumCmplxPressureArray, spectrumTypeArray, fullFreqVectorArray, iFrqStart, iFrqStop);
            return (MWNumericArray) matlabResult[0];
        } catch (MWException e) {
            throw new OptCoreException("Failed to compute total pressure - MATLAB runtime error: " + readableMessage(e), e);
        } finally {
            MWArray.disposeArray(dumpOutputData);
            MWArray.disposeArray(sumCmplxPressureArray);
            MWArray.disposeArray(spectrumTypeArray);
            MWArray.disposeArray(fullFreqVectorArray);
        }
    }

    /**
     * Computes one complex transfer-function row per source and frequency. It deduplicates the
     * filter sets, converts them to a single preset and has FilterProcessor.processFilterPreset
     * return real and imaginary matrices per filter-set name. Each source then copies the row that
     * matches its set's name. A preset serialisation failure and a MATLAB failure both become
     * OptCoreException with different messages.
     */
    public ComplexMatrix computeTransferFunction(List<FilterSet> filterSets, List<Double> hfGains, FreqVector freqVector) throws OptCoreException {
        int numSources = filterSets.size();
        int numFreqs = freqVector.length();
        List<FilterSet> uniqueFilterSets = new ArrayList<>();
        // A filter set is skipped when an already kept set has the same name and is either the
        // same object or equal in content, so MATLAB processes each distinct set once. For
        // example, sources [A, A', B], where A' is a copy of A, give uniqueFilterSets [A, B]. The
        // scan is quadratic in the number of sources.
        for(FilterSet filterSet : filterSets) {
            boolean duplicate = uniqueFilterSets.stream().filter(e -> e.getName().equals(filterSet.getName())).anyMatch(
                    e -> e == filterSet || commonFilterService.contentEquals(e, filterSet));
            if (!duplicate) {
                uniqueFilterSets.add(filterSet);
            }
        }
        Preset preset = presetService.convertFilterSetListToPreset("filterset", uniqueFilterSets);
        // Sized by all sources, not by the unique sets, so duplicate sources still get their own
        // rows.
        ComplexMatrix result = new ComplexMatrix(numSources, numFreqs);
        try (MatlabContext mc = new MatlabContext()) {
            byte[] presetBytes = presetService.savePresetToByteArray(preset);
            Object[] inputs = new Object[3];
            // The inputs are the preset bytes as UINT8, the string "cmplx" and the frequencies as
            // SINGLE, passed as one Object array to the varargs call.
            inputs[0] = mc.add(new MWNumericArray(presetBytes, MWClassID.UINT8));
            inputs[1] = "cmplx";
            inputs[2] = mc.add(new MWNumericArray(freqVector.toDoubleArray(), MWClassID.SINGLE));
            Object[] results = mc.add(getFilterProcessorInterface().processFilterPreset(1, inputs));
            MWStructArray matTFArray = (MWStructArray) results[0];
            // Struct fields are read by position: 1 holds the names struct, 2 the real part and 3
            // the imaginary part. The rows of both matrices follow the order of filterSetNames.
            MWStructArray filterSetNamesStruct = (MWStructArray) mc.add(matTFArray.getField(1));
            MWCellArray filterSetNamesCell = (MWCellArray) filterSetNamesStruct.getField("filterSetNames", 1);
            int numNames = filterSetNamesCell.numberOfElements();
            List<String> filterSetNames = new ArrayList<>();
            for(int i = 0; i < numNames; i++) {
                filterSetNames.add(filterSetNamesCell.getCell(i + 1).toString());
            }
            MWNumericArray realPart = (MWNumericArray) mc.add(matTFArray.getField(2));
            MWNumericArray imagPart = (MWNumericArray) mc.add(matTFArray.getField(3));
            double[][] realData = (double[][]) realPart.toDoubleArray();
            double[][] imagData = (double[][]) imagPart.toDoubleArray();
            // Each source row is filled from the MATLAB row whose name matches the source's filter
            // set, so duplicate sources share a row. For example, with names [A, B], sources [A,
            // A', B] take MATLAB rows 0, 0 and 1. Values are narrowed from double to float.
            for(int s = 0; s < numSources; s++) {
                FilterSet filterSet = filterSets.get(s);
                String filterSetName = filterSet.getName();
                int filterSetIndex = filterSetNames.indexOf(filterSetName);
                for(int f = 0; f < numFreqs; f++) {
                    result.getReal()[s][f] = (float) realData[filterSetIndex][f];
                    result.getImag()[s][f] = (float) imagData[filterSetIndex][f];
                }
            }
            return result;
        } catch (ValidationException e) {
            throw new OptCoreException("Failed to save preset while computing transfer function", e);
        } catch (MWException e) {
            throw new OptCoreException("Failed to compute transfer function - MATLAB runtime error: " + readableMessage(e), e);
        }
    }

    /**
     * Rejects a null or empty XML string, filter map or frequency vector before any MATLAB call.
     * It then sends the XML as UTF-8 bytes, the filter map as a 1×n cell of strings and the
     * frequencies as doubles to filtGetArrayTFMatrixFromXML. The single output is converted by
     * MatlabApiUtils.extractComplexMatrix.
     */
    public ComplexMatrix computeTFMatrixFromXML(String filterContainerXml, String[] filterMap, double[] freqVector) throws OptCoreException {
        if (filterContainerXml == null || filterContainerXml.isEmpty()) {
            throw new OptCoreException("Error computing TFMatrix: FilterContainer XML is null or empty");
        }
        if (filterMap == null || filterMap.length == 0) {
            throw new OptCoreException("Error computing TFMatrix: Filter map is null or empty");
        }
        if (freqVector == null || freqVector.length == 0) {
            throw new OptCoreException("Error computing TFMatrix: Frequency vector is null or empty");
        }
        
        try (MatlabContext mc = new MatlabContext()) {
            // Convert XML string to MWNumericArray of bytes
            byte[] xmlBytes = filterContainerXml.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            MWNumericArray inXml = mc.add(new MWNumericArray(xmlBytes, MWClassID.UINT8));
            
            // Create cell array for filter map
            MWCellArray inFilterMap = mc.add(new MWCellArray(new int[]{1, filterMap.length}));
            for (int i = 0; i < filterMap.length; i++) {
                MWCharArray charArray = mc.add(new MWCharArray(filterMap[i]));
                inFilterMap.set(i + 1, charArray);
            }
            
            // Convert frequency vector
            MWNumericArray inFreqVec = mc.add(new MWNumericArray(freqVector, MWClassID.DOUBLE));
            
            LOGGER.trace("Computing TFMatrix from XML for {} sources, {} frequencies", 
                    filterMap.length, freqVector.length);
            
            // Call MATLAB filtGetArrayTFMatrixFromXML
            Object[] results = mc.add(getFilterProcessorInterface().filtGetArrayTFMatrixFromXML(1, inXml, inFilterMap, inFreqVec));
            MWNumericArray outTFMatrix = (MWNumericArray) results[0];
            
            // Extract TFMatrix
            ComplexMatrix tfMatrix = MatlabApiUtils.extractComplexMatrix(outTFMatrix);
            
            LOGGER.trace("Computed TFMatrix: {} sources \u00d7 {} frequencies", 
                    tfMatrix.getReal().length, tfMatrix.getReal()[0].length);
            
            return tfMatrix;
        } catch (MWException e) {
            throw new OptCoreException("Failed to compute TFMatrix from XML - MATLAB runtime error: " + readableMessage(e), e);
        }
    }

    /**
     * Round-trips a SliceRecPoints document through Slice.sliceGetPoints. The model is serialised
     * to XML bytes, MATLAB returns two XML strings, and these are parsed into an updated
     * SliceRecPoints and a PointData. Unlike the solve methods, it does not set the speaker data
     * root first.
     */
    public SliceGetPointsResponseWrapper processSlicePoints(SliceRecPoints sliceRecPoints) throws OptCoreException {
        byte[] sliceRecPointsXml = xmlConverterService.convertSliceRecPointsToXmlByteArray(sliceRecPoints);
        try (MatlabContext mc = new MatlabContext()) {
            MWNumericArray inSliceRecPointsXml = mc.add(new MWNumericArray(sliceRecPointsXml, MWClassID.UINT8));
            Object[] results = mc.add(getSliceInterface().sliceGetPoints(2, inSliceRecPointsXml));
            // Both outputs are registered with mc before parsing, so the context's close covers
            // them even if parsing throws.
            MWCharArray outSliceRecPointsXml = mc.add((MWCharArray) results[0]);
            MWCharArray outPointDataXml = mc.add((MWCharArray) results[1]);
            SliceRecPoints outSliceRecPoints = xmlConverterService.convertXmlStringToSliceRecPoints(outSliceRecPointsXml.toString());
            PointData outPointData = xmlConverterService.convertXmlStringToPointData(outPointDataXml.toString());
            return new SliceGetPointsResponseWrapper(outSliceRecPoints, outPointData);
        } catch (MWException e) {
            throw matlabError("sliceGetPoints", e);
        }
    }

    /**
     * Serialises the receiver points and the line array and rejects either one when it comes back
     * null. It sets the speaker data root and then calls sliceSolveFilt for three outputs: the
     * slice results XML, the filter container XML and the amp stack XML. The first two are parsed.
     * The amp stack text is written to a temp file marked deleteOnExit and returned by its path.
     * The returned line array is the caller's input object, not MATLAB output.
     */
    public SliceSolveResponseWrapper sliceSolve(SliceRecPoints sliceRecPoints, D3LineArray d3LineArray) throws OptCoreException {
        byte[] sliceRecPointsXml = xmlConverterService.convertSliceRecPointsToXmlByteArray(sliceRecPoints);
        byte[] d3LineArrayXml = xmlConverterService.convertD3LineArrayToXmlByteArray(d3LineArray);
        if (sliceRecPointsXml == null) {
            throw new OptCoreException("Error executing sliceSolve: Invalid Slice Rec Points XML.");
        }
        if (d3LineArrayXml == null) {
            throw new OptCoreException("Error executing sliceSolve: Invalid D3 Line Array XML.");
        }
        try (MatlabContext mc = new MatlabContext()) {
            String logRootDir = System.getProperty("log.root.dir");
            // The dump path is the log.root.dir property plus /SliceResults.xml. Its canonical
            // form is what MATLAB receives.
            File dumpFile = new File(logRootDir+"/SliceResults.xml");
            MWNumericArray inSliceRecPointsXml = mc.add(new MWNumericArray(sliceRecPointsXml, MWClassID.UINT8));
            MWNumericArray inD3LineArrayXml = mc.add(new MWNumericArray(d3LineArrayXml, MWClassID.UINT8));
            // Set right before the solve so MATLAB uses the current speaker library path when it
            // loads speaker data.
            setD3SpeakerDataRootGuarded(getSliceInterface());
            Object[] results = mc.add(getSliceInterface().sliceSolveFilt(3, inSliceRecPointsXml, inD3LineArrayXml, dumpFile.getCanonicalPath()));
            MWCharArray outSliceResultsXml = mc.add((MWCharArray) results[0]);
            String sliceResultsXmlString = outSliceResultsXml.toString();
            SliceResults sliceResults = xmlConverterService.convertXmlStringToSliceResults(sliceResultsXmlString);
            
            // Parse FilterContainer XML
            MWCharArray outFilterContainerXml = mc.add((MWCharArray) results[1]);
            String filterContainerXmlString = outFilterContainerXml.toString();
            // The filter container is unmarshalled against the FILTER schema, unlike the slice
            // results, which go through xmlConverterService.
            XmlUtils xmlUtils = new XmlUtils(SpeakerLibrarySchema.FILTER);
            FilterContainer filterContainer = xmlUtils.unmarshalFromString(
                filterContainerXmlString, FilterContainer.class);
            
            MWCharArray outAmpstackXml = mc.add((MWCharArray) results[2]);
            java.nio.file.Path ampStackTempFile = java.nio.file.Files.createTempFile("ampstackexport_", ".xml");
            ampStackTempFile.toFile().deleteOnExit();
            java.nio.file.Files.write(ampStackTempFile, outAmpstackXml.toString().getBytes(StandardCharsets.UTF_8));
            String ampStackExportFilePath = ampStackTempFile.toAbsolutePath().toString();
            D3LineArray outD3LineArray = d3LineArray;
            return new SliceSolveResponseWrapper(sliceResults, outD3LineArray, filterContainer, ampStackExportFilePath);
        } catch (MWException e) {
            throw matlabError("sliceSolve", e);
        } catch (JAXBException | IOException e) {
            throw new OptCoreException("Failed to execute sliceSolve - An error occurred processing the required XML documents", e);
        }
    }
    
    /**
     * Follows the same flow as sliceSolve but calls sliceSolveFiltElem for seven outputs and
     * returns them all. These are the results, the filter container both parsed and as raw XML,
     * the amp stack file path, the source-to-filter-set names, the element group numbers, the
     * optimisation export XML and the EQ impulse response. With dumpSolveInputXml on, the inputs
     * are exported and the dump path passed to MATLAB lies in the log root. Otherwise the dump
     * path is a temp file deleted on exit.
     */
    public SliceSolveResponseWrapper sliceSolveFiltElem(SliceRecPoints sliceRecPoints, D3LineArray d3LineArray) throws OptCoreException {
        byte[] sliceRecPointsXml = xmlConverterService.convertSliceRecPointsToXmlByteArray(sliceRecPoints);
        byte[] d3LineArrayXml = xmlConverterService.convertD3LineArrayToXmlByteArray(d3LineArray);
        if (sliceRecPointsXml == null) {
            throw new OptCoreException("Error executing sliceSolveFiltElem: Invalid Slice Rec Points XML.");
        }
        if (d3LineArrayXml == null) {
            throw new OptCoreException("Error executing sliceSolveFiltElem: Invalid D3 Line Array XML.");
        }
        // The export happens before any MATLAB work, and a failure in it only logs a warning.
        if (userConfig.dumpSolveInputXml()) {
            exportSolveInputXml(d3LineArrayXml, sliceRecPointsXml, "");
        }
        try (MatlabContext mc = new MatlabContext()) {
            String logRootDir = System.getProperty("log.root.dir");
            File dumpFile;
            if (userConfig.dumpSolveInputXml()) {
                dumpFile = new File(logRootDir + "/SliceResults.xml");
            } else {
                dumpFile = File.createTempFile("SliceResults_", ".xml");
                dumpFile.deleteOnExit();
            }
            MWNumericArray inSliceRecPointsXml = mc.add(new MWNumericArray(sliceRecPointsXml, MWClassID.UINT8));
            MWNumericArray inD3LineArrayXml = mc.add(new MWNumericArray(d3LineArrayXml, MWClassID.UINT8));
            setD3SpeakerDataRootGuarded(getSliceInterface());
            
            Object[] results = mc.add(getSliceInterface().sliceSolveFiltElem(7, inSliceRecPointsXml, inD3LineArrayXml, dumpFile.getCanonicalPath()));
            
            // Parse SliceResults (output 1)
            MWCharArray outSliceResultsXml = mc.add((MWCharArray) results[0]);
            String sliceResultsXmlString = outSliceResultsXml.toString();
            SliceResults sliceResults = xmlConverterService.convertXmlStringToSliceResults(sliceResultsXmlString);
            
            // Parse FilterContainer XML (output 2)
            MWCharArray outFilterContainerXml = mc.add((MWCharArray) results[1]);
            String filterContainerXmlString = outFilterContainerXml.toString();
            XmlUtils xmlUtils = new XmlUtils(SpeakerLibrarySchema.FILTER);
            FilterContainer filterContainer = xmlUtils.unmarshalFromString(
                filterContainerXmlString, FilterContainer.class);
            
            // Write AmpStack to temp file (output 3)
            MWCharArray outAmpstackXml = mc.add((MWCharArray) results[2]);
            java.nio.file.Path ampStackTempFile = java.nio.file.Files.createTempFile("ampstackexport_", ".xml");
            ampStackTempFile.toFile().deleteOnExit();
            java.nio.file.Files.write(ampStackTempFile, outAmpstackXml.toString().getBytes(StandardCharsets.UTF_8));
            String ampStackExportFilePath = ampStackTempFile.toAbsolutePath().toString();
            
            // Extract Filter Map (output 4) - Cell array of strings
            MWCellArray outFilterMapCell = mc.add((MWCellArray) results[3]);
            // One name per source, in MATLAB's cell order.
            String[] sourceToFilterSetMap = extractStringArrayFromCellArray(outFilterMapCell);
            
            // Extract Elem Group Map (output 5) - Vector of filter set indices
            MWNumericArray outElemGroupMap = mc.add((MWNumericArray) results[4]);
            // The values are truncated from doubles and kept as MATLAB numbered them, with no
            // 1-based shift.
            int[] elemGroupMap = extractIntArrayFromNumericArray(outElemGroupMap);
            
            // Output 6: D3 optimisation export XML
            MWCharArray outD3OptimExportXml = mc.add((MWCharArray) results[5]);
            String d3OptimExportXmlString = outD3OptimExportXml.toString();
            
            // Output 7: EQ impulse response
            MWNumericArray outEqImpulseResponse = mc.add((MWNumericArray) results[6]);
            // Converted from MATLAB's column-major data into rows and columns. An empty output
            // gives a 0×0 matrix.
            double[][] eqImpulseResponse = extractDoubleMatrixFromNumericArray(outEqImpulseResponse);
            
            LOGGER.info("[MLA2-EQ-VHOR] Received EQ impulse response from sliceSolveFiltElem: {}x{}", 
                eqImpulseResponse.length, eqImpulseResponse.length > 0 ? eqImpulseResponse[0].length : 0);

            // As in sliceSolve, the line array returned is the caller's input and not one parsed
            // from MATLAB.
            D3LineArray outD3LineArray = d3LineArray;
            return new SliceSolveResponseWrapper(sliceResults, outD3LineArray, filterContainer, ampStackExportFilePath, 
                filterContainerXmlString, sourceToFilterSetMap, elemGroupMap, d3OptimExportXmlString, eqImpulseResponse);
        } catch (MWException e) {
            throw matlabError("sliceSolveFiltElem", e);
        } catch (JAXBException | IOException e) {
            throw new OptCoreException("Failed to execute sliceSolveFiltElem - An error occurred processing the required XML documents", e);
        }
    }

    /**
     * Runs the splay solve with a rolloff and an optional speaker characterisation. It returns the
     * parsed splay results, the line array parsed from MATLAB's second output and a debug XML
     * string. Unlike sliceSolve, the returned line array is MATLAB's version. Timestamps taken
     * with nanoTime split the call into stages that are logged once on success.
     */
    public SplaySolveResponseWrapper sliceSplaySolve(SliceRecPoints sliceRecPoints, D3LineArray d3LineArray,
                                                     double rolloff, SpeakerCharacterisation chr) throws OptCoreException {
        long tEnter = System.nanoTime();
        byte[] sliceRecPointsXml = xmlConverterService.convertSliceRecPointsToXmlByteArray(sliceRecPoints);
        byte[] d3LineArrayXml = xmlConverterService.convertD3LineArrayToXmlByteArray(d3LineArray);
        long tJaxbIn = System.nanoTime();
        if (sliceRecPointsXml == null) {
            throw new OptCoreException("Error executing sliceSplaySolve: Invalid Slice Rec Points XML.");
        }
        if (d3LineArrayXml == null) {
            throw new OptCoreException("Error executing sliceSplaySolve: Invalid D3 Line Array XML.");
        }
        if (userConfig.dumpSolveInputXml()) {
            exportSolveInputXml(d3LineArrayXml, sliceRecPointsXml, "splay");
        }
        try (MatlabContext mc = new MatlabContext()) {
            MWNumericArray inSliceRecPointsXml = mc.add(new MWNumericArray(sliceRecPointsXml, MWClassID.UINT8));
            MWNumericArray inD3LineArrayXml = mc.add(new MWNumericArray(d3LineArrayXml, MWClassID.UINT8));
            setD3SpeakerDataRootGuarded(getSliceInterface());

            MWNumericArray mwRolloff = mc.add(new MWNumericArray(rolloff, MWClassID.DOUBLE));

            // Pass empty matrices for any speaker characterisation values that are absent.
            Double boxHeight = chr != null ? chr.getBoxHeight() : null;
            double[] pinAnglesReal = chr != null ? chr.getPinAnglesReal() : null;
            double[] pinAnglesDisplay = chr != null ? chr.getPinAnglesDisplay() : null;
            MWNumericArray mwBoxHeight = mc.add(boxHeight != null
                    ? new MWNumericArray(boxHeight, MWClassID.DOUBLE)
                    : MWNumericArray.newInstance(new int[]{0, 0}, MWClassID.DOUBLE, com.mathworks.toolbox.javabuilder.MWComplexity.REAL));
            MWNumericArray mwPinAnglesReal = mc.add(pinAnglesReal != null
                    ? new MWNumericArray(pinAnglesReal, MWClassID.DOUBLE)
                    : MWNumericArray.newInstance(new int[]{0, 0}, MWClassID.DOUBLE, com.mathworks.toolbox.javabuilder.MWComplexity.REAL));
            MWNumericArray mwPinAnglesDisplay = mc.add(pinAnglesDisplay != null
                    ? new MWNumericArray(pinAnglesDisplay, MWClassID.DOUBLE)
                    : MWNumericArray.newInstance(new int[]{0, 0}, MWClassID.DOUBLE, com.mathworks.toolbox.javabuilder.MWComplexity.REAL));

            long tMwReady = System.nanoTime();
            // Three outputs are requested. The three empty strings fill positional arguments
            // between the rolloff and the box height.
            Object[] results = mc.add(getSliceInterface().sliceSplaySolve(3,
                    inSliceRecPointsXml, inD3LineArrayXml, mwRolloff, "", "", "",
                    mwBoxHeight, mwPinAnglesReal, mwPinAnglesDisplay));
            long tMatlabDone = System.nanoTime();

            // Stringify the MATLAB outputs
            String splayResultsXml = mc.add((MWCharArray) results[0]).toString();
            String arrayOutXml = mc.add((MWCharArray) results[1]).toString();
            String splayDebugXml = mc.add((MWCharArray) results[2]).toString();
            long tStringify = System.nanoTime();

            // Uses its own parser instead of xmlConverterService. A parse failure is mapped to a
            // specific message below.
            SplayResults splayResults = new SplayResultsParser().parse(splayResultsXml);
            long tParse = System.nanoTime();

            D3LineArray outD3LineArray = xmlConverterService.convertXmlStringToD3LineArray(arrayOutXml);
            long tJaxbOut = System.nanoTime();
            // Each duration is nanoseconds divided by 1_000_000 with integer division, so
            // 2_499_999 ns logs as 2 ms.
            PROFILE_LOGGER.info("[splay-prof][core] jaxbIn={}ms mwSetup={}ms matlab={}ms stringify={}ms parse={}ms jaxbOut={}ms total={}ms",
                    (tJaxbIn - tEnter) / 1_000_000, (tMwReady - tJaxbIn) / 1_000_000,
                    (tMatlabDone - tMwReady) / 1_000_000, (tStringify - tMatlabDone) / 1_000_000,
                    (tParse - tStringify) / 1_000_000, (tJaxbOut - tParse) / 1_000_000,
                    (tJaxbOut - tEnter) / 1_000_000);
            return new SplaySolveResponseWrapper(splayResults, outD3LineArray, splayDebugXml);
        } catch (MWException e) {
            throw matlabError("sliceSplaySolve", e);
        } catch (SplayResultsParser.SplayResultsParseException e) {
            throw new OptCoreException("Failed to execute sliceSplaySolve - Could not parse splay results XML", e);
        }
    }

    /**
     * Sends a solved line array, its filter container XML and the per-source filter-set map to
     * Slice.writeXGLCFromOptim, together with a 1×1 metadata struct holding label, gain and
     * version. It returns the single output as a string. Each of the three required inputs is
     * checked for null or empty before MATLAB is called.
     */
    public String writeXGLCFromOptim(D3LineArray d3LineArray, String filterContainerXml,
                                     String[] sourceToFilterSetMap, ConfigMeta configMeta,
                                     String outFilename) throws OptCoreException {
        byte[] arrayXmlBytes = xmlConverterService.convertD3LineArrayToXmlByteArray(d3LineArray);
        if (arrayXmlBytes == null) {
            throw new OptCoreException("Error executing writeXGLCFromOptim: Invalid D3 Line Array XML.");
        }
        if (filterContainerXml == null || filterContainerXml.isEmpty()) {
            throw new OptCoreException("Error executing writeXGLCFromOptim: Filter container XML is null or empty.");
        }
        if (sourceToFilterSetMap == null || sourceToFilterSetMap.length == 0) {
            throw new OptCoreException("Error executing writeXGLCFromOptim: Source-to-FilterSet map is null or empty.");
        }
        try (MatlabContext mc = new MatlabContext()) {
            MWNumericArray inArrayXml = mc.add(new MWNumericArray(arrayXmlBytes, MWClassID.UINT8));
            MWNumericArray inFilterXml = mc.add(new MWNumericArray(
                    filterContainerXml.getBytes(java.nio.charset.StandardCharsets.UTF_8), MWClassID.UINT8));

            // A 1×n cell array in which cell i + 1 holds the filter-set name for source i.
            MWCellArray inFilterMap = mc.add(new MWCellArray(new int[]{1, sourceToFilterSetMap.length}));
            for (int i = 0; i < sourceToFilterSetMap.length; i++) {
                inFilterMap.set(i + 1, mc.add(new MWCharArray(sourceToFilterSetMap[i])));
            }

            // A null configMeta is replaced by ConfigMeta.defaults(), so the struct always has its
            // three fields.
            ConfigMeta meta = configMeta == null ? ConfigMeta.defaults() : configMeta;
            MWStructArray inMeta = mc.add(new MWStructArray(1, 1,
                    new String[]{"overrideSettingLabel", "gain", "gllVersion"}));
            inMeta.set("overrideSettingLabel", 1, mc.add(new MWCharArray(meta.getOverrideSettingLabel())));
            inMeta.set("gain", 1, meta.getGain());
            inMeta.set("gllVersion", 1, mc.add(new MWCharArray(meta.getGllVersion())));

            // A null file name is sent as an empty string because MATLAB receives a character
            // argument either way.
            String outName = outFilename == null ? "" : outFilename;

            setD3SpeakerDataRootGuarded(getSliceInterface());
            Object[] results = mc.add(getSliceInterface().writeXGLCFromOptim(1,
                    inArrayXml, inFilterXml, inFilterMap, inMeta, outName));
            MWCharArray outXglc = mc.add((MWCharArray) results[0]);
            return outXglc.toString();
        } catch (MWException e) {
            throw matlabError("writeXGLCFromOptim", e);
        }
    }

    /**
     * Sends the line array XML and the EQ impulse response to composeSliceOptimWithCurrentPreset
     * and returns its three outputs: the filter container XML, the source-to-filter-set map and
     * the element group map. Both inputs are checked first. The empty string is the third
     * positional argument.
     */
    public SliceComposeResponseWrapper composeSliceOptimWithCurrentPreset(D3LineArray d3LineArray,
                                                                          double[][] eqImpulseResponse)
            throws OptCoreException {
        byte[] arrayXmlBytes = xmlConverterService.convertD3LineArrayToXmlByteArray(d3LineArray);
        if (arrayXmlBytes == null) {
            throw new OptCoreException("Error executing composeSliceOptimWithCurrentPreset: Invalid D3 Line Array XML.");
        }
        if (eqImpulseResponse == null || eqImpulseResponse.length == 0) {
            throw new OptCoreException("Error executing composeSliceOptimWithCurrentPreset: EQ impulse response is null or empty.");
        }
        try (MatlabContext mc = new MatlabContext()) {
            MWNumericArray inArrayXml = mc.add(new MWNumericArray(arrayXmlBytes, MWClassID.UINT8));
            MWNumericArray inEqImpulseResponse = mc.add(new MWNumericArray(eqImpulseResponse, MWClassID.DOUBLE));

            // Invoked via reflection: a jar without this helper throws
            // NoSuchMethodException, mapped to a rebuild instruction below.
            Method method = getSliceInterface().getClass().getMethod(
                    "composeSliceOptimWithCurrentPreset", int.class, Object[].class);
            // invoke receives two arguments: the boxed 3, which is the output count, and the
            // Object array, which fills the target's Object[] parameter.
            Object[] results = mc.add((Object[]) method.invoke(
                    getSliceInterface(), 3, new Object[]{inArrayXml, inEqImpulseResponse, ""}));

            MWCharArray outFilterContainerXml = mc.add((MWCharArray) results[0]);
            String filterContainerXmlString = outFilterContainerXml.toString();

            MWCellArray outFilterMapCell = mc.add((MWCellArray) results[1]);
            String[] sourceToFilterSetMap = extractStringArrayFromCellArray(outFilterMapCell);

            MWNumericArray outElemGroupMap = mc.add((MWNumericArray) results[2]);
            int[] elemGroupMap = extractIntArrayFromNumericArray(outElemGroupMap);

            LOGGER.info("[MLA2-EQ-VHOR] Recomposition helper returned filterXmlChars={}, filterMap={}, elemGroupMap={}",
                    filterContainerXmlString.length(), sourceToFilterSetMap.length, elemGroupMap.length);

            return new SliceComposeResponseWrapper(filterContainerXmlString, sourceToFilterSetMap, elemGroupMap);
        } catch (NoSuchMethodException e) {
            throw new OptCoreException("D3Export9.jar does not expose composeSliceOptimWithCurrentPreset. Rebuild the Matlab Java package.", e);
        } catch (InvocationTargetException e) {
            // A MATLAB failure inside the reflected call arrives wrapped, so it is unwrapped and
            // sent through matlabError like the direct calls.
            Throwable cause = e.getCause();
            if (cause instanceof MWException) {
                throw matlabError("composeSliceOptimWithCurrentPreset", (MWException) cause);
            }
            throw new OptCoreException("Failed to execute composeSliceOptimWithCurrentPreset", e);
        } catch (IllegalAccessException e) {
            throw new OptCoreException("Failed to access composeSliceOptimWithCurrentPreset on D3Export9.Slice", e);
        }
    }

    /**
     * Returns {@code true} when a MATLAB error message indicates a missing or
     * unloadable speaker data file.
     */
    static boolean isSpeakerDataMissing(String mwMessage) {
        // These are plain case-sensitive substring checks. A null message is never a missing-data
        // case.
        if (mwMessage == null) { return false; }
        return mwMessage.contains("Speaker file not found")
                || mwMessage.contains("Failed to initialize data model");
    }

    /**
     * Turns a MATLAB exception from a slice operation into the exception reported to the caller.
     * When speaker data is missing, it returns MatlabSpeakerDataMissingException showing only the
     * file name, with a shorter text for splay solves. Any other failure uses runtimeErrorMessage.
     * For example, "Speaker file not found: /lib/spk.mat" from writeXGLCFromOptim yields "Failed
     * to execute writeXGLCFromOptim: Speaker file not found (spk.mat)".
     */
    private OptCoreException matlabError(String operation, MWException e) {
        String mwMessage = readableMessage(e);
        if (isSpeakerDataMissing(mwMessage)) {
            if ("sliceSplaySolve".equals(operation)) {
                return new MatlabSpeakerDataMissingException(
                        "Splay solve data is unavailable (" + speakerFileName(mwMessage) + ")", e);
            }
            return new MatlabSpeakerDataMissingException(
                    "Failed to execute " + operation + ": Speaker file not found (" + speakerFileName(mwMessage) + ")", e);
        }
        return new OptCoreException(runtimeErrorMessage(operation, mwMessage), e);
    }

    /**
     * User-facing message for a MATLAB runtime error. Splay solve failures get a
     * generic hint instead of the MATLAB message.
     */
    static String runtimeErrorMessage(String operation, String mwMessage) {
        // Any other operation keeps the MATLAB text. For example, sliceSolve with message "x"
        // gives "Failed to execute sliceSolve - MATLAB runtime error: x".
        if ("sliceSplaySolve".equals(operation)) {
            return "Splay solve could not find a usable result. Adjust the array position or coverage and try again.";
        }
        return "Failed to execute " + operation + " - MATLAB runtime error: " + mwMessage;
    }

    /**
     * The MATLAB error text as it should reach users and logs. MATLAB can return
     * the exception message mangled in its runtime's native code page;
     * {@link MatlabErrorText} recovers the intact text from the last errors
     * recorded by the lifecycle service. A text that cannot be recovered is
     * reported as received.
     */
    String readableMessage(MWException e) {
        // A message that does not look mangled is returned unchanged without consulting the error
        // records. Otherwise each recorded error is tried in order, and the first successful
        // recovery wins, with the MATLAB identifier appended in parentheses when one is present.
        String raw = e.getMessage();
        if (!MatlabErrorText.looksMangled(raw)) {
            return raw;
        }
        Charset nativeCharset = MatlabErrorText.nativeCharset();
        for (MatlabErrorText.MatlabError error : lifecycleService.lastErrors()) {
            Optional<String> recovered = MatlabErrorText.recover(raw, error.message(), nativeCharset);
            if (recovered.isPresent()) {
                String identifier = error.identifier();
                return identifier == null || identifier.isBlank()
                        ? recovered.get()
                        : recovered.get() + " (" + identifier + ")";
            }
        }
        LOGGER.warn("A MATLAB error message arrived mangled and could not be recovered; reporting it as received");
        return raw;
    }

    // Matches a ".mat" file name without any preceding directory path, so
    // installation paths do not surface in user-facing messages.
    private static final Pattern SPEAKER_MAT_FILE = Pattern.compile("([^\\s/\\\\]+\\.mat)");

    /**
     * Extracts only the speaker-data file name (for example {@code D2.mat})
     * from a MATLAB error message for user-facing display.
     */
    static String speakerFileName(String mwMessage) {
        // find takes the first run of characters without whitespace or slashes that ends in .mat,
        // so "/opt/lib/spk.mat" yields "spk.mat". A null message, or one without such a name,
        // gives the generic "speaker data file".
        if (mwMessage != null) {
            Matcher m = SPEAKER_MAT_FILE.matcher(mwMessage);
            if (m.find()) { return m.group(1); }
        }
        return "speaker data file";
    }

    /**
     * Writes the XMLs sent to the MATLAB solve (the line array and the
     * SliceRecPoints) to the log root. Non-fatal: a failure is logged as a
     * warning and the solve proceeds. {@code suffix} tags the file names per
     * solve type (eg. "splay"); "" = plain name.
     */
    private void exportSolveInputXml(byte[] d3LineArrayXml, byte[] sliceRecPointsXml, String suffix) {
        // Does nothing when log.root.dir is unset. The suffix becomes an underscore tag, so
        // "splay" writes D3LineArray_splay.xml and SliceRecPoints_splay.xml. Files.write replaces
        // any earlier file of the same name on each solve.
        try {
            String logRootDir = System.getProperty("log.root.dir");
            if (logRootDir == null) { return; }
            java.nio.file.Path dir = java.nio.file.Path.of(logRootDir);
            java.nio.file.Files.createDirectories(dir);
            String tag = (suffix == null || suffix.isEmpty()) ? "" : "_" + suffix;
            java.nio.file.Files.write(dir.resolve("D3LineArray" + tag + ".xml"), d3LineArrayXml);
            java.nio.file.Files.write(dir.resolve("SliceRecPoints" + tag + ".xml"), sliceRecPointsXml);
            LOGGER.info("Exported{} solve input XMLs to {}", tag, dir);
        } catch (Exception e) {
            LOGGER.warn("Failed to export solve input XMLs", e);
        }
    }

    /**
     * Extracts a Java String[] from a MATLAB cell array of strings.
     * @param cellArray MATLAB cell array containing strings
     * @return Java String array
     */
    private String[] extractStringArrayFromCellArray(MWCellArray cellArray) {
        // The cell's runtime type decides the conversion: character arrays and strings become
        // their text, and a char matrix contributes only its first row. A null cell becomes an
        // empty string, so the result always has one entry per cell.
        int numElements = cellArray.numberOfElements();
        String[] result = new String[numElements];
        
        for (int i = 0; i < numElements; i++) {
            Object cell = cellArray.getCell(i + 1); // MATLAB uses 1-based indexing
            if (cell instanceof MWCharArray) {
                result[i] = cell.toString();
            } else if (cell instanceof String) {
                result[i] = (String) cell;
            } else if (cell instanceof char[]) {
                result[i] = new String((char[]) cell);
            } else if (cell instanceof char[][]) {
                char[][] chars = (char[][]) cell;
                result[i] = chars.length > 0 ? new String(chars[0]) : "";
            } else {
                result[i] = cell != null ? cell.toString() : "";
            }
        }
        
        return result;
    }
    
    /**
     * Extracts a Java int[] from a MATLAB numeric array.
     * @param numericArray MATLAB numeric array containing integers
     * @return Java int array
     */
    private int[] extractIntArrayFromNumericArray(MWNumericArray numericArray) {
        // Get the data as double array
        double[] doubleData = numericArray.getDoubleData();
        // The cast truncates toward zero, so 2.7 becomes 2 and -1.5 becomes -1. Multi-dimensional
        // input is flattened in MATLAB's column-major order.
        int[] result = new int[doubleData.length];
        
        for (int i = 0; i < doubleData.length; i++) {
            result[i] = (int) doubleData[i];
        }
        
        return result;
    }

    /**
     * Extracts a Java double matrix from a MATLAB numeric array.
     * @param numericArray MATLAB numeric array containing a 2D double array
     * @return Java double[][] array with shape [rows][cols]
     */
    private double[][] extractDoubleMatrixFromNumericArray(MWNumericArray numericArray) {
        int[] dimensions = numericArray.getDimensions();

        // An array with no dimensions or no elements yields a 0×0 matrix rather than null.
        if (dimensions.length == 0 || numericArray.numberOfElements() == 0) {
            return new double[0][0];
        }

        int rows = dimensions[0];
        // A one-dimensional shape is treated as a single column. Dimensions beyond the second are
        // ignored, so only the first rows × cols values are read.
        int cols = dimensions.length > 1 ? dimensions[1] : 1;
        double[] data = numericArray.getDoubleData();
        double[][] result = new double[rows][cols];

        // MATLAB uses column-major ordering: index = row + col * rows
        for (int col = 0; col < cols; col++) {
            for (int row = 0; row < rows; row++) {
                // For example, a 2×3 array with data [a, b, c, d, e, f] gives the rows [a, c, e]
                // and [b, d, f]. result[1][2] reads data[1 + 2 * 2], which is f.
                int index = row + col * rows;
                // The bound check skips any position beyond the data length, leaving that entry
                // 0.0.
                if (index < data.length) {
                    result[row][col] = data[index];
                }
            }
        }

        return result;
    }

    /**
     * Get all available spectrum types from the MATLAB helper.
     * @return Array of spectrum type names
     * @throws OptCoreException if the MATLAB call fails
     */
    public String[] getAvailableSpectrumTypes() throws OptCoreException {
        // A null MATLAB result leaves the return value null rather than an empty array. The
        // finally block disposes the outputs only when there are any.
        String[] result = null;
        Object[] matlabResult = null;
        try {
            matlabResult = getHelpersInterface().PWR_GetAvailableSpectrumTypes(1);
            if (matlabResult != null) {
                MWCellArray types = (MWCellArray) matlabResult[0];
                int numTypes = types.numberOfElements();
                result = new String[numTypes];
                for (int i = 0; i < numTypes; i++) {
                    result[i] = types.getCell(i + 1).toString();
                }
            }
        } catch (MWException e) {
            throw new OptCoreException("Failed to get available spectrum types - MATLAB runtime error: " + readableMessage(e), e);
        } finally {
            if (matlabResult != null) {
                MWArray.disposeArray(matlabResult);
            }
        }
        return result;
    }

    /**
     * Verify the MATLAB runtime data files are loadable: throws if no spectrum
     * types or no spectrum values for the first type can be read.
     */
    public void verifyRuntimeData() throws OptCoreException {
        // Checks the runtime with two real calls. A null or empty result from either call becomes
        // an OptCoreException. spectrum[0] is the frequency row from getThirdOctSpectrumValues, so
        // the band count logged is its length.
        String[] types = getAvailableSpectrumTypes();
        if (types == null || types.length == 0) {
            throw new OptCoreException("MATLAB runtime check failed: no spectrum types available");
        }
        float[][] spectrum = getThirdOctSpectrumValues(types[0]);
        if (spectrum == null || spectrum[0] == null || spectrum[0].length == 0) {
            throw new OptCoreException("MATLAB runtime check failed: no spectrum values for type '" + types[0] + "'");
        }
        LOGGER.info("MATLAB runtime check passed: {} spectrum types, {} bands for '{}'", types.length, spectrum[0].length, types[0]);
    }

    /**
     * Returns a two-row array: row 0 holds the frequencies and row 1 the values, both as floats
     * from the two MATLAB outputs. The result is null when MATLAB returns nothing. The input
     * string array and the outputs are disposed in finally.
     */
    public float[][] getThirdOctSpectrumValues(String spectrumType) throws OptCoreException {
        MWCharArray spectrumTypeArray = null;
        float[][] result = null;
        Object[] matlabResult = null;
        try {
            spectrumTypeArray = new MWCharArray(spectrumType);
            matlabResult = getHelpersInterface().PWR_GetThirdOctPowerSpectrum(2, spectrumTypeArray);
            if (matlabResult != null) {
                float[] freqArray = ((MWNumericArray) matlabResult[0]).getFloatData();
                float[] valueArray = ((MWNumericArray) matlabResult[1]).getFloatData();
                result = new float[][]{freqArray, valueArray};
            }
        } catch (MWException e) {
            throw new OptCoreException("Failed to get spectrum for type '" + spectrumType + "' - MATLAB runtime error: " + readableMessage(e), e);
        } finally {
            MWArray.disposeArray(spectrumTypeArray);
            if (matlabResult != null) {
                MWArray.disposeArray(matlabResult);
            }
        }
        return result;
    }

    /**
     * An inner, non-static class with public fields. It holds filter sets keyed by the file name
     * MATLAB reports, in MATLAB's order, and the info struct's fields as strings.
     */
    public class D2ImportResult {
        public Map<String, FilterSet> filterSetFiles;
        public Map<String, String> infoParamMap;
    }

    /**
     * Asks getD2FilterSet for three outputs: a cell of filter sets, a cell of names and an info
     * struct. Names and sets are paired by position up to the shorter list, so 3 names and 2 sets
     * give 2 entries. A repeated name replaces the earlier entry, while the LinkedHashMap keeps
     * first-insertion order. A null MATLAB result gives empty maps.
     */
    public D2ImportResult getMatFileD2FilterSets(String matFilePath, int sliceIndex, String arrayName) throws OptCoreException {
        Map<String, FilterSet> filterSetFiles = new LinkedHashMap<>();
        Map<String, String> infoParamMap = new HashMap<>();
        try (MatlabContext mc = new MatlabContext()) {
            Object[] matlabResult = getHelpersInterface().getD2FilterSet(3, matFilePath, sliceIndex, arrayName);
            if (matlabResult != null) {
                MWCellArray mwFilterSets = mc.add((MWCellArray) matlabResult[0]);
                MWCellArray mwFilterNames = mc.add((MWCellArray) matlabResult[1]);
                MWStructArray mwInfo = mc.add((MWStructArray) matlabResult[2]);
                List<String> fileNames = new ArrayList<>();
                // The name count comes from exportCells().size(), and cells are read 1-based from
                // 1 to that count.
                int namesCount = mwFilterNames.exportCells().size();
                for(int i = 1; i <= namesCount; i++) {
                    fileNames.add(mwFilterNames.getCell(i).toString());
                }
                List<List<FilterData>> filterDataSets = convertMWArrayFilterSets(mwFilterSets);
                for(int i = 0; i < fileNames.size() && i < filterDataSets.size(); i++) {
                    FilterSet filterSet = filterConversionService.convertToLineaFilterSet(filterDataSets.get(i));
                    filterSetFiles.put(fileNames.get(i), filterSet);
                }
                // Each info field is stored through toString, so numeric and logical fields become
                // their MATLAB text form.
                for(String fieldName : mwInfo.fieldNames()) {
                    MWArray fieldValue = mwInfo.getField(fieldName, 1);
                    infoParamMap.put(fieldName, fieldValue.toString());
                }
            }
        } catch (MWException e) {
            throw new OptCoreException("Failed to extract filter sets from file: '" + matFilePath + "', index " + sliceIndex + ", array='" + arrayName + "' - MATLAB runtime error: " + readableMessage(e), e);
        }
        D2ImportResult result = new D2ImportResult();
        result.filterSetFiles = filterSetFiles;
        result.infoParamMap = infoParamMap;
        return result;
    }

    /**
     * Returns the first element of MATLAB's logical output, or false when MATLAB returns nothing.
     */
    public boolean getMatFileD2SliceUsability(String matFilePath, int sliceIndex, String arrayName) throws OptCoreException {
        boolean valid = false;
        try (MatlabContext mc = new MatlabContext()) {
            Object[] matlabResult = getHelpersInterface().getD2FilterUsability(1, matFilePath, sliceIndex, arrayName);
            if (matlabResult != null) {
                MWLogicalArray mwValid = mc.add((MWLogicalArray) matlabResult[0]);
                valid = mwValid.getBoolean(1);
            }
        } catch (MWException e) {
            throw new OptCoreException("Failed to validate '" + matFilePath + "', index " + sliceIndex + ", array='" + arrayName + "' - MATLAB runtime error: " + readableMessage(e), e);
        }
        return valid;
    }

    /**
     * Sends the vertices as an n×3 matrix to MCORE_cleanAFace and asks for two outputs, a face-ok
     * flag and the cleaned vertices. It returns null when MATLAB returns nothing or the flag is
     * false. Otherwise it returns new Vertex objects made by the factory from each returned row.
     */
    public List<Vertex> cleanFace(List<Vertex> vertices) throws OptCoreException {
        try (MatlabContext mc = new MatlabContext()) {
            double[][] verticesIn = vertices.stream()
                    .map(vert -> new double[]{vert.getX(), vert.getY(), vert.getZ()})
                    .toArray(double[][]::new);
            MWNumericArray mwVerticesIn = mc.add(new MWNumericArray(verticesIn, MWClassID.DOUBLE));
            Object[] matlabResult = mc.add(getVenueInterface().MCORE_cleanAFace(2, mwVerticesIn));
            if (matlabResult == null) {
                return null;
            }
            MWLogicalArray mwFaceOk = mc.add((MWLogicalArray) matlabResult[0]);
            boolean faceOK = mwFaceOk.getBoolean(1);
            if (!faceOK) {
                return null;
            }
            MWNumericArray mwVerticesOut = (MWNumericArray) matlabResult[1];
            double[][] verticesOut = (double[][]) mwVerticesOut.toDoubleArray();
            List<Vertex> result = new ArrayList<>();
            for(double[] vertexArr : verticesOut) {
                Vertex vertex = venueShellFactory.createVertex(vertexArr[0], vertexArr[1], vertexArr[2]);
                result.add(vertex);
            }
            return result;
        } catch (MWException e) {
            throw new OptCoreException("Error cleaning face. - MATLAB runtime error: " + readableMessage(e), e);
        }
    }

    /**
     * Passes three file paths to Helpers.D3Link_Wrapper. No output count is passed and nothing is
     * read back, so only a failure is reported.
     */
    public void createD2MatFile(String emptyMatFilePath, String newMatFilePath, String csvSliceFilePath) throws OptCoreException {
        try (MatlabContext mc = new MatlabContext()) {
            getHelpersInterface().D3Link_Wrapper(emptyMatFilePath, newMatFilePath, csvSliceFilePath);
        } catch (MWException e) {
            throw new OptCoreException("Failed to create D2 .mat file '" + newMatFilePath + "' - MATLAB runtime error: " + readableMessage(e), e);
        }
    }

    /**
     * Builds a 1×1 struct with eleven named fields from one balloon. Each field value is
     * registered with mc here, and the struct itself is registered by the caller. thirdOctFrq uses
     * only the first row of the balloon's third-octave frequency matrix.
     */
    private MWStructArray convertBalloonData(BalloonData balloon, MatlabContext mc) {
        MWStructArray result = new MWStructArray(1, 1,
                new String[]{"name", "balMag", "balPhs", "rad", "frq", "hornLength", "iFrqRange", "fullFrqVec",
                "balThirdMag", "balThirdPhs", "thirdOctFrq"});
        result.set("name", 1, mc.add(new MWCharArray(balloon.getName())));
        result.set("balMag", 1, mc.add(new MWNumericArray(balloon.getBalMag(), MWClassID.DOUBLE)));
        result.set("balPhs", 1, mc.add(new MWNumericArray(balloon.getBalPhs(), MWClassID.DOUBLE)));
        result.set("rad", 1, mc.add(new MWNumericArray(balloon.getRad(), MWClassID.DOUBLE)));
        result.set("frq", 1, mc.add(new MWNumericArray(balloon.getFrq(), MWClassID.DOUBLE)));
        result.set("hornLength", 1, mc.add(new MWNumericArray(balloon.getHornLength(), MWClassID.DOUBLE)));
        result.set("iFrqRange", 1, mc.add(new MWNumericArray(balloon.getIFrqRange(), MWClassID.DOUBLE)));
        result.set("fullFrqVec", 1, mc.add(new MWNumericArray(balloon.getFullFrqVec(), MWClassID.DOUBLE)));
        result.set("balThirdMag", 1, mc.add(new MWNumericArray(balloon.getBalThirdMag(), MWClassID.DOUBLE)));
        result.set("balThirdPhs", 1, mc.add(new MWNumericArray(balloon.getBalThirdPhs(), MWClassID.DOUBLE)));
        result.set("thirdOctFrq", 1, mc.add(new MWNumericArray(balloon.getThirdOctFrq()[0], MWClassID.DOUBLE)));
        return result;
    }

    /**
     * Each cell of the outer array holds one filter set, which is itself a cell of filter structs.
     * Cells are visited 1-based and the result keeps their order.
     */
    private List<List<FilterData>> convertMWArrayFilterSets(MWCellArray filterSetsStructArray) throws OptCoreException {
        List<List<FilterData>> result = new ArrayList<>();

        int filterSetCount = filterSetsStructArray.exportCells().size();
        for(int i = 1; i <= filterSetCount; i++) {
            MWCellArray filterSetCellArray = (MWCellArray) filterSetsStructArray.getCell(i);
            List<FilterData> filterDataList = convertMWArrayFilterSet(filterSetCellArray);
            result.add(filterDataList);
        }

        return result;
    }

    /**
     * Reads each filter struct's type, state and exist fields by name, then every entry of its
     * param cell. The casts require MATLAB to use exactly these array types; any other type throws
     * ClassCastException, which the caller's MWException handler does not catch.
     */
    private List<FilterData> convertMWArrayFilterSet(MWCellArray filterStructArray) throws OptCoreException {
        List<FilterData> result = new ArrayList<>();

        int cellsCount = filterStructArray.exportCells().size();
        for(int i = 1; i <= cellsCount; i++) {
            MWStructArray filterArray = (MWStructArray) filterStructArray.getCell(i);
            FilterData filterData = new FilterData();

            MWCharArray typeArray = (MWCharArray) filterArray.getField("type", 1);
            String type = typeArray.toString();
            filterData.setType(type);

            MWCharArray stateArray = (MWCharArray) filterArray.getField("state", 1);
            String state = stateArray.toString();
            filterData.setState(state);

            MWLogicalArray existArray = (MWLogicalArray) filterArray.getField("exist", 1);
            // Only the first element of the logical array is read.
            boolean exist = existArray.getBoolean(1);
            filterData.setExist(exist);

            MWCellArray paramsArray = (MWCellArray) filterArray.getField("param", 1);
            for(int j = 1; j <= paramsArray.exportCells().size(); j++) {
                MWStructArray paramArray = (MWStructArray)paramsArray.getCell(j);
                FilterDataParam filterDataParam = new FilterDataParam();
                filterData.getParams().add(filterDataParam);

                // 1. Extract name
                MWCharArray nameArray = (MWCharArray) paramArray.getField("name", 1);
                String name = nameArray.toString();
                filterDataParam.setName(name);

                // 2. Extract continuous
                MWLogicalArray continuousArray = (MWLogicalArray) paramArray.getField("continuous", 1);
                boolean continuous = continuousArray.getBoolean(1);
                filterDataParam.setContinuous(continuous);

                // 3. Extract value (can be string or double)
                MWArray valueField = paramArray.getField("value", 1);
                Object currentValue = extractMWArrayValue(valueField);
                filterDataParam.setCurrentValue(currentValue);

                // 4. Extract default
                MWArray defaultField = paramArray.getField("default", 1);
                Object defaultValue = extractMWArrayValue(defaultField);
                filterDataParam.setDefaultValue(defaultValue);

                // 5. Extract range (can be string or double array)
                MWCellArray rangeArray = (MWCellArray)paramArray.getField("range", 1);
                List<MWArray> rangeValuesList = rangeArray.asList();
                Object[] extractRange = new Object[rangeValuesList.size()];
                for(int rangeIndex = 0; rangeIndex < rangeValuesList.size(); rangeIndex++) {
                    MWArray array = rangeValuesList.get(rangeIndex);
                    extractRange[rangeIndex] = extractMWArrayValue(array);
                }
                filterDataParam.setRange(extractRange);
            }
            result.add(filterData);
        }

        return result;
    }

    /**
     * Extract value from MWArray - handles numeric, string and logical types
     */
    private Object extractMWArrayValue(MWArray array) {
        // A complex numeric input always becomes Complex[], even for a single value. A real 1×1
        // becomes a boxed Double, and any other real shape becomes a flat double array. A logical
        // array returns only its first element. Any other type is logged and yields null.
        if (array instanceof MWNumericArray) {
            MWNumericArray numericArray = (MWNumericArray) array;

            if (numericArray.complexity().equals(MWComplexity.COMPLEX)) {
                double[] real = numericArray.getDoubleData();
                double[] imag = numericArray.getImagDoubleData();
                Complex[] complex = new Complex[real.length];
                // The real and imaginary data have the same length, so element k pairs real[k]
                // with imag[k].
                for(int k=0; k<real.length; k++) {
                    double realValue = real[k];
                    double imagValue = imag[k];
                    complex[k] = new Complex(realValue, imagValue);
                }
                return complex;
            } else {
                int[] dimensions = numericArray.getDimensions();
                if (Arrays.equals(dimensions, new int[]{1, 1})) {
                    // Single value - return as double
                    double result = numericArray.getDouble();
                    return result; // Returns a Double object
                } else {
                    // Array - return as double array
                    double[] result = numericArray.getDoubleData();
                    return result;
                }
            }

        } else if (array instanceof MWCharArray) {
            MWCharArray charArray = (MWCharArray) array;
            String result = charArray.toString();
            return result;

        } else if (array instanceof MWLogicalArray) {
            MWLogicalArray logicalArray = (MWLogicalArray) array;
            boolean result = logicalArray.getBoolean(1);
            return result;
        } else {
            LOGGER.error("Unable to extract value of type "+array.getClass());
        }
        return null;
    }

    /**
     * Looked up on every call rather than cached, so the interface the lifecycle service holds at
     * call time is used. Null becomes an OptCoreException that names the interface.
     */
    private Calc getCalcInterface() throws OptCoreException {
        Calc calcInterface = lifecycleService.getInterface(Calc.class);
        if (calcInterface == null) {
            throw new OptCoreException("OptCore is not properly initialised - Calc interface is not available");
        }
        return calcInterface;
    }

    private Venue getVenueInterface() throws OptCoreException {
        Venue venueInterface = lifecycleService.getInterface(Venue.class);
        if (venueInterface == null) {
            throw new OptCoreException("OptCore is not properly initialised - Venue interface is not available");
        }
        return venueInterface;
    }

    private Helpers getHelpersInterface() throws OptCoreException {
        Helpers helpersInterface = lifecycleService.getInterface(Helpers.class);
        if (helpersInterface == null) {
            throw new OptCoreException("OptCore is not properly initialised - Helpers interface is not available");
        }
        return helpersInterface;
    }

    private FilterProcessor getFilterProcessorInterface() throws OptCoreException {
        FilterProcessor filterProcessorInterface = lifecycleService.getInterface(FilterProcessor.class);
        if (filterProcessorInterface == null) {
            throw new OptCoreException("OptCore is not properly initialised - FilterProcessor interface is not available");
        }
        return filterProcessorInterface;
    }

    /**
     * The same lookup as the other interface getters. The solve methods call it twice, once to set
     * the data root and once for the solve, and each call repeats the lookup.
     */
    private Slice getSliceInterface() throws OptCoreException {
        Slice sliceInterface = lifecycleService.getInterface(Slice.class);
        if (sliceInterface == null) {
            throw new OptCoreException("OptCore is not properly initialised - Slice interface is not available");
        }
        return sliceInterface;
    }

    /**
     * Passes the resolved speaker-data directory to MATLAB via
     * {@code setD3SpeakerDataRoot} on the {@link Slice} proxy. The method is called
     * via reflection so jars without it still work; in that case, or on any other
     * failure, a warning is logged and MATLAB uses its own fallback.
     */
    private void setD3SpeakerDataRootGuarded(Slice sliceInterface) {
        // Resolved and logged on every solve, so a change to the configured path applies from the
        // next call.
        String root = resolveSpeakerDataRoot();
        LOGGER.info("Speaker data root resolved: '{}' (production={})", root, appConfig.isProduction());

        try {
            java.lang.reflect.Method setRootMethod = sliceInterface.getClass()
                    .getMethod("setD3SpeakerDataRoot", Object[].class);
            // The (Object) cast makes the array a single argument for the method's Object[]
            // parameter. Without it, invoke's varargs would spread the array and pass the String
            // itself, which would fail with IllegalArgumentException and only be logged as a
            // warning.
            setRootMethod.invoke(sliceInterface, (Object) new Object[]{root});
        } catch (NoSuchMethodException e) {
            // The deployed jar does not provide the helper
            LOGGER.warn("setD3SpeakerDataRoot not available in the deployed jar; MATLAB "
                    + "will use its own fallback. Rebuild D3Export9.jar to enable.");
        } catch (Exception e) {
            LOGGER.warn("Failed to call setD3SpeakerDataRoot: {} - MATLAB will use its "
                    + "own fallback.", e.getMessage());
        }
    }

    /**
     * Resolves the speaker-data root for the current runtime profile: the production
     * speaker library path or the user's dev path. An empty string is returned for a
     * blank/unusable path so MATLAB falls back to its own resolution.
     */
    private String resolveSpeakerDataRoot() {
        // A relative path is resolved against the working directory and normalised, so
        // "lib/../speakers" becomes the absolute path of "speakers". A path that is not an
        // existing directory, or that Path.of rejects, also returns "".
        String raw = appConfig.isProduction()
                ? appConfig.speakerLibraryProdPath()
                : userConfig.speakerLibraryDevPath();
        if (raw == null || raw.isBlank()) {
            LOGGER.warn("Speaker data root path is null or blank; MATLAB will use its own fallback.");
            return "";
        }
        try {
            Path resolved = Path.of(raw).toAbsolutePath().normalize();
            if (!Files.isDirectory(resolved)) {
                LOGGER.warn("Resolved speaker data root '{}' is not a directory; MATLAB will use its own fallback.", resolved);
                return "";
            }
            return resolved.toString();
        } catch (Exception e) {
            LOGGER.warn("Failed to resolve speaker data root '{}': {}", raw, e.getMessage());
            return "";
        }
    }

}
