/*
 * Holds a list of AccPivot entries and moves it between XML and a binary stream. In binary form
 * the list is an int count followed by each entry's own encoding, and in XML each entry is an item
 * element.
 */
package com.evberen.d3.speakerlibrary.model.boxes;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class AccPivots {
    private List<AccPivot> accPivots = new ArrayList<>();

    @XmlElement(name = "item")
    public List<AccPivot> getAccPivots() {
        return accPivots;
    }

    public void setAccPivots(List<AccPivot> accPivots) {
        this.accPivots = accPivots;
    }

    /**
     * Replaces the list rather than appending to it; a negative count makes the ArrayList
     * constructor throw IllegalArgumentException.
     */
    public void read(DataInputStream in) throws IOException {
        int itemListLength = in.readInt();
        accPivots = new ArrayList<>(itemListLength);
        for (int i = 0; i < itemListLength; i++) {
            AccPivot item = new AccPivot();
            item.read(in);
            accPivots.add(item);
        }
    }

    public void write(DataOutputStream out) throws IOException {
        int itemListLength = accPivots.size();
        out.writeInt(itemListLength);
        for (AccPivot index : accPivots) {
            index.write(out);
        }
    }
}
