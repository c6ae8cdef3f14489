/*
 * Top-level container for limits: a count-prefixed run of Limit records in binary form, and a
 * wrapped "limits" element in XML.
 */
package com.evberen.d3.speakerlibrary.model.limits;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

public class LimitBlock {

    private List<Limit> limit;

    public LimitBlock() {
        this.limit = new ArrayList<Limit>();
    }

    @XmlElementWrapper(name = "limits")
    @XmlElement(name = "limit")
    public List<Limit> getLimit() {
        return limit;
    }

    public void setLimit(List<Limit> value) {
        this.limit = value;
    }

    /**
     * Entries are appended after any existing ones. A negative count reads nothing, and a
     * truncated stream ends with EOFException from the nested reads.
     */
    public void read(DataInputStream in) throws IOException {
        int i_length = in.readInt();
        for (int i=0; i<i_length; i++) {
            Limit limitItem = new Limit();
            limitItem.read(in);
            limit.add(limitItem);
        }
    }

    public void write(DataOutputStream out) throws IOException {
        out.writeInt(limit.size());
        for (Limit limitItem : limit) {
            limitItem.write(out);
        }
    }

}
