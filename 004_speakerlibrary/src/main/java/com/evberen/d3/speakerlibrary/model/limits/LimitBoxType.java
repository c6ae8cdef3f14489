/*
 * One box-type entry inside a limit, made of a name and two int counts.
 */
package com.evberen.d3.speakerlibrary.model.limits;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class LimitBoxType {

    private String internalName;
    private int defNumber;
    private int maxNumber;

    public String getInternalName() {
        return internalName;
    }

    public void setInternalName(String value) {
        this.internalName = value;
    }

    public int getDefNumber() {
        return defNumber;
    }

    public void setDefNumber(int value) {
        this.defNumber = value;
    }

    public int getMaxNumber() {
        return maxNumber;
    }

    public void setMaxNumber(int value) {
        this.maxNumber = value;
    }

    /**
     * The record is a UTF string followed by two big-endian 32-bit ints, and write emits them in
     * the same order. For example, the name "ab" takes 2 length bytes plus 2 data bytes, so the
     * record is 4 + 8 = 12 bytes.
     */
    public void read(DataInputStream in) throws IOException {
        internalName = in.readUTF();
        defNumber = in.readInt();
        maxNumber = in.readInt();
    }

    public void write(DataOutputStream out) throws IOException {
        out.writeUTF(internalName);
        out.writeInt(defNumber);
        out.writeInt(maxNumber);
    }
}
