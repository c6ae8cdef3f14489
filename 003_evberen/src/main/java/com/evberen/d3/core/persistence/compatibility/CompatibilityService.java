/*
 * Declares a single operation that maps a value of type T to another T.
 */
package com.evberen.d3.core.persistence.compatibility;

public interface CompatibilityService<T> {

    T makeCompatible(T sourceInputData);

}
