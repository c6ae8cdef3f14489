/*
 * Describes one sound source in a box: names, a position and a rotation of three doubles each, a
 * string and a maximum RMS voltage. The binary layout is internalName, displayName, the three
 * position values, the three rotation values, dfn, then maxRmsVolts, and read and write keep that
 * order. In XML, position and rotation are space-separated lists.
 */
package com.evberen.d3.speakerlibrary.model.boxes;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlList;

public class Source {
    private String internalName;
    private String      displayName;
    private List<Double> position;
    private List<Double> rotation;
    private String          dfn;
    private double          maxRmsVolts;

    public String getInternalName() {
        return internalName;
    }

    public void setInternalName(String internalName) {
        this.internalName = internalName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @XmlList
    public List<Double> getPosition() {
        return position;
    }

    public void setPosition(List<Double> position) {
        this.position = position;
    }

    @XmlList
    public List<Double> getRotation() {
        return rotation;
    }

    public void setRotation(List<Double> rotation) {
        this.rotation = rotation;
    }

    public String getDfn() {
        return dfn;
    }

    public void setDfn(String dfn) {
        this.dfn = dfn;
    }

    public double getMaxRmsVolts() {
        return maxRmsVolts;
    }

    public void setMaxRmsVolts(double maxRmsVolts) {
        this.maxRmsVolts = maxRmsVolts;
    }

    public void read(DataInputStream istream) throws IOException {
        internalName = istream.readUTF();
        displayName = istream.readUTF();
        // The three-value layout is fixed, so the stream holds no count for these lists.
        position = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            position.add(istream.readDouble());
        }
        rotation = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            rotation.add(istream.readDouble());
        }
        dfn = istream.readUTF();
        maxRmsVolts = istream.readDouble();
    }

    /**
     * The fixed part is 56 bytes: six doubles plus maxRmsVolts, plus three strings that each have
     * a 2-byte length prefix. Three one-letter ASCII strings add 9 bytes, for 65 in all. position
     * and rotation need at least three values each, and any extra values are not written.
     */
    public void write(DataOutputStream ostream) throws IOException {
        ostream.writeUTF(internalName);
        ostream.writeUTF(displayName);
        for (int i = 0; i < 3; i++) {
            double pos = position.get(i);
            ostream.writeDouble(pos);
        }
        for (int i = 0; i < 3; i++) {
            double rot = rotation.get(i);
            ostream.writeDouble(rot);
        }
        ostream.writeUTF(dfn);
        ostream.writeDouble(maxRmsVolts);
    }
}
