package com.evberen.common.speaker.library.xsd.speaker;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlList;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * The whole angle is read from a single element whose text is a whitespace-separated list of
 * doubles.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PivotAngleType", propOrder = {
    "real"
})
public class PivotAngleType {

    // @XmlList maps the element text, for example "1.5 -2 0", to the list [1.5, -2.0, 0.0]. A
    // token that is not a number fails to parse.
    @XmlList
    @XmlElement(required = true)
    protected List<Double> real;

    /**
     * Gets the value of the real property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the real property.</p>
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getReal().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link Double }
     * 
     * 
     */
    public List<Double> getReal() {
        // Lazy creation lets callers add values even when no element was read.
        if (real == null) {
            real = new ArrayList<Double>();
        }
        return this.real;
    }

    /**
     * Check if a value is valid. Invalid values are specified by definition as every angle
     * containing the value -9999 (angle not valid). Also handle null and empty values.
     * 
     * @return <code>true</code> if the value is a valid angle.
     */
	public boolean isValid() {
		// A missing or empty list counts as invalid, so an element with no numbers is rejected.
		if( real == null || real.isEmpty() ) {
			// no angle defined, invalid
			return false;
		}
		
		// A single sentinel value anywhere in the list makes the whole angle invalid.
		for ( final Double angle : real ) {
			// The comparison uses a tolerance of 0.1, so -9999.05 counts as the sentinel but
			// -9998.8 does not. Null entries are skipped rather than treated as invalid.
			if( angle != null && Math.abs(angle + 9999 ) < 0.1 ) {
				// invalid angle
				return false;
			}
		}
		
		// all angles defined are valid
		return true;
	}
}
