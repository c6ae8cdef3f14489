/*
 * Declares the typed user settings that the OWNER library reads from the user.properties file
 * named in @Config.Sources. Each abstract method is bound by @Key to one of the string constants.
 * When that key is missing from the file, its @DefaultValue text is parsed instead: by the library
 * for primitives and enums, and by the named @ConverterClass for colors, SPL presets and range
 * options. The constants let other code name a key without spelling it out. Separately, a static
 * JavaFX flag shared by every instance marks batch updates, and setProperties holds it true for
 * the duration of a run of setProperty calls.
 */
package com.evberen.d3.core.config;

import com.evberen.common.config.UserConfig;
import com.evberen.common.core.config.types.charts.RangeOptions;
import com.evberen.common.core.config.types.charts.fr.SPLFreqResponseChartType;
import com.evberen.common.core.config.types.charts.fr.SmoothingMethod;
import com.evberen.common.core.config.types.components.positionmarker.handles.rotation.PairedAxisRotationStrategy;
import com.evberen.common.utils.Pair;
import com.evberen.d3.core.config.annotations.Category;
import com.evberen.d3.core.config.annotations.Order;
import com.evberen.d3.core.config.convertors.ColorConvertor;
import com.evberen.d3.core.config.convertors.RangeOptionsConvertor;
import com.evberen.d3.core.config.convertors.SPLPresetConvertor;
import com.evberen.d3.core.config.types.SPLPresetData;

import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.paint.Color;

import org.aeonbits.owner.Config;

/**
 * OWNER expands the leading ~ to the user's home directory, so each OS user reads a separate
 * settings file.
 */
@Config.Sources("file:~/display3/conf/user.properties")
public interface D3UserConfig extends UserConfig {
    
    /**
     * Indicates that a batch configuration update is in progress.
     */
    public static final BooleanProperty batchUpdateMode = new SimpleBooleanProperty(false);
 
	/**
	 * Keys for default mounting heights, one per placement kind; the matching getters return
	 * double, so a stored value such as 2.5 parses as well as 10.
	 */
	public static final String DEFAULT_HEIGHT_FLOWN_ARRAY 	= "default.height.flown.array";
    public static final String DEFAULT_HEIGHT_FLOWN_CLUSTER = "default.height.flown.cluster";
    public static final String DEFAULT_HEIGHT_LOUDSPEAKER 	= "default.height.loudspeaker";
    public static final String DEFAULT_HEIGHT_SUB_ARRAY 	= "default.height.sub_array";
    public static final String DEFAULT_HEIGHT_OTHER 		= "default.height.other";
    /**
     * Defines if the 3D scene is rendered double-sided.
     */
    public static final String SUBSCENE_DOUBLE_SIDED_RENDERING = "subscene.double.sided.rendering";
    /**
     * Face colors for the scene and for faces tagged D2 and SU; values are stored as the text
     * ColorConvertor reads, in rgb() or rgba() form.
     */
    public static final String SUBSCENE_FACES_COLOR 		= "subscene.faces.color";
    public static final String D2_FACE_COLOR 				= "d2.face.color";
    public static final String SU_FACE_COLOR 				= "su.face.color";
    /**
     * The hover color of the speakers.
     */
    public static final String SUBSCENE_SPEAKER_HOVER_COLOR = "subscene.speaker.hover.color";
    /**
     * The color of the speakers.
     */
    public static final String SUBSCENE_SPEAKER_COLOR 		= "subscene.speaker.color";
    /**
     * The color of the D2 speakers.
     */
    public static final String SUBSCENE_D2_SPEAKER_COLOR 	= "subscene.d2.speaker.color";
    /**
     * Frame, selection, hover and outline colors of the 3D scene, each read through a
     * ColorConvertor-backed getter further down.
     */
    public static final String SUBSCENE_FRAME_COLOR 		= "subscene.frame.color";
    public static final String SUBSCENE_SELECTED_COLOR 		= "subscene.selected.color";
    public static final String SUBSCENE_HOVER_COLOR 		= "subscene.hover.color";
    public static final String SUBSCENE_OUTLINED_COLOR 		= "subscene.outlined.color";
    /**
     * The color of the audience zones.
     */
    public static final String SUBSCENE_AUDIENCE_COLOR 		= "subscene.audience.color";
    /**
     * The stage key backs avoidZoneColor below, while the hard-avoid key backs hardAvoidZoneColor.
     */
    public static final String SUBSCENE_HARDAVOID_COLOR 	= "subscene.hardavoid.color";
    public static final String SUBSCENE_STAGE_COLOR 		= "subscene.stage.color";
    /**
     * Defines if the speaker names are shown.
     */
    public static final String SHOW_SPEAKER_NAMES 			= "show.speaker.names";
    /**
     * Defines if the speaker types are shown.
     */
    public static final String SHOW_SPEAKER_TYPES 			= "show.speaker.types";
    /**
     * The face limit used when importing SketchUp models, see {@link ImportFacelimit}.
     */
    public static final String SKETCHUP_IMPORT_FACE_LIMIT 	= "sketchup.import.face.limit";
	/**
	 * Stores the name of a PairedAxisRotationStrategy constant; the getter resolves the text to
	 * that enum by name.
	 */
	public static final String HANDLES_FOLLOW_ROTATION 		= "handles.rotation.follow";
	
