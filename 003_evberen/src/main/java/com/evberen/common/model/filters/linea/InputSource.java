/*
 * Linea input-source settings: source, AES and Dante trims, routing, fallover values, a
 * matrix-routing flag and four mix gains, each kept under its own LineaFilterParameter key in the
 * inherited value map. A mix gain is off when it holds MIX_GAIN_OFF_VALUE. The setMixGainNOff
 * methods write that value, and the isMixGainNOff methods test for it.
 */
package com.evberen.common.model.filters.linea;

import com.evberen.common.model.filters.linea.base.LineaFilter;
import com.evberen.common.model.filters.linea.base.LineaFilterParameter;
import com.evberen.common.model.filters.linea.base.LineaFilterType;

public class InputSource extends LineaFilter {
    /**
     * Sentinel that the Off setters write and the Off tests compare against.
     */
    private static final double MIX_GAIN_OFF_VALUE = -40.2;

    public InputSource(long id) {
        super(id, LineaFilterType.INPUT_SOURCE);
    }
    public void setSource(int source) {
        // Int values are boxed to Integer and must be read back as int; each getter throws
        // MissingFilterParameterException while its value is unset.
        setValue(LineaFilterParameter.SOURCE, source);
    }

    public int getSource() {
        return getValue(LineaFilterParameter.SOURCE);
    }

    public void setAesTrim(double aesTrim) {
        setValue(LineaFilterParameter.AES_TRIM, aesTrim);
    }

    public double getAesTrim() {
        return getValue(LineaFilterParameter.AES_TRIM);
    }

    public void setDanteTrim(double danteTrim) {
        setValue(LineaFilterParameter.DANTE_TRIM, danteTrim);
    }

    public double getDanteTrim() {
        return getValue(LineaFilterParameter.DANTE_TRIM);
    }

    public void setRouting(int routing) {
        // Routing, fallover, fallover style and fallover speed are plain ints; this class puts no
        // range on them.
        setValue(LineaFilterParameter.ROUTING, routing);
    }

    public int getRouting() {
        return getValue(LineaFilterParameter.ROUTING);
    }

    public void setFallover(int fallover) {
        setValue(LineaFilterParameter.FALLOVER, fallover);
    }

    public int getFallover() {
        return getValue(LineaFilterParameter.FALLOVER);
    }

    public void setFalloverStyle(int falloverStyle) {
        setValue(LineaFilterParameter.FALLOVER_STYLE, falloverStyle);
    }

    public int getFalloverStyle() {
        return getValue(LineaFilterParameter.FALLOVER_STYLE);
    }

    public void setFalloverSpeed(int falloverSpeed) {
        setValue(LineaFilterParameter.FALLOVER_SPEED, falloverSpeed);
    }

    public int getFalloverSpeed() {
        return getValue(LineaFilterParameter.FALLOVER_SPEED);
    }

    public boolean isMatrixRouting() {
        // Throws MissingFilterParameterException if matrix routing was never set, rather than
        // returning false.
        return getValue(LineaFilterParameter.MATRIX_ROUTING);
    }

    public void setMatrixRouting(boolean matrixRouting) {
        setValue(LineaFilterParameter.MATRIX_ROUTING, matrixRouting);
    }

    public boolean isMixGain1Off() {
        // Exact double comparison: true after setMixGain1Off or setMixGain1(-40.2), false for
        // -40.0 or any other value. An unset gain throws, because getMixGain1 does.
        return getMixGain1() == MIX_GAIN_OFF_VALUE;
    }

    public void setMixGain1Off() {
        // Goes through setMixGain1, so listeners see a normal MIX_GAIN_1 change.
        setMixGain1(MIX_GAIN_OFF_VALUE);
    }

    public void setMixGain1(double mixGain1) {
        setValue(LineaFilterParameter.MIX_GAIN_1, mixGain1);
    }

    public double getMixGain1() {
        return getValue(LineaFilterParameter.MIX_GAIN_1);
    }

    public boolean isMixGain2Off() {
        // Mix gains 2 to 4 repeat the channel-1 pattern with their own parameter keys.
        return getMixGain2() == MIX_GAIN_OFF_VALUE;
    }

    public void setMixGain2Off() {
        setMixGain2(MIX_GAIN_OFF_VALUE);
    }

    public void setMixGain2(double mixGain2) {
        setValue(LineaFilterParameter.MIX_GAIN_2, mixGain2);
    }

    public double getMixGain2() {
        return getValue(LineaFilterParameter.MIX_GAIN_2);
    }

    public boolean isMixGain3Off() {
        return getMixGain3() == MIX_GAIN_OFF_VALUE;
    }

    public void setMixGain3Off() {
        setMixGain3(MIX_GAIN_OFF_VALUE);
    }

    public void setMixGain3(double mixGain3) {
        setValue(LineaFilterParameter.MIX_GAIN_3, mixGain3);
    }

    public double getMixGain3() {
        return getValue(LineaFilterParameter.MIX_GAIN_3);
    }

    public boolean isMixGain4Off() {
        return getMixGain4() == MIX_GAIN_OFF_VALUE;
    }

    public void setMixGain4Off() {
        setMixGain4(MIX_GAIN_OFF_VALUE);
    }

    public void setMixGain4(double mixGain4) {
        setValue(LineaFilterParameter.MIX_GAIN_4, mixGain4);
    }

    public double getMixGain4() {
        return getValue(LineaFilterParameter.MIX_GAIN_4);
    }
}
