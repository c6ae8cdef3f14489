/*
 * Top-level container for the box type list. Binary read and write handle the count and then pass
 * each entry to BoxType with the same format version string, while XML nests the entries under
 * boxTypes/boxType.
 */
package com.evberen.d3.speakerlibrary.model.boxes;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

public class BoxBlock {
    //region Fields
    private List<BoxType> boxType = new ArrayList<>();
    //endregion

    @XmlElementWrapper(name = "boxTypes")
    @XmlElement(name = "boxType")
    public List<BoxType> getBoxType() {
        return boxType;
    }

    public void setBoxType(List<BoxType> boxType) {
        this.boxType = boxType;
    }

    /**
     * Appends to the existing list instead of replacing it, so calling read on an instance that
     * already holds entries keeps those entries in front of the new ones.
     */
    public void read(DataInputStream in, String formatVersion) throws IOException {
        int boxTypeCount = in.readInt();
        BoxType bt;
        for (int i = 0; i < boxTypeCount; i++) {
            bt = new BoxType();
            bt.read(in, formatVersion);
            boxType.add(bt);
        }
    }

    public void write(DataOutputStream out, String formatVersion) throws IOException {
        out.writeInt(boxType.size());
        for (BoxType bt : boxType) {
            bt.write(out, formatVersion);
        }
    }
}