	/**
	 * How much disk space should be always left free by the SPL cache.
	 */
	public static final String MINIMAL_DISK_SPACE_RESERVE 	= "spl.cache.diskReserve";
	
	/**
	 * Global switch for turning on automatic SPL updates.
	 */
	public static final String AUTO_SPL 					= "auto.spl";
	/**
	 * Three GPU switches, each read as a boolean that is true when absent from the file.
	 */
	public static final String ENABLE_FAST_GPU_SPL 			= "enable.fast.gpu.spl";
	public static final String FAST_GPU_SPL 				= "fast.gpu.spl";
	public static final String GPU_AUTO_RECALC 				= "gpu.auto.recalc.mode";
	/**
	 * Delay (in ms) to be added when a GPU auto-recalculation is scheduled.
	 */
	public static final String GPU_AUTO_RECALC_DELAY_MS 	= "gpu.auto.recalc.delay";
	/**
	 * Maximum product of the SPL resolution dimensions allowed for GPU calculation.
	 */
	public static final String MAX_GPU_SPL_DIMENSIONS_PRODUCT = "max.gpu.spl.dimensions.product";
	/**
	 * If the auto-SPL feature should be executed after applying a new beam.
	 */
	public static final String AUTO_SPL_ON_BEAM_APPLY 		= "auto.spl.on.beam.apply";
	/**
	 * SPL_STEP, SPL_MAX and SPL_RANGE are read as independent ints; nothing in this interface
	 * checks that they are consistent with one another, so callers see whatever the file holds.
	 */
	public static final String SPL_STEP 					= "spl.step";
	public static final String SPL_MAX 						= "spl.max";
	public static final String SPL_RANGE 					= "spl.range";
	/**
	 * The preset list is kept as one string, split on ';' and converted entry by entry by the
	 * getter below.
	 */
	public static final String SPL_PRESETS 					= "spl.presets";
	/**
	 * The stored key is spelled compute.acoustic.shaddows; changing this text would leave values
	 * saved under the existing key unread.
	 */
	public static final String COMPUTE_ACOUSTIC_SHADOWS 	= "compute.acoustic.shaddows";
	public static final String ALLOW_FAST_UPDATES 			= "allow.fast.updates";
	public static final String LINEAR_RESOLUTION 			= "linear.resolution";
	/**
	 * The spacing between contours if the linear resolution mode is in use.
	 */
	public static final String LINEAR_RESOLUTION_SPACING 	= "linear.resolution.spacing";
	public static final String SUMMATION_BLEND 				= "summation.blend";
	public static final String BASE_PATCH_LENGTH 			= "base.patch.length";
	public static final String LOD_CHANGE_RATE 				= "lod.change.rate";
	/**
	 * Validation, MATLAB dump and Java TF switches; of the three getters, only javaTfCalculation
	 * defaults to true.
	 */
	public static final String SPL_VALIDATION_MODE 			= "spl.validation.mode";
	public static final String ENABLE_MATLAB_DUMPS 			= "spl.enable.matlab.dumps";
	public static final String JAVA_TF_CALCULATION 			= "spl.java.tf.calculation";
	public static final String SLICE_SMOOTHING_DENOMINATOR 	= "slice.smoothing.denominator";
	/**
	 * The default audience listener standing height above the floor.
	 */
	public static final String AUDIENCE_HEIGHT_STANDING 	= "audience.height.standing";
	/**
	 * The default audience listener seating height above the floor.
	 */
	public static final String AUDIENCE_HEIGHT_SEATING 		= "audience.height.seating";
	/**
	 * The semicolon-separated list of layer names that are mapped to audience areas.
	 */
	public static final String LAYER_MAPPING_AUDIENCE 		= "layer.mapping.audience";
	/**
	 * The semicolon-separated list of layer names that are mapped to avoid areas.
	 */
	public static final String LAYER_MAPPING_AVOID 			= "layer.mapping.avoid";
	/**
	 * The semicolon-separated list of layer names that are mapped to hard avoid areas.
	 */
	public static final String LAYER_MAPING_HARDAVOID 		= "layer.mapping.hardavoid";
	/**
	 * Display toggles whose getters all default to false.
	 */
	public static final String VENUE_LINE_MODE 				= "venue.line.mode";
	public static final String SPL_LINE_MODE 				= "spl.line.mode";
	public static final String SHOW_RECEIVER_POINTS 		= "show.receiver.points";
	public static final String SINGLE_COLOR_PER_STEP 		= "single.color.per.step";
	public static final String QUICK_SHADOW_COMPUTATION 	= "quick.shadow.computation";
	/**
	 * The end frequency of the SPL summation ramp.
	 */
	public static final String SPL_SUM_RAMP_END_FREQ		= "spl.sum.ramp.end.freq";
	public static final String DUMP_SOLVE_INPUT_XML 		= "slice.dump.solve.input.xml";
	public static final String SLICE_INTERSPACING_CONSTANT 	= "slice.interspacing.constant";
	public static final String CLEAN_FACES_ON_SKETCHUP_IMPORT = "clean.faces.on.sketchup.import";
	
