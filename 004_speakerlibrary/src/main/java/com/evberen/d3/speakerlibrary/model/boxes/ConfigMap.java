/*
 * Holds a list of ConfigLengthItem entries, serialised as an int count followed by each entry, and
 * as item elements in XML.
 */
package com.evberen.d3.speakerlibrary.model.boxes;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class ConfigMap {
    /**
     * Null until read or set, so write on a new, unread instance throws NullPointerException.
     */
    private List<ConfigLengthItem> configLengthItemList;

    @XmlElement(name = "item")
    public List<ConfigLengthItem> getConfigItemList() {
        return configLengthItemList;
    }

    public void setConfigItemList(List<ConfigLengthItem> configLengthItemList) {
        this.configLengthItemList = configLengthItemList;
    }

    public void read(DataInputStream in) throws IOException {
        int itemListLength = in.readInt();
        // Replaces the list on each call; a negative count makes the ArrayList constructor throw
        // IllegalArgumentException.
        configLengthItemList = new ArrayList<>(itemListLength);
        for (int i = 0; i < itemListLength; i++) {
            ConfigLengthItem item = new ConfigLengthItem();
            item.read(in);
            configLengthItemList.add(item);
        }
    }

    public void write(DataOutputStream out) throws IOException {
        // The count written is the number of entries, though each entry may write fewer groups
        // than it holds.
        int itemListLength = configLengthItemList.size();
        out.writeInt(itemListLength);
        for (ConfigLengthItem item : configLengthItemList) {
            item.write(out);
        }
    }
}
