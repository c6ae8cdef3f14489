/*
 * Three kinds a FilterSet can be tagged with through filterSetType.
 */
package com.evberen.common.model.filters.base;

public enum FilterSetType {
    LINEA(),
    MATLAB(),
    LEGACY();
}