	// ═══════════════════════════════════════════════════════════════════════════════════════════════════════════
	// Backup
	// ═══════════════════════════════════════════════════════════════════════════════════════════════════════════════
	
	/**
	 * Global master switch to indicate if files should be backed up when saved.
	 */
	public static final String BACKUP_ON_SAVE 				= "backup.on.save";
	/**
	 * The subdirectory where the backup files should be stored.
	 */
	public static final String BACKUP_SUBDIRECTORY 			= "backup.subdirectory";
	/**
	 * Indicates if backup files should be timestamped.
	 */
	public static final String BACKUP_TIMESTAMPED 			= "backup.timestamped";
	/**
	 * How many old backup files should be kept around.
	 */
	public static final String BACKUP_KEEP_COUNT 			= "backup.keep.count";
	
	
	/**
	 * The name of the shell mode that should be used for EASE exports.
	 */
	public static final String EASE_EXPORT_SHELL_MODE 		= "ease.export.shell.mode";
	
	// ═══════════════════════════════════════════════════════════════════════════════════════════════════════════
	// Chart Window Dialog properties
	// ═══════════════════════════════════════════════════════════════════════════════════════════════════════════════
	
	public static final String FR_DIALOG_LEFT 				= "spl.fr.dialog.left";
	/**
	 * Window geometry and chart settings of the frequency-response dialog; the four geometry keys
	 * have no default, so their getters return null until a value is saved.
	 */
	public static final String FR_DIALOG_TOP 				= "spl.fr.dialog.top";
	public static final String FR_DIALOG_HEIGHT 			= "spl.fr.dialog.height";
	public static final String FR_DIALOG_WIDTH 				= "spl.fr.dialog.width";
	public static final String FR_DIALOG_SMOOTHING 			= "spl.fr.dialog.smoothing";
	public static final String FR_DIALOG_RANGE 				= "spl.fr.dialog.range";
	public static final String FR_DIALOG_CHART_TYPE 		= "spl.fr.dialog.charts";

