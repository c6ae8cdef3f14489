/*
 * Contract for a filter kind: name, XML spec id, compatibility test.
 */
package com.evberen.common.model.filters.base;

public interface FilterType {

    String getTypeName();

    String getXmlSpecId();

    boolean isCompatibleWith(FilterType filterType);
}
