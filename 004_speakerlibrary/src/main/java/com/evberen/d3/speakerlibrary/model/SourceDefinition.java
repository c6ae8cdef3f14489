/*
 * Pairs an internal name with a file string and stores both as modified-UTF strings, internal name
 * first, with read and write in the same order.
 */
package com.evberen.d3.speakerlibrary.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

@SuppressWarnings("unused")
public class SourceDefinition {
    private String internalName;
    private String file;

    public String getInternalName() {
        return internalName;
    }

    public void setInternalName(String internalName) {
        this.internalName = internalName;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public void read(DataInputStream in) throws IOException {
        internalName = in.readUTF();
        file = in.readUTF();
    }

    /**
     * writeUTF throws NullPointerException for a null value and UTFDataFormatException when a
     * string encodes to more than 65535 bytes.
     */
    public void write(DataOutputStream out) throws IOException {
        out.writeUTF(internalName);
        out.writeUTF(file);
    }
}