	public static final String CUSTOM_LIGHT_THEME 			= "customLightTheme";
	
	public static final String FILTER_EQ_DIVIDER_POSITION 	= "filtereq.divider.position";
	/**
	 * Defines whether the bandwidth of an input EQ filter is treated as Q or octave values.
	 */
	public static final String INPUT_EQ_BANDWIDTH_IN_Q 		= "inputeq.bandwidth.in.q";
	
	/**
	 * Simple enum with the various options when importing SketchUp models.
	 */
	public enum ImportFacelimit {
		/**
		 * The constant names are what the properties file stores; renaming one stops files that
		 * hold the old name from parsing.
		 */
		NORMAL, HIGH, MAX;
	}
	
	/**
	 * Parsed from the stored text as double; with no entry in the file, a flown array gets 10 and
	 * a cluster 5.
	 */
	@Key(DEFAULT_HEIGHT_FLOWN_ARRAY)
	@DefaultValue("10")
	public double defaultHeightFlownArray();
	


	@Key(DEFAULT_HEIGHT_FLOWN_CLUSTER)
	@DefaultValue("5")
	public double defaultHeightFlownCluster(); 
	
	@Key(DEFAULT_HEIGHT_LOUDSPEAKER)
	@DefaultValue("2")
	public double defaultHeightLoudspeaker(); 
	
	@Key(DEFAULT_HEIGHT_SUB_ARRAY)
	@DefaultValue("0")
	public double defaultHeightSubArray(); 
	
	@Key(DEFAULT_HEIGHT_OTHER)
	@DefaultValue("0")
	public double defaultHeightOther();
	
	@Key(SUBSCENE_DOUBLE_SIDED_RENDERING)
	@DefaultValue("true")
	public boolean subsceneDoubleSidedRendering();

	/**
	 * ColorConvertor turns the text into a javafx Color; an rgb() default such as rgb(175,175,175)
	 * has no alpha field, while the rgba() defaults give one, e.g. 0.1 for the audience zone.
	 */
	@Key(SUBSCENE_FACES_COLOR)
	@DefaultValue("rgb(175,175,175)")
	@ConverterClass(ColorConvertor.class)
	public Color subsceneFacesColor();

	@Key(D2_FACE_COLOR)
	@DefaultValue("rgba(151,189,152,1.0)")
	@ConverterClass(ColorConvertor.class)
	public Color d2FaceColor();
	
	@Key(SU_FACE_COLOR)
	@DefaultValue("rgba(151,170,187,1.0)")
	@ConverterClass(ColorConvertor.class)
	public Color suFaceColor();

	@Key(SUBSCENE_SPEAKER_COLOR)
	@DefaultValue("rgb(57,62,74)")
	@ConverterClass(ColorConvertor.class)
	public Color subsceneSpeakerColor();
	
	@Key(SUBSCENE_SPEAKER_HOVER_COLOR)
	@DefaultValue("rgb(154, 214, 237)")
	@ConverterClass(ColorConvertor.class)
	public Color subsceneSpeakerHoverColor();
	
	@Key(SUBSCENE_D2_SPEAKER_COLOR)
	@DefaultValue("rgb(57,62,74)")
	@ConverterClass(ColorConvertor.class)
	public Color subsceneD2SpeakerColor();

