/*
 * Holds three 16-bit vertex indices for one face, written as three big-endian shorts, 6 bytes per
 * triangle.
 */
package com.evberen.d3.speakerlibrary.model.meshes;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Triangle {

	private short index1;
	private short index2;
	private short index3;

	public Triangle(short index1, short index2, short index3) {
		this.index1 = index1;
		this.index2 = index2;
		this.index3 = index3;
	}

	public short getIndex1() {
        return index1;
    }

    public short getIndex2() {
        return index2;
    }

    public short getIndex3() {
        return index3;
    }

    /**
     * Overwrites the three indices in place, in the same order that write emits them.
     */
    public void read(DataInputStream in) throws IOException {
		index1 = in.readShort();
		index2 = in.readShort();
		index3 = in.readShort();
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeShort(index1);
		out.writeShort(index2);
		out.writeShort(index3);
	}
}
