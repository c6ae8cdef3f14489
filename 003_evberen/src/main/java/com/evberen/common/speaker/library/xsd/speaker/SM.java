/*
 * Binds the root SM element of a speaker system's model file to Java through JAXB, with one field
 * for each child block. The marshaller writes the children in the propOrder sequence, from
 * FileHeader first to DeployBlock last. Five blocks are marked required. FrameBlock, ConBlock and
 * LimBlock are the only ones the schema lets a file leave out.
 */
package com.evberen.common.speaker.library.xsd.speaker;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Root of a speaker system's model file (XML/&lt;systemId&gt;.xml).
 *
 * <pre>
 * &lt;element name="SM"&gt;
 *   &lt;complexType&gt;
 *     &lt;sequence&gt;
 *       &lt;element name="FileHeader" type="FileHeaderType"/&gt;
 *       &lt;element name="SystemHeader" type="SystemHeaderType"/&gt;
 *       &lt;element name="BoxBlock" type="BoxBlockType"/&gt;
 *       &lt;element name="FrameBlock" type="FrameBlockType" minOccurs="0"/&gt;
 *       &lt;element name="ConBlock" type="ConBlockType" minOccurs="0"/&gt;
 *       &lt;element name="LimBlock" type="LimBlockType" minOccurs="0"/&gt;
 *       &lt;element name="SourceBlock" type="SourceBlockType"/&gt;
 *       &lt;element name="DeployBlock" type="DeployBlockType"/&gt;
 *     &lt;/sequence&gt;
 *   &lt;/complexType&gt;
 * &lt;/element&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "fileHeader", "systemHeader", "boxBlock", "frameBlock", "conBlock", "limBlock",
        "sourceBlock", "deployBlock" })
@XmlRootElement(name = "SM")
public class SM {

    // With field access, JAXB reads and writes these fields directly, so the getters and setters
    // below play no part in binding. Each field name must match an entry of propOrder, or building
    // the JAXB context fails.
    @XmlElement(name = "FileHeader", required = true)
    protected FileHeaderType fileHeader;
    @XmlElement(name = "SystemHeader", required = true)
    protected SystemHeaderType systemHeader;
    @XmlElement(name = "BoxBlock", required = true)
    protected BoxBlockType boxBlock;
    // FrameBlock, ConBlock and LimBlock have no required flag, matching minOccurs="0". These three
    // fields therefore stay null when a file omits the element.
    @XmlElement(name = "FrameBlock")
    protected FrameBlockType frameBlock;
    @XmlElement(name = "ConBlock")
    protected ConBlockType conBlock;
    @XmlElement(name = "LimBlock")
    protected LimBlockType limBlock;
    @XmlElement(name = "SourceBlock", required = true)
    protected SourceBlockType sourceBlock;
    @XmlElement(name = "DeployBlock", required = true)
    protected DeployBlockType deployBlock;

    public FileHeaderType getFileHeader() {
        return fileHeader;
    }

    public void setFileHeader(FileHeaderType value) {
        this.fileHeader = value;
    }

    public SystemHeaderType getSystemHeader() {
        return systemHeader;
    }

    public void setSystemHeader(SystemHeaderType value) {
        this.systemHeader = value;
    }

    public BoxBlockType getBoxBlock() {
        return boxBlock;
    }

    public void setBoxBlock(BoxBlockType value) {
        this.boxBlock = value;
    }

    // Null when the file has no FrameBlock. The same holds for getConBlock and getLimBlock, so
    // callers check before use.
    public FrameBlockType getFrameBlock() {
        return frameBlock;
    }

    public void setFrameBlock(FrameBlockType value) {
        this.frameBlock = value;
    }

    public ConBlockType getConBlock() {
        return conBlock;
    }

    public void setConBlock(ConBlockType value) {
        this.conBlock = value;
    }

    public LimBlockType getLimBlock() {
        return limBlock;
    }

    public void setLimBlock(LimBlockType value) {
        this.limBlock = value;
    }

    public SourceBlockType getSourceBlock() {
        return sourceBlock;
    }

    public void setSourceBlock(SourceBlockType value) {
        this.sourceBlock = value;
    }

    public DeployBlockType getDeployBlock() {
        return deployBlock;
    }

    // Setters do no checks. A null set on a required block is left out when the model is
    // marshalled, and the XML then no longer follows the sequence the schema asks for.
    public void setDeployBlock(DeployBlockType value) {
        this.deployBlock = value;
    }

}
