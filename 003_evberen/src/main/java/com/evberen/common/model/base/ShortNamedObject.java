/*
 * Gives an object a short name as a string.
 */
package com.evberen.common.model.base;

public interface ShortNamedObject {

    String getShortName();
    
}
