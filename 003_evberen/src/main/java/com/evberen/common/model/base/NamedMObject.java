package com.evberen.common.model.base;

/**
 * A model object with an id and a name; renaming sends a change notification for "name".
 */
public class NamedMObject extends MObject {

    public static final String PROP_NAME = "name";

    private String name;

    public NamedMObject(long id) {
        super(id);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Old and new value are both passed on; reading the old one after the assignment would
        // report the new name twice.
        String oldValue = this.name;
        this.name = name;
        notifySet(PROP_NAME, oldValue, name);
    }

}
