/*
 * Layer preset that takes the caller's id, named "None*", colored #AAAAAA and visible.
 */
package com.evberen.d3.model.project.venue.layers;

@Deprecated
public final class NoneLayer extends Layer {

    public NoneLayer(long layerId) {
        super(layerId);
        
        setName("None*");
        setColor("#AAAAAA");
        setVisible(true);
    }
    
}
