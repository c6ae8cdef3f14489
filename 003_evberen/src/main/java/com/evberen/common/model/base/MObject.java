package com.evberen.common.model.base;

/**
 * Base model class with the numeric id it was created with; it sends change notifications like
 * every {@link MAObject}.
 */
public class MObject extends MAObject implements Identifiable {

    /**
     * Set once in the constructor; there is no setter, so the id never changes.
     */
    private final long id;

    public MObject(long id) {
        super();
        this.id = id;
    }

    @Override
    public long getId() {
        return id;
    }

}
