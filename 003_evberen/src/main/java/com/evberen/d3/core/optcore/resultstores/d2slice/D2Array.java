package com.evberen.d3.core.optcore.resultstores.d2slice;

import com.evberen.common.utils.math.Point3D;

/**
 * The line array stored with a Display 2 slice: its name, orientation angles (degrees),
 * position, the box type id of each cabinet, the 0-based splay pin position of each cabinet and,
 * when the file holds one, its transfer function matrix (sources × frequencies, real and
 * imaginary parts).
 */
public class D2Array {

	private String name;
	private double angleX;
	private double angleY;
	private double angleZ;
	private Point3D position;
	/**
	 * One entry per cabinet.
	 */
	private int[] boxTypeId;
	/**
	 * 0-based, unlike the 1-based pin indices of SplayResultsParser, so converting between the two
	 * adds or subtracts one.
	 */
	private int[] pinPositions;
	/**
	 * Null when the file holds no transfer function matrix. Rows are sources and columns are
	 * frequencies, with the imaginary parts in tfMatrixImag.
	 */
	private float[][] tfMatrixReal;
	private float[][] tfMatrixImag;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getAngleX() {
		return angleX;
	}

	public void setAngleX(double angleX) {
		this.angleX = angleX;
	}

	public double getAngleY() {
		return angleY;
	}

	public void setAngleY(double angleY) {
		this.angleY = angleY;
	}

	public double getAngleZ() {
		return angleZ;
	}

	public void setAngleZ(double angleZ) {
		this.angleZ = angleZ;
	}

	public Point3D getPosition() {
		return position;
	}

	public void setPosition(Point3D position) {
		this.position = position;
	}

	public int[] getBoxTypeId() {
		return boxTypeId;
	}

	/**
	 * The array is stored as given, not copied; the same holds for the other array setters.
	 */
	public void setBoxTypeId(int[] boxTypeId) {
		this.boxTypeId = boxTypeId;
	}

	public int[] getPinPositions() {
		return pinPositions;
	}

	public void setPinPositions(int[] pinPositions) {
		this.pinPositions = pinPositions;
	}

	public float[][] getTfMatrixReal() {
		return tfMatrixReal;
	}

	public void setTfMatrixReal(float[][] tfMatrixReal) {
		this.tfMatrixReal = tfMatrixReal;
	}

	public float[][] getTfMatrixImag() {
		return tfMatrixImag;
	}

	public void setTfMatrixImag(float[][] tfMatrixImag) {
		this.tfMatrixImag = tfMatrixImag;
	}
}
