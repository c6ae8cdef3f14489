package com.evberen.common.model.factory;

import com.evberen.common.model.channel.Channel;
import com.evberen.common.model.channel.ChannelType;
import com.evberen.common.model.channel.DX4OutputChannel;
import com.evberen.common.model.device.Device;
import com.evberen.common.model.device.DeviceFamily;
import com.evberen.common.model.device.DeviceType;
import com.evberen.common.model.filters.base.Filter;
import com.evberen.common.model.filters.base.FilterSet;
import com.evberen.common.model.filters.base.FilterSetType;
import com.evberen.common.model.filters.base.FilterType;
import com.evberen.common.model.project.ProjectBase;
import com.evberen.common.model.range.BoundedIntervalRange;
import com.evberen.common.model.range.NominalValueRange;
import com.evberen.common.model.range.Range;

import java.lang.reflect.Constructor;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for creating instances of defined common interface types.
 *
 */
public class CommonModelFactory extends AbstractModelFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(CommonModelFactory.class);

    /** Registry for channel class lookups by class name. */
    private static final Map<String, Class<? extends Channel>> CHANNEL_CLASS_REGISTRY = Map.of(
            "Channel", Channel.class,
            "DX4OutputChannel", DX4OutputChannel.class);

    /**
     * Creates the project.
     *
     * @return the project
     */
    public ProjectBase createProject() {
        return new ProjectBase(getNextUniqueId());
    }

    /**
     * Creates a test device.
     *
     * @param name the name
     * @param deviceType the device type
     * @param deviceFamily the device family
     * @return the device common
     */
    public Device createTestDevice(String name, final DeviceType deviceType, final DeviceFamily deviceFamily) {
        // Anonymous subclass fixing type and family to the arguments; locate does nothing.
        Device result = new Device(getNextUniqueId()) {
            @Override
            public DeviceType getType() {
                return deviceType;
            }

            @Override
            public DeviceFamily getFamily() {
                return deviceFamily;
            }

            @Override
            public void locate() {
                //nothing, test device does not do anything here
            }
        };
        result.setName(name); //create device with supplied name
        return result;
    }

    /**
     * Creates a default channel.
     *
     * @param name the channel name
     * @param type the type
     * @return the channel
     */
    public Channel createChannel(String name, ChannelType type) {
        return createChannel(name, type, null);
    }

    /**
     * Creates a channel using the specified class name.
     *
     * @param name the channel name
     * @param type the channel type
     * @param className the channel class name (supports: Channel, DX4OutputChannel)
     * @return the channel instance
     */
    public Channel createChannel(String name, ChannelType type, String className) {
        Channel result;
        // Null or empty class name means a plain Channel, which is what the two-argument overload
        // relies on.
        if (className == null || className.isEmpty()) {
            result = new Channel(getNextUniqueId(), type);
        } else {
            Class<? extends Channel> channelClass = CHANNEL_CLASS_REGISTRY.get(className);
            if (channelClass != null) {
                try {
                    // Every registered class needs a public (long, ChannelType) constructor;
                    // without it the reflective lookup fails and the fallback is used.
                    Constructor<? extends Channel> constructor = channelClass.getConstructor(long.class, ChannelType.class);
                    result = constructor.newInstance(getNextUniqueId(), type);
                } catch (Exception e) {
                    // Any reflection failure is logged and replaced by a plain Channel, so callers
                    // never get an exception from the class lookup.
                    LOGGER.warn("Failed to create channel class: " + className + ", using default Channel", e);
                    // This fallback draws a second id, so the id taken by the failed attempt is
                    // skipped.
                    result = new Channel(getNextUniqueId(), type);
                }
            } else {
                LOGGER.warn("Unknown channel class: " + className + ", using default Channel");
                result = new Channel(getNextUniqueId(), type);
            }
        }
        // The name is set on every path, including the fallbacks.
        result.setName(name); //create channel with supplied name
        return result;
    }

    /**
     * Creates a new filter set and set FilterSetType accordingly.
     *
     * @param type the type
     * @return the filter set
     */
    public FilterSet createFilterSet(FilterSetType type) {
        return createFilterSet(type, null);
    }

    /**
     * Creates the filter set.
     *
     * @param type the type
     * @param name the name of the filter set, may be null
     * @return the filter set
     */
    public FilterSet createFilterSet(FilterSetType type, String name) {
        FilterSet result = new FilterSet(getNextUniqueId(), type);
        // A null name is passed through as is.
        result.setName(name);
        return result;
    }

    /**
     * Creates a filter of specified type.
     *
     * @param <T> the generic type
     * @param type the type
     * @return the t
     */
    @SuppressWarnings("unchecked")
    public <T extends Filter> T createFilter(FilterType type) {
        Filter filter = new Filter(getNextUniqueId(), type);
        // Unchecked cast: asking for a Filter subtype here gives a ClassCastException at the call
        // site, because this always builds a plain Filter.
        return (T) filter;
    }

    /**
     * Creates a range with a lower and upper bound.
     *
     * @param <T> the generic type
     * @param minValue the min value
     * @param maxValue the max value
     * @return a bounded interval range
     */
    public <T extends Number> Range<T> createRange(T minValue, T maxValue) {
        return new BoundedIntervalRange<T>(minValue, maxValue);
    }

    /**
     * Creates a range composed of a list of specified values.
     *
     * @param <T> the generic type
     * @param values the values
     * @return the range
     */
    @SuppressWarnings("unchecked")
    public <T> Range<T> createRange(T... values) {
        // Varargs become the allowed set of discrete values, unlike the min/max overload.
        return new NominalValueRange<T>(values);
    }

}
