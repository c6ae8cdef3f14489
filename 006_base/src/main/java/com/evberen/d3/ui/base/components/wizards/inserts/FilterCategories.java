package com.evberen.d3.ui.base.components.wizards.inserts;

/**
 * Filter categories for fast browsing / filtering of the available devices
 */
enum FilterCategories {

    /**
     * The text in brackets is the label shown in the combo box through toString.
     */
    PRODUCT_SERIES("Range"),
    TYPE("Type"),
    SECTOR("Market");

    private String label;

    FilterCategories(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
