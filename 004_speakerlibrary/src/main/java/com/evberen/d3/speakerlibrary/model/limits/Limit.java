/*
 * Names a limit by internal name and deployment mode and owns a list of box types. The read and
 * write methods walk the same field order, so a written record reads back into an equivalent
 * object.
 */
package com.evberen.d3.speakerlibrary.model.limits;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

public class Limit {

    private String internalName;
    private String deploymentMode;
    private List<LimitBoxType> limitBoxTypes;

    public Limit() {
        this.limitBoxTypes = new ArrayList<LimitBoxType>();
    }

    public String getInternalName() {
        return internalName;
    }

    public void setInternalName(String value) {
        this.internalName = value;
    }

    public String getDeploymentMode() {
        return deploymentMode;
    }

    public void setDeploymentMode(String value) {
        this.deploymentMode = value;
    }

    @XmlElementWrapper(name = "boxTypes")
    @XmlElement(name = "boxType")
    public List<LimitBoxType> getLimitBoxTypes() {
        return limitBoxTypes;
    }

    public void setLimitBoxTypes(List<LimitBoxType> limitBoxTypes) {
        this.limitBoxTypes = limitBoxTypes;
    }

    /**
     * The field order must match write: two UTF strings, a 32-bit count, then that many box-type
     * records. Box types are appended to the current list, which the constructor starts empty.
     */
    public void read(DataInputStream in) throws IOException {
        internalName = in.readUTF();
        deploymentMode = in.readUTF();

        int count = in.readInt();
        for (int i=0; i < count; i++) {
            LimitBoxType boxType = new LimitBoxType();
            boxType.read(in);
            limitBoxTypes.add(boxType);
        }
    }

    /**
     * writeUTF throws NullPointerException on a null name or mode, so both fields must be set
     * before writing.
     */
    public void write(DataOutputStream out) throws IOException {
        out.writeUTF(internalName);
        out.writeUTF(deploymentMode);

        out.writeInt(limitBoxTypes.size());
        for (LimitBoxType limitBoxType : limitBoxTypes) {
            limitBoxType.write(out);
        }
    }
}
