/*
 * Maps each inverse method to the text stored in D4EqOptimiserModel, where underscores in constant
 * names become hyphens.
 */
package com.evberen.d3.model.project.venue.slice.d4.eqoptimiser;

public enum InverseMethod {
    auto_3("auto-3"),
    auto_3_weighted("auto-3-weighted"),
    ideal("ideal"),
    kirkeby("kirkeby"),
    thresholded("thresholded"),
    threshold_spread("threshold-spread");

    private String name;

    private InverseMethod(String name){
        this.name = name;
    }

    public String toString(){
        return name;
    }

    /**
     * Finds a constant by that text, not by its constant name. Unmatched or null input returns
     * null.
     */
    public static InverseMethod get(String name) {
        for (InverseMethod inverseMethod : InverseMethod.values()){
            if(inverseMethod.name.equals(name)){
                return inverseMethod;
            }
        }
        return null;
    }

}
