/*
 * Key for filter values: display name and change-notification property name.
 */
package com.evberen.common.model.filters.base;

public interface FilterParameter {
    String getName();
    String getModelProperty();
}
