package com.evberen.d3.ui.base.utils;

/**
 * Helpers for the arrays of JavaFX triangle meshes.
 */
public final class MeshUtils {

	private MeshUtils() {
	}

	/**
	 * Reverses the winding of the faces of a mesh with points and texture coordinates (six ints per
	 * triangle: p0, t0, p1, t1, p2, t2), so the other side of each triangle becomes its front.
	 *
	 * @return a new array; the input is not changed
	 */
	public static int[] flipFaces(int[] faces) {
		int[] flipped = new int[faces.length];
		// The bound stops at the last whole triangle. Any trailing ints past a multiple of six are
		// left as zero in the result.
		for (int i = 0; i + 5 < faces.length; i += 6) {
			// Vertex 0 keeps its place and vertices 1 and 2 swap, each with its texture index,
			// e.g. (a,ta,b,tb,c,tc) becomes (a,ta,c,tc,b,tb).
			flipped[i] = faces[i];
			flipped[i + 1] = faces[i + 1];
			flipped[i + 2] = faces[i + 4];
			flipped[i + 3] = faces[i + 5];
			flipped[i + 4] = faces[i + 2];
			flipped[i + 5] = faces[i + 3];
		}
		return flipped;
	}

	/**
	 * Reverses the order of the points (x, y, z triples) of a point array; each point keeps its
	 * coordinates.
	 *
	 * @return a new array; the input is not changed
	 */
	public static float[] reverseVertices(float[] points) {
		float[] reversed = new float[points.length];
		// Integer division drops a partial last triple; those trailing floats stay zero in the
		// result.
		int count = points.length / 3;
		for (int i = 0; i < count; i++) {
			System.arraycopy(points, i * 3, reversed, (count - 1 - i) * 3, 3);
		}
		return reversed;
	}
}
