/*
 * Holds three output settings for a channel: an amplifier gain and two integer codes, the output
 * type and the Dante source. Each setter stores the new value and then reports the old and new
 * value through notifySet under a fixed property name. Each code is resolved to a
 * ParameterEnumValue by searching a list of allowed values, which callers supply through the
 * enum-list setters.
 */
package com.evberen.common.model.channel;

import com.evberen.common.model.parameter.ParameterEnumValue;

import java.util.Collections;
import java.util.List;

public class DX4OutputChannel extends Channel {

    /**
     * Listeners compare a notification's property name against these strings.
     */
    private static final String PROP_AMP_GAIN = "ampGain";
    private static final String PROP_OUTPUT_TYPE = "outputType";
    private static final String PROP_OUTPUT_DANTE_SOURCE = "outputDanteSource";

    private double ampGain;
    private int outputType;
    private int outputDanteSource;

    private List<ParameterEnumValue> outputTypeEnums;
    private List<ParameterEnumValue> outputDanteSourceEnums;

    public DX4OutputChannel(long id, ChannelType channelType) {
        super(id, channelType);
    }

    public double getAmpGain() {
        return ampGain;
    }

    public void setAmpGain(double ampGain) {
        // The old value is read before it is overwritten so the notification carries both. A
        // notification is sent even when the value does not change.
        double oldValue = this.ampGain;
        this.ampGain = ampGain;
        notifySet(PROP_AMP_GAIN, oldValue, ampGain);
    }

    public int getOutputType() {
        return outputType;
    }

    public void setOutputType(int outputType) {
        int oldValue = this.outputType;
        this.outputType = outputType;
        notifySet(PROP_OUTPUT_TYPE, oldValue, outputType);
    }

    public int getOutputDanteSource() {
        return outputDanteSource;
    }

    public void setOutputDanteSource(int outputDanteSource) {
        int oldValue = this.outputDanteSource;
        this.outputDanteSource = outputDanteSource;
        notifySet(PROP_OUTPUT_DANTE_SOURCE, oldValue, outputDanteSource);
    }

    public List<ParameterEnumValue> getOutputTypeEnums() {
        // Never returns null; a list that was never set reads as empty.
        return outputTypeEnums != null ? outputTypeEnums : Collections.emptyList();
    }

    public void setOutputTypeEnums(List<ParameterEnumValue> outputTypeEnums) {
        this.outputTypeEnums = outputTypeEnums;
    }

    public List<ParameterEnumValue> getOutputDanteSourceEnums() {
        return outputDanteSourceEnums != null ? outputDanteSourceEnums : Collections.emptyList();
    }

    public void setOutputDanteSourceEnums(List<ParameterEnumValue> outputDanteSourceEnums) {
        this.outputDanteSourceEnums = outputDanteSourceEnums;
    }

    public ParameterEnumValue getOutputTypeEnum() {
        return findEnum(this.outputTypeEnums, this.outputType);
    }

    public ParameterEnumValue getOutputDanteSourceEnum() {
        return findEnum(this.outputDanteSourceEnums, this.outputDanteSource);
    }

    /**
     * Returns the first entry whose value equals the code, or null when the list is unset or
     * nothing matches. For example, code 2 checked against values 0 and 1 gives null.
     */
    private ParameterEnumValue findEnum(List<ParameterEnumValue> enums, int value) {
        if (enums == null) {
            return null;
        }
        return enums.stream().filter(e -> e.getValue() == value).findFirst().orElse(null);
    }
    
}
