/*
 * Holds one balloon data set: two text tags, six float matrices, two float scalars, four float
 * arrays and one int array, all loaded from a length-prefixed binary blob. read first takes the
 * declared byte count. It then copies exactly that many bytes off the caller's stream with
 * readBytes and parses every field from that in-memory copy in one fixed order. The accessors
 * store and return the array references directly.
 */
package com.evberen.d3.speakerlibrary.model;

import com.evberen.d3.speakerlibrary.utils.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.Serializable;

@SuppressWarnings("unused")
public class BalloonData implements Serializable {
    /**
     * A fixed serialization id keeps Java-serialized forms of this class readable across
     * recompiles only as long as this value stays the same.
     */
    private static final long serialVersionUID = 20123049123L;

    private String type;
    private String dataMap;
    private float[][] balMag;
    private float[][] balPhs;
    private float[][] balThirdMag;
    private float[][] balThirdPhs;
    private float[][] thirdOctFrq;
    private float[][] thirdOctFrqIdx;
    private float rad;
    private float res;
    private float[] frq;
    private float[] fullFrqVec;
    private int[] iFrqRange;
    private float[] axialMag;
    private float[] axialPhs;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDataMap() {
        return dataMap;
    }

    public void setDataMap(String dataMap) {
        this.dataMap = dataMap;
    }

    public float[][] getBalMag() {
        return balMag;
    }

    public void setBalMag(float[][] balMag) {
        this.balMag = balMag;
    }

    public float[][] getBalPhs() {
        return balPhs;
    }

    public void setBalPhs(float[][] balPhs) {
        this.balPhs = balPhs;
    }

    public float[][] getBalThirdMag() {
        return balThirdMag;
    }

    public void setBalThirdMag(float[][] balThirdMag) {
        this.balThirdMag = balThirdMag;
    }

    public float[][] getBalThirdPhs() {
        return balThirdPhs;
    }

    public void setBalThirdPhs(float[][] balThirdPhs) {
        this.balThirdPhs = balThirdPhs;
    }

    public float[][] getThirdOctFrq() {
        return thirdOctFrq;
    }

    public void setThirdOctFrq(float[][] thirdOctFrq) {
        this.thirdOctFrq = thirdOctFrq;
    }

    public float[][] getThirdOctFrqIdx() {
        return thirdOctFrqIdx;
    }

    public void setThirdOctFrqIdx(float[][] thirdOctFrqIdx) {
        this.thirdOctFrqIdx = thirdOctFrqIdx;
    }

    public float getRad() {
        return rad;
    }

    public void setRad(float rad) {
        this.rad = rad;
    }

    public float getRes() {
        return res;
    }

    public void setRes(float res) {
        this.res = res;
    }

    public float[] getFrq() {
        return frq;
    }

    public void setFrq(float[] frq) {
        this.frq = frq;
    }

    public float[] getFullFrqVec() {
        return fullFrqVec;
    }

    public void setFullFrqVec(float[] fillFrqVec) {
        this.fullFrqVec = fillFrqVec;
    }

    public int[] getIFrqRange() {
        return iFrqRange;
    }

    public void setIFrqRange(int[] iFrqRange) {
        this.iFrqRange = iFrqRange;
    }

    public float[] getAxialMag() {
        return axialMag;
    }

    public void setAxialMag(float[] axialMag) {
        this.axialMag = axialMag;
    }

    public float[] getAxialPhs() {
        return axialPhs;
    }

    public void setAxialPhs(float[] axialPhs) {
        this.axialPhs = axialPhs;
    }


    public void read(DataInputStream in) throws IOException {
        int balLength = in.readInt();
        // A negative count is rejected here as an IOException. Passed on, it would make the
        // ByteArrayOutputStream constructor in readBytes throw IllegalArgumentException instead.
        if (balLength < 0)
            throw new IOException("Invalid balloon data length: " + balLength);

        // Copying the whole blob first leaves the outer stream just past it, however many bytes
        // the parse below uses. Bytes after the last field are ignored, and a blob too short for
        // its fields ends in EOFException from balIn.
        byte[] balData = readBytes(in, balLength);

        DataInputStream balIn = new DataInputStream(new ByteArrayInputStream(balData));
        // This order is the wire format: type and dataMap as modified-UTF strings, the six
        // matrices, rad and res, two float arrays, the int array, then two more float arrays.
        // Reordering or inserting a field breaks reading of existing blobs.
        type = balIn.readUTF();
        dataMap = balIn.readUTF();
        balMag = StreamUtils.readFloatMatrix(balIn);
        balPhs = StreamUtils.readFloatMatrix(balIn);
        balThirdMag = StreamUtils.readFloatMatrix(balIn);
        balThirdPhs = StreamUtils.readFloatMatrix(balIn);
        thirdOctFrq = StreamUtils.readFloatMatrix(balIn);
        thirdOctFrqIdx = StreamUtils.readFloatMatrix(balIn);
        rad = balIn.readFloat();
        res = balIn.readFloat();
        frq = StreamUtils.readFloatArray(balIn);
        fullFrqVec = StreamUtils.readFloatArray(balIn);
        iFrqRange = StreamUtils.readIntArray(balIn);
        axialMag = StreamUtils.readFloatArray(balIn);
        axialPhs = StreamUtils.readFloatArray(balIn);
    }

    /**
     * Copies exactly length bytes in chunks of up to 8192, looping because read may return fewer
     * bytes than asked. For example, length 20000 can take reads of 8192, 8192 and 3616. End of
     * stream before that throws EOFException, and length 0 returns an empty array.
     */
    private static byte[] readBytes(DataInputStream in, int length) throws IOException {
        // Capping the initial capacity at 8192 means a large declared length does not allocate its
        // full size before any bytes arrive. The buffer grows as chunks are written.
        ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] chunk = new byte[8192];
        int remaining = length;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
            if (n < 0)
                throw new EOFException();
            buf.write(chunk, 0, n);
            remaining -= n;
        }
        return buf.toByteArray();
    }


}
