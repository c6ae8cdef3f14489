/*
 * Gives an object a numeric identity as a long.
 */
package com.evberen.common.model.base;

public interface Identifiable {

    long getId();
    
}
