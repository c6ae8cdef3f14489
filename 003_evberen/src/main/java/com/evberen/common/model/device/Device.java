/*
 * Abstract base for devices: holds a channel list and a connection state, and reports each channel
 * add, channel remove and state change through the inherited notify methods, using the PROP_ keys
 * declared here. Subclasses supply the type, the family and what locate does. The user data slot
 * is a plain holder and sends no notification.
 */
package com.evberen.common.model.device;

import com.evberen.common.model.base.NamedMObject;
import com.evberen.common.model.channel.Channel;
import com.evberen.common.model.channel.ChannelType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Device extends NamedMObject
{
	private static final Logger LOGGER = LoggerFactory.getLogger(Device.class);

	/**
	 * These keys are passed to the notify methods to name which property changed; ObcomDevice uses
	 * PROP_LOCATE.
	 */
	public static final String PROP_CHANNEL = "channel";
	public static final String PROP_STATE = "state";
	public static final String PROP_LOCATE = "locate";

	private List<Channel> channels = new ArrayList<Channel>();
	/**
	 * A new device starts OFFLINE until setState is called.
	 */
	private DeviceState state = DeviceState.OFFLINE;
	private Object userData;

	public Device(long id)
	{
		super(id);
	}

	public abstract DeviceType getType();
	public abstract DeviceFamily getFamily();

	public abstract void locate();

	public void addChannel(Channel channel)
	{
		channels.add(channel);
		notifyAdd(PROP_CHANNEL, channel);
	}

	public void removeChannel(Channel channel)
	{
		channels.remove(channel);
		notifyRemove(PROP_CHANNEL, channel);
	}

	/**
	 * @return The channels of this device. Returns an unmodifiable list.
	 */
	public List<Channel> getChannels()
	{
		return Collections.unmodifiableList(channels);
	}
	
	/**
	 * Returns all channels of a specific channel type.
	 * 
	 * @param channelType Channel type to filter for.
	 * 
	 * @return List of all channels of the specific channel type.
	 */
	public List<Channel> getChannels(ChannelType channelType)
	{
		// Builds a new list on each call, kept in insertion order, so edits to the result do not
		// reach the device.
		return channels.stream().filter(ch -> ch.getChannelType() == channelType).collect(Collectors.toList());
	}
	
	/**
	 * The index counts only channels of the given type: with channels [A input, B output, C
	 * input], index 1 for input returns C, and index 2 returns null.
	 */
	public Channel getChannel(ChannelType channelType, int index)
	{
		List<Channel> channels = getChannels(channelType);
		if (index < channels.size())
		{
			return channels.get(index);
		}
		else
		{
			return null;
		}
	}

	public void setState(DeviceState state)
	{
		// The old state is kept so the notification carries both values; the log line and the
		// notification still fire when the state is unchanged.
		DeviceState oldState = this.state;
		this.state = state;
		LOGGER.debug("Device '{}' state changed: {} -> {}", getName(), oldState, state);
		notifySet(PROP_STATE, oldState, state);
	}

	public DeviceState getState()
	{
		return state;
	}

	public void setUserData(Object o)
	{
		this.userData = o;
	}

	public Object getUserData()
	{
		return userData;
	}

	@Override
	public String toString()
    {
	      StringBuilder bld = new StringBuilder( "DEVICE ");
	      bld.append( "'").append(getName()).append("'");
	      bld.append(" (type: ").append(getType()).append(", family: ").append(getFamily()).append(")");
	      return bld.toString();
    }
}
