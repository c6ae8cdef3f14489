/*
 * Holds shared string constants used as names for project data, grouped by comment into header,
 * venue, sound system, symmetry, coverage and microphone sections. Every member is a public static
 * final String, so the class serves only as a namespace. Code that uses a constant works with its
 * value, not its Java name, and several values differ from their names, such as SPEAKER_GROUPS,
 * SUB_PATTERN and MIC_STYLE_COLOR.
 */
package com.evberen.d3.core.persistence.formats;

public final class PropNames {

	// id and name
	public static final String ID   = "id";
	public static final String NAME = "name";

	// header section
	public static final String HEADER_SECTION = "header";

	// header prop names
	public static final String FILE_VERSION  = "file-version";
	/**
	 * Header values are hyphenated, unlike the camelCase values in the speaker block further down,
	 * so a new key should follow the style of its own section.
	 */
	public static final String CREATION_DATE = "creation-date";

	////////////////////////////////////////////////////////////////////////////////////////////////
	// venue section
	public static final String VENUE_SECTION = "venue";

	// shell
	public static final String VENUE_SHELL   = "shell";
	public static final String LAYERS        = "layers";
	public static final String AIR_TEMPERATURE = "airTemperature";
	public static final String AIR_HUMIDITY    = "airHumidity";
	/**
	 * ROOT_GROUP has the value root, not root-group, which matters when searching data for this
	 * key.
	 */
	public static final String ROOT_GROUP    = "root";
	public static final String CHILDREN      = "children";
	public static final String HOLES         = "holes";

	// additional data
	public static final String ADDITIONAL_DATA_SECTION = "additional";

	////////////////////////////////////////////////////////////////////////////////////////////////
	// sound system
	public static final String SOUND_SYSTEM_SECTION = "soundsystem";

	public static final String TYPE = "type";

	////////////////////////////////////////////////////////////////////////////////////////////////

	public static final String SPEAKERS						= "speakers";
	public static final String LIBRARY_ID					= "libraryId";

	public static final String SPEAKER_FLAGS				= "speakerFlags";
	public static final String DEPLOYMENT_ID				= "deploymentId";
	public static final String LIMIT_ID						= "limitId";

	public static final String TILT							= "tilt";
	public static final String SPLAY_ROLLOFF				= "splayRolloff";
	public static final String SPLAY_LOCKED					= "splayLocked";
	/**
	 * The value spells out snappedToNearestPickPoint, which is longer than the constant name.
	 */
	public static final String SNAPPED_TO_PICKPOINT			= "snappedToNearestPickPoint";
	public static final String TURN							= "turn";
	public static final String POSITION						= "position";
	
	public static final String INPUT_GAIN					= "inputGain";
	public static final String INPUT_DELAY					= "inputDelay";
	public static final String INPUT_INVERTED				= "inputInverted";

	public static final String MAT_FILE						= "matFile";
	public static final String MAT_FILE_INDEX				= "matFileIndex";

	public static final String SLICE_MODEL					= "sliceModel";
	/**
	 * ProjectV1ToV11Translator looks up elements by this exact value and removes them from v1
	 * files, so changing the value changes which elements that migration deletes.
	 */
	public static final String SLICE_SNAPSHOTS				= "sliceSnapshots";
	public static final String FACES						= "faces";

	public static final String CONNECTIBLES					= "connectibles";

	public static final String CABINETS					= "cabinets";
	public static final String BOX_TYPE_ID				= "boxTypeId";
	public static final String TILT_ANGLE				= "tiltAngle";
	public static final String INPUT_CONFIG_ID			= "inputConfigId";
	public static final String TF_MATRIX				= "tfMatrix";

	public static final String INPUTSETTINGS	   = "inputsettings";
	public static final String SPECTRUM_TYPE	   = "spectrumType";
	/**
	 * SPEAKER_GROUPS has the shorter value groups.
	 */
	public static final String SPEAKER_GROUPS   = "groups";
	public static final String DELAY			= "delay";

	public static final String SUBS			= "subs";
	/**
	 * SUB_PATTERN has the value pattern, not subPattern.
	 */
	public static final String SUB_PATTERN	= "pattern";

	public static final String KERNEL_ITEMS = "kernalItems"; // wrong spelling kept for compatibility

	////////////////////////////////////////////////////////////////////////////////////////////////
	// SYMMETRY PLANES SECTION
	public static final String SYMMETRY_PLANES_SECTION		= "symmetry";

	// Container elements
	public static final String SYMMETRY_PLANES 				= "symmetry-planes";
	/**
	 * The symmetry container values use the same hyphenated style as the header values.
	 */
	public static final String SYMMETRY_GROUPS 				= "symmetry-groups";

	// Symmetry Plane attributes and elements
	public static final String SYMMETRY_PLANE_ID 			= "symmetry-plane-id";

	// Symmetry Group elements
	public static final String SPEAKER_IDS					= "speaker-ids";

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Coverage section
	public static final String COVERAGE_SECTION= "coverage";
	public static final String UNIFORM_HEIGHT = "uniform-height";
	public static final String UNIFORM_HEIGHT_TYPE = "uniform-height-type";
	public static final String CUSTOM_HEIGHT = "custom-height";
	/**
	 * Coverage values are hyphenated too, while the microphone values below go back to camelCase
	 * or single words.
	 */
	public static final String AUDIENCE_HEIGHTS = "audience-heights";

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Microphones section
	public static final String MICROPHONES_SECTION = "microphones";
	public static final String MIC_SPL_VENUE_FACE = "venueFace";
	public static final String MIC_ON = "on";
	public static final String MIC_RELATIVE_MODE = "relativeMode";
	/**
	 * Microphone coordinates use the single-letter values x, y and z.
	 */
	public static final String MIC_POS_X = "x";
	public static final String MIC_POS_Y = "y";
	public static final String MIC_POS_Z = "z";
	/**
	 * The value is spelled colour while the constant name says COLOR, so code must use the
	 * constant or that exact value.
	 */
	public static final String MIC_STYLE_COLOR = "colour";
	public static final String MIC_STYLE_STROKEWIDTH = "strokewidth";

}
