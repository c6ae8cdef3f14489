package com.evberen.common.model.base;

/**
 * A model object without an id that has a name; renaming sends a change notification for "name".
 */
public class NamedMAObject extends MAObject {

    public static final String PROP_NAME = "name";

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // The old value is read before the field is overwritten so the notification carries both.
        String oldValue = this.name;
        this.name = name;
        notifySet(PROP_NAME, oldValue, name);
    }

}
