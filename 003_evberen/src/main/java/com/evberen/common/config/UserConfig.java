package com.evberen.common.config;

import com.evberen.common.config.convertors.FileLastAccessedData;
import com.evberen.common.utils.units.DistanceUnits;
import com.evberen.common.utils.units.TempUnits;

import java.io.File;

/**
 * The user's own settings shared by the applications; they are written back when changed.
 */
public interface UserConfig extends Config {

    /**
     * Stored under a key equal to the method name; the default is 10.
     */
    @Key("maxNumRecentProjects")
    @DefaultValue("10")
    int maxNumRecentProjects();

    /**
     * Recently opened files, each stored as {@code path|last-access time} and separated by ";".
     * Null when no file was opened yet.
     */
    @Key("recentProjects")
    @Separator(";")
    @ConverterClass(FileLastAccessedData.Convertor.class)
    FileLastAccessedData[] recentProjects();

    /**
     * Folder the last file chooser was left in; null before any file was chosen.
     */
    @Key("lastOpenedDirectory")
    File lastOpenedDirectory();

    /**
     * The key differs in case from nothing else here, so renaming the method leaves the stored key
     * as it is.
     */
    @Key("maximizeOnStartUp")
    @DefaultValue("true")
    boolean maximizeOnStartUp();

    /**
     * Read as a DistanceUnits constant name; the default is METRIC.
     */
    @Key("units.distance")
    @DefaultValue("METRIC")
    DistanceUnits distanceUnits();

    /**
     * Read as a TempUnits constant name; the default is CELSIUS.
     */
    @Key("units.temp")
    @DefaultValue("CELSIUS")
    TempUnits tempUnits();

    /**
     * Speed of sound in m/s.
     */
    @Key("speed.of.sound")
    @DefaultValue("343.0")
    double speedOfSound();

    /**
     * The key is not derived from the method name, so renaming the method keeps old stored values.
     */
    @Key("allow.minor.updates")
    @DefaultValue("true")
    boolean receiveMinorUpdates();

    /**
     * Same as above: the stored key is fixed by the annotation, not the method name.
     */
    @Key("allow.usage.reporting")
    @DefaultValue("true")
    boolean allowUsageReporting();

    /**
     * Root folder of the speaker library used outside production.
     */
    @Key("speaker.library.dev.path")
    @DefaultValue("speaker-library")
    String speakerLibraryDevPath();

    /**
     * Whether the Windows GPU timeout (TDR delay) is raised for long SPL computations.
     */
    @Key("spl.windows.tdrdelay")
    @DefaultValue("false")
    boolean splWindowsTdrDelay();

}
