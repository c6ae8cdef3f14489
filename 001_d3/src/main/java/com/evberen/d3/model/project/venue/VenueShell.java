/*
 * Holds the venue's shell geometry as one root Group, plus an ordered list of layers. The root can
 * be assigned only once, while it is still unset. Layers change only through the add, remove and
 * clear methods. getLayers hands out an unmodifiable view that follows those changes.
 */
package com.evberen.d3.model.project.venue;

import com.google.common.base.Preconditions;
import com.evberen.d3.model.project.venue.layers.Layer;
import com.evberen.d3.model.project.venue.shell.Group;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Room shell
 */
public class VenueShell {

    private Group root;
    private ObservableList<Layer> layers = FXCollections.observableArrayList();
    /**
     * The wrapper reflects every change to the backing list and passes change notifications on to
     * its own listeners. Callers that try to modify it get UnsupportedOperationException.
     */
    private ObservableList<Layer> readOnlyLayers = FXCollections.unmodifiableObservableList(layers);
    
    public Group getRoot() {
        return root;
    }
    
    public void setRoot(Group root) {
        // Any second call throws, even one passing the same group again, because only null counts
        // as unset.
        if (this.root != null)
            throw new IllegalStateException("Set only group for brand new empty project!!!");
        
        this.root = root;
    }
    
    public void addLayer(Layer layer) {
        Preconditions.checkNotNull(layer);
        // There is no duplicate check, so the same layer can appear twice.
        layers.add(layer);
    }
    
    public void removeLayer(Layer layer) {
        Preconditions.checkNotNull(layer);
        // Removes only the first element equal to the argument. A layer that is not present leaves
        // the list unchanged.
        layers.remove(layer);
    }
    
    public void removeAllLayers() {
        layers.clear();
    }
    
    public Layer getLayer(String name) {
        // Linear scan that returns the first layer whose name equals the argument, or null when
        // none matches. A null argument never matches.
        return layers.stream().filter(l -> l.getName().equals(name)).findFirst().orElse(null);
    }
    
    public ObservableList<Layer> getLayers() {
        return readOnlyLayers;
    }
    
}
