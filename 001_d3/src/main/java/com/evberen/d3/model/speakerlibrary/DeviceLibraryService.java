/*
 * Exposes the injected speaker library as lookups for the model. It lists and sorts system ids,
 * answers type questions from system headers, and resolves frames, connectors, angles, box limits,
 * input configurations, sources, setups and geometry for a system. Most methods fetch a block or
 * header from the library and search its lists by internal name, then return the first match,
 * null, an empty list or an IllegalArgumentException, depending on the method. Angle lookups share
 * one path: connectorFor picks the connector, mirrored under STACK, then anglesFor picks the stack
 * or flown set, and the index-based methods read that list. A bundled properties resource is read
 * lazily once into two fields that back the D2 id fallback and the D2 array filter.
 */
package com.evberen.d3.model.speakerlibrary;

import static java.lang.Math.abs;

import com.google.inject.Injector;
import com.evberen.common.model.filters.base.FilterSet;
import com.evberen.common.model.spl.FreqVector;
import com.evberen.common.speaker.library.ISpeakerLibrary;
import com.evberen.common.speaker.library.ISpeakerLibrary.BalloonFormat;
import com.evberen.common.speaker.library.matlab.BalloonData;
import com.evberen.common.speaker.library.services.filter.FilterConversionService;
import com.evberen.common.speaker.library.xsd.filter.FilterContainer;
import com.evberen.common.speaker.library.xsd.speaker.AccConnBlockType;
import com.evberen.common.speaker.library.xsd.speaker.AccConnectorType;
import com.evberen.common.speaker.library.xsd.speaker.AccPivotsType;
import com.evberen.common.speaker.library.xsd.speaker.AnglesType;
import com.evberen.common.speaker.library.xsd.speaker.AnglesType.Angle;
import com.evberen.common.speaker.library.xsd.speaker.BoxConfigurationsType;
import com.evberen.common.speaker.library.xsd.speaker.BoxConfigurationsType.BoxConfiguration;
import com.evberen.common.speaker.library.xsd.speaker.BoxLimitsType;
import com.evberen.common.speaker.library.xsd.speaker.BoxType;
import com.evberen.common.speaker.library.xsd.speaker.ConBlockType;
import com.evberen.common.speaker.library.xsd.speaker.ConnectorType;
import com.evberen.common.speaker.library.xsd.speaker.DeployBlockType;
import com.evberen.common.speaker.library.xsd.speaker.DeploymentType;
import com.evberen.common.speaker.library.xsd.speaker.FrameBlockType;
import com.evberen.common.speaker.library.xsd.speaker.FrameDeploymentsType.Deployment;
import com.evberen.common.speaker.library.xsd.speaker.FrameType;
import com.evberen.common.speaker.library.xsd.speaker.FrameTypeEnum;
import com.evberen.common.speaker.library.xsd.speaker.Geometry;
import com.evberen.common.speaker.library.xsd.speaker.InputConfigurationsType.InputConfiguration;
import com.evberen.common.speaker.library.xsd.speaker.LiftPointsType;
import com.evberen.common.speaker.library.xsd.speaker.LimBlockType;
import com.evberen.common.speaker.library.xsd.speaker.LimitType;
import com.evberen.common.speaker.library.xsd.speaker.PinPointsType.PinPoint;
import com.evberen.common.speaker.library.xsd.speaker.SetupBoxesType;
import com.evberen.common.speaker.library.xsd.speaker.SetupFramesType;
import com.evberen.common.speaker.library.xsd.speaker.SetupType;
import com.evberen.common.speaker.library.xsd.speaker.SourceBlockType;
import com.evberen.common.speaker.library.xsd.speaker.SourceDefinitionType;
import com.evberen.common.speaker.library.xsd.speaker.SourcesType.Source;
import com.evberen.common.speaker.library.xsd.speaker.SystemHeaderType;
import com.evberen.common.speaker.library.xsd.speaker.Vector3Type;
import com.evberen.common.utils.Pair;
import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.project.soundsystem.base.Connectable;
import com.evberen.d3.model.project.soundsystem.deployment.Support;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractSpeaker;
import com.evberen.d3.model.project.soundsystem.mechanics.base.AbstractMechanicalPart;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceLibraryService {

	/**
	 * Absolute tolerance used by indexOfAngle, in the same units as the library's real angles. The
	 * difference must be strictly below it, so 10.0000005 matches a declared 10.0 but 10.00001
	 * does not.
	 */
	private static final double ANGLE_MATCH_TOLERANCE = 0.000001;
	private static final Logger LOGGER = LoggerFactory.getLogger(DeviceLibraryService.class);
	/**
	 * These three codes are compared with the name() of the system header's system type enum in
	 * getSpeakerType, so they must spell those enum constant names exactly.
	 */
	public static final String TYPE_ARRAY = "LA";
	public static final String TYPE_CLUSTER = "CL";
	public static final String TYPE_SINGLE_SPEAKER = "LS";
	
	/**
	 * Compared case-sensitively with the header's free-text type by isSubDeviceType; a header
	 * typed "sub" would not count.
	 */
	public static final String DEVICE_TYPE_SUB = "Sub";
	public static final String DEVICE_TYPE_POINT_SOURCE = "Point Source";
	
	/**
	 * Upper box count used only when neither the chosen frame nor the deployment limit declares an
	 * entry for the box type.
	 */
	public static final int MAX_NUMBER_OF_BOXES = 24;
	/**
	 * Returned by getMinNumberOfBoxes for every speaker, deployment and box type.
	 */
	public static final int MIN_NUMBER_OF_BOXES = 1;
	/**
	 * Default box count used only when neither the frame nor the deployment limit declares one for
	 * the box type.
	 */
	public static final int DEFAULT_NUMBER_OF_BOXES = 1;
	/** sentinel D2 box type id: no D2 box type is assigned. */
	public static final int D2_ARRAY_TYPE_UNSET = 0;
	/** Bundled D2 box type id → library speaker id fallback mapping. Used when no library system header declares
	 *  the requested D2 box type; see {@link #getD2ArrayTypeFallbackMap()}. */
	private static final String D2_ARRAY_TYPES_RESOURCE = "d2-array-types.properties";
	/** Reserved key of the fallback file listing the library id prefixes that are "not available in D2" -
	 *  post-D2 products. Never maps to a box type id. */
	private static final String NOT_AVAILABLE_IN_D2_KEY = "not-available-in-d2";
	
	/**
	 * Set by field injection after construction. Every method that reads the library would throw
	 * NullPointerException on an instance built with the bare constructor and never injected.
	 */
	@Inject
	private ISpeakerLibrary library;
	/** Lazily loaded {@link #D2_ARRAY_TYPES_RESOURCE} mapping - never mutated after loading. */
	private Map<Integer, String> d2ArrayTypeFallbackMap;
	/** Lazily loaded {@link #D2_ARRAY_TYPES_RESOURCE} list of library id prefixes that are post-D2 products, excluded from
	 *  the D2 array choice - see {@link #getD2SelectableArrayIds()}. */
	private List<String> notAvailableInD2Prefixes;
	/**
	 * Used on demand to obtain FilterConversionService and BundledInputVoicingSource at each call,
	 * rather than holding them as fields.
	 */
	@Inject
	private Injector injector;
	
	/**
	 * Takes no dependencies; library and injector arrive through field injection once the injector
	 * creates the instance.
	 */
	public DeviceLibraryService() {
		super();
	}
	
	public FreqVector getFreqVector() {
		return library.getFreqVector();
	}
	
	/**
	 * The default order is ascending driver size from each system header (see
	 * LfDriverSizeComparator). Because List.sort is stable, ids with equal driver size keep the
	 * order in which the library listed them.
	 */
	public List<String> getAllLibraryIds() {
		Comparator<? super String> comparator = getDefaultLibraryIdSortComparator();
		return getAllLibraryIds(comparator);
	}
	
	public List<String> getAllLibraryIds(Comparator<? super String> comparator) {
		// The list returned by getSystemIDs is sorted in place and handed back. The comparator
		// looks up a system header for every id it compares, so each listed id must have one.
		List<String> allSystemIDs = library.getSystemIDs();
		allSystemIDs.sort(comparator);
		return allSystemIDs;
	}
	
	public List<String> getAllArrayIds() {
		Comparator<? super String> comparator = getDefaultLibraryIdSortComparator();
		return getAllArrayIds(comparator);
	}

	public List<String> getAllArrayIds(Comparator<? super String> comparator) {
		// A fresh list is collected from the stream, so the sort below does not reorder the
		// library's own list. Each id costs one header lookup for the type test plus more during
		// sorting.
		List<String> allArrayIds = library.getSystemIDs()
			.stream()
				.filter(id -> isArrayType(id))
				.collect(Collectors.toList());
		allArrayIds.sort(comparator);
		return allArrayIds;
	}
	
	public List<String> getAllSubIds() {
		Comparator<? super String> comparator = getDefaultLibraryIdSortComparator();	
		return getAllSubIds(comparator);
	}

	public List<String> getAllSubIds(Comparator<? super String> comparator) {
		// Same shape as getAllArrayIds, but it keeps ids whose header type equals DEVICE_TYPE_SUB
		// exactly.
		List<String> allSubIds = library.getSystemIDs()
			.stream()
				.filter(id -> isSubDeviceType(id))
				.collect(Collectors.toList());
		allSubIds.sort(comparator);
		return allSubIds;
	}
	
	/**
	 * Builds and sorts the complete id list on every call before a linear contains, so its cost
	 * grows with the library size. findD2LibraryIdMap calls it once per fallback hit.
	 */
	public boolean isValidSpeakerId(String speakerId) {
		List<String> allLibraryIds = getAllLibraryIds();
		return allLibraryIds.contains(speakerId);
	}
	
	/**
	 * Builds a D2 box type id → library speaker id map from the D2 array type of every library system header -
	 * the inverse of {@link SystemHeaderType#getD2ArrayType()}.
	 * Libraries without a D2 array type are not represented.
	 *
	 * @return map of D2 box type id to library speaker id
	 */
	public Map<Integer, String> getD2LibraryIdMap() {
		// If two headers declare the same D2 array type, put overwrites, so the id that sorts
		// later by driver size wins. For example, with A (size 8) and B (size 12) both declaring
		// 5, the map holds 5→B.
		Map<Integer, String> result = new HashMap<>();
		List<String> libraryIds = getAllLibraryIds();
		for (String libraryId : libraryIds) {
			SystemHeaderType header = library.getSystemHeader(libraryId);
			if (header.getD2ArrayType() != null) {
				result.put(header.getD2ArrayType().intValue(), libraryId);
			}
		}
		return result;
	}
	
	/**
	 * Finds the library speaker id for a D2 box type id.
	 * Library system headers are consulted first; if none declares the id, the bundled
	 * {@link #D2_ARRAY_TYPES_RESOURCE} fallback mapping is consulted and validated against the loaded library.
	 *
	 * @param d2BoxTypeId the D2 box type id
	 * @return the library speaker id, or null if neither a library nor the fallback mapping knows the id
	 */
	public String findD2LibraryIdMap(int d2BoxTypeId) {
		// The sentinel 0 short-circuits before any header is read, so it never resolves even if a
		// header or the fallback file declares 0.
		if (d2BoxTypeId == D2_ARRAY_TYPE_UNSET) {
			return null;
		}
		// Headers are scanned in driver-size order and the first match returns. With duplicates
		// this yields the smallest-driver id, the reverse of the map built by getD2LibraryIdMap.
		List<String> libraryIds = getAllLibraryIds();
		for (String libraryId : libraryIds) {
			SystemHeaderType header = library.getSystemHeader(libraryId);
			if (header.getD2ArrayType() != null && header.getD2ArrayType().intValue() == d2BoxTypeId) {
				return libraryId;
			}
		}
		// Reached only when no header declares the id. This call triggers the one-time load of the
		// bundled resource if it has not happened yet.
		String mappedLibraryId = getD2ArrayTypeFallbackMap().get(d2BoxTypeId);
		if (mappedLibraryId == null) {
			return null;
		}
		// A fallback entry is honoured only if the id is a current library system id; otherwise
		// the entry is reported and the caller gets null, exactly as for an unknown box type.
		if (!isValidSpeakerId(mappedLibraryId)) {
			LOGGER.warn("D2 box type {} maps to library ID '{}' in {}, but no such speaker exists in the library",
					d2BoxTypeId, mappedLibraryId, D2_ARRAY_TYPES_RESOURCE);
			return null;
		}
		return mappedLibraryId;
	}

	/**
	 * The library arrays selectable for D2: all array ids minus those starting with a "not available in D2"
	 * prefix listed in {@value #D2_ARRAY_TYPES_RESOURCE}. See {@link #getNotAvailableInD2Prefixes()}.
	 *
	 * @return the selectable D2 array ids, sorted per {@link #getDefaultLibraryIdSortComparator()}
	 */
	public List<String> getD2SelectableArrayIds() {
		// Each array id is kept unless it starts with any listed prefix, matched case-sensitively.
		// A prefix "Foo1" therefore also drops "Foo12". An empty prefix list keeps every array id,
		// still in driver-size order.
		List<String> excludedPrefixes = getNotAvailableInD2Prefixes();
		return getAllArrayIds()
				.stream()
					.filter(libraryId -> excludedPrefixes.stream().noneMatch(libraryId::startsWith))
					.collect(Collectors.toList());
	}

	/** @return the numeric box type id mapping of the bundled fallback file, loaded on first use */
	private Map<Integer, String> getD2ArrayTypeFallbackMap() {
		// Ensures the single load has run; the returned map is the shared field, never null after
		// loadD2ArrayTypes.
		loadD2ArrayTypes();
		return d2ArrayTypeFallbackMap;
	}

	private List<String> getNotAvailableInD2Prefixes() {
		// Shares the lazy load with the fallback map, so whichever accessor runs first fills both
		// fields.
		loadD2ArrayTypes();
		return notAvailableInD2Prefixes;
	}

	/** Loads {@value #D2_ARRAY_TYPES_RESOURCE} once and fills both the box type fallback map and the
	 *  "not available in D2" prefix list (comma separated under {@value #NOT_AVAILABLE_IN_D2_KEY}). */
	private void loadD2ArrayTypes() {
		// A non-null map means the load already ran. A missing resource or a read error still
		// stores empty collections below, so a failed load is not retried.
		if (d2ArrayTypeFallbackMap != null) {
			return;
		}
		Map<Integer, String> mappings = new HashMap<>();
		List<String> excludedPrefixes = new ArrayList<>();
		// Without a leading slash the resource name resolves relative to this class's package.
		// try-with-resources closes the stream whether or not loading succeeds.
		try (InputStream stream = DeviceLibraryService.class.getResourceAsStream(D2_ARRAY_TYPES_RESOURCE)) {
			if (stream == null) {
				LOGGER.warn("D2 array type mapping {} not found - D2 imports will always ask for the array type",
						D2_ARRAY_TYPES_RESOURCE);
			} else {
				Properties properties = new Properties();
				properties.load(stream);
				// Every key is either the reserved exclusion key or a box type id. Keys and values
				// are trimmed, so "  12 = Foo " maps 12 to "Foo". For a key repeated in the file,
				// Properties keeps the last value.
				for (String key : properties.stringPropertyNames()) {
					String value = properties.getProperty(key).trim();
					if (NOT_AVAILABLE_IN_D2_KEY.equals(key.trim())) {
						// The value is split on commas, each piece trimmed and blanks dropped. For
						// example, "Foo, ,Bar" yields [Foo, Bar].
						Arrays.stream(value.split(","))
								.map(String::trim)
								.filter(prefix -> !prefix.isEmpty())
								.forEach(excludedPrefixes::add);
						// Skips numeric parsing; the reserved key would otherwise fail
						// Integer.valueOf and be logged as a bad box type.
						continue;
					}
					try {
						// Integer.valueOf accepts a sign, so "-3" would be stored; text such as
						// "abc" or "1.5" lands in the catch and is skipped with a warning.
						mappings.put(Integer.valueOf(key.trim()), value);
					} catch (NumberFormatException e) {
						LOGGER.warn("Ignoring non-numeric D2 box type '{}' in {}", key, D2_ARRAY_TYPES_RESOURCE);
					}
				}
				LOGGER.info("Loaded {} D2 box type mapping(s) from {}, excluding array(s) {} as post-D2 products",
						mappings.size(), D2_ARRAY_TYPES_RESOURCE, excludedPrefixes);
			}
		} catch (IOException e) {
			// properties.load runs before the loop, so a read failure there normally leaves both
			// collections empty; they are still stored below.
			LOGGER.warn("Cannot read D2 array type mapping {}", D2_ARRAY_TYPES_RESOURCE, e);
		}
		// The prefix list is assigned before the map because the map's non-null state is what
		// marks the load as done.
		notAvailableInD2Prefixes = excludedPrefixes;
		d2ArrayTypeFallbackMap = mappings;
	}

	public String getFormatVersion(String speakerId) {
		return library.getFileHeader(speakerId).getFormatVersion();
	}
	
	/**
	 * Each of these three tests fetches the system header afresh and compares the enum name with a
	 * TYPE_ constant; an id without a header cannot be tested.
	 */
	public boolean isArrayType(String speakerId) {
		return getSpeakerType(speakerId).equals(TYPE_ARRAY);
	}
	
	public boolean isClusterType(String speakerId) {
		return getSpeakerType(speakerId).equals(TYPE_CLUSTER);
	}
	
	public boolean isLoudspeakerType(String speakerId) {
		return getSpeakerType(speakerId).equals(TYPE_SINGLE_SPEAKER);
	}

	/**
	 * Compares the header's free-text type, not the system type enum used by the other is...Type
	 * methods.
	 */
	public boolean isSubDeviceType(String speakerId) {
		return getDeviceType(speakerId).equals(DEVICE_TYPE_SUB);
	}
	
	public String getSpeakerType(String speakerId) {
		SystemHeaderType systemHeader = library.getSystemHeader(speakerId);		
		// Returns the enum constant name, which is what the TYPE_ constants above must equal.
		return systemHeader.getSystemType().name();
	}
	
	public List<String> getBoxIds(String speakerId) {
		return library.getAllBoxIDs(speakerId);
	}
	
	public List<String> getConnectorIds(String speakerId) {
		return library.getConnectorIDs(speakerId);
	}

	public String getDeviceDisplayName(String libraryId) {
		SystemHeaderType systemHeader = library.getSystemHeader(libraryId);
		return systemHeader.getDisplaySystemName();
	}
	
	public String getDeviceDescription(String libraryId) {
		SystemHeaderType systemHeader = library.getSystemHeader(libraryId);
		return systemHeader.getDescription();
	}
	
	public String getDeviceProductSeries(String libraryId) {
		SystemHeaderType systemHeader = library.getSystemHeader(libraryId);
		return systemHeader.getProdSeries();
	}

	public String getDeviceSector(String libraryId) {
		SystemHeaderType systemHeader = library.getSystemHeader(libraryId);
		return systemHeader.getSector();
	}
	
	public String getDeviceType(String libraryId) {
		SystemHeaderType systemHeader = library.getSystemHeader(libraryId);
		return systemHeader.getType();
	}
	
	public List<String> getAvailableDeployments(String speakerId) {
		DeployBlockType deploymentBlock = library.getDeploymentBlock(speakerId);
		// With no deployment block the empty list is returned; otherwise internal names come back
		// in the order the block declares them.
		List<String> result = new ArrayList<>();
		if (deploymentBlock != null) {
			result = new ArrayList<>();
			for (DeploymentType deployment : deploymentBlock.getDeployments().getDeployment()) {
				result.add(deployment.getInternalName());
			}	
		} 
		return result;
	}

	public boolean hasFrame(String speakerId, String frameId) {
		return library.hasFrame(speakerId, frameId);
	}
	
	/**
	 * Keeps frames that the deployment lists and that a connector links to the box type, then
	 * drops TRANSITION frames. A frame linked by several connectors appears once per match.
	 */
	public List<String> getExternalFrames(String speakerId, String deployId, String boxTypeId) {
		List<FrameType> deploymentFrames = findFramesByDeployment(speakerId, deployId);
		List<FrameType> compatibleList = findCompatibleFrames(speakerId, boxTypeId); 
		// Intersection keeps the order and FrameType objects of the connector-based list.
		List<FrameType> compatibles = findIntersectFrames(deploymentFrames, compatibleList);
		List<String> result = new ArrayList<>();
		for (FrameType frame : compatibles) {
			if (frame.getType() != FrameTypeEnum.TRANSITION) {
				result.add(frame.getInternalName());
			}
		}
		return result;
	}
	
	/**
	 * Transition frames must suit the deployment and connect to both box types. For example, a
	 * frame listed for "flown" that links to box A and box B is returned for (A, B) only if its
	 * type is TRANSITION.
	 */
	public List<String> getTransitionFrames(String speakerId, String deployId, String boxTypeId1, String boxTypeId2) {
		List<FrameType> deploymentFrames = findFramesByDeployment(speakerId, deployId);
		List<FrameType> compatibleList1 = findCompatibleFrames(speakerId, boxTypeId1);
		List<FrameType> compatibleList2 = findCompatibleFrames(speakerId, boxTypeId2);
		List<FrameType> compatible = findIntersectFrames(deploymentFrames, compatibleList1);
		// Chaining two intersections narrows by deployment, then box one, then box two. A frame
		// repeated in an earlier result can be repeated in the final one.
		List<FrameType> finalCompatibles = findIntersectFrames(compatible, compatibleList2);
		List<String> result = new ArrayList<>();
		for (FrameType frame : finalCompatibles) {
			if (frame.getType() == FrameTypeEnum.TRANSITION) {
				result.add(frame.getInternalName());
			}
		}
		return result;
	}

	/**
	 * Matches by internal name, not by identity. The result holds frames2's objects in frames2's
	 * order, one entry per matching pair, so a name present twice in frames1 doubles that frame.
	 */
	private List<FrameType> findIntersectFrames(List<FrameType> frames1, List<FrameType> frames2) {
		List<FrameType> result = new ArrayList<>();
		for (FrameType frame :  frames2) {
			for (FrameType deploymentFrame : frames1) {
				if (frame.getInternalName().equals(deploymentFrame.getInternalName())) {
					result.add(frame);
				}
			}			
		}
		return result;
	}

	@Deprecated
	/** @deprecated always returns the origin. */
	public Point getReferencePoint(String speakerId, Connectable connectable) {
		return new Point(0d, 0d, 0d);
	}

	//Geometry of top- and bottom "next"-pivot points are expected to be in array coordinates in the library.
	public Point getTopPivot(String systemId, Connectable connectable) {
		// For a speaker, its library id serves as the box type id within the system. The pivot
		// comes from the box configuration that its input configuration names.
		if (connectable instanceof AbstractSpeaker speaker) {
			String boxTypeId = speaker.getLibraryId();
			String inputConfigId = speaker.getInputConfigId();
			InputConfiguration inputConfig = library.getInputConfiguration(systemId, boxTypeId, inputConfigId);
			BoxConfigurationsType.BoxConfiguration boxConfig = library.getBoxConfig(systemId, boxTypeId, inputConfig.getBoxConfiguration());
			// Top pivot is the box configuration's this-pivot; getBottomPivot reads the next-pivot
			// of the same configuration.
			return LibraryUtils.convert2Point(boxConfig.getThisPivot());
		} else if (connectable instanceof AbstractMechanicalPart mechanicalPart) {
			String frameId = mechanicalPart.getLibraryId();
			FrameType frame = library.findFrame(systemId, frameId);
			// Frames carry their own this-pivot; no input configuration is involved for mechanical
			// parts.
			return LibraryUtils.convert2Point(frame.getThisPivot());
		} else {
			// Any connectable that is neither a speaker nor a mechanical part is rejected rather
			// than given a default pivot.
			throw new IllegalArgumentException("No top pivot found for setup " + systemId + " and connectable " + connectable.getLibraryId());
		}
	}

	//Geometry of top- and bottom "next"-pivot points are expected to be in array coordinates in the library.
	public Point getBottomPivot(String systemId, Connectable connectable) {
		// Same resolution path as getTopPivot; only the pivot read at the end differs.
		if (connectable instanceof AbstractSpeaker speaker) {
			String boxTypeId = speaker.getLibraryId();
			String inputConfigId = speaker.getInputConfigId();
			InputConfiguration inputConfig = library.getInputConfiguration(systemId, boxTypeId, inputConfigId);
			BoxConfigurationsType.BoxConfiguration boxConfig = library.getBoxConfig(systemId, boxTypeId, inputConfig.getBoxConfiguration());
			return LibraryUtils.convert2Point(boxConfig.getNextPivot());
		} else if (connectable instanceof AbstractMechanicalPart mechanicalPart) {
			String frameId = mechanicalPart.getLibraryId();
			FrameType frame = library.findFrame(systemId, frameId);
			// A frame's bottom pivot is its next-pivot, the point where the next element attaches
			// below.
			return LibraryUtils.convert2Point(frame.getNextPivot());
		} else {
			throw new IllegalArgumentException("No bottom pivot found for setup " + systemId + " and connectable " + connectable.getLibraryId());
		}
	}

	public Point getAccPivot(String speakerId, String entityId, int index) {
		// Returns null at each missing level (box type, configurations, pivots, index, position)
		// instead of throwing, so callers must handle null.
		BoxType boxType = library.findBoxType(speakerId, entityId);

		if (boxType == null) {
			return null;
		}

		if (boxType.getBoxConfigurations() == null || boxType.getBoxConfigurations().getBoxConfiguration().isEmpty()) {
			return null;
		}

		// Only the first box configuration is consulted
		BoxConfigurationsType.BoxConfiguration boxConfig = boxType.getBoxConfigurations().getBoxConfiguration().get(0);

		if (boxConfig.getAccPivots() == null || boxConfig.getAccPivots().getAccPivot().isEmpty()) {
			return null;
		}

		// An index equal to or above the pivot count yields null. For example, with two declared
		// pivots, indices 0 and 1 resolve and 2 gives null.
		if (index >= boxConfig.getAccPivots().getAccPivot().size()) {
			return null;
		}

		AccPivotsType.AccPivot accPivot = boxConfig.getAccPivots().getAccPivot().get(index);

		if (accPivot.getPosition() != null) {
			return LibraryUtils.convert2Point(accPivot.getPosition());
		}

		return null;
	}

	public int getMinNumberOfBoxes(String speakerId, String deployId, String boxTypeId) {
		// Returns the constant regardless of the arguments.
		return  MIN_NUMBER_OF_BOXES;
	}
	
	public int getMaxNumberOfBoxes(String systemId, String limitId, String boxId) {
		return getMaxNumberOfBoxes(systemId, limitId, boxId, null);
	}
	
	public int getMaxNumberOfBoxes(String systemId, String limitId, String boxId, String frameId) {
    	// Precedence is frame box limit, then deployment limit, then MAX_NUMBER_OF_BOXES. For
    	// example, a frame capping at 8 where the limit says 6 returns 8 and logs a warning.
    	BoxLimitsType.BoxType frameBoxLimit = findFrameBoxLimit(systemId, frameId, boxId);
    	if (frameBoxLimit != null) {
    		int frameMax = frameBoxLimit.getMaxNumber().intValue();
    		warnIfFrameWidensLimit(systemId, limitId, boxId, frameId, frameMax);
    		return frameMax;
    	}
    	// Only consulted when no frame is given, the frame is unknown, or the frame declares
    	// nothing for this box type.
    	LimitType.BoxTypes.BoxType limitBoxType = library.findLimitBoxType(systemId, limitId, boxId);
    	if (limitBoxType != null) {
    		return limitBoxType.getMaxNumber().intValue();
    	} else {
    		return MAX_NUMBER_OF_BOXES;
    	}
	}

	public int getDefaultNumberOfBoxes(String systemId, String limitId, String boxId) {
		return getDefaultNumberOfBoxes(systemId, limitId, boxId, null);
	}
	
	public int getDefaultNumberOfBoxes(String systemId, String limitId, String boxId, String frameId) {
    	// Same precedence as the maximum: frame entry, then deployment limit, then
    	// DEFAULT_NUMBER_OF_BOXES. No warning is logged here when a frame overrides the limit.
    	BoxLimitsType.BoxType frameBoxLimit = findFrameBoxLimit(systemId, frameId, boxId);
    	if (frameBoxLimit != null) {
    		return frameBoxLimit.getDefNumber().intValue();
    	}
    	LimitType.BoxTypes.BoxType limitBoxType = library.findLimitBoxType(systemId, limitId, boxId);
		if (limitBoxType != null) {
			return limitBoxType.getDefNumber().intValue();
		} else {
			return DEFAULT_NUMBER_OF_BOXES;
		}
	}

	/** @return the frame's box limit declaration for {@code boxId}, or null when the frame declares none */
	private BoxLimitsType.BoxType findFrameBoxLimit(String systemId, String frameId, String boxId) {
		// A null frameId is how the overloads without a frame ask for no frame. hasFrame is
		// checked first so findFrame is only called for ids the system knows.
		if (frameId == null || !library.hasFrame(systemId, frameId)) {
			return null;
		}
		BoxLimitsType boxLimits = library.findFrame(systemId, frameId).getBoxLimits();
		if (boxLimits == null) {
			return null;
		}
		// The first entry whose internal name equals boxId wins; a later duplicate entry for the
		// same box is ignored.
		for (BoxLimitsType.BoxType boxType : boxLimits.getBoxType()) {
			if (boxType.getInternalName().equals(boxId)) {
				return boxType;
			}
		}
		return null;
	}

	/** Logs a warning when the frame's cap exceeds the deployment limit's maximum; the frame's cap is still used. */
	private void warnIfFrameWidensLimit(String systemId, String limitId, String boxId, String frameId, int frameMax) {
		// Only reports; it does not clamp. A frame cap equal to or below the limit, or a missing
		// limit entry, logs nothing.
		LimitType.BoxTypes.BoxType limitBoxType = library.findLimitBoxType(systemId, limitId, boxId);
		if (limitBoxType != null && frameMax > limitBoxType.getMaxNumber().intValue()) {
			LOGGER.warn("Frame {} of {} caps {} at {}, above deployment limit {}'s {} - the frame wins",
					frameId, systemId, boxId, frameMax, limitId, limitBoxType.getMaxNumber());
		}
	}

	public ConnectorType findConnector(String speakerId, String upperBoxTypeId, String lowerBoxTypeId) {
		ConBlockType connectorBlock = library.getConnectorBlock(speakerId);
		// Matching is exact and order-sensitive. A connector declared with upper A and lower B
		// does not serve a request for upper B and lower A; with several matches, the first
		// declared wins.
		for (ConnectorType connector : connectorBlock.getConnectors().getConnector()) {
			boolean equalsUpper = connector.getUpper().equals(upperBoxTypeId);
			boolean equalsLower = connector.getLower().equals(lowerBoxTypeId);
			if (equalsUpper && equalsLower) {
				return connector;
			}
		}
		// Callers of the angle methods receive this exception when no connector joins the pair in
		// the requested orientation.
		throw new IllegalArgumentException(
			"No connector has been found for speaker type " + speakerId + ", upperBoxType " + upperBoxTypeId + " and lowerBoxType " + lowerBoxTypeId
		);
	}

	/**
	 * resolves the connector for a chain relation. in STACK mode the lookup is
	 * mirrored: the successor is taken as the upper box and the predecessor as
	 * the lower one.
	 */
	private ConnectorType connectorFor(String speakerId, Support deployment,
			String predecessor, String successor) {
		// Under STACK the chain runs upward, so the pair is swapped. For example, predecessor A
		// and successor B look up upper A/lower B when flown, but upper B/lower A when stacked.
		ConnectorType connector = (deployment == Support.STACK)
				? findConnector(speakerId, successor, predecessor)
				: findConnector(speakerId, predecessor, successor);
		LOGGER.trace("stackAngles: connectorFor({}, {}, pre='{}', suc='{}') -> connector upper='{}' lower='{}'",
				speakerId, deployment, predecessor, successor,
				connector.getUpper(), connector.getLower());
		return connector;
	}

	/**
	 * picks the angle set valid for the given deployment: the STACK set when the
	 * deployment is ground supported and the connector declares a non-empty one,
	 * otherwise the plain flown set.
	 */
	private AnglesType anglesFor(ConnectorType connector, Support deployment) {
		AnglesType stackAngles = connector.getStackAngles();
		// The stack set is chosen only when the deployment reports ground support and the
		// connector's stack list is non-empty. The mirroring in connectorFor, by contrast, checks
		// for Support.STACK alone.
		if (deployment.isGroundSupported() && stackAngles != null
				&& !stackAngles.getAngle().isEmpty()) {
			LOGGER.trace("stackAngles: anglesFor upper='{}' lower='{}' under {} -> STACK set ({} angle(s))",
					connector.getUpper(), connector.getLower(), deployment, stackAngles.getAngle().size());
			return stackAngles;
		}
		LOGGER.trace("stackAngles: anglesFor upper='{}' lower='{}' under {} -> FLOWN set ({} angle(s)); groundSupported={}, stackAngles={}",
				connector.getUpper(), connector.getLower(), deployment, connector.getAngles().getAngle().size(),
				deployment.isGroundSupported(),
				stackAngles == null ? "absent" : stackAngles.getAngle().size() + " angle(s)");
		// The flown set is the fallback for every other case, including ground-supported
		// deployments whose connector declares no stack angles.
		return connector.getAngles();
	}

	/**
	 * @return all selectable angles of a mechanical connection between two boxes
	 */
	public List<Angle> getAngles(String speakerId, Support deployment, String predecessor, String successor) {
		ConnectorType connector = connectorFor(speakerId, deployment, predecessor, successor);
		// Both steps go through the shared helpers, so every angle method below sees the same
		// connector and set for a given deployment.
		return anglesFor(connector, deployment).getAngle();
	}

	public double getDefaultAngle(String speakerId, Support deployment,
								  String predecessor, String successor) {
		// The first declared angle is the default. An empty set makes get(0) throw
		// IndexOutOfBoundsException.
		Angle angle = getAngles(speakerId, deployment, predecessor, successor).get(0);
		return angle.getReal().doubleValue();
	}

	public double getAngle(String speakerId, Support deployment, String predecessor, String successor, int pinPosition) {
		List<Angle> angles = getAngles(speakerId, deployment, predecessor, successor);
		// Pin positions are zero-based indexes into the selected set. With three declared angles,
		// 0 to 2 are valid and 3 throws with the angle count in the message.
		if (pinPosition < 0 || pinPosition >= angles.size()) {
			throw new IllegalArgumentException(String.format(
					"Pin position %d out of range for speaker '%s' connector '%s' -> '%s', which defines %d angle(s)",
					pinPosition, speakerId, predecessor, successor, angles.size()));
		}
		return angles.get(pinPosition).getReal().doubleValue();
	}

	/** @return the amount of selectable angles between two boxes */
	public int getAngleCount(String speakerId, Support deployment, String predecessor, String successor) {
		return getAngles(speakerId, deployment, predecessor, successor).size();
	}

	/** @return the index of the angle matching the given value within the tolerance, -1 when none matches */
	public int indexOfAngle(List<Angle> angles, double angle) {
		// Linear scan in declared order, and the first angle within tolerance wins. For example,
		// with [0, 2.5, 5] and 2.5000001 it returns 1; 2.6 returns -1.
		for (int i = 0; i < angles.size(); ++i) {
			if (abs(angles.get(i).getReal().doubleValue() - angle) < ANGLE_MATCH_TOLERANCE) {
				return i;
			}
		}
		return -1;
	}

	/** @return the pin position of the angle matching the given value, throwing when none matches */
	public int findPinPosition(String speakerId, Support deployment, String predecessor,
							   String successor, double angle) {
		List<Angle> angles = getAngles(speakerId, deployment, predecessor, successor);
		int pin = indexOfAngle(angles, angle);
		LOGGER.trace("stackAngles: findPinPosition({}, {}, '{}', '{}', {}) -> pin {}",
				speakerId, deployment, predecessor, successor, angle, pin);
		if (pin >= 0) {
			return pin;
		}
		// The declared reals are joined for the message, giving text such as "0.0, 2.5, 5.0"
		// inside the brackets.
		StringBuilder declared = new StringBuilder();
		for (int i = 0; i < angles.size(); ++i) {
			declared.append(i == 0 ? "" : ", ").append(angles.get(i).getReal().doubleValue());
		}
		throw new IllegalArgumentException(String.format(
				"No pin position for angle %s between '%s' and '%s' on system '%s'; declared angles are [%s]",
				angle, predecessor, successor, speakerId, declared));
	}

	/** @return the display string the library declares next to a real angle, null when the angle is unknown */
	/** findDisplayAngle for the STACK set when stack is true, the FLOWN set otherwise */
	public String findDisplayAngle(String speakerId, boolean stack, String predecessor, String successor, double angle) {
		// Maps the flag onto Support.STACK or Support.FLOWN, so the same mirroring and set choice
		// apply as for the Support overload.
		return findDisplayAngle(speakerId, stack ? Support.STACK : Support.FLOWN, predecessor, successor, angle);
	}

	public String findDisplayAngle(String speakerId, Support deployment, String predecessor,
								   String successor, double angle) {
		List<Angle> angles = getAngles(speakerId, deployment, predecessor, successor);
		int pin = indexOfAngle(angles, angle);
		// Display text is looked up by the same tolerant match; an angle outside the set returns
		// null rather than throwing.
		return pin >= 0 ? angles.get(pin).getDisplay() : null;
	}

	/**
	 * translates a real angle stored against the other angle set (flown vs. stack) into
	 * the currently selected set by matching its display string, not by position.
	 * null means the other set is missing or the angle has no counterpart in the
	 * selected set.
	 */
	public Double migrateAngleByDisplay(String speakerId, Support deployment, String predecessor,
										String successor, double angle) {
		// The connector and selected set come from the same helpers as getAngles, so the migration
		// target always matches what the angle list would offer.
		ConnectorType connector = connectorFor(speakerId, deployment, predecessor, successor);
		AnglesType selected = anglesFor(connector, deployment);
		// the set opposite to the selected one
		AnglesType sibling = (selected == connector.getAngles())
				? connector.getStackAngles() : connector.getAngles();
		// When the flown set is selected because no stack set exists, the sibling is that absent
		// or empty stack set and the method returns null.
		if (sibling == null || sibling.getAngle().isEmpty()) {
			return null;
		}
		// The stored angle must match one in the sibling set within tolerance; its display string,
		// not its pin position, is then carried across.
		int pin = indexOfAngle(sibling.getAngle(), angle);
		if (pin < 0) {
			return null;
		}
		String display = sibling.getAngle().get(pin).getDisplay();
		// The first angle in the selected set with an equal display wins. For example, flown 5.0
		// shown as "5" maps to a stack angle shown as "5" with real 4.8, giving 4.8.
		for (Angle candidate : selected.getAngle()) {
			if (candidate.getDisplay().equals(display)) {
				LOGGER.trace("stackAngles: migrateAngleByDisplay {} under {} '{}'->'{}' tilt={} display='{}' -> {}",
						speakerId, deployment, predecessor, successor, angle, display, candidate.getReal());
				return candidate.getReal().doubleValue();
			}
		}
		LOGGER.trace("stackAngles: migrateAngleByDisplay {} under {} '{}'->'{}' tilt={} display='{}' -> no counterpart",
				speakerId, deployment, predecessor, successor, angle, display);
		return null;
	}
	
	public AccConnectorType findAccConnector(String speakerId, String upperBoxTypeId, String lowerBoxTypeId) {
		return library.findAccConnector(speakerId, upperBoxTypeId, lowerBoxTypeId);
	}
	
	public Pair<double[][], int[][]> getMesh(String speakerId, Connectable connectable) {
		// getGeometry throws when no geometry file resolves. The pair holds the geometry's surface
		// vertex and element arrays as returned by the library.
		Geometry geometry = getGeometry(speakerId, connectable);
		if (geometry != null) {
			double[][] surfaceVerts = geometry.getSurfVert();
			int[][] surfaceElems = geometry.getSurfElem();
			return new Pair<double[][], int[][]>(surfaceVerts, surfaceElems);
		}
		return null;
	}

	public Pair<double[][], int[][]> getWireframe(String speakerId, Connectable connectable) {
		// Same lookup as getMesh but pairs the line vertex and line element arrays for edge
		// drawing.
		Geometry geometry = getGeometry(speakerId, connectable);
		if (geometry != null) {
			double[][] lineVerts = geometry.getLineVert();
			int[][] lineElems = geometry.getLineElem();
			return new Pair<double[][], int[][]>(lineVerts, lineElems);
		}
		return null;
	}

	public List<InputConfiguration> getAllInputConfigs(String speakerId, String boxTypeId) {
		BoxType boxType = library.findBoxType(speakerId, boxTypeId);
		// Returns the declared configurations in library order; the box type must exist and
		// declare input configurations.
		return boxType.getInputConfigurations().getInputConfiguration();
	}

	public InputConfiguration getInputConfig(String speakerId, String boxTypeId, String orientation, boolean cardioid) {
		// Unlike most lookups here, every missing level yields null instead of an exception.
		if (speakerId == null || boxTypeId == null) {
			return null;
		}
		BoxType boxType = library.findBoxType(speakerId, boxTypeId);
		if (boxType == null || boxType.getInputConfigurations() == null) {
			return null;
		}
		List<InputConfiguration> inputConfigs = boxType.getInputConfigurations().getInputConfiguration();
		if (inputConfigs == null || inputConfigs.isEmpty()) {
			return null;
		}
		// The first configuration that matches both orientation and cardioid flag wins. For
		// example, a request for "Vertical", non-cardioid matches a config with "vertical" and no
		// cardioid flag.
		for (InputConfiguration config : inputConfigs) {
			if (orientationMatches(config.getOrientation(), orientation) && cardioidMatches(config.isCardioid(), cardioid)) {
				return config;
			}
		}
		return null;
	}

	private boolean orientationMatches(String configOrientation, String targetOrientation) {
		// Null orientations match only each other, so a config without orientation is found only
		// by a null request.
		if (configOrientation == null && targetOrientation == null) {
			return true;
		}
		if (configOrientation == null || targetOrientation == null) {
			return false;
		}
		return configOrientation.equalsIgnoreCase(targetOrientation);
	}

	private boolean cardioidMatches(Boolean configCardioid, boolean targetCardioid) {
		// A missing cardioid flag counts as false, so such configs answer non-cardioid requests.
		boolean configValue = configCardioid != null ? configCardioid.booleanValue() : false;
		return configValue == targetCardioid;
	}

	public List<Source> getSourcesForBox(String speakerId, String boxTypeId) {
		BoxType boxType = library.findBoxType(speakerId, boxTypeId);
		// The sources come back in declared order; the box type must exist and declare a sources
		// block.
		return boxType.getSources().getSource();
	}

	public Point getSourcePosition(String speakerId, String boxTypeId, String sourceId) {
		// Position, rotation and max RMS volts share findSource. A missing source logs a warning
		// and returns null, or 0.0 for the voltage.
		Source source = findSource(speakerId, boxTypeId, sourceId);
		if (source != null) {
			com.evberen.common.speaker.library.xsd.speaker.Vector3Type positionData = source.getPosition();
			return LibraryUtils.convert2Point(positionData);
		}
		LOGGER.warn("No source found for speaker {}, box {} and source id {}!", speakerId, boxTypeId, sourceId);
		return null;
	}
	
	public double[] getSourceRotation(String speakerId, String boxTypeId, String sourceId) {
		Source source = findSource(speakerId, boxTypeId, sourceId);
		if (source != null) {
			com.evberen.common.speaker.library.xsd.speaker.Vector3Type rotationData = source.getRotation();
			// Rotation comes back as a raw double array, unlike getSetupBoxRotation, which wraps
			// rotations in a Point.
			return LibraryUtils.convert2DoubleArray(rotationData);
		}
		LOGGER.warn("No source found for speaker {}, box {} and source id {}!", speakerId, boxTypeId, sourceId);
		return null;
	}
	
	public double getMaxRmsVolts(String speakerId, String boxTypeId, String sourceId) {
		Source source = findSource(speakerId, boxTypeId, sourceId);
		if (source != null) {
			return source.getMaxRmsVolts().doubleValue();
		}
		LOGGER.warn("No source found for speaker {}, box {} and source id {}!", speakerId, boxTypeId, sourceId);
		return 0.0;
	}
	
	public double getPreAmpGain(String speakerId, String boxTypeId) {
		BoxType boxType = library.findBoxType(speakerId, boxTypeId);
		// A missing box type logs a warning and reports 0.0 dB, the same as a declared zero gain.
		if (boxType != null) {
			return boxType.getPreAmpGaindB().doubleValue();
		}
		LOGGER.warn("No boxType found for speaker {}, box {} !", speakerId, boxTypeId);
		return 0.0;
	}
	
	public double getPowerAmpGain(String speakerId, String boxTypeId) {
		BoxType boxType = library.findBoxType(speakerId, boxTypeId);
		if (boxType != null) {
			return boxType.getPowerAmpGaindB().doubleValue();
		}
		LOGGER.warn("No boxType found for speaker {}, box {} !", speakerId, boxTypeId);
		return 0.0;
	}

	public BalloonData getBalloonData(String libraryId, String definitionId, BalloonFormat format) {
		// definitionId names a source definition whose file names the balloon. An unknown
		// definition passes a null filename on to the library.
		String balloonFilename = getSourceBalloonFilename(libraryId, definitionId);
		return library.getBalloonData(libraryId, balloonFilename, format);
	}

	// Prefers the library's output filter container, converted to a filter set; otherwise the library's own filter set
	public FilterSet getFilterSet(String systemId, String filterSetId) {
		// A library that supplies an output filter container has it converted through
		// FilterConversionService; only without one is the library's own filter set returned.
		FilterContainer filterContainer = library.getOutputFilterContainer(systemId);
		FilterSet result;
		if (filterContainer != null) {
			FilterConversionService convService = injector.getInstance(FilterConversionService.class);
			result = convService.convertToLineaFilterSet(filterContainer, filterSetId);
		} else {
			result = library.getFilterSet(systemId, filterSetId);
		}
		return result;
	}

	/**
	 * the input voicing filter set for a given library speaker id, read from the
	 * bundled voicing source rather than from the library data.
	 * see {@link BundledInputVoicingSource}.
	 */
	public FilterSet getInputVoicingFilterSet(String libraryId) {
		// A new lookup through the injector on each call; what scope BundledInputVoicingSource has
		// is decided by the injector bindings.
		return injector.getInstance(BundledInputVoicingSource.class).getVoicing(libraryId);
	}

	public double getLatency(String libraryId, String boxTypeId) {
		BoxType boxType = library.findBoxType(libraryId, boxTypeId);
		// The box type must exist and declare a latency.
		return boxType.getLatency().doubleValue();
	}

	/** @return the position of the setup's box i (as declared in the library), or null
	 *  when the library declares none for it */
	public Point getSetupBoxPosition(String speakerId, String setupId, int boxIndex) {
		SetupType setup = library.findSetup(speakerId, setupId);
		// Returns null for an unknown setup, missing boxes, or an index past the last described
		// box. For example, with three setup boxes, index 3 returns null.
		if (setup == null || setup.getBoxes() == null || setup.getBoxes().getSetupBox().isEmpty()) {
			return null;
		}
		if (boxIndex >= setup.getBoxes().getSetupBox().size()) {
			return null; // the setup describes fewer boxes than requested
		}
		SetupBoxesType.SetupBox box = setup.getBoxes().getSetupBox().get(boxIndex);
		if (box.getPosition() != null) {
			return LibraryUtils.convert2Point(box.getPosition());
		}
		return null;
	}

	/** @return the rotation angles of the setup's box i (as declared in the library), or
	 *  null when the library declares none for it */
	public Point getSetupBoxRotation(String speakerId, String setupId, int boxIndex) {
		// Same checks as getSetupBoxPosition; the rotation vector is returned as a Point of
		// angles.
		SetupType setup = library.findSetup(speakerId, setupId);
		if (setup == null || setup.getBoxes() == null || setup.getBoxes().getSetupBox().isEmpty()) {
			return null;
		}
		if (boxIndex >= setup.getBoxes().getSetupBox().size()) {
			return null; // the setup describes fewer boxes than requested
		}
		SetupBoxesType.SetupBox box = setup.getBoxes().getSetupBox().get(boxIndex);
		if (box.getRotation() != null) {
			return LibraryUtils.convert2Point(box.getRotation());
		}
		return null;
	}

	/** @return the first frame referenced by the setup, or null when the library declares none */
	public String getSetupDefaultFrame(String speakerId, String setupId) {
		SetupType setup = library.findSetup(speakerId, setupId);
		// Only the first frame reference is returned; later references are ignored here.
		if (setup == null || setup.getFrames() == null || setup.getFrames().getFrameRef().isEmpty()) {
			return null;
		}
		SetupFramesType.FrameRef frameRef = setup.getFrames().getFrameRef().get(0);
		return frameRef.getInternalName();
	}

	/** @return default (first) setup id for speaker and deployment, or null when there is none */
	public String getDefaultSetup(String speakerId, String deployId) {
		
		// The default is the first setup in the order the library returns for the deployment.
		List<SetupType> setupByDeployment = library.findSetupsByDeployment(speakerId, deployId);
		if (!setupByDeployment.isEmpty()) {
			SetupType setup = setupByDeployment.get(0);
			return setup.getInternalName();
		}
		return null;
	}

	/** @return the declared mass of the referenced part */
	public Double getMass(String speakerId, Connectable connectable) {
		// A missing geometry throws inside getGeometry; this method adds the second failure case
		// of geometry without a mass.
		Geometry geometry = getGeometry(speakerId, connectable);
		BigDecimal mass = geometry.getMass();
		if (mass == null) {
			throw new IllegalArgumentException("No mass found for speaker " + speakerId + " and connectable " + connectable.getLibraryId());
		}
		return mass.doubleValue();
	}
	
	/** @return the center of mass of the referenced part, null when not declared */
	public Point getCenterOfMass(String speakerId, Connectable connectable) {
		// getGeometry throws before this check when no geometry resolves, so the warning below
		// covers only a geometry lacking a center of mass.
		Geometry geometry = getGeometry(speakerId, connectable);
		if (geometry != null) {
			Vector3Type centerOfMass = geometry.getCenterOfMass();
			if (centerOfMass != null) {
				return LibraryUtils.convert2Point(centerOfMass);				
			}
		}
		LOGGER.warn("No center of mass found for speaker {} and connectable {}!", speakerId, connectable.getLibraryId());
		return null;
	}

	public String getPickPointDisplayName(String systemId, String frameId, int pinPointIndex) {
		FrameType frameType = library.findFrame(systemId, frameId);
		// Pin points are indexed in declared order; the frame must exist and declare pin points.
		List<PinPoint> pinPoints = frameType.getPinPoints().getPinPoint();
		// Indices run from 0 to count minus 1. Any other index throws with the count in the
		// message instead of returning null.
		if (pinPointIndex >= 0 && pinPointIndex < pinPoints.size()) {
			return pinPoints.get(pinPointIndex).getName();
		}
		throw new IllegalArgumentException(String.format(
				"Pin point index %d out of range for system '%s' frame '%s', which defines %d pin point(s)",
				pinPointIndex, systemId, frameId, pinPoints.size()));
	}

	public List<Point> getFramePickPoints(String systemId, String frameId) {
		FrameType frameType = library.findFrame(systemId, frameId);
		List<Point> result = new ArrayList<>();
		// Positions come back in declared order, so list index i corresponds to pin point index i
		// in getPickPointDisplayName.
		for (PinPoint pinPoint : frameType.getPinPoints().getPinPoint()) {
			Point point = LibraryUtils.convert2Point(pinPoint.getPosition());
			result.add(point);
		}
		return result;
	}

	/**
	 * @return the front and rear lift points declared for the frame, empty when either is missing
	 */
	public Optional<LiftPoints> getFrameLiftPoints(String systemId, String frameId) {
		LiftPointsType picks = library.findFrame(systemId, frameId).getLiftPoints();
		// Both points are required; a frame declaring only a front or only a rear lift point
		// yields an empty Optional.
		if (picks == null || picks.getFront() == null || picks.getRear() == null) {
			return Optional.empty();
		}
		return Optional.of(new LiftPoints(
				LibraryUtils.convert2Point(picks.getFront()),
				LibraryUtils.convert2Point(picks.getRear())));
	}

	/**
	 * whether a library frame is a multi-frame, i.e. has a frame-usage behaviour class.
	 */
	public boolean isMultiFrame(String speakerId, String frameId) {
		return getFrameUsageBehaviourClass(speakerId, frameId) != null;
	}

	/**
	 * the class name of the dynamic frame-usage behaviour attached to a frame;
	 * only frames whose id starts with T12HRIG have one.
	 * <code>null</code> marks a static frame-usage behaviour
	 */
	public String getFrameUsageBehaviourClass(String speakerId, String frameId) {
		// Only the frame id's prefix is examined, case-sensitively.
		if (frameId.startsWith("T12HRIG")) {
			return "com.evberen.d3.model.specific.TorusHrigFrame";
		}
		return null;
	}

	/**
	 * @return ids of the setup's frames that can sit above the given box,
	 * empty when the setup is unknown or declares no frames
	 */
	public List<String> getAvailableClusterTopFrames(String speakerId, String setupId, String boxTypeId) {
		SetupType setup = library.findSetup(speakerId, setupId);
		
		// An unknown setup or one without frames returns a new empty list rather than null.
		if (setup != null && setup.getFrames() != null) {		
			// Frames come from regular and accessory connectors whose lower side is the box, then
			// are kept only if the setup references them by internal name.
			List<FrameType> topFrames = findCompatibleUpperFrames(speakerId, boxTypeId);
			List<String> result = new ArrayList<>();
			// The result follows the compatible-frame order. A frame reachable through both
			// connector kinds, or referenced twice by the setup, appears more than once.
			for (FrameType topFrame : topFrames) {
				for (SetupFramesType.FrameRef frame : setup.getFrames().getFrameRef()) {
					if (topFrame.getInternalName().equals(frame.getInternalName())) {					
						result.add(frame.getInternalName());
					}
				}
			}
			return result;
		}	
		return new ArrayList<>();
	}

	/**
	 * @return ids of the setup's frames that can sit below the given box,
	 * empty when the setup is unknown or declares no frames
	 */
	public List<String> getAvailableClusterBottomFrames(String speakerId, String setupId, String boxTypeId) {
		SetupType setup = library.findSetup(speakerId, setupId);
		
		if (setup != null && setup.getFrames() != null) {		
			// Mirror of the top-frame search, using connectors whose upper side is the box.
			List<FrameType> bottomFrames = findCompatibleLowerFrames(speakerId, boxTypeId);
			List<String> result = new ArrayList<>();
			for (FrameType bottomFrame : bottomFrames) {
				for (SetupFramesType.FrameRef frame : setup.getFrames().getFrameRef()) {
					if (bottomFrame.getInternalName().equals(frame.getInternalName())) {					
						result.add(frame.getInternalName());
					}
				}
			}
			return result;
		}	
		return new ArrayList<>();
	}

	public SetupType findSetupById(String speakerId, String setupId) {
		return library.findSetup(speakerId, setupId);
	}

	/**
	 * The angle array is passed through unchanged; how setups are matched against it is up to the
	 * library.
	 */
	public SetupType findSetupByAllAngles(String speakerId, String deployId, double[] angles) {
		return library.findSetupByAngles(speakerId, deployId, angles);
	}

	/** @return list of setups for given speaker and deployment id */
	public List<SetupType> findSetupsByDeployment(String speakerId, String deployId) {
		return library.findSetupsByDeployment(speakerId, deployId);
	}

	/** @return list of setups for given speaker, deployment id and box count */
	public List<SetupType> findSetupsByBoxCount(String speakerId, String deployId, int boxesCount) {
		return library.findSetupsByBoxCount(speakerId, deployId, boxesCount);
	}

	public Source findSource(String speakerId, String boxTypeId, String sourceId) {
		BoxType boxType = library.findBoxType(speakerId, boxTypeId);
		// The first source with the given internal name wins; null when none. The box type itself
		// must exist and declare sources.
		for (Source source : boxType.getSources().getSource()) {
			if (source.getInternalName().equals(sourceId)) {
				return source;
			}
		}
		return null;
	}
	
	public SetupType findSetup(String speakerId, String setupId) {
		return library.findSetup(speakerId, setupId);
	}

	private String getSourceBalloonFilename(String speakerId, String sourceId ) {
		// A definition missing from the source block yields a null filename for getBalloonData to
		// pass on.
		SourceDefinitionType definition = findSourceDef(speakerId, sourceId);
		if (definition != null) {
			return definition.getFile();
		}
		return null;
	}

	private List<FrameType> findCompatibleFrames(String systemId, String boxId) {
		// Collects frames on either side of the box: the lower side where the box is upper, and
		// the upper side where it is lower. Only names the system knows as frames count.
		ConBlockType connectorBlock = library.getConnectorBlock(systemId);
		List<FrameType> result = new ArrayList<>();
		for (ConnectorType connector : connectorBlock.getConnectors().getConnector()) {
			// One connector can add a frame from each direction, and a frame linked by several
			// connectors is added once per link.
			if (connector.getUpper().equals(boxId) && library.hasFrame(systemId, connector.getLower())) {
				FrameType frame = library.findFrame(systemId, connector.getLower());
				result.add(frame);
			}
			if (connector.getLower().equals(boxId) && library.hasFrame(systemId, connector.getUpper())) {
				FrameType frame = library.findFrame(systemId, connector.getUpper());
				result.add(frame);
			}
		}
		return result;
	}
	
	/** (Compatible are frames connectable as upper part above the given lower box,
	 * via regular or accessory connectors)
	 * 
	 */
	private List<FrameType> findCompatibleUpperFrames(String speakerId, String boxId) {
		// Regular connectors are scanned before accessory ones, so their frames come first in the
		// result.
		List<FrameType> result = new ArrayList<>();

		// Check regular Connectors
		ConBlockType connectorBlock = library.getConnectorBlock(speakerId);
		if (connectorBlock != null && connectorBlock.getConnectors() != null) {
			for (ConnectorType connector : connectorBlock.getConnectors().getConnector()) {
				if (connector.getLower().equals(boxId) && library.hasFrame(speakerId, connector.getUpper())) {
					FrameType frame = library.findFrame(speakerId, connector.getUpper());
					if (frame != null) {
						result.add(frame);
					}
				}
			}
		}

		// Check Accessory Connectors
		AccConnBlockType accConnBlock = library.getAccConnBlock(speakerId);
		if (accConnBlock != null && accConnBlock.getConnectors() != null) {
			for (AccConnectorType connector : accConnBlock.getConnectors().getAccConnector()) {
				if (connector.getLower().equals(boxId) && library.hasFrame(speakerId, connector.getUpper())) {
					FrameType frame = library.findFrame(speakerId, connector.getUpper());
					if (frame != null) {
						result.add(frame);
					}
				}
			}
		}

		return result;
	}

	/** (Compatible are frames connectable as lower part below the given upper box,
	 * via regular or accessory connectors)
	 * 
	 */
	private List<FrameType> findCompatibleLowerFrames(String speakerId, String boxId) {
		// Regular connectors come before accessory ones here as well, and a frame found through
		// both appears twice.
		List<FrameType> result = new ArrayList<>();

		// Check regular Connectors
		ConBlockType connectorBlock = library.getConnectorBlock(speakerId);
		if (connectorBlock != null && connectorBlock.getConnectors() != null) {
			for (ConnectorType connector : connectorBlock.getConnectors().getConnector()) {
				// Check if boxId is the top (upper) component in the connector
				if (connector.getUpper().equals(boxId) && library.hasFrame(speakerId, connector.getLower())) {
					FrameType frame = library.findFrame(speakerId, connector.getLower());
					if (frame != null) {
						result.add(frame);
					}
				}
			}
		}

		// Check Accessory Connectors
		AccConnBlockType accConnBlock = library.getAccConnBlock(speakerId);
		if (accConnBlock != null && accConnBlock.getConnectors() != null) {
			for (AccConnectorType connector : accConnBlock.getConnectors().getAccConnector()) {
				// Check if boxId is the top (upper) component in the accessory connector
				if (connector.getUpper().equals(boxId) && library.hasFrame(speakerId, connector.getLower())) {
					FrameType frame = library.findFrame(speakerId, connector.getLower());
					if (frame != null) {
						result.add(frame);
					}
				}
			}
		}

		return result;
	}

	private List<FrameType> findFramesByDeployment(String speakerId, String deployId) {
		// A frame listing the same deployment twice is added twice; the frame block and every
		// frame's deployments must be present.
		FrameBlockType frameBlock = library.getFrameBlock(speakerId);
		List<FrameType> result = new ArrayList<>();
		for (FrameType frame: frameBlock.getFrames().getFrame()) {
			for (Deployment deployment : frame.getDeployments().getDeployment()) {
				if (deployment.getInternalName().equals(deployId)) {
					result.add(frame);
				}
			}
		}
		return result;
	}

	private List<LimitType> findLimitsForDeployment(String speakerId, String deployId) {
		LimBlockType limitBlock = library.getLimitBlock(speakerId);
		List<LimitType> result = new ArrayList<>();
		for (LimitType limit: limitBlock.getLimits().getLimit()) {
			if (limit.getDeploymentMode().equals(deployId)) {
				result.add(limit);
			}
		}
		return result;
	}

	private SourceDefinitionType findSourceDef(String speakerId, String sourceId) {
		SourceBlockType sourceBlock = library.getSourceBlock(speakerId);
		// The first definition with the given internal name wins; null when none. The source block
		// must exist.
		for (SourceDefinitionType definition : sourceBlock.getSourceDefinitions().getSourceDefinition()) {
			if (definition.getInternalName().equals(sourceId)) {
				return definition;
			}
		}
		return null;
	}
	
	public InputConfiguration findInputConfig(String speakerId, String boxTypeId, String inputId) {
		BoxType boxType = library.findBoxType(speakerId, boxTypeId);
		// The first configuration with the given internal name wins; null when none. The box type
		// must exist.
		List<InputConfiguration> result = boxType.getInputConfigurations().getInputConfiguration();
		for (InputConfiguration input : result) {
			if (input.getInternalName().equals(inputId)) {
				return input;
			}
		}
		return null;
	}

	private Geometry getGeometry(String systemId, Connectable connectable) {
		// The filename stays null for connectables that are neither speakers nor mechanical parts,
		// which ends in the exception below.
		String geomFilename = null;
		if (connectable instanceof AbstractSpeaker speaker) {
			String boxTypeId = speaker.getLibraryId();
			String inputConfigId = speaker.getInputConfigId();
			InputConfiguration inputConfig = library.getInputConfiguration(systemId, boxTypeId, inputConfigId);
			geomFilename = getInputConfigGeometryFilename(systemId, boxTypeId, inputConfig);
		} else if (connectable instanceof AbstractMechanicalPart mechanicalPart) {
			String frameId = mechanicalPart.getLibraryId();
			FrameType frame = library.findFrame(systemId, frameId);
			geomFilename = getFrameGeometryFilename(frame);
		}
		Geometry geometry = null;
		// A blank filename skips the library call, so a speaker configuration or frame without a
		// geometry file also ends in the exception.
		if (Strings.isNotBlank(geomFilename)) {
			// The connectable's library id is passed as the element id, which is the box type id
			// for speakers and the frame id for mechanical parts.
			geometry = library.getGeometry(systemId, connectable.getLibraryId(), geomFilename);			
		}
		if (geometry == null) {
			throw new IllegalArgumentException("No geometry found for speaker " + systemId + " and connectable " + connectable.getLibraryId());
		}
		return geometry;
	}

	private String getInputConfigGeometryFilename(String systemId, String boxId, InputConfiguration inputConfig) {
		// The geometry file belongs to the box configuration that the input configuration names,
		// not to the input configuration itself.
		BoxConfiguration boxConfig = library.getBoxConfig(systemId, boxId, inputConfig.getBoxConfiguration());
		return boxConfig.getGeometryFile();
	}

	private String getFrameGeometryFilename(FrameType frame) {
		return frame.getGeometryFile();
	}

	private Comparator<? super String> getDefaultLibraryIdSortComparator() {
		// A new comparator per call, bound to this service's library field.
		return new LfDriverSizeComparator();
	}
	
	/**
	 * Inner, not static, because it reads the enclosing service's library. Each comparison fetches
	 * two system headers, so sorting n ids costs on the order of n log n header lookups.
	 */
	private class LfDriverSizeComparator implements Comparator<String> {
		
		@Override
		public int compare(String lhs, String rhs) {
			SystemHeaderType systemHeaderLhs = library.getSystemHeader(lhs);
			Double lfDriverSizeLhs = systemHeaderLhs.getDriverSize().doubleValue();
			
			SystemHeaderType systemHeaderRhs = library.getSystemHeader(rhs);
			Double lfDriverSizeRhs = systemHeaderRhs.getDriverSize().doubleValue();
			
			// Ascending order: an id with driver size 8 sorts before one with size 12. Equal sizes
			// compare as 0 and keep their original order.
			return Double.compare(lfDriverSizeLhs, lfDriverSizeRhs);
		}
	}
}