	@Key(SUBSCENE_FRAME_COLOR)
	@DefaultValue("rgb(48,52,63)")
	@ConverterClass(ColorConvertor.class)
	public Color subsceneFrameColor();

	@Key(SUBSCENE_SELECTED_COLOR)
	@DefaultValue("rgb(0,162,232)")
	@ConverterClass(ColorConvertor.class)
	public Color subsceneSelectedColor();

	@Key(SUBSCENE_HOVER_COLOR)
	@DefaultValue("rgb(125, 125, 125)")
	@ConverterClass(ColorConvertor.class)
	public Color subsceneHoverColor();

	@Key(SUBSCENE_OUTLINED_COLOR)
	@DefaultValue("rgba(60,60,60,0.6)")
	@ConverterClass(ColorConvertor.class)
	public Color subsceneOutlinedColor();
	
	
	@Key(SUBSCENE_AUDIENCE_COLOR)
	@DefaultValue("rgba(0,153,0,0.1)")
	@ConverterClass(ColorConvertor.class)
	public Color audienceZoneColor();
	
	/**
	 * Bound to the stage color key, so the stage entry in the file sets this color.
	 */
	@Key(SUBSCENE_STAGE_COLOR)
	@DefaultValue("rgba(236,100,100,1.0)")
	@ConverterClass(ColorConvertor.class)
	public Color avoidZoneColor();
	
	@Key(SUBSCENE_HARDAVOID_COLOR)
	@DefaultValue("rgba(148,148,255,1.0)")
	@ConverterClass(ColorConvertor.class)
	public Color hardAvoidZoneColor();
	
	
	
	/**
	 * Both speaker label switches default to true and are read independently of each other.
	 */
	@Key(SHOW_SPEAKER_NAMES)
	@DefaultValue("true")
	public boolean showSpeakerNames();


	
	@Key(SHOW_SPEAKER_TYPES)
	@DefaultValue("true")
	public boolean showSpeakerTypes();

	/**
	 * OWNER maps the text to the enum by constant name, so the default NORMAL yields
	 * ImportFacelimit.NORMAL.
	 */
	@Key(SKETCHUP_IMPORT_FACE_LIMIT)
	@DefaultValue("NORMAL")
	public ImportFacelimit sketchupImportFaceLimit();
	
	/**
	 * VERTICAL must match a PairedAxisRotationStrategy constant name for the default to resolve.
	 */
	@Key(HANDLES_FOLLOW_ROTATION)
	@DefaultValue("VERTICAL")
	public PairedAxisRotationStrategy handlesFollowRotation();
	
	@Key(MINIMAL_DISK_SPACE_RESERVE)
	@DefaultValue("500")
	public int getMinimalDiskSpaceReserve();
	
	/**
	 * Global switch for turning on automatic SPL updates.
	 */
	@Key(AUTO_SPL)
	@DefaultValue("true")
	public boolean autoSpl();
	
	@Key(ENABLE_FAST_GPU_SPL)
	@DefaultValue("true")
	public boolean enableFastGpuSpl();
	
	@Key(FAST_GPU_SPL)
	@DefaultValue("true")
	public boolean fastGpuSpl();
	
	@Key(GPU_AUTO_RECALC)
	@DefaultValue("true")
	public boolean gpuAutoRecalc();
	
	@Key(GPU_AUTO_RECALC_DELAY_MS)
	@DefaultValue("300")
	public long gpuAutoRecalcDelayMs();
	
	/**
	 * Declared long because the default 7581438270 is larger than Integer.MAX_VALUE (2147483647)
	 * and would not fit an int.
	 */
	@Key(MAX_GPU_SPL_DIMENSIONS_PRODUCT)
	@DefaultValue("7581438270")
	public long maxGpuSplDimensionsProduct();
	
	@Key(AUTO_SPL_ON_BEAM_APPLY)
	@DefaultValue("false")
	public boolean autoSplOnBeamApply();
	
	/**
	 * Read as int, so stored text with a fraction such as 105.5 fails to parse rather than being
	 * rounded.
	 */
	@Key(SPL_MAX)
	@DefaultValue("105")
	public int splMax();
	
