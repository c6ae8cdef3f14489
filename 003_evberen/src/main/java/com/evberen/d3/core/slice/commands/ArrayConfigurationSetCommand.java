/*
 * Changes one EQ optimiser property by name through JavaBeans introspection. The key selects a
 * property that has a setter, the text is converted to that property's type, and the setter is
 * called on a new model built from the current one, which then replaces it on the slice. Undo puts
 * the previous model object back. The command is not mergeable, so each change is its own undo
 * step.
 */
package com.evberen.d3.core.slice.commands;

import com.evberen.d3.core.commands.D3Command;
import com.evberen.d3.core.slice.cascades.SliceCascades;
import com.evberen.d3.core.slice.guards.SliceGuards;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.model.project.venue.slice.d4.eqoptimiser.D4EqOptimiserModel;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

/**
 * Sets one value of the array's processing configuration for the slice solve, given as text: the
 * key is the name of an EQ optimiser property ({@code D4EqOptimiserModel.PROP_*}, e.g.
 * {@code boxResolution}, {@code nTaps}, {@code targetFilterName}); numbers are parsed, a list such as
 * {@code invBandwidth} is given as "40 15000".
 */
public class ArrayConfigurationSetCommand extends D3Command {

    private final D4SliceModel sliceModel;
    private final String key;
    private final String value;
    private D4EqOptimiserModel previousParams;

    public ArrayConfigurationSetCommand(D4SliceModel sliceModel, String key, String value) {
        this.sliceModel = sliceModel;
        this.key = key;
        this.value = value;
    }

    @Override
    public void execute() {
        SliceGuards.requireSliceModel(sliceModel);
        previousParams = sliceModel.getEqOptimiser();
        // The slice keeps the old object until the end, so a failure in parse or in the setter
        // leaves it unchanged.
        D4EqOptimiserModel params = new D4EqOptimiserModel(previousParams);
        PropertyDescriptor property = findProperty(key);
        try {
            property.getWriteMethod().invoke(params, parse(property.getPropertyType(), value));
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException("Cannot set array configuration '" + key + "'", e);
        }
        sliceModel.setEqOptimiser(params);
        SliceCascades.markAcousticDirty(sliceModel);
    }

    @Override
    public void undo() {
        sliceModel.setEqOptimiser(previousParams);
        SliceCascades.markAcousticDirty(sliceModel);
    }

    private static PropertyDescriptor findProperty(String key) {
        try {
            // Matches names without regard to case and skips read-only properties, so a key naming
            // a property without a setter is reported as unknown.
            for (PropertyDescriptor property : Introspector.getBeanInfo(D4EqOptimiserModel.class).getPropertyDescriptors()) {
                // getNTaps gives the bean name "NTaps" where the key is "nTaps"
                if (property.getName().equalsIgnoreCase(key) && property.getWriteMethod() != null) {
                    return property;
                }
            }
        } catch (IntrospectionException e) {
            throw new IllegalStateException("Cannot read the array configuration properties", e);
        }
        throw new IllegalArgumentException("Unknown array configuration key: " + key);
    }

    private static Object parse(Class<?> type, String text) {
        String trimmed = text.trim();
        if (type == int.class || type == Integer.class) {
            // Integer.valueOf and Double.valueOf throw NumberFormatException on text that is not a
            // number.
            return Integer.valueOf(trimmed);
        }
        if (type == double.class || type == Double.class) {
            return Double.valueOf(trimmed);
        }
        if (type == boolean.class || type == Boolean.class) {
            // Boolean.valueOf gives true only for "true" in any case; any other text gives false
            // without an error.
            return Boolean.valueOf(trimmed);
        }
        if (type == String.class) {
            return trimmed;
        }
        if (type == double[].class) {
            // Brackets become spaces and values are split on whitespace, commas or semicolons, so
            // "[40, 15000]" and "40 15000" both give {40.0, 15000.0}.
            return Arrays.stream(trimmed.replace("[", " ").replace("]", " ").trim().split("[\\s,;]+"))
                    .mapToDouble(Double::parseDouble).toArray();
        }
        throw new IllegalArgumentException("Array configuration of type " + type.getSimpleName()
                + " cannot be set from text");
    }

    @Override
    public String toString() {
        return "Set Array Configuration: " + key;
    }
}
