/*
 * Wraps native SketchUp SDK objects in the model package's Java types. Each create method
 * allocates an empty SDK ref, calls the matching SDK create function, and wraps the ref only when
 * isOK accepts the status; otherwise it returns null. The one exception is opening a model from a
 * file, which throws IOException. Faces are built from flat x,y,z arrays that can be converted
 * from meters first, and optional holes are added as inner loops. Callers own what is returned,
 * and a model should later be released through SkpModel.dispose.
 */
package com.evberen.common.sketchup.model;

import static com.evberen.common.sketchup.util.SketchupUtils.describe;
import static com.evberen.common.sketchup.util.SketchupUtils.isOK;
import static org.bytedeco.javacpp.sketchup.*;

import com.google.inject.Singleton;
import com.evberen.common.sketchup.SketchupService;
import com.evberen.common.sketchup.util.SkpFileHeader;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.SizeTPointer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Guice singleton with no instance fields, so every injection point shares one instance that
 * keeps no per-call state.
 */
@Singleton
public class SkpFactory {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(SkpFactory.class);

	/**
	 * Creates an empty model. Returns null, not an exception, when SUModelCreate reports an error.
	 */
	public SkpModel createModel() {
		SkpModel model = null;
		SUModelRef suModelRef = new SUModelRef();
		if (isOK(SUModelCreate(suModelRef))) {
			model = new SkpModel(suModelRef);
		}
		return model;
	}

	/**
	 * Unlike the other create methods, failure here throws instead of returning null, so a caller
	 * never gets a null model from a file.
	 */
	public SkpModel createModel(String filePath) throws IOException {
		SUModelRef suModelRef = new SUModelRef();
		int status;
		// The path is encoded as UTF-8 into a native buffer that lives only for the SDK call and
		// is freed by try-with-resources.
		try (BytePointer utf8Path = new BytePointer(filePath,
				StandardCharsets.UTF_8.name())) {
			status = SUModelCreateFromFile(suModelRef, utf8Path);
		}
		// The log line gives the header description and the SDK status. The exception message uses
		// the file's provenance and the same status text, so the caller sees which file format met
		// which SDK API.
		if (status != SU_ERROR_NONE) {
			File file = new File(filePath);
			String provenance = SkpFileHeader.provenance(file)
					+ "; SDK API " + apiVersion();
			String reason = describe(status);
			LOGGER.warn("SketchUp could not open '{}' ({}; {}): {}",
					filePath, SkpFileHeader.describe(file),
					"SDK API " + apiVersion(), reason);
			throw new IOException(
					String.format("SketchUp could not open the model (%s): %s",
							provenance, reason));
		}
		return new SkpModel(suModelRef);
	}

	/**
	 * Reads the SDK's major and minor API numbers into two one-element native buffers and joins
	 * them as "major.minor".
	 */
	private static String apiVersion() {
		try (SizeTPointer major = new SizeTPointer(1);
				SizeTPointer minor = new SizeTPointer(1)) {
			SUGetAPIVersion(major, minor);
			return major.get() + "." + minor.get();
		}
	}

	public SkpGroup createGroup() {
		SkpGroup group = null;
		SUGroupRef suGroupRef = new SUGroupRef();
		if (isOK(SUGroupCreate(suGroupRef))) {
			group = new SkpGroup(suGroupRef);
		}
		return group;
	}

	public SkpLayer createLayer() {
		SkpLayer layer = null;
		SULayerRef suLayerRef = new SULayerRef();
		if (isOK(SULayerCreate(suLayerRef))) {
			layer = new SkpLayer(suLayerRef);
		}
		return layer;
	}

	/**
	 * Builds a face with no holes.
	 */
	public SkpFace createFace(double[] vertices, boolean verticesInMeters) {
		return createFace(vertices, null, verticesInMeters);
	}

