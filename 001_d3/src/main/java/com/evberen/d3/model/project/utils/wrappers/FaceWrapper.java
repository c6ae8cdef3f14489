/*
 * Turns a face's vertex list, and the vertex lists of its holes, into plain arrays for numeric
 * code. Flat arrays interleave the coordinates, so two vertices give [x0, y0, z0, x1, y1, z1] of
 * length 6. Matrix forms give one row of three coordinates per vertex, in the face's child order.
 * The float variants cast each coordinate and lose precision beyond float range and resolution.
 */
package com.evberen.d3.model.project.utils.wrappers;

import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.model.project.venue.shell.Hole;
import com.evberen.d3.model.project.venue.shell.Vertex;

import java.util.ArrayList;
import java.util.List;

public class FaceWrapper {

	private Face face;

	public FaceWrapper(Face face) {
		super();
		this.face = face;
	}

	public double[] toDoubleArray() {
		List<Vertex> vertices = face.getChildren();
		// The length is three slots per vertex, and index advances by three on each pass, so the
		// array is filled exactly.
		double[] result = new double[vertices.size() * 3];
		int index = 0;
		for (Vertex vertex : vertices) {
			result[index++] = vertex.getX();
			result[index++] = vertex.getY();
			result[index++] = vertex.getZ();
		}
		return result;
	}

	public List<double[]> holesToDoubleArray() {
		List<Hole> holes = face.getHoles();
		// A null hole list gives null, while an empty list gives an empty result, so callers must
		// handle both.
		if (holes != null) {
			List<double[]> result = new ArrayList<>(holes.size());

			for (Hole hole : holes) {

				List<Vertex> vertices = hole.getChildren();
				// Each hole gets its own interleaved array, and index restarts at 0 for each hole.
				double[] array = new double[vertices.size() * 3];
				int index = 0;
				for (Vertex vertex : vertices) {
					array[index++] = vertex.getX();
					array[index++] = vertex.getY();
					array[index++] = vertex.getZ();
				}
				result.add(array);
			}
			return result;

		} else {
			return null;
		}
	}

	public double[][] toDoubleMatrix() {
		List<Vertex> vertices = face.getChildren();
		double[][] result = new double[vertices.size()][3];
		for (int i = 0; i < vertices.size(); i++) {
			Vertex child = vertices.get(i);
			result[i][0] = child.getX();
			result[i][1] = child.getY();
			result[i][2] = child.getZ();
		}
		return result;
	}

	public float[] toFloatArray() {
		List<Vertex> vertices = face.getChildren();
		float[] result = new float[vertices.size() * 3];
		int index = 0;
		for (Vertex vertex : vertices) {
			result[index++] = (float) vertex.getX();
			result[index++] = (float) vertex.getY();
			result[index++] = (float) vertex.getZ();
		}
		return result;
	}

	public float[][] toFloatMatrix() {
		List<Vertex> vertices = face.getChildren();
		float[][] result = new float[vertices.size()][3];
		for (int i = 0; i < vertices.size(); i++) {
			Vertex child = vertices.get(i);
			result[i][0] = (float) child.getX();
			result[i][1] = (float) child.getY();
			result[i][2] = (float) child.getZ();
		}
		return result;
	}
}
