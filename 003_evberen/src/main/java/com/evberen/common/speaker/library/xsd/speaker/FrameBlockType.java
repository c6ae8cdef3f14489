package com.evberen.common.speaker.library.xsd.speaker;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Java class for FrameBlockType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="FrameBlockType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="frames"&gt;
 *           &lt;complexType&gt;
 *             &lt;complexContent&gt;
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *                 &lt;sequence&gt;
 *                   &lt;element name="frame" type="FrameType" maxOccurs="unbounded"/&gt;
 *                 &lt;/sequence&gt;
 *               &lt;/restriction&gt;
 *             &lt;/complexContent&gt;
 *           &lt;/complexType&gt;
 *         &lt;/element&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FrameBlockType", propOrder = { "frames" })
public class FrameBlockType {

  // getFrames() may return null when the wrapper element is absent, so callers must check it
  // before calling getFrame().
  @XmlElement(required = true)
  protected FrameBlockType.Frames frames;

  /**
   * Gets the value of the frames property.
   * 
   * @return possible object is {@link FrameBlockType.Frames }
   * 
   */
  public FrameBlockType.Frames getFrames() {
    return frames;
  }

  /**
   * Sets the value of the frames property.
   * 
   * @param value allowed object is {@link FrameBlockType.Frames }
   * 
   */
  public void setFrames(FrameBlockType.Frames value) {
    this.frames = value;
  }

  /**
   * <p>
   * Java class for anonymous complex type.
   * 
   * <p>
   * The following schema fragment specifies the expected content contained within this class.
   * 
   * <pre>
   * &lt;complexType&gt;
   *   &lt;complexContent&gt;
   *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
   *       &lt;sequence&gt;
   *         &lt;element name="frame" type="FrameType" maxOccurs="unbounded"/&gt;
   *       &lt;/sequence&gt;
   *     &lt;/restriction&gt;
   *   &lt;/complexContent&gt;
   * &lt;/complexType&gt;
   * </pre>
   * 
   * 
   */
  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "", propOrder = { "frame" })
  public static class Frames {

    // The schema requires at least one frame, but nothing here enforces that, and an empty list
    // marshals to an empty frames wrapper.
    @XmlElement(required = true)
    protected List<FrameType> frame;

    /**
     * Gets the value of the frame property. This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the frame property. For example, to
     * add a new item, do as follows:
     * 
     * <pre>
     * getFrame().add(newItem);
     * </pre>
     * 
     * Objects of the following type(s) are allowed in the list {@link FrameType }
     * 
     * 
     */
    public List<FrameType> getFrame() {
      // Lazy creation means getFrame() never returns null, and the list it returns is the field
      // itself, so changes made to it stay in this object.
      if (frame == null) {
        frame = new ArrayList<FrameType>();
      }
      return this.frame;
    }

  }

}
