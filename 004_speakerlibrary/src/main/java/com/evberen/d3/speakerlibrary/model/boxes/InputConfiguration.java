/*
 * Describes one named input configuration of a box and serialises it in a layout that depends on
 * the format version string. The display and internal names are always present. The filter,
 * geometry, orientation and cardioid fields appear for every version except "2.3", while preset
 * and transformer appear only for "2.7". A counted list of Input entries closes the record. read
 * and write follow the same branches, so both must be given the same version.
 */
package com.evberen.d3.speakerlibrary.model.boxes;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

public class InputConfiguration {
    //region Fields
    private String displayName;
    private String internalName;
    private String inputFilter;
    private String geometry;
    private String orientation;
    private boolean cardioid;
    private String preset;
    private boolean transformer;
    /**
     * Null until read or set; write needs it non-null to take its size.
     */
    private List<Input> inputs;
    //endregion

    //region Getters and Setters
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getInternalName() {
        return internalName;
    }

    public void setInternalName(String internalName) {
        this.internalName = internalName;
    }

    public String getInputFilter() {
        return inputFilter;
    }

    public void setInputFilter(String inputFilter) {
        this.inputFilter = inputFilter;
    }

    public String getGeometry() {
        return geometry;
    }

    public void setGeometry(String geometry) {
        this.geometry = geometry;
    }

    public String getOrientation() {
        return orientation;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public boolean isCardioid() {
        return cardioid;
    }

    public void setCardioid(boolean cardioid) {
        this.cardioid = cardioid;
    }

    public String getPreset() {
        return preset;
    }

    public void setPreset(String preset) {
        this.preset = preset;
    }

    public boolean isTransformer() {
        return transformer;
    }

    public void setTransformer(boolean transformer) {
        this.transformer = transformer;
    }

    @XmlElementWrapper(name = "inputs")
    @XmlElement(name = "input")
    public List<Input> getInputs() {
        return inputs;
    }

    public void setInputs(List<Input> inputs) {
        this.inputs = inputs;
    }
    //endregion

    //region Overrides
    @Override
    public String toString() {
        // May return null when displayName has not been set.
        return displayName;
    }
    //endregion

    //region Methods
    public void read(DataInputStream istream, String formatVersion) throws IOException {
        Input inp;
        displayName = istream.readUTF();
        internalName = istream.readUTF();
        // Version strings are compared exactly, so "2.8" takes the middle fields but not preset
        // and transformer, and a null version throws NullPointerException.
        if (formatVersion.equals("2.3")) {
            // format 2.3 does not store inputFilter, geometry, orientation and cardioid
        } else {
            inputFilter = istream.readUTF();
            geometry = istream.readUTF();
            orientation = istream.readUTF();
            cardioid = istream.readBoolean();
        }
        // The 2.7 check is independent of the 2.3 one, so a 2.7 record holds both the middle
        // fields and these two.
        if (formatVersion.equals("2.7")) {
            preset = istream.readUTF();
            transformer = istream.readBoolean();
        }
        int inputCount = istream.readInt();
        // Replaced on each call; a count of zero or less leaves it empty.
        inputs = new ArrayList<>();
        for (int i = 0; i < inputCount; i++) {
            inp = new Input();
            inp.read(istream);
            inputs.add(inp);
        }
    }

    /**
     * Strings written for the chosen version must be non-null, since writeUTF rejects null. A new
     * instance read as 2.3 still has null filter, geometry and orientation, so writing it in
     * another version fails.
     */
    public void write(DataOutputStream ostream, String formatVersion) throws IOException {
        ostream.writeUTF(displayName);
        ostream.writeUTF(internalName);
        if (formatVersion.equals("2.3")) {
            // format 2.3 does not store inputFilter, geometry, orientation and cardioid
        } else {
            ostream.writeUTF(inputFilter);
            ostream.writeUTF(geometry);
            ostream.writeUTF(orientation);
            ostream.writeBoolean(cardioid);
        }
        if (formatVersion.equals("2.7")) {
            ostream.writeUTF(preset);
            ostream.writeBoolean(transformer);
        }
        ostream.writeInt(inputs.size());
        for (Input inp : inputs) {
            inp.write(ostream);
        }
    }
    //endregion
}
