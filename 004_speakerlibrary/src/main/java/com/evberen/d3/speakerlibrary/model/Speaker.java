/*
 * Top-level speaker model, bound to an XML root element named SM and also read from and written to
 * a binary stream. The binary layout is a fixed sequence of header and block sections, each
 * preceded by a boolean presence flag. Two sections depend on the file header: the box block is
 * read and written with its format version, and the last geometry section, flag included, exists
 * only when that version is not "2.3". read and write walk the sections in the same order, so they
 * must change together.
 */
package com.evberen.d3.speakerlibrary.model;

import com.evberen.d3.speakerlibrary.model.boxes.BoxBlock;
import com.evberen.d3.speakerlibrary.model.clusters.ClusterBlock;
import com.evberen.d3.speakerlibrary.model.connectors.AccConnBlock;
import com.evberen.d3.speakerlibrary.model.connectors.ConnectorBlock;
import com.evberen.d3.speakerlibrary.model.deployment.DeployBlock;
import com.evberen.d3.speakerlibrary.model.filters.FilterBlock;
import com.evberen.d3.speakerlibrary.model.frames.FrameBlock;
import com.evberen.d3.speakerlibrary.model.geometry.GeometryBlock;
import com.evberen.d3.speakerlibrary.model.limits.LimitBlock;
import com.evberen.d3.speakerlibrary.model.setups.SetupBlock;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@SuppressWarnings("unused")
@XmlRootElement(name = "SM")
public class Speaker {
    /**
     * Each section field is null when its presence flag was false or it was never set; write turns
     * a null field into a false flag.
     */
    private FileHeader fileHeader;
    private SystemHeader systemHeader;
    private BoxBlock boxBlock;
    private FrameBlock frameBlock;
    private ConnectorBlock conBlock;
    private LimitBlock limBlock;
    private SourceBlock sourceBlock;
    private FilterBlock filterBlock;
    private ClusterBlock clusterBlock;
    private DeployBlock deployBlock;
    private SetupBlock setupBlock;
    private AccConnBlock accConnBlock;
    private GeometryBlock geometryBlock;

    @XmlElement(name = "FileHeader")
    public FileHeader getFileHeader() {
        return fileHeader;
    }

    public void setFileHeader(FileHeader fileHeader) {
        this.fileHeader = fileHeader;
    }

    @XmlElement(name = "SystemHeader")
    public SystemHeader getSystemHeader() {
        return systemHeader;
    }

    public void setSystemHeader(SystemHeader systemHeader) {
        this.systemHeader = systemHeader;
    }

    @XmlElement(name = "BoxBlock")
    public BoxBlock getBoxBlock() {
        return boxBlock;
    }

    public void setBoxBlock(BoxBlock boxBlock) {
        this.boxBlock = boxBlock;
    }

    @XmlElement(name = "FrameBlock")
    public FrameBlock getFrameBlock() {
        return frameBlock;
    }

    public void setFrameBlock(FrameBlock frameBlock) {
        this.frameBlock = frameBlock;
    }

    /**
     * Several XML element names differ from their field names, for example ConBlock, LimBlock,
     * SetupsBlock and AccConBlock. Renaming them changes the XML format.
     */
    @XmlElement(name = "ConBlock")
    public ConnectorBlock getConBlock() {
        return conBlock;
    }

    public void setConBlock(ConnectorBlock conBlock) {
        this.conBlock = conBlock;
    }

    @XmlElement(name = "LimBlock")
    public LimitBlock getLimBlock() {
        return limBlock;
    }

    public void setLimBlock(LimitBlock limBlock) {
        this.limBlock = limBlock;
    }

    @XmlElement(name = "SourceBlock")
    public SourceBlock getSourceBlock() {
        return sourceBlock;
    }

    public void setSourceBlock(SourceBlock sourceBlock) {
        this.sourceBlock = sourceBlock;
    }

    @XmlElement(name = "ClusterBlock")
    public ClusterBlock getClusterBlock() {
        return clusterBlock;
    }

    public void setClusterBlock(ClusterBlock clusterBlock) {
        this.clusterBlock = clusterBlock;
    }

    @XmlElement(name = "FilterBlock")
    public FilterBlock getFilterBlock() {
        return filterBlock;
    }

    public void setFilterBlock(FilterBlock filterBlock) {
        this.filterBlock = filterBlock;
    }

    @XmlElement(name = "DeployBlock")
    public DeployBlock getDeployBlock() {
        return deployBlock;
    }

    public void setDeployBlock(DeployBlock deployBlock) {
        this.deployBlock = deployBlock;
    }

    @XmlElement(name = "SetupsBlock")
    public SetupBlock getSetupBlock() {
        return setupBlock;
    }

