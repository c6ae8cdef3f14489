/*
 * Stores a list of index groups, serialised as a count followed by each group, and as item
 * elements in XML.
 */
package com.evberen.d3.speakerlibrary.model.boxes;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class ConfigLengthItem {
    private List<IndexConfigItem> indexes;

    @XmlElement(name = "item")
    public List<IndexConfigItem> getIndexes() {
        return indexes;
    }

    public void setIndexes(List<IndexConfigItem> indexes) {
        this.indexes = indexes;
    }

    public void read(DataInputStream in) throws IOException {
        int indexesLength = in.readInt();
        // A negative count yields an empty list here, since the loop does not run.
        indexes = new ArrayList<>();
        IndexConfigItem index;
        for (int i = 0; i < indexesLength; i++) {
            index = new IndexConfigItem();
            index.read(in);
            indexes.add(index);
        }
    }

    public void write(DataOutputStream out) throws IOException {
        // Groups containing -1 are skipped, and the count covers only the kept groups. Example:
        // three groups with -1 in the second write count 2 and then two groups.
        List<IndexConfigItem> validIndicies = new ArrayList<>();
        for (IndexConfigItem index : indexes) {
            if (index.isIndicesValid()) {
                validIndicies.add(index);
            }
        }
        int indexesLength = validIndicies.size();
        out.writeInt(indexesLength);
        for (IndexConfigItem index : validIndicies) {
            index.write(out);
        }
    }
}
