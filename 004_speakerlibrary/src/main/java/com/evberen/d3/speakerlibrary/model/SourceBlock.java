/*
 * Holds a list of source definitions and moves it to and from a binary stream as an int count
 * followed by that many entries, in list order. For XML the list is wrapped in a sourceDefinitions
 * element holding one sourceDefinition element per entry.
 */
package com.evberen.d3.speakerlibrary.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

@SuppressWarnings("unused")
public class SourceBlock {
    private List<SourceDefinition> sourceDefinition = new ArrayList<>();

    @XmlElementWrapper(name = "sourceDefinitions")
    @XmlElement(name = "sourceDefinition")
    public List<SourceDefinition> getSourceDefinition() {
        return sourceDefinition;
    }

    public void setSourceDefinition(List<SourceDefinition> sourceDefinition) {
        this.sourceDefinition = sourceDefinition;
    }

    /**
     * Entries are appended to whatever the list already holds rather than replacing it. A zero or
     * negative count adds nothing.
     */
    public void read(DataInputStream in) throws IOException {
        int sdLength = in.readInt();
        for(int i = 0; i < sdLength; i++) {
            SourceDefinition sd = new SourceDefinition();
            sd.read(in);
            sourceDefinition.add(sd);
        }
    }

    public void write(DataOutputStream out) throws IOException {
        out.writeInt(sourceDefinition.size());
        for(SourceDefinition sd : sourceDefinition)
            sd.write(out);
    }
}
