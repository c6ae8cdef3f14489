package com.evberen.common.config;

/**
 * Installation settings shared by the applications (read from the application's own properties,
 * changed for the running session only).
 */
public interface AppConfig extends Config {

    /**
     * False in development runs ({@code -debug} on the command line).
     */
    @Key("production")
    @DefaultValue("true")
    boolean isProduction();

    /**
     * Root folder of the installed speaker library, used in production.
     */
    @Key("speaker.library.prod.path")
    @DefaultValue("speaker-library")
    String speakerLibraryProdPath();

    /**
     * "archive" reads the zipped speaker data; anything else the plain folders.
     */
    @Key("speakerlibrary.source")
    @DefaultValue("filesystem")
    String speakerLibrarySource();

    /**
     * Empty unless the installation's properties set it.
     */
    @Key("support.email")
    @DefaultValue("")
    String getSupportEmail();

    /**
     * Empty unless the installation's properties set it; read like the support address.
     */
    @Key("support.link")
    @DefaultValue("")
    String getSupportLink();

}
