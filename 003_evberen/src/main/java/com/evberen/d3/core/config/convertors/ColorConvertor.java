package com.evberen.d3.core.config.convertors;

import java.lang.reflect.Method;

import javafx.scene.paint.Color;

import org.aeonbits.owner.Converter;

public class ColorConvertor implements Converter<Color>
{
    @Override
    public Color convert(Method method, String text)
    {
        // A missing config value maps to null instead of a parse failure.
        if (text == null)
            return null;

        // Check explicit color definition if color starts with "#" or "rgb"
        if (text.startsWith("#") || text.startsWith("rgb"))
        {
            // Color.web accepts hex and rgb(...) forms; a leading "rgba" also takes this branch.
            return Color.web(text);
        }
        else
        {
            // If color is not defined explicitly, use the name definition
            return Color.valueOf(text);
        }
    }
}
