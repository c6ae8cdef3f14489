package com.evberen.d3.core.config;

import com.evberen.common.config.AppConfig;
import com.evberen.d3.core.optcore.LogLevel;

import org.aeonbits.owner.Config;

/**
 * Application (installation) configuration. Unlike {@link D3UserConfig} it is not written back;
 * command-line switches change it for the running session only ({@code -debug} sets
 * {@code production=false}, {@code -no-optcore} sets {@code optcore.disabled=true}).
 * Keys ending in {@code .shortcut} become system shortcuts.
 */
@Config.Sources("classpath:com/evberen/d3/core/config/D3AppConfig.properties")
public interface D3AppConfig extends AppConfig {

	/**
	 * Named as constants so that run-time code can read and set these keys. The annotations below
	 * must use the same strings.
	 */
	public static final String OPTCORE_DISABLED 	= "optcore.disabled";
	public static final String SPEAKERS_DEBUG 		= "speakers.debug";
	public static final String SPL_DATA_DUMP 		= "spl.dataDump";

	/**
	 * Falls back to 0.0.0 when the properties file has no version.
	 */
	@Key("version")
	@DefaultValue("0.0.0")
	public String getVersion();

	@Key("webpage.link")
	@DefaultValue("")
	public String getWebpageLink();

	/**
	 * Skips the MATLAB Runtime (OptCore) start-up and shutdown.
	 */
	@Key(OPTCORE_DISABLED)
	@DefaultValue("false")
	public boolean optCoreDisabled();

	/**
	 * Holds a LogLevel constant name such as DEBUG. OWNER converts it to the enum, so a name
	 * outside LogLevel fails the conversion.
	 */
	@Key("optcore.logging.level")
	@DefaultValue("INFO")
	public LogLevel optCoreLoggingLevel();

	/**
	 * Read as doubles. When the properties file sets neither, the defaults are 1280 by 800.
	 */
	@Key("pref.window.width")
	@DefaultValue("1280")
	public double prefWindowWidth();

	@Key("pref.window.height")
	@DefaultValue("800")
	public double prefWindowHeight();

	/**
	 * Shows the debug overlays of the speakers (toggled at run time by the speaker debug action).
	 */
	@Key(SPEAKERS_DEBUG)
	@DefaultValue("false")
	public boolean isSpeakerDebug();

	/**
	 * Dumps the SPL input and output data to files (toggled at run time).
	 */
	@Key(SPL_DATA_DUMP)
	@DefaultValue("false")
	public boolean isSplDataDump();

	/**
	 * Saves project files as ZIP archives.
	 */
	@Key("project.file.compressed")
	@DefaultValue("true")
	public boolean isProjectFileCompressed();

	/**
	 * Folder holding {@code demo-list.txt} and the demo projects it names.
	 */
	@Key("demo.library.path")
	@DefaultValue("demos")
	public String getDemoLibraryPath();

	@Key("release.notes.path")
	@DefaultValue("docs/ReleaseNotes.html")
	public String getReleaseNotesPath();

	@Key("getting.started.guide.path")
	@DefaultValue("docs/GettingStartedGuide.html")
	public String getGettingStartedGuidePath();

	@Key("internal.build.alert.enabled")
	@DefaultValue("false")
	public boolean isInternalBuildAlertEnabled();

	@Key("slice.mode.enabled")
	@DefaultValue("true")
	public boolean isSliceModeEnabled();

	/**
	 * Enables the D2 to D3 link (D2 array import and D2 file creation).
	 */
	@Key("d2d3.link")
	@DefaultValue("true")
	public boolean isD2D3Link();

	@Key("countly.server.url")
	@DefaultValue("")
	public String getCountlyServerUrl();

	@Key("countly.app.key")
	@DefaultValue("")
	public String getCountlyAppKey();

	@Key("countly.storage.dir")
	@DefaultValue("")
	public String getCountlyStorageDir();

	@Key("countly.protection.salt")
	@DefaultValue("")
	public String getCountlyProtectionSalt();
}
