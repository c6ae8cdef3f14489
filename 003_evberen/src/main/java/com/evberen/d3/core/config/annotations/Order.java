package com.evberen.d3.core.config.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Used to assign the display order of a config key
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Order
{
    /**
     * The display order value is read at runtime, since the retention is RUNTIME.
     */
    int value();
}
