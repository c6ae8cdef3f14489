/*
 * Holds a list of ints, serialised as a count followed by each value as a 4-byte int, and in XML
 * as the element's own space-separated text.
 */
package com.evberen.d3.speakerlibrary.model.boxes;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlList;
import javax.xml.bind.annotation.XmlValue;

public class IndexConfigItem {
    private List<Integer> indexes;

    @XmlList
    @XmlValue
    public List<Integer> getIndexes() {
        return indexes;
    }

    public void setIndexes(List<Integer> indexes) {
        this.indexes = indexes;
    }

    public void read(DataInputStream in) throws IOException {
        int indexesLength = in.readInt();
        indexes = new ArrayList<>(indexesLength);
        int index;
        for (int i = 0; i < indexesLength; i++) {
            index = in.readInt();
            indexes.add(index);
        }
    }

    public void write(DataOutputStream out) throws IOException {
        int indexesLength = indexes.size();
        out.writeInt(indexesLength);
        for (int index : indexes) {
            out.writeInt(index);
        }
    }

    /**
     * Returns false as soon as any entry equals -1, which ConfigLengthItem uses to drop the group
     * on write; an empty list counts as valid. Example: [0, -1, 2] gives false, [0, 1, 2] gives
     * true.
     */
    public boolean isIndicesValid() {
        for (int index : indexes) {
            if (index == -1) {
                return false;
            }
        }
        return true;
    }
}
