package com.evberen.common.core.components.group.model;

/**
 * One cabinet of a line array; elemental groups are made of these.
 */
public interface SpeakerElement extends BaseSpeaker
{
}
