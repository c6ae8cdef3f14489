package com.evberen.common.preset.xsd.slice.results;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Results of a slice optimisation (root element {@code sliceResults}): the frequency grid (Hz)
 * and the SPL magnitudes (dB) at the receiver points, as [receivers x frequencies] matrices, for
 * the array as it is, the ideal target and the optimised array. Text form as in MatrixAdapter,
 * element names are the field names:
 *
 * <pre>
 * &lt;sliceResults&gt;
 *   &lt;frqVecTFFlat&gt;[100 200 400]&lt;/frqVecTFFlat&gt;
 *   &lt;baseResultMag&gt;[90 91 92; 88 89 90]&lt;/baseResultMag&gt;
 *   &lt;idealResultMag&gt;...&lt;/idealResultMag&gt;
 *   &lt;actualResultMag&gt;...&lt;/actualResultMag&gt;
 * &lt;/sliceResults&gt;
 * </pre>
 */
@XmlRootElement(name = SliceResults.ELEMENT)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SliceResultsType", propOrder = { "frqVecTFFlat", "baseResultMag", "idealResultMag",
        "actualResultMag" })
public class SliceResults {

    // Root element name, also used by code that looks the element up by name.
    public static final String ELEMENT = "sliceResults";

    // Read as a vector, so a column written as "[100; 200]" still gives one flat frequency list.
    @XmlJavaTypeAdapter(MatrixAdapter.Vector.class)
    protected double[] frqVecTFFlat;
    // One row per receiver point, one column per frequency; nothing here checks the column count
    // against frqVecTFFlat.
    @XmlJavaTypeAdapter(MatrixAdapter.class)
    protected double[][] baseResultMag;
    @XmlJavaTypeAdapter(MatrixAdapter.class)
    protected double[][] idealResultMag;
    @XmlJavaTypeAdapter(MatrixAdapter.class)
    protected double[][] actualResultMag;

    // Getters and setters hand over the arrays themselves, so changes to them are seen by this
    // object.
    public double[] getFrqVecTFFlat() {
        return frqVecTFFlat;
    }

    public void setFrqVecTFFlat(double[] value) {
        this.frqVecTFFlat = value;
    }

    public double[][] getBaseResultMag() {
        return baseResultMag;
    }

    public void setBaseResultMag(double[][] value) {
        this.baseResultMag = value;
    }

    public double[][] getIdealResultMag() {
        return idealResultMag;
    }

    public void setIdealResultMag(double[][] value) {
        this.idealResultMag = value;
    }

    public double[][] getActualResultMag() {
        return actualResultMag;
    }

    public void setActualResultMag(double[][] value) {
        this.actualResultMag = value;
    }

}