	@Key(SPL_STEP)
	@DefaultValue("6")
	public int splStep();
	
	@Key(SPL_RANGE)
	@DefaultValue("35")
	public int splRange();

	/**
	 * The text is split on ';' and each entry is handed to SPLPresetConvertor; an entry such as
	 * Sub|30|100|BROADBAND carries four '|'-separated fields: a name, two numbers and a mode name.
	 * The default starts with ';', so the text before the first separator is empty. A saved value
	 * replaces the whole list, not single entries.
	 */
	@Key(SPL_PRESETS)
	@DefaultValue(";Sub|30|100|BROADBAND;Lo|20|200|BROADBAND;Vocal|4000|4000|OCTAVE;Upper|1000|10000|BROADBAND;Full|20|20000|BROADBAND")
	@Separator(";")
	@ConverterClass(SPLPresetConvertor.class)
	public SPLPresetData[] splPresets();

	@Key(COMPUTE_ACOUSTIC_SHADOWS)
	@DefaultValue("false")
	public boolean computeAcousticShadows();	
	
	@Key(ALLOW_FAST_UPDATES)
	@DefaultValue("true")
	public boolean allowFastUpdates();
	
	@Key(LINEAR_RESOLUTION)
	@DefaultValue("false")
	public boolean linearResolution();	
	
	@Key(LINEAR_RESOLUTION_SPACING)
	@DefaultValue("1")
	public double linearResolutionSpacing();
	
	@Key(SUMMATION_BLEND)
	@DefaultValue("true")
	public boolean summationBlend();
	
	@Key(BASE_PATCH_LENGTH)
	@DefaultValue("6")
	public double basePatchLength();
	
	@Key(LOD_CHANGE_RATE)
	@DefaultValue("15")
	public double lodChangeRate();
	
	@Key(SPL_VALIDATION_MODE)
	@DefaultValue("false")
	public boolean splValidationMode();
	
	@Key(ENABLE_MATLAB_DUMPS)
	@DefaultValue("false")
	public boolean enableMatlabDumps();
	
	@Key(JAVA_TF_CALCULATION)
	@DefaultValue("true")
	public boolean javaTfCalculation();
	
	@Key(SLICE_SMOOTHING_DENOMINATOR)
	@DefaultValue("3")
	public int sliceSmoothingDenominator();
	
	/**
	 * Heights are doubles with fractional defaults, 1.6 standing and 1.2 seated; nothing here
	 * checks that the standing value exceeds the seated one.
	 */
	@Key(AUDIENCE_HEIGHT_STANDING)
	@DefaultValue("1.6")
	public double audienceHeightStanding();
	
	@Key(AUDIENCE_HEIGHT_SEATING)
	@DefaultValue("1.2")
	public double audienceHeightSeating();
	
	/**
	 * Returned as one plain string, not split here; the defaults put spaces around each ';', so
	 * splitting on ';' alone leaves those spaces on each name.
	 */
	@Key(LAYER_MAPPING_AUDIENCE)
	@DefaultValue("aud# ; listen# ; stalls# ; balcony# ; galleries")
	public String layerMappingAudience();
	
	@Key(LAYER_MAPPING_AVOID)
	@DefaultValue("avoid ; roof ; ceiling ; wall# ; non-audience ; non audience ; pros")
	public String layerMappingAvoid();
	
	@Key(LAYER_MAPING_HARDAVOID)
	@DefaultValue("hard avoid ; stage ; pit ; #pit")
	public String layerMappingHardAvoid();
	
	@Key(VENUE_LINE_MODE)
	@DefaultValue("false")
	public boolean venueLineMode();
	
	@Key(SPL_LINE_MODE)
	@DefaultValue("false")
	public boolean splLineMode();
	
	@Key(SHOW_RECEIVER_POINTS)
	@DefaultValue("false")
	public boolean showReceiverPoints();
	
