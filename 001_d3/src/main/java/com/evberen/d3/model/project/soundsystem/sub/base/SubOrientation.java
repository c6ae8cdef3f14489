package com.evberen.d3.model.project.soundsystem.sub.base;

/**
 * How the sub cabinets of an array are laid: the name is the orientation as the speaker library
 * writes it in its input configurations.
 */
public enum SubOrientation {
    LANDSCAPE("Landscape"),
    PORTRAIT("Portrait");

    /**
     * This is the mixed-case text returned by getName; Enum.name() still returns the upper-case
     * constant.
     */
    private final String name;

    SubOrientation(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The orientation with the given name, ignoring case.
     *
     * @throws IllegalArgumentException if no orientation has that name
     */
    public static SubOrientation get(String name) {
        // Matches by this text, not by the constant name. A null name matches nothing and throws.
        for (SubOrientation orientation : values()) {
            if (orientation.getName().equalsIgnoreCase(name)) {
                return orientation;
            }
        }
        throw new IllegalArgumentException("Unknown sub orientation: " + name);
    }
}
