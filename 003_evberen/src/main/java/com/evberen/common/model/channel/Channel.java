/*
 * Adds to FilterSet a channel type that is fixed at construction and a pre-gain meter value. Every
 * channel is built with the LINEA set type.
 */
package com.evberen.common.model.channel;

import com.evberen.common.model.filters.base.FilterSet;
import com.evberen.common.model.filters.base.FilterSetType;

public class Channel extends FilterSet {

    private ChannelType channelType;
    private float preGainMeter;

    public Channel(long id, ChannelType channelType) {
        super(id, FilterSetType.LINEA);
        this.channelType = channelType;
    }

    public ChannelType getChannelType() {
        return channelType;
    }

    public float getPreGainMeter() {
        return preGainMeter;
    }

    /**
     * Only stores the value and sends no change notification, unlike the setters in
     * DX4OutputChannel.
     */
    public void setPreGainMeter(float preGainMeter) {
        this.preGainMeter = preGainMeter;
    }
    
}