	/**
	 * Returns null when the outer face is rejected. A hole that fails is skipped while the face is
	 * kept, so a non-null result can still lack holes. A null holes list is allowed.
	 */
	public SkpFace createFace(double[] vertices, List<double[]> holes, boolean verticesInMeters) {
		SUPoint3D suPoints3dArray = verticesToSuPoints3dArray(vertices, verticesInMeters);
		SkpFace face = null;
		SUFaceRef suFaceRef = new SUFaceRef();
		// The point count is vertices.length / 3 by integer division, so 10 doubles give 3 points
		// and the last double is ignored.
		int status = SUFaceCreateSimple(suFaceRef, suPoints3dArray, vertices.length / 3);
		if (status == SU_ERROR_NONE) {
			face = new SkpFace(suFaceRef);
			if (holes != null) {
				for (double[] holeVertices : holes) {
					suPoints3dArray = verticesToSuPoints3dArray(holeVertices, verticesInMeters);
					SULoopInputRef inputRef = new SULoopInputRef();
					if (isOK(SULoopInputCreate(inputRef))) {
						// The loop input lists indices 0..n-1 in order. Each index points into
						// this hole's own point array, not into the outer face's points.
						int noHoleVertices = holeVertices.length / 3;
						boolean slotsAdded = true;
						for (int i = 0; i < noHoleVertices; i++) {
							if (!isOK(SULoopInputAddVertexIndex(inputRef, i))) {
								slotsAdded = false;
								break;
							}
						}
						// If any index could not be added, the partial loop input is freed and
						// this hole is skipped without a log entry.
						if (!slotsAdded) {
							inputRef.deallocate();
							continue;
						}
						// The hole's points and the index loop are handed to the face together,
						// and a rejection here only produces a warning.
						int holeStatus = SUFaceAddInnerLoop(suFaceRef, suPoints3dArray, inputRef);
						if (holeStatus != SU_ERROR_NONE) {
							LOGGER.warn(
									"SketchUp rejected a hole with {} vertices ({}); "
											+ "the face is kept without it",
									noHoleVertices, describe(holeStatus));
						}
					}
				}
			}
		} else {
			LOGGER.warn(
					"SketchUp rejected a face with {} vertices ({}). "
							+ "Possible issues: fewer than three vertices, "
							+ "vertices not on one plane, collinear or "
							+ "duplicate vertices",
					vertices.length / 3, describe(status));
		}
		return face;
	}

	/**
	 * Allocates a native array of vertices.length / 3 points and fills it from consecutive x,y,z
	 * triples. For example, 6 doubles give 2 points.
	 */
	private SUPoint3D verticesToSuPoints3dArray(double[] vertices, boolean verticesInMeters) {
		int noVertices = vertices.length / 3;
		SUPoint3D suPoints3dArray = new SUPoint3D(noVertices);
		for (int i = 0; i < noVertices; i++) {
			SUPoint3D suPoint3d = suPoints3dArray.position(i);
			int index = i * 3;
			if (verticesInMeters) {
				// SketchUp works in inches
				suPoint3d.x(vertices[index + 0] / SketchupService.INCH_TO_METER);
				suPoint3d.y(vertices[index + 1] / SketchupService.INCH_TO_METER);
				suPoint3d.z(vertices[index + 2] / SketchupService.INCH_TO_METER);
			} else {
				suPoint3d.x(vertices[index + 0]);
				suPoint3d.y(vertices[index + 1]);
				suPoint3d.z(vertices[index + 2]);
			}
		}
		// position(i) in the loop moves the array's own position. Resetting it to 0 makes the SDK
		// read from the first point and not from the last one written.
		suPoints3dArray.position(0);
		return suPoints3dArray;
	}

	/**
	 * Returns null if the SDK refuses to create the dictionary with this name.
	 */
	public SkpAttributeDictionary createAttributeDictionary(String name) {
		SkpAttributeDictionary attrDict = null;
		SUAttributeDictionaryRef suAttrDictRef = new SUAttributeDictionaryRef();
		if (isOK(SUAttributeDictionaryCreate(suAttrDictRef, name))) {
			attrDict = new SkpAttributeDictionary(suAttrDictRef);
		}
		return attrDict;
	}


}
