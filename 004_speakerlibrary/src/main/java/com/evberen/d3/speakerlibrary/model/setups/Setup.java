/*
 * Describes a named setup with a box count and three nested lists: deployment references, frame
 * references and box placements. Each list maps to a wrapped XML element and is serialized as a
 * count-prefixed run of records. Read and write share one order: display name, internal name, box
 * count, then deployments, frames and boxes.
 */
package com.evberen.d3.speakerlibrary.model.setups;

import com.evberen.d3.speakerlibrary.model.frames.DeploymentRef;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

public class Setup {

    private String internalName;
    private String displayName;
    /**
     * Stored and written as given; neither read nor write checks it against the size of the boxes
     * list.
     */
    private int numBox;
    private List<DeploymentRef> deployments;
    private List<FrameRef> frames;
    private List<Boxes> boxes;

    public Setup() {
        this.deployments = new ArrayList<DeploymentRef>();
        this.frames = new ArrayList<FrameRef>();
        this.boxes = new ArrayList<Boxes>();
    }

    public String getInternalName() {
        return internalName;
    }

    public void setInternalName(String value) {
        this.internalName = value;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String value) {
        this.displayName = value;
    }

    public int getNumBox() {
        return numBox;
    }

    public void setNumBox(int value) {
        this.numBox = value;
    }

    @XmlElementWrapper(name = "deployments")
    @XmlElement(name = "deployment")
    public List<DeploymentRef> getDeployments() {
        return deployments;
    }

    public void setDeployments(List<DeploymentRef> value) {
        this.deployments = value;
    }

    @XmlElementWrapper(name = "frames")
    @XmlElement(name = "frame")
    public List<FrameRef> getFrames() {
        return frames;
    }

    public void setFrames(List<FrameRef> value) {
        this.frames = value;
    }

    @XmlElementWrapper(name = "boxes")
    @XmlElement(name = "box")
    public List<Boxes> getBoxes()
    {
        return boxes;
    }

    public void setBoxes(List<Boxes> value) {
        this.boxes = value;
    }


    /**
     * Here the display name precedes the internal name, the reverse of Limit and
     * GeometryDefinition. Swapping these two reads would exchange the fields without any error,
     * because both are UTF strings.
     */
    public void read(DataInputStream in) throws IOException {
        displayName = in.readUTF();
        internalName = in.readUTF();

        numBox = in.readInt();

        // Each nested list is appended to, so entries already present stay ahead of the new ones.
        // A count of zero or below adds nothing.
        int deploymentsLength = in.readInt();
        for (int j=0; j < deploymentsLength; j++) {
            final DeploymentRef deploymentRef = new DeploymentRef();
            deploymentRef.read(in);
            deployments.add(deploymentRef);
        }

        int frameLength = in.readInt();
        for (int j=0; j < frameLength; j++) {
            final FrameRef frameRef = new FrameRef();
            frameRef.read(in);
            frames.add(frameRef);
        }

        int boxesLength = in.readInt();
        for (int j=0; j < boxesLength; j++) {
            // This local variable shadows the field, so the append has to go through this.boxes.
            final Boxes boxes = new Boxes();
            boxes.read(in);
            this.boxes.add(boxes);
        }
    }

    /**
     * Each count comes from the current list size, so lists replaced through the setters are
     * written as they stand. A null list throws NullPointerException at size().
     */
    public void write(DataOutputStream out) throws IOException {
        out.writeUTF(displayName);
        out.writeUTF(internalName);

        out.writeInt(numBox);

        out.writeInt(deployments.size());
        for (DeploymentRef deployment : deployments) {
            deployment.write(out);
        }

        out.writeInt(frames.size());
        for (FrameRef frame : frames) {
            frame.write(out);
        }

        out.writeInt(boxes.size());
        for (Boxes box : boxes) {
            box.write(out);
        }
    }

}
