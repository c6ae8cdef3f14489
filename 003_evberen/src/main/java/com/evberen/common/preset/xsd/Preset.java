package com.evberen.common.preset.xsd;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * A filter preset (root element {@code preset}): a name and one filter set per channel.
 *
 * <pre>
 * &lt;preset&gt;
 *   &lt;name&gt;filterset&lt;/name&gt;
 *   &lt;channels&gt;
 *     &lt;channel&gt;
 *       &lt;name&gt;HF&lt;/name&gt;
 *       &lt;item type="GAIN" name="Gain"&gt;&lt;PARAMETER&gt;&lt;item name="gain"&gt;0&lt;/item&gt;&lt;/PARAMETER&gt;&lt;/item&gt;
 *     &lt;/channel&gt;
 *   &lt;/channels&gt;
 * &lt;/preset&gt;
 * </pre>
 *
 * The filters of a channel are written as in a filter container (see FilterContainer).
 */
@XmlRootElement(name = Preset.ELEMENT)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PresetType", propOrder = { "name", "channels" })
public class Preset {

    // Must match the root element name of preset files, since JAXB reads and writes the root under
    // this name.
    public static final String ELEMENT = "preset";

    protected String name;
    // Null until it is set or read from a file. This element wraps the list of channel elements.
    protected Channels channels;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public Channels getChannels() {
        return channels;
    }

    public void setChannels(Channels value) {
        this.channels = value;
    }

    /**
     * The channels of the preset, in order.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "ChannelsType", propOrder = { "channel" })
    public static class Channels {

        @XmlElement(name = "channel")
        protected List<ChannelPreset> channel;

        // Returns the live list, created empty on first call. Add channels to it directly, since
        // there is no setter; list order is written order.
        public List<ChannelPreset> getChannel() {
            if (channel == null) {
                channel = new ArrayList<>();
            }
            return channel;
        }
    }
}
