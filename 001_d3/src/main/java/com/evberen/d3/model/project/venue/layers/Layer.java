/*
 * A layer groups shell composites under a name, a color, a visibility switch and a disposed flag,
 * each kept as a JavaFX property that can be observed or bound. A layer's visibility flows down to
 * its members. A listener copies every change to all composites, a newly added composite takes the
 * current state, and a removed one is set back to visible.
 */
package com.evberen.d3.model.project.venue.layers;

import com.evberen.d3.model.base.AbstractEntity;
import com.evberen.d3.model.project.venue.shell.base.Composite;

import java.util.LinkedList;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Represents a layer of parts in the venue.
 */
public class Layer extends AbstractEntity {

    // Fields
    private StringProperty name;
    private BooleanProperty visible;
    private StringProperty color;
    private BooleanProperty disposed;
    private ObservableList<Composite<?>> composites;

    /**
     * Constructor.
     */
    public Layer(long id) {
        super(id);

        // Init
        name = new SimpleStringProperty(this, "name", id+"");
        // Along with the name defaulting to the id as text (id 42 gives "42"), a new layer starts
        // visible, not disposed and with no color.
        visible = new SimpleBooleanProperty(this, "visible", true);
        disposed = new SimpleBooleanProperty(this, "disposed", false);
        color = new SimpleStringProperty(this, "color", null);
        // The list is observable and backed by a LinkedList, so observers are told of each add and
        // remove.
        composites = FXCollections.observableList(new LinkedList<>());

        // Listeners
        visible.addListener((obs, oldVal, newVal) -> {
            // A JavaFX change listener fires only when the value really changes. So
            // setVisible(true) on a layer that is already visible does not re-show composites that
            // were hidden some other way.
            for (Composite<?> comp : composites)
                comp.setVisible(newVal);
        });
    }

    /**
     * Disposed flag.
     */
    public BooleanProperty disposedProperty() {
        return disposed;
    }

    public void dispose() {
        // Only sets the flag. The composites stay attached, and nothing here resets the flag.
        disposed.set(true);
    }

    public boolean isDisposed() {
        return disposed.get();
    }
    
    /**
     * Name.
     */
    public StringProperty nameProperty() {
        return name;
    }

    public String getName() {
        return name.get();
    }

    public void setName(String name) {
        this.name.set(name);
    }

    /**
     * Composites.
     */
    public void addComposite(Composite<?> composite) {
        // The contains check keeps duplicates out, but the visibility is still reapplied when the
        // composite is already a member.
        if (!composites.contains(composite))
            composites.add(composite);
        
        // Apply layer states
        composite.setVisible(isVisible());
    }

    public boolean removeComposite(Composite<?> composite) {
        // Returns false and leaves a non-member's visibility alone.
        if (!composites.remove(composite))
            return false;
        
        // Restore composite visibility
        composite.setVisible(true);
        return true;
    }

    public ObservableList<Composite<?>> getComposites() {
        // Returns the mutable list itself. Composites added through it skip the visibility sync
        // that addComposite does.
        return composites;
    }

    /**
     * Visible.
     */
    public BooleanProperty visibleProperty() {
        return visible;
    }

    public boolean isVisible() {
        return visible.get();
    }

    public void setVisible(boolean visible) {
        this.visible.set(visible);
    }
    
    /**
     * Color.
     */
    public StringProperty colorProperty() {
        return color;
    }

    public String getColor() {
        return color.get();
    }

    public void setColor(String color) {
        this.color.set(color);
    }

    @Override
    public String toString() {
        // Shows the layer's name, which defaults to the id text.
        return getName();
    }
}
