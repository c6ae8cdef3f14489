package com.evberen.common.core.components.group.model;

/**
 * A speaker that is laid out and grouped as one item.
 */
public interface SimpleSpeaker extends BaseSpeaker
{
}
