package com.evberen.common.model.parameter;

/**
 * One choice of a device parameter that takes a value from a list: the value the device uses and
 * the name shown for it.
 */
public class ParameterEnumValue {

    private final int value;
    private final String name;

    public ParameterEnumValue(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // List and combo controls show toString, so they display the name rather than the value.
        return name;
    }

}