	@Key(SINGLE_COLOR_PER_STEP)
	@DefaultValue("false")
	public boolean singleColorPerStep();
	
	@Key(QUICK_SHADOW_COMPUTATION)
	@DefaultValue("false")
	public boolean quickShadowComputation();
	
	@Key(SPL_SUM_RAMP_END_FREQ)
	@DefaultValue("300")
	public int splSumRampEndFreq();
	
	@Key(DUMP_SOLVE_INPUT_XML)
	@DefaultValue("false")
	public boolean dumpSolveInputXml();
	
	@Key(SLICE_INTERSPACING_CONSTANT)
	@DefaultValue("170")
	public int sliceInterspacingConstant();
	
	@Key(CLEAN_FACES_ON_SKETCHUP_IMPORT)
	@DefaultValue("true")
	public boolean cleanFacesOnSketchupImport();
	
	/**
	 * Backup defaults: on, into D3_Backups, timestamped, keeping 10 files.
	 */
	@Key(BACKUP_ON_SAVE)
	@DefaultValue("true")
	public boolean backupOnSave();
	
	@Key(BACKUP_SUBDIRECTORY)
	@DefaultValue("D3_Backups")
	public String backupSubdirectory();
	
	@Key(BACKUP_TIMESTAMPED)
	@DefaultValue("true")
	public boolean backupTimestamped();
	
	@Key(BACKUP_KEEP_COUNT)
	@DefaultValue("10")
	public int backupKeepCount();
	
	/**
	 * Kept as plain text rather than an enum, so any string is accepted and no name check happens
	 * when it is read.
	 */
	@Key(EASE_EXPORT_SHELL_MODE)
	@DefaultValue("BESIDE")
	public String easeExportShellMode();
	
	@Key(FR_DIALOG_LEFT)
	public Double splFrDialogLeft();
	
	@Key(FR_DIALOG_TOP)
	public Double splFrDialogTop();
	
	@Key(FR_DIALOG_HEIGHT)
	public Double splFrDialogHeight();
	
	@Key(FR_DIALOG_WIDTH)
	public Double splFrDialogWidth();
	
	@Key(FR_DIALOG_SMOOTHING)
	@DefaultValue("THIRD_OCTAVE")
	public SmoothingMethod splFrDialogSmoothing();
	
	/**
	 * RangeOptionsConvertor parses the '|'-separated default MAG|true|60.0|115.0|5 into a
	 * RangeOptions; the meaning of each field is decided by that convertor, not here.
	 */
	@Key(FR_DIALOG_RANGE)
	@DefaultValue("MAG|true|60.0|115.0|5")
	@ConverterClass(RangeOptionsConvertor.class)
	public RangeOptions splFrDialogRangeOptions();
	
	/**
	 * Resolved by enum constant name, as with the smoothing method above.
	 */
	@Key(FR_DIALOG_CHART_TYPE)
	@DefaultValue("NO_PHASE")
	public SPLFreqResponseChartType splFrDialogChartType();
	
	
	
	@Key("ChangeContextVenueAction.shortcut")
	@DefaultValue("V")
	@Category("Context")
    @Order(1)
	public String getChangeContextVenueShortcut();
	
	@Key("ChangeContextCoverageAction.shortcut")
	@DefaultValue("C")
	@Category("Context")
    @Order(2)
	public String getChangeContextCoverageActionShortcut();
	
	@Key("ChangeContextLoudspeakersAction.shortcut")
	@DefaultValue("L")
	@Category("Context")
    @Order(3)
	public String getChangeContextLoudspeakersActionShortcut();
	
	@Key("ChangeContextSplAction.shortcut")
	@DefaultValue("S")
	@Category("Context")
    @Order(4)
	public String getChangeContextSplActionShortcut();
	
	@Key("MainViewerIsoViewAction.shortcut")
	@DefaultValue("1")
	@Category("3D Viewer")
    @Order(1)
	public String getViewerIsoViewActionShortcut();
	
