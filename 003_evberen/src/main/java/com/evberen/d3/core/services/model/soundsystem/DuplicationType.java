package com.evberen.d3.core.services.model.soundsystem;

public enum DuplicationType {
    /**
     * The empty suffix keeps incremented names as plain "name(n)" and lets the prefix regex match
     * bare names.
     */
    DUPLICATE(DuplicationAction.INCREMENT, ""),
    /**
     * The leading space and dash are part of the suffix, so tagged names read "name - Linked".
     */
    SYMMETRY(DuplicationAction.TAG, " - Linked");

    private String nameSuffix;

    enum DuplicationAction{
        TAG, // the duplicate is tagged with the type's suffix, ie. duplicate 'speakerX', new speaker will be called 'speakerX - Linked'
        INCREMENT // same number pattern is applied sequentially, ie 'speakerX' is duplicated and return name is 'speakerX(1)', duplicate again and name is 'speakerX(2)'
    }

    private DuplicationAction action;

    DuplicationType(DuplicationAction action, String nameSuffix){
        this.action = action;
        this.nameSuffix = nameSuffix;

    }

    public String getNameSuffix(){
        return nameSuffix;
    }

    public DuplicationAction getAction() {
        return action;
    }
}
