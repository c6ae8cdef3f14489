/*
 * Mutable holder for one balloon data set. Its setters store the given array references and its
 * getters return them, without copying. A caller that changes a returned array therefore changes
 * this object too. BalloonBinary and the MatlabAPI loaders fill it field by field, and any field
 * left unset stays null.
 */
package com.evberen.common.speaker.library.matlab;

public class BalloonData {
	
	private String name;
	private String type;
	private float[][] balMag;
	private float[][] balPhs;
	private float[][] balThirdMag;
	private float[][] balThirdPhs;
	private float[][] thirdOctFrq;
	/**
	 * rad and hornLength are primitives, so when unset they read as 0 rather than null, and
	 * BalloonBinary always writes them.
	 */
	private float rad;
	private float hornLength;
	private float[] frq;
	private float[] fullFrqVec;
	/**
	 * The only integer array field. BalloonBinary writes it with a separate int encoding rather
	 * than as floats.
	 */
	private int[] iFrqRange;
	
   
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

   public String getType() { return type; }
   public void setType(String type) { this.type = type; }

	public float[][] getBalMag() { return balMag; }
	public void setBalMag(float[][] balMag) { this.balMag = balMag; }

	public float[][] getBalPhs() { return balPhs; }
	public void setBalPhs(float[][] balPhs) { this.balPhs = balPhs; }
	
	public float[][] getBalThirdMag() { return balThirdMag; }
	public void setBalThirdMag(float[][] balThirdMag) { this.balThirdMag = balThirdMag; }
	
	public float[][] getBalThirdPhs() { return balThirdPhs; }
	public void setBalThirdPhs(float[][] balThirdPhs) { this.balThirdPhs = balThirdPhs; }
	
	public float[][] getThirdOctFrq() { return thirdOctFrq; }
	public void setThirdOctFrq(float[][] thirdOctFrq) { this.thirdOctFrq = thirdOctFrq; }
	
	public float getRad() { return rad; }
	public void setRad(float rad) { this.rad = rad; }
	
	public float getHornLength() { return hornLength; }
	public void setHornLength(float hornLength) { this.hornLength = hornLength; }
	
	public float[] getFrq() { return frq; }
	public void setFrq(float[] frq) { this.frq = frq; }
	
	public float[] getFullFrqVec() { return fullFrqVec; }
	public void setFullFrqVec(float[] fillFrqVec) { this.fullFrqVec = fillFrqVec; }
	
	public int[] getIFrqRange() { return iFrqRange; }
	public void setIFrqRange(int[] iFrqRange) { this.iFrqRange = iFrqRange; }
}
