/*
 * Immutable value object that carries the chosen filter category, the selected subcategory's value
 * and the search text from the page to filterDevices.
 */
package com.evberen.d3.ui.base.components.wizards.inserts;

class FilterCriteria {

    private FilterCategories filterCategory;
    /**
     * Holds the pair's value, where "*" means all devices.
     */
    private String subcategory;
    private String searchPattern;

    public FilterCriteria(FilterCategories filterCategory, String subcategory, String searchPattern) {
        this.filterCategory = filterCategory;
        this.subcategory = subcategory;
        this.searchPattern = searchPattern;
    }

    public FilterCategories getFilterCategory() {
        return filterCategory;
    }

    public String getSubcategory() {
        return subcategory;
    }

    public String getSearchPattern() {
        return searchPattern;
    }
}
