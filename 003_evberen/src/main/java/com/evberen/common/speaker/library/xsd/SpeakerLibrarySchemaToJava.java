package com.evberen.common.speaker.library.xsd;

import com.evberen.common.utils.xml.SchemaToJavaGenerator;

/**
 * Simple {@code main} class that generates the speaker schema to java classes for classes implementing the data objects.
 *
 */
public class SpeakerLibrarySchemaToJava {

    /**
     * Passes the speaker schema constant in place of the command-line arguments, so anything given
     * on the command line is ignored.
     */
    public static void main(String[] args) {

        SchemaToJavaGenerator.main(SpeakerLibrarySchema.SPEAKER);

    }

}
