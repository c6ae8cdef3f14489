/*
 * Places one box in a setup using a display name, a box type, a vertical opening angle, and
 * three-component position and rotation lists, which XML writes as space-separated values. The
 * binary form is a fixed sequence of two strings and seven doubles.
 */
package com.evberen.d3.speakerlibrary.model.setups;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlList;

public class Boxes {
	
    private String displayName;
    private String boxType;
    private double verticalOpeningAngle;
    private List<Double> position;
    private List<Double> rotation;

    public Boxes()
    {
        this.position = new ArrayList<Double>();
        this.rotation = new ArrayList<Double>();
    }
    
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String value) {
        this.displayName = value;
    }

    public String getBoxType() {
        return boxType;
    }

    public void setBoxType(String value) {
        this.boxType = value;
    }

    public double getVerticalOpeningAngle() {
        return verticalOpeningAngle;
    }

    public void setVerticalOpeningAngle(double value) {
        this.verticalOpeningAngle = value;
    }

    @XmlList
    public List<Double> getPosition() {
        return position;
    }

    public void setPosition(List<Double> value) {
        this.position = value;
    }

    @XmlList
    public List<Double> getRotation() {
        return rotation;
    }

    public void setRotation(List<Double> value) {
        this.rotation = value;
    }

    /**
     * Position and rotation are appended to, not reset. Only an instance fresh from the
     * constructor ends up with exactly three entries each; reading twice into the same instance
     * leaves six.
     */
    public void read(DataInputStream in) throws IOException {
        displayName = in.readUTF();
        boxType = in.readUTF();

        verticalOpeningAngle = in.readDouble();

        for (int i=0; i<3; i++) {
            position.add(in.readDouble());
        }

        for (int i=0; i<3; i++) {
            rotation.add(in.readDouble());
        }
    }

    /**
     * Only indices 0 to 2 of each list are written, and a shorter list throws
     * IndexOutOfBoundsException. For example, names "A" and "B" take 3 bytes each, plus 56 bytes
     * of doubles, for 62 bytes in all.
     */
    public void write(DataOutputStream out) throws IOException {
        out.writeUTF(displayName);
        out.writeUTF(boxType);

        out.writeDouble(verticalOpeningAngle);

        for (int i=0; i<3; i++) {
            out.writeDouble(position.get(i));
        }

        for (int i=0; i<3; i++) {
            out.writeDouble(rotation.get(i));
        }
    }

}
