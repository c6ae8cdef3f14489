/*
 * Reads the vertices, front texture coordinates, normals and triangle indices from an SDK mesh
 * helper as flat Java arrays. The vertex, texture coordinate and normal getters share one pattern:
 * query the vertex count, allocate a native array of that size, fill it, and copy the retrieved
 * count of entries. The index getter sizes its buffer from the triangle count. Arrays from the
 * per-vertex getters line up by vertex.
 */
package com.evberen.common.sketchup.model;

import static com.evberen.common.sketchup.util.SketchupUtils.isOK;
import static org.bytedeco.javacpp.sketchup.*;

import java.nio.LongBuffer;

import org.bytedeco.javacpp.SizeTPointer;

public class SkpPolygonMesh {

	private final SUMeshHelperRef suMeshHelperRef;

	public SkpPolygonMesh(SUMeshHelperRef suMeshHelperRef) {
		this.suMeshHelperRef = new SUMeshHelperRef(suMeshHelperRef);
	}

	SUMeshHelperRef getSuMeshHelperRef() {
		return suMeshHelperRef;
	}

	/**
	 * Returns 3 floats per vertex; for example, 4 vertices give 12 floats. Doubles are narrowed to
	 * float. Returns null when there are no vertices or a call fails.
	 */
	public float[] getVertices() {
		SizeTPointer numVertices = new SizeTPointer(0);
		if (isOK(SUMeshHelperGetNumVertices(suMeshHelperRef, numVertices))) {
			if (numVertices.get() > 0) {
				SUPoint3D suPoint3d = new SUPoint3D(numVertices.get());
				if (isOK(
						SUMeshHelperGetVertices(suMeshHelperRef, numVertices.get(), suPoint3d, numVertices))) {
					int numRetrVertices = (int) numVertices.get();
					float[] result = new float[3 * numRetrVertices];
					for (int i = 0; i < numRetrVertices; i++) {
						SUPoint3D childRef = suPoint3d.position(i);
						int vertexIndex = 3 * i;
						result[vertexIndex + 0] = (float) childRef.x();
						result[vertexIndex + 1] = (float) childRef.y();
						result[vertexIndex + 2] = (float) childRef.z();
					}
					return result;
				}
			}
		}
		return null;
	}

	/**
	 * Texture coordinates come back as SUPoint3D values, but only x and y are copied. That gives 2
	 * floats per vertex, and z is dropped.
	 */
	public float[] getFrontSTQCoords() {
		SizeTPointer numVertices = new SizeTPointer(0);
		if (isOK(SUMeshHelperGetNumVertices(suMeshHelperRef, numVertices))) {
			if (numVertices.get() > 0) {
				SUPoint3D suPoint3d = new SUPoint3D(numVertices.get());
				if (isOK(SUMeshHelperGetFrontSTQCoords(suMeshHelperRef, numVertices.get(), suPoint3d, numVertices))) {
					int numRetrVertices = (int) numVertices.get();
					float[] result = new float[2 * numRetrVertices];
					for (int i = 0; i < numRetrVertices; i++) {
						SUPoint3D childRef = suPoint3d.position(i);
						int vertexIndex = 2 * i;
						result[vertexIndex + 0] = (float) childRef.x();
						result[vertexIndex + 1] = (float) childRef.y();
					}
					return result;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns 3 doubles per vertex without narrowing, and null when there are no vertices or a
	 * call fails.
	 */
	public double[] getNormals() {
		SizeTPointer numVertices = new SizeTPointer(0);
		if (isOK(SUMeshHelperGetNumVertices(suMeshHelperRef, numVertices))) {
			if (numVertices.get() > 0) {
				SUVector3D suVector3d = new SUVector3D(numVertices.get());
				if (isOK(
						SUMeshHelperGetNormals(suMeshHelperRef, numVertices.get(), suVector3d, numVertices))) {
					int numRetrVertices = (int) numVertices.get();
					double[] result = new double[3 * numRetrVertices];
					for (int i = 0; i < numRetrVertices; i++) {
						SUVector3D childRef = suVector3d.position(i);
						int vertexIndex = 3 * i;
						result[vertexIndex + 0] = childRef.x();
						result[vertexIndex + 1] = childRef.y();
						result[vertexIndex + 2] = childRef.z();
					}
					return result;
				}
			}
		}
		return null;
	}

	/**
	 * Asks for 3 indices per triangle, so 2 triangles give room for 6. Each native size_t is read
	 * as a long through a byte-buffer view and cast to int. The result length comes from the count
	 * the SDK reports.
	 */
	public int[] getVertexIndices() {
		long numTriangles = getNumTriangles();
		long numIndices = 3 * numTriangles;
		SizeTPointer indices = new SizeTPointer(numIndices);
		SizeTPointer numIndicesRetrieved = new SizeTPointer(0);
		if (isOK(SUMeshHelperGetVertexIndices(suMeshHelperRef, numIndices, indices, numIndicesRetrieved))) {
			numIndices = numIndicesRetrieved.get();
			LongBuffer lb = indices.asByteBuffer().asLongBuffer();
			int[] result = new int[(int) numIndices];
			for (int i = 0; i < result.length; i++) {
				result[i] = (int) lb.get();
			}
			return result;
		}
		return null;
	}
	
	/**
	 * Returns 0 on failure, which cannot be told apart from an empty mesh.
	 */
	public long getNumTriangles() {
		SizeTPointer count = new SizeTPointer(0);
		if (isOK(SUMeshHelperGetNumTriangles(suMeshHelperRef, count))) {
			return count.get();
		}
		return 0;
	}
}
