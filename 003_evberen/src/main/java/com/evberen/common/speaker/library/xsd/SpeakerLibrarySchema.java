package com.evberen.common.speaker.library.xsd;

/**
 * Names the XML schemas of the speaker library, as class path locations. XmlUtils is built with
 * one of them; the JAXB classes of the packages below were written for these schemas.
 */
public final class SpeakerLibrarySchema {

    /** Schema of a system's model file (root SM) and its geometry files (package xsd.speaker). */
    public static final String SPEAKER = "xsd/speaker/SpeakerLibrary.xsd";

    /** Schema of filter containers (root FilterContainer, package xsd.filter). */
    public static final String FILTER = "xsd/filter/FilterContainer.xsd";

    /**
     * Constants only; the private constructor prevents instances.
     */
    private SpeakerLibrarySchema() {
    }
}