	@Key("MainViewerFrontViewAction.shortcut")
	@DefaultValue("2")
	@Category("3D Viewer")
    @Order(2)
	public String getViewerFrontViewActionShortcut();
	
	@Key("MainViewerTopViewAction.shortcut")
	@DefaultValue("3")
	@Category("3D Viewer")
    @Order(3)
	public String getViewerTopViewActionShortcut();
		
	@Key("MainViewerSideViewAction.shortcut")
	@DefaultValue("4")
	@Category("3D Viewer")
    @Order(4)
	public String getViewerSideViewActionShortcut();
	
	@Key("MainViewerOrbitAction.shortcut")
	@DefaultValue("O")
	@Category("3D Viewer")
    @Order(5)
	public String getViewerOrbitActionShortcut();
	
	@Key("MainViewerMoveAction.shortcut")
	@DefaultValue("M")
	@Category("3D Viewer")
    @Order(6)
	public String getViewerMoveActionShortcut();
	
	@Key("MainViewerFitViewAction.shortcut")
	@DefaultValue("F")
	@Category("3D Viewer")
    @Order(7)
	public String getViewerFitViewActionShortcut();
	
	@Key("MainViewerProjectionAction.shortcut")
	@DefaultValue("P")
	@Category("3D Viewer")
    @Order(8)
	public String getViewerProjectionActionShortcut();

	
	
	@Key("executesplcalculationaction.shortcut")
	@DefaultValue("F5")
	@Category("SPL")
    @Order(1)
	public String getExecuteSplCalculationActionShortcut();
	
	
	
	/**
	 * Defaults such as ALT + S join a modifier and a key with ' + ' and are returned as unparsed
	 * text.
	 */
	@Key("sketchupimportaction.shortcut")
	@DefaultValue("ALT + S")
    @Order(1)
    @Category("Import")
    public String getSketchupImportActionShortcut();
	
	@Key("d2importsliceaction.shortcut")
	@DefaultValue("ALT + D")
    @Order(2)
    @Category("Import")
    public String getD2ImportSliceActionShortcut();
	
	@Key("insertaudiodevice.shortcut")
	@DefaultValue("ALT + L")
    @Order(4)
    @Category("Import")
	public String getInsertAudioDeviceShortcut();
	
	@Key("insertSubArraySetup.shortcut")
	@DefaultValue("ALT + U")
    @Order(5)
    @Category("Import")
	public String getInsertSubArraySetupShortcut();
	
		
    @Key(CUSTOM_LIGHT_THEME)
    @DefaultValue("")
    public String customLightTheme();
    
    /**
     * Parsed as double with default 0.5; nothing here keeps it within any range.
     */
    @Key(FILTER_EQ_DIVIDER_POSITION)
    @DefaultValue("0.5")
    public double filterEqDividerPosition();
    
    @Key(INPUT_EQ_BANDWIDTH_IN_Q)
    @DefaultValue("false")
    public boolean inputEqBandwidthInQ();
    
    /**
     * Every D3UserConfig instance returns the same property object, because interface fields are
     * implicitly static; a listener added here sees changes made through any instance.
     */
    default BooleanProperty batchUpdateModeProperty()
    {
    	return batchUpdateMode;
    }
    
    default boolean isBatchUpdateMode()
    {
    	return batchUpdateMode.get();
    }
    
    default void setBatchUpdateMode(boolean flag)
    {
    	batchUpdateMode.set(flag);
    }
    
    /**
     * Sets the flag true before the first change and back to false after the last, so observers of
     * batchUpdateModeProperty see one true-then-false pair per call, even for an empty list. Each
     * pair's first and second values go to setProperty in list order.
     */
    default void setProperties(List<Pair<String, String>> configChanges)
    {
    	setBatchUpdateMode(true);
    	for (Pair<String, String> configChange : configChanges) {
			setProperty(configChange.getValue1(), configChange.getValue2());
		}
    	setBatchUpdateMode(false);
    }
}