    public void setSetupBlock(SetupBlock setupBlock) {
        this.setupBlock = setupBlock;
    }

    @XmlElement(name = "AccConBlock")
    public AccConnBlock getAccConnBlock() {
        return accConnBlock;
    }

    public void setAccConnBlock(AccConnBlock accConnBlock) {
        this.accConnBlock = accConnBlock;
    }

    @XmlElement(name = "GeometryBlock")
    public GeometryBlock getGeometryBlock() {
        return geometryBlock;
    }

    public void setGeometryBlock(GeometryBlock geometryBlock) {
        this.geometryBlock = geometryBlock;
    }


    /**
     * Each flag is read just before its section, so the stream must be consumed strictly in this
     * order. A false flag leaves the field as it was rather than resetting it to null.
     */
    public void read(DataInputStream in) throws IOException {
        if (in.readBoolean()) {
            fileHeader = new FileHeader();
            fileHeader.read(in);
        }
        if (in.readBoolean()) {
            systemHeader = new SystemHeader();
            systemHeader.read(in);
        }
        if (in.readBoolean()) {
            boxBlock = new BoxBlock();
            // The box block needs the file header's format version, so the file header flag must
            // have been true. Otherwise fileHeader is still null and this call throws
            // NullPointerException.
            boxBlock.read(in, fileHeader.getFormatVersion());
        }
        if (in.readBoolean()) {
            frameBlock = new FrameBlock();
            frameBlock.read(in);
        }
        if (in.readBoolean()) {
            conBlock = new ConnectorBlock();
            conBlock.read(in);
        }
        if (in.readBoolean()) {
            limBlock = new LimitBlock();
            limBlock.read(in);
        }
        if (in.readBoolean()) {
            sourceBlock = new SourceBlock();
            sourceBlock.read(in);
        }
        if (in.readBoolean()) {
            clusterBlock = new ClusterBlock();
            clusterBlock.read(in);
        }
        if (in.readBoolean()) {
            filterBlock = new FilterBlock();
            filterBlock.read(in);
        }
        if (in.readBoolean()) {
            deployBlock = new DeployBlock();
            deployBlock.read(in);
        }
        if (in.readBoolean()) {
            setupBlock = new SetupBlock();
            setupBlock.read(in);
        }
        if (in.readBoolean()) {
            accConnBlock = new AccConnBlock();
            accConnBlock.read(in);
        }
        // For version "2.3" the stream has no geometry flag and ends after the accConnBlock
        // section; for any other version one more boolean follows, then the geometry block if it
        // is true. This check runs even when no box block was present, so a file header is needed
        // for every stream.
        if (!getFileHeader().getFormatVersion().equals("2.3")) {
            if (in.readBoolean()) {
                geometryBlock = new GeometryBlock();
                geometryBlock.read(in);
            }
        }
    }

    /**
     * Mirrors read: for each section a presence flag, then the section if it is non-null, so read
     * can consume the output in the same order.
     */
    public void write(DataOutputStream out) throws IOException {
        out.writeBoolean(fileHeader != null);
        if (fileHeader != null)
            fileHeader.write(out);

        out.writeBoolean(systemHeader != null);
        if (systemHeader != null)
            systemHeader.write(out);

        out.writeBoolean(boxBlock != null);
        if (boxBlock != null)
            boxBlock.write(out, fileHeader.getFormatVersion());

        out.writeBoolean(frameBlock != null);
        if (frameBlock != null)
            frameBlock.write(out);

        out.writeBoolean(conBlock != null);
        if (conBlock != null)
            conBlock.write(out);

        out.writeBoolean(limBlock != null);
        if (limBlock != null)
            limBlock.write(out);

        out.writeBoolean(sourceBlock != null);
        if (sourceBlock != null)
            sourceBlock.write(out);

        out.writeBoolean(clusterBlock != null);
        if (clusterBlock != null)
            clusterBlock.write(out);

        out.writeBoolean(filterBlock != null);
        if (filterBlock != null)
            filterBlock.write(out);

        out.writeBoolean(deployBlock != null);
        if (deployBlock != null)
            deployBlock.write(out);

        out.writeBoolean(setupBlock != null);
        if (setupBlock != null)
            setupBlock.write(out);

        out.writeBoolean(accConnBlock != null);
        if (accConnBlock != null)
            accConnBlock.write(out);

        // This must match the version test in read. For a "2.3" file no geometry flag is written,
        // so a geometryBlock set on such a speaker does not reach the stream.
        if (!getFileHeader().getFormatVersion().equals("2.3")) {
            out.writeBoolean(geometryBlock != null);
            if (geometryBlock != null)
                geometryBlock.write(out);
        }
    }
}
