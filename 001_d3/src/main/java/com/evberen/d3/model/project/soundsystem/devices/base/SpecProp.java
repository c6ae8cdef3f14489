package com.evberen.d3.model.project.soundsystem.devices.base;

/**
 * Keys of device specific properties.
 */
public enum SpecProp { ; }
