/*
 * Answers queries about loudspeaker systems in a speaker library, reading everything through the
 * injected SpeakerAPI and walking its blocks: system header, boxes, frames, connectors, limits,
 * deployments, setups, geometry and sources. Most getters resolve a chain from speaker id to block
 * to entry, using the find helpers, which scan linearly and return the first entry with a matching
 * name or null. Compatibility queries combine blocks: frames are reached through connectors that
 * name a box type, then filtered by deployment or by what a setup references. Geometry-related
 * lookups branch on the library's format version, reading box types directly for "2.3" and going
 * through input configurations and geometry definitions otherwise. The class holds no state
 * besides the API reference, so calls need no particular order and each query calls into the API
 * afresh.
 */
package com.evberen.common.speaker.library.legacy;

import com.google.common.primitives.Doubles;
import com.evberen.common.speaker.library.SystemId;
import com.evberen.common.utils.CollectionUtils;
import com.evberen.d3.model.base.Point;
import com.evberen.d3.speakerlibrary.api.SpeakerAPI;
import com.evberen.d3.speakerlibrary.model.BalloonData;
import com.evberen.d3.speakerlibrary.model.SourceBlock;
import com.evberen.d3.speakerlibrary.model.SourceDefinition;
import com.evberen.d3.speakerlibrary.model.SystemHeader;
import com.evberen.d3.speakerlibrary.model.boxes.AccPivot;
import com.evberen.d3.speakerlibrary.model.boxes.AccPivots;
import com.evberen.d3.speakerlibrary.model.boxes.BoxBlock;
import com.evberen.d3.speakerlibrary.model.boxes.BoxType;
import com.evberen.d3.speakerlibrary.model.boxes.ConfigLengthItem;
import com.evberen.d3.speakerlibrary.model.boxes.ConfigMap;
import com.evberen.d3.speakerlibrary.model.boxes.IndexConfigItem;
import com.evberen.d3.speakerlibrary.model.boxes.Input;
import com.evberen.d3.speakerlibrary.model.boxes.InputConfiguration;
import com.evberen.d3.speakerlibrary.model.boxes.Link;
import com.evberen.d3.speakerlibrary.model.boxes.Source;
import com.evberen.d3.speakerlibrary.model.connectors.AccConnBlock;
import com.evberen.d3.speakerlibrary.model.connectors.AccConnector;
import com.evberen.d3.speakerlibrary.model.connectors.Angle;
import com.evberen.d3.speakerlibrary.model.connectors.Connector;
import com.evberen.d3.speakerlibrary.model.connectors.ConnectorBlock;
import com.evberen.d3.speakerlibrary.model.deployment.DeployBlock;
import com.evberen.d3.speakerlibrary.model.deployment.Deployment;
import com.evberen.d3.speakerlibrary.model.filters.FilterData;
import com.evberen.d3.speakerlibrary.model.filters.FilterGroup;
import com.evberen.d3.speakerlibrary.model.frames.DeploymentRef;
import com.evberen.d3.speakerlibrary.model.frames.Frame;
import com.evberen.d3.speakerlibrary.model.frames.FrameBlock;
import com.evberen.d3.speakerlibrary.model.frames.PinPoint;
import com.evberen.d3.speakerlibrary.model.geometry.GeometryBlock;
import com.evberen.d3.speakerlibrary.model.geometry.GeometryDefinition;
import com.evberen.d3.speakerlibrary.model.limits.Limit;
import com.evberen.d3.speakerlibrary.model.limits.LimitBlock;
import com.evberen.d3.speakerlibrary.model.limits.LimitBoxType;
import com.evberen.d3.speakerlibrary.model.setups.Boxes;
import com.evberen.d3.speakerlibrary.model.setups.FrameRef;
import com.evberen.d3.speakerlibrary.model.setups.Setup;
import com.evberen.d3.speakerlibrary.model.setups.SetupBlock;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LegacyDeviceLibraryService {
	private static final Logger LOGGER = LoggerFactory.getLogger(LegacyDeviceLibraryService.class);

	/**
	 * Codes compared with SystemHeader.getSystemType; isArrayType, isClusterType and
	 * isLoudspeakerType each test a speaker id against one of them with a case-sensitive equals.
	 */
	public static final String TYPE_ARRAY = "LA";
	public static final String TYPE_CLUSTER = "CL";
	public static final String TYPE_SINGLE_SPEAKER = "LS";
	/**
	 * Strings compared with SystemHeader.getType; isSubDeviceType, and through it getAllSubIds,
	 * tests against DEVICE_TYPE_SUB.
	 */
	public static final String DEVICE_TYPE_SUB = "Sub";
	public static final String DEVICE_TYPE_POINT_SOURCE = "Point Source";

	/**
	 * Every lookup in this class goes through this API and nothing is kept locally, so results
	 * reflect whatever the API returns at call time.
	 */
	@Inject
	private SpeakerAPI library;

	/**
	 * Only checks that the library directory exists and logs the speaker ids found; it loads
	 * nothing into this class and changes no state here. An existing but empty library logs a
	 * warning, a missing directory logs an error.
	 */
	public void initSpeakerLibrary() {
		LOGGER.info("Checking speaker library...");

		File speakerLibraryPath = new File(library.getLibraryPath());
		if (speakerLibraryPath.exists()) {

			List<String> speakerIDs = library.getSpeakerIDs();

			if (!speakerIDs.isEmpty()) {
				for (String speakerId : speakerIDs) {
					LOGGER.debug("Added legacy speaker library: {}", speakerId);
				}
			} else {
				LOGGER.warn("Speaker library is empty!");
			}

		} else {
			LOGGER.error("{} directory doesn't exists!!!", speakerLibraryPath.getAbsolutePath());
		}
	}

	/**
	 * Sorts ascending by the driver size in each id's system header, via LfDriverSizeComparator.
	 */
	public List<String> getAllLibraryIds() {
		Comparator<? super String> comparator = getDefaultLibraryIdSortComparator();
		return getAllLibraryIds(comparator);
	}

	/**
	 * Sorts the list returned by getSpeakerIDs in place and hands back that same list object; with
	 * the default comparator every comparison fetches two system headers, so sorting n ids costs
	 * on the order of n log n header lookups.
	 */
	public List<String> getAllLibraryIds(Comparator<? super String> comparator) {
		List<String> allSpeakerIDs = library.getSpeakerIDs();
		allSpeakerIDs.sort(comparator);
		return allSpeakerIDs;
	}

	public List<String> getAllSubIds() {
		Comparator<? super String> comparator = getDefaultLibraryIdSortComparator();
		return getAllSubIds(comparator);
	}

	/**
	 * Keeps ids whose system header type equals DEVICE_TYPE_SUB, then sorts; the filter fetches
	 * one header per id before sorting starts.
	 */
	public List<String> getAllSubIds(Comparator<? super String> comparator) {
		List<String> allSubIds = library.getSpeakerIDs().stream()
				.filter(id -> LegacyDeviceLibraryService.this.isSubDeviceType(id))
				.collect(Collectors.toList());
		allSubIds.sort(comparator);
		return allSubIds;
	}

	/**
	 * Goes through getAllLibraryIds, so the full sort with its header lookups runs before the
	 * membership test.
	 */
	public boolean isValidSpeakerId(String speakerId) {
		List<String> allLibraryIds = getAllLibraryIds();
		return allLibraryIds.contains(speakerId);
	}

	/**
	 * Maps each header's D2 array type to its library id. Ids are visited in driver-size order and
	 * a later put overwrites an earlier one, so for a shared type the id later in sort order wins;
	 * e.g. A (size 10) and B (size 12) both with type 5 give {5=B}.
	 */
	public Map<Integer, String> getD2LibraryIdMap() {
		Map<Integer, String> result = new HashMap<Integer, String>();
		List<String> libraryIds = getAllLibraryIds();
		for (String libraryId : libraryIds) {
			SystemHeader header = this.library.getSystemHeader(libraryId);
			result.put(header.getD2ArrayType(), libraryId);
		}
		return result;
	}

	/**
	 * Scans in the same driver-size order but returns the first match, so for a shared type it
	 * yields the id earliest in sort order, whereas getD2LibraryIdMap keeps the last; null when no
	 * header carries d2BoxTypeId.
	 */
	public String findD2LibraryIdMap(final int d2BoxTypeId) {
		List<String> libraryIds = getAllLibraryIds();
		for (String libraryId : libraryIds) {
			SystemHeader header = this.library.getSystemHeader(libraryId);
			if (header.getD2ArrayType() == d2BoxTypeId) {
				return libraryId;
			}
		}
		return null;
	}

	/**
	 * This string selects the data path in getReferencePoint, getCenterOfMass, findGeometryId and
	 * getGeometryFilePath: exactly "2.3" means box-type data, anything else means geometry
	 * definitions.
	 */
	public String getFormatVersion(String speakerId) {
		return library.getFileHeader(speakerId).getFormatVersion();
	}

	/**
	 * Each type test fetches the system header anew and compares case-sensitively.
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

	public boolean isSubDeviceType(String speakerId) {
		return getDeviceType(speakerId).equals(DEVICE_TYPE_SUB);
	}

	public String getSpeakerType(String speakerId) {
		SystemHeader systemHeader = library.getSystemHeader(speakerId);
		return systemHeader.getSystemType();
	}

	public List<String> getBoxIds(String speakerId) {
		return library.getAllBoxIDs(speakerId);
	}

	public List<String> getConnectorIds(String speakerId) {
		return library.getConnectorIDs(speakerId);
	}

	public String getDeviceDisplayName(String libraryId) {
		SystemHeader systemHeader = library.getSystemHeader(libraryId);
		return systemHeader.getDisplayName();
	}

	public String getDeviceDescription(String libraryId) {
		SystemHeader systemHeader = library.getSystemHeader(libraryId);
		return systemHeader.getDescription();
	}

	public String getDeviceProductSeries(String libraryId) {
		SystemHeader systemHeader = library.getSystemHeader(libraryId);
		return systemHeader.getProdSeries();
	}

	public String getDeviceSector(String libraryId) {
		SystemHeader systemHeader = library.getSystemHeader(libraryId);
		return systemHeader.getSector();
	}

	public String getDeviceType(String libraryId) {
		SystemHeader systemHeader = library.getSystemHeader(libraryId);
		return systemHeader.getType();
	}

	/**
	 * Concatenates the box ids of every limit whose deployment mode equals deployId, in limit
	 * order; a box listed under two such limits appears twice, and an unknown deployment gives an
	 * empty list.
	 */
	public List<String> getAvailableBoxesForDeployment(String speakerId, String deployId) {
		List<String> availableLimits = getAvailableLimitsForDeployment(speakerId, deployId);
		List<String> result = new ArrayList<String>();
		for (String limit : availableLimits) {
			List<String> availableBoxes = getAvailableBoxesForLimit(speakerId, limit);
			for (String box : availableBoxes) {
				result.add(box);
			}
		}
		return result;
	}

	/**
	 * A missing deployment block gives an empty list rather than null; names come out in block
	 * order.
	 */
	public List<String> getAvailableDeployments(String speakerId) {
		DeployBlock deploymentBlock = library.getDeploymentBlock(speakerId);
		List<String> result = new ArrayList<String>();

		if (deploymentBlock != null) {
			result = new ArrayList<String>();
			for (Deployment deployment : deploymentBlock.getDeployments()) {
				result.add(deployment.getInternalName());
			}
		}

		return result;
	}

	/**
	 * Matches Limit.getDeploymentMode against deployId exactly; the limit block itself must exist.
	 */
	public List<String> getAvailableLimitsForDeployment(String speakerId, String deployId) {
		LimitBlock limBlock = library.getLimitBlock(speakerId);
		List<String> result = new ArrayList<String>();

		for (Limit limit : limBlock.getLimit()) {
			if (limit.getDeploymentMode().equals(deployId)) {
				result.add(limit.getInternalName());
			}
		}

		return result;
	}

	/**
	 * An unknown limit id gives an empty list, not null.
	 */
	public List<String> getAvailableBoxesForLimit(String speakerId, String limitId) {
		Limit limit = findLimit(speakerId, limitId);
		if (limit == null) {
			return new ArrayList<String>();
		}
		List<String> result = new ArrayList<String>();

		for (LimitBoxType boxType : limit.getLimitBoxTypes()) {
			result.add(boxType.getInternalName());
		}

		return result;
	}

	/**
	 * A frame qualifies when it is listed for deployId, shares a connector with boxTypeId and its
	 * type is not "Transition"; names keep the order of findCompatibleFrames and may repeat when a
	 * frame is reached by more than one connector.
	 */
	public List<String> getExternalFrames(String speakerId, String deployId, String boxTypeId) {
		List<Frame> deploymentFrames = this.findFramesByDeployment(speakerId, deployId);
		List<Frame> compatibleList = this.findCompatibleFrames(speakerId, boxTypeId);
		List<Frame> compatibles = this.findIntersectFrames(deploymentFrames, compatibleList);

		List<String> result = new ArrayList<String>();
		for (Frame frame : compatibles) {
			if (!frame.getType().equals("Transition")) {
				result.add(frame.getInternalName());
			}
		}
		return result;
	}

	/**
	 * Intersects in turn the frames of the deployment, the frames connected to the first box type
	 * and the frames connected to the second; only frames of type "Transition" survive, so each
	 * name returned connects to both box types within one deployment.
	 */
	public List<String> getTransitionFrames(String speakerId,
			String deployId, String boxTypeId1, String boxTypeId2) {
		List<Frame> deploymentFrames = this.findFramesByDeployment(speakerId, deployId);
		List<Frame> compatibleList1 = this.findCompatibleFrames(speakerId, boxTypeId1);
		List<Frame> compatibleList2 = this.findCompatibleFrames(speakerId, boxTypeId2);

		List<Frame> compatible = this.findIntersectFrames(deploymentFrames, compatibleList1);
		List<Frame> finalCompatibles = this.findIntersectFrames(compatible, compatibleList2);

		List<String> result = new ArrayList<String>();
		for (Frame frame : finalCompatibles) {
			if (frame.getType().equals("Transition")) {
				result.add(frame.getInternalName());
			}
		}
		return result;
	}

	/**
	 * Nested scan keeping entries of frames2 whose internal name appears in frames1, in frames2
	 * order. Matches multiply: a name once in frames2 and twice in frames1 is added twice, so
	 * callers may see repeats. Cost is the product of the two list sizes.
	 */
	private List<Frame> findIntersectFrames(List<Frame> frames1, List<Frame> frames2) {
		List<Frame> result = new ArrayList<Frame>();

		for (Frame frame : frames2) {
			for (Frame deploymentFrame : frames1) {
				if (frame.getInternalName().equals(deploymentFrame.getInternalName())) {
					result.add(frame);
				}
			}
		}

		return result;
	}

	/**
	 * Tries box types first, then frames, so an id used by both resolves to the box type; null
	 * with a warning when neither matches.
	 */
	public String getDisplayName(String speakerId, String entityId) {
		BoxType boxType = findBoxType(speakerId, entityId);
		String result = null;
		if (boxType != null) {
			result = boxType.getDisplayName();
		} else {
			Frame frame = findFrame(speakerId, entityId);
			if (frame != null) {
				result = frame.getDisplayName();
			} else {
				LOGGER.warn("No boxType or frame for {} and id {}!", speakerId, entityId);
			}
		}
		return result;
	}

	/**
	 * For format "2.3" the point comes from the box type and inputId is ignored; otherwise it
	 * comes from the geometry definition named by input configuration inputId. A missing
	 * configuration or geometry gives null silently, while a missing box type under "2.3" is
	 * logged.
	 */
	public Point getReferencePoint(String speakerId, String boxTypeId, String inputId) {
		List<Double> refPointData = null;

		if (this.getFormatVersion(speakerId).equals("2.3")) {
			BoxType boxType = this.library.findBoxType(speakerId, boxTypeId);
			if (boxType != null) {
				refPointData = boxType.getReferencePoint();
			} else {
				LOGGER.warn("No boxType for {} and id {}!", speakerId, boxTypeId);
			}
		} else {
			GeometryDefinition geomDef = findGeometryDef(speakerId, boxTypeId, inputId);
			if (geomDef != null) {
				refPointData = geomDef.getReferencePoint();
			}
		}

		if (refPointData != null) {
			return LibraryUtils.convert2Point(refPointData);
		}
		return null;
	}

	/**
	 * Reads the box type's own pivot, or the frame's when no box type has this id; null with a
	 * warning when neither exists.
	 */
	public Point getTopPivot(String speakerId, String entityId) {
		BoxType boxType = this.library.findBoxType(speakerId, entityId);
		List<Double> thisPivotData = null;
		if (boxType != null) {
			thisPivotData = boxType.getThisPivot();

		} else {
			Frame frame = this.library.findFrame(speakerId, entityId);
			if (frame != null) {
				thisPivotData = frame.getThisPivot();
			} else {
				LOGGER.warn("No boxType or frame for {} and id {}!", speakerId, entityId);
			}
		}

		if (thisPivotData != null) {
			return LibraryUtils.convert2Point(thisPivotData);
		}
		return null;
	}

	/**
	 * Same lookup order as getTopPivot but reads getNextPivot.
	 */
	public Point getBottomPivot(String speakerId, String entityId) {
		BoxType boxType = this.library.findBoxType(speakerId, entityId);
		List<Double> nextPivotData = null;
		if (boxType != null) {
			nextPivotData = boxType.getNextPivot();

		} else {
			Frame frame = this.library.findFrame(speakerId, entityId);
			if (frame != null) {
				nextPivotData = frame.getNextPivot();
			} else {
				LOGGER.warn("No boxType or frame for {} and id {}!", speakerId, entityId);
			}
		}

		if (nextPivotData != null) {
			return LibraryUtils.convert2Point(nextPivotData);
		}
		return null;
	}

	/**
	 * Uses only the first AccPivots group of the box type and picks the index-th pivot from it, so
	 * index must be below that group's size and the box type must exist.
	 */
	public Point getAccPivot(String speakerId, String entityId, int index) {
		BoxType boxType = this.library.findBoxType(speakerId, entityId);
		List<AccPivot> accPivots = boxType.getAccPivots().get(0).getAccPivots();

		List<Double> nextPivotData = accPivots.get(index).getCoordinates();
		if (nextPivotData != null) {
			return LibraryUtils.convert2Point(nextPivotData);
		}
		return null;
	}

	/**
	 * Both count lookups dereference the result of findLimitBoxType, which logs and returns null
	 * when the limit or box type is not found, so the pair must name an existing entry.
	 */
	public int getMaxNumberOfBoxes(String speakerId, String limitId, String boxTypeId) {
		LimitBoxType limitBoxType = this.findLimitBoxType(speakerId, limitId, boxTypeId);
		return limitBoxType.getMaxNumber();
	}

	public int getDefaultNumberOfBoxes(String speakerId, String limitId, String boxTypeId) {
		LimitBoxType limitBoxType = this.findLimitBoxType(speakerId, limitId, boxTypeId);
		return limitBoxType.getDefNumber();
	}

	/**
	 * The first connector whose upper and lower names both match wins; argument order matters,
	 * since a connector stored with A upper and B lower is not found by asking for B upper and A
	 * lower. When none matches an error is logged and null returned.
	 */
	public Connector findConnector(String speakerId, String upperBoxTypeId, String lowerBoxTypeId) {
		ConnectorBlock connectorBlock = this.library.getConnectorBlock(speakerId);

		for (Connector connector : connectorBlock.getConnector()) {
			boolean equalsUpper = connector.getUpper().equals(upperBoxTypeId);
			boolean equalsLower = connector.getLower().equals(lowerBoxTypeId);
			if (equalsUpper
					&& equalsLower) {
				return connector;
			}
		}

		LOGGER.error("No connector has been found for speaker type {}, upperBoxType {} and lowerBoxType {}!!!",
				speakerId, upperBoxTypeId, lowerBoxTypeId);

		return null;
	}

	/**
	 * An inverted deployment swaps predecessor and successor before the lookup, so the connector
	 * stored with the successor as upper is used; the angle at index 0 is the default. The
	 * connector must exist for the pair.
	 */
	public double getDefaultAngle(String speakerId, boolean deploymentInverted,
			String predecessor, String successor) {
		Connector connector = null;
		if (deploymentInverted) {
			connector = this.findConnector(speakerId, successor, predecessor);
		} else {
			connector = this.findConnector(speakerId, predecessor, successor);
		}
		Angle angle = connector.getAngle().get(0);
		return angle.getReal();
	}

	/**
	 * Like getDefaultAngle but picks the angle at pinPosition, which must lie inside the
	 * connector's angle list; e.g. pinPosition 2 on a list of three angles reads the last one.
	 */
	public double getAngle(String speakerId, boolean deploymentInverted, String predecessor, String successor, int pinPosition) {
		Connector connector = null;
		if (deploymentInverted) {
			connector = this.findConnector(speakerId, successor, predecessor);
		} else {
			connector = this.findConnector(speakerId, predecessor, successor);
		}
		Angle angle = connector.getAngle().get(pinPosition);
		return angle.getReal();
	}

	/**
	 * Same exact upper-and-lower match as findConnector but over accessory connectors, and returns
	 * null without logging.
	 */
	public AccConnector findAccConnector(String speakerId, String upperBoxTypeId, String lowerBoxTypeId) {
		AccConnBlock connectorBlock = this.library.getAccConnBlock(speakerId);

		for (AccConnector connector : connectorBlock.getConnector()) {
			boolean equalsUpper = connector.getUpper().equals(upperBoxTypeId);
			boolean equalsLower = connector.getLower().equals(lowerBoxTypeId);
			if (equalsUpper
					&& equalsLower) {
				return connector;
			}
		}

		return null;
	}

	/**
	 * Resolves the geometry id for the format version, then passes both caller lists to the
	 * library, which takes indices before vertices. The log counts three doubles per vertex and
	 * three indices per triangle, so 36 vertex values and 36 indices report 12 vertices and 12
	 * triangles.
	 */
	public void getMesh(String speakerId, String boxTypeId, String inputRoutingId,
			ArrayList<Double> vertices, ArrayList<Short> triangleIndices) {
		String geomId = this.findGeometryId(speakerId, boxTypeId, inputRoutingId);

		this.library.getMesh(speakerId, geomId, triangleIndices, vertices);

		LOGGER.debug("Loaded mesh {} from library {} with {} vertices and {} triangles.",
				geomId, speakerId, vertices.size() / 3, triangleIndices.size() / 3);
	}

	/**
	 * Reads only the first config map of the box type and returns the first item whose per-cabinet
	 * index list has exactly cabinetsCount entries; e.g. cabinetsCount 3 selects the item with
	 * three entries. Null with a warning if no length matches; the box type must exist.
	 */
	public ConfigLengthItem getDeviceConfigMap(String speakerId, String boxTypeId, int cabinetsCount) {
		BoxType boxType = this.findBoxType(speakerId, boxTypeId);

		ConfigMap configMap = boxType.getConfigMap().get(0);

		List<ConfigLengthItem> configItemList = configMap.getConfigItemList();

		for (ConfigLengthItem item : configItemList) {
			if (item.getIndexes().size() == cabinetsCount) {
				return item;
			}
		}

		LOGGER.warn("No configuration map found for speaker {}, box {} and '{}' number of cabinets!",
				speakerId, boxType, cabinetsCount);
		return null;
	}

	/**
	 * Finds the same item as getDeviceConfigMap, takes its cabinetIndex-th entry (0 ≤ cabinetIndex
	 * < cabinetsCount) and turns that entry's indices into InputConfiguration objects drawn from
	 * the box type's full list via LibraryUtils.indices2Inputs.
	 */
	public List<InputConfiguration> getCabinetConfigMap(String speakerId, String boxTypeId, int cabinetsCount, int cabinetIndex) {
		BoxType boxType = this.findBoxType(speakerId, boxTypeId);

		ConfigMap configMap = boxType.getConfigMap().get(0);
		List<ConfigLengthItem> configItemList = configMap.getConfigItemList();
		for (ConfigLengthItem item : configItemList) {
			if (item.getIndexes().size() == cabinetsCount) {
				IndexConfigItem indexes = item.getIndexes().get(cabinetIndex);
				List<InputConfiguration> allInputConfigs = this.getAllInputConfigs(speakerId, boxTypeId);
				return LibraryUtils.indices2Inputs(indexes.getIndexes(), allInputConfigs);
			}
		}
		LOGGER.warn("No configuration map found for speaker {}, box {} and '{}' number of cabinets!",
				speakerId, boxType, cabinetsCount);
		return null;
	}

	public List<InputConfiguration> getAllInputConfigs(String speakerId, String boxTypeId) {
		BoxType boxType = this.findBoxType(speakerId, boxTypeId);
		return boxType.getInputConfiguration();
	}

	/**
	 * The cardioid flag must match exactly while orientation is compared ignoring case; first
	 * match in declaration order, else null.
	 */
	public InputConfiguration getInputConfig(String speakerId, String boxTypeId, String orientation, boolean cardioid) {
		BoxType boxType = this.findBoxType(speakerId, boxTypeId);
		List<InputConfiguration> inputConfigs = boxType.getInputConfiguration();

		for (InputConfiguration config : inputConfigs) {
			if (config.isCardioid() == cardioid &&
					config.getOrientation().equalsIgnoreCase(orientation)) {
				return config;
			}
		}

		return null;
	}

	/**
	 * For library ids in the MLA2 family the first candidate whose name starts with "Symmetric" is
	 * preferred, falling back to the first candidate, and a null candidate list returns null.
	 * Other libraries take the first candidate directly.
	 */
	public InputConfiguration getDefaultInputConfig(String speakerId, String boxTypeId, int cabinetsCount, int cabinetIndex) {
		List<InputConfiguration> deviceConfigsMap = this.getCabinetConfigMap(speakerId, boxTypeId, cabinetsCount, cabinetIndex);

		if (SystemId.SystemFamilyId.MLA2.getLibraryIds().contains(speakerId)) {
			if (deviceConfigsMap == null) {
				return null;
			}
			return deviceConfigsMap.stream().filter(config -> config.getInternalName().startsWith("Symmetric")).findFirst()
					.orElse(CollectionUtils.getFirstItem(deviceConfigsMap));
		}

		return CollectionUtils.getFirstItem(deviceConfigsMap);
	}

	/**
	 * Flattens the links of every input of the named input configuration, in input order; the
	 * configuration must exist.
	 */
	public List<Link> getConfigLinks(String speakerId, String boxTypeId, String inputId) {
		List<Link> links = new ArrayList<>();
		InputConfiguration inputConfig = this.findInputConfig(speakerId, boxTypeId, inputId);
		for (Input input : inputConfig.getInputs()) {
			links.addAll(input.getLinks());
		}
		return links;
	}

	public List<Source> getSourcesForBox(String speakerId, String boxTypeId) {
		BoxType boxType = this.findBoxType(speakerId, boxTypeId);
		return boxType.getSource();
	}

	/**
	 * Position, rotation and maximum RMS voltage all resolve the source by internal name within
	 * the box type; a missing source logs a warning and yields null, null and 0 respectively.
	 */
	public Point getSourcePosition(String speakerId, String boxTypeId, String sourceId) {
		Source source = this.findSource(speakerId, boxTypeId, sourceId);
		if (source != null) {
			List<Double> positionData = source.getPosition();
			return LibraryUtils.convert2Point(positionData);
		}
		LOGGER.warn("No source found for speaker {}, box {} and source id {}!", speakerId, boxTypeId, sourceId);
		return null;
	}

	/**
	 * Converts the stored rotation list to a primitive array, e.g. [0.0, 90.0, 0.0] becomes a
	 * three-element double[].
	 */
	public double[] getSourceRotation(String speakerId, String boxTypeId, String sourceId) {
		Source source = this.findSource(speakerId, boxTypeId, sourceId);
		if (source != null) {
			List<Double> rotationData = source.getRotation();
			return Doubles.toArray(rotationData);
		}
		LOGGER.warn("No source found for speaker {}, box {} and source id {}!", speakerId, boxTypeId, sourceId);
		return null;
	}

	public double getMaxRmsVolts(String speakerId, String boxTypeId, String sourceId) {
		Source source = this.findSource(speakerId, boxTypeId, sourceId);
		if (source != null) {
			return source.getMaxRmsVolts();
		}
		LOGGER.warn("No source found for speaker {}, box {} and source id {}!", speakerId, boxTypeId, sourceId);
		return 0;
	}

	/**
	 * Both gain getters use 0 as the fallback for a missing box type, the same value a stored gain
	 * of 0 dB would give.
	 */
	public double getPreAmpGain(String speakerId, String boxTypeId) {
		BoxType boxType = this.findBoxType(speakerId, boxTypeId);
		if (boxType != null) {
			return boxType.getPreAmpGainDb();
		}
		LOGGER.warn("No boxType found for speaker {}, box {} !", speakerId, boxTypeId);
		return 0;
	}

	public double getPowerAmpGain(String speakerId, String boxTypeId) {
		BoxType boxType = this.findBoxType(speakerId, boxTypeId);
		if (boxType != null) {
			return boxType.getPowerAmpGainDb();
		}
		LOGGER.warn("No boxType found for speaker {}, box {} !", speakerId, boxTypeId);
		return 0;
	}

	/**
	 * definitionId names a source definition; its file path is handed to the library to load the
	 * balloon, and an unknown definition passes a null path.
	 */
	public BalloonData getBalloon(String libraryId, String definitionId) {
		String balloonFilePath = this.getSourceBalloonFilePath(libraryId, definitionId);

		return this.library.getBalloonData(libraryId, balloonFilePath);
	}

	/**
	 * Looks up the box filter group by id and loads the data from the file it names; the group
	 * must exist.
	 */
	public List<FilterData> getFilter(String libraryId, String filterId) {
		FilterGroup boxFilterGroup = this.library.findBoxFilterGroup(libraryId, filterId);

		return this.library.getFilterData(libraryId, boxFilterGroup.getFile());
	}

	public List<String> getFilterGroupIDs(String libraryId) {
		return this.library.getFilterGroupIDs(libraryId);
	}

	public double getLatency(String libraryId, String boxTypeId) {
		BoxType boxType = this.library.findBoxType(libraryId, boxTypeId);

		return boxType.getLatency();
	}

	/**
	 * boxIndex is zero-based into the setup's box list and the setup must exist;
	 * getSetupBoxRotation reads the rotation triple the same way.
	 */
	public Point getSetupBoxPosition(String speakerId, String setupId, int boxIndex) {
		Setup setup = this.findSetup(speakerId, setupId);
		Boxes box = setup.getBoxes().get(boxIndex);

		return LibraryUtils.convert2Point(box.getPosition());
	}

	public Point getSetupBoxRotation(String speakerId, String setupId, int boxIndex) {
		Setup setup = this.findSetup(speakerId, setupId);
		Boxes box = setup.getBoxes().get(boxIndex);

		return LibraryUtils.convert2Point(box.getRotation());
	}

	/**
	 * The first frame reference listed by the setup counts as its default frame.
	 */
	public String getSetupDefaultFrame(String speakerId, String setupId) {
		Setup setup = this.findSetup(speakerId, setupId);
		FrameRef frameRef = setup.getFrames().get(0);
		return frameRef.getInternalName();
	}

	/**
	 * Returns the first setup that lists deployId, in setup block order, or null when none does.
	 */
	public String getDefaultSetup(String speakerId, String deployId) {
		List<Setup> setupByDeployment = this.findSetupsByDeployment(speakerId, deployId);
		if (!setupByDeployment.isEmpty()) {
			Setup setup = setupByDeployment.get(0);
			return setup.getInternalName();
		}
		return null;
	}

	public double getDefaultAim(String speakerId, String deployId) {
		Deployment deployment = this.findDeployment(speakerId, deployId);
		return deployment.getDefaultAim();
	}

	/**
	 * Returns a boxed Double so null can signal that neither a box type nor a frame has this id;
	 * box types take precedence.
	 */
	public Double getWeight(String speakerId, String entityId) {
		BoxType boxType = this.library.findBoxType(speakerId, entityId);
		if (boxType != null) {
			return boxType.getWeight();
		} else {
			Frame frame = this.library.findFrame(speakerId, entityId);
			if (frame != null) {
				return frame.getWeight();
			} else {
				LOGGER.warn("No boxType or frame for {} and id {}!", speakerId, entityId);
				return null;
			}
		}
	}

	/**
	 * Unlike getReferencePoint, the "2.3" branch also falls back to a frame with the same id when
	 * no box type matches; other versions go through the input configuration's geometry
	 * definition.
	 */
	public Point getCenterOfMass(String speakerId, String boxTypeId, String inputId) {

		List<Double> coMData = null;

		if (this.getFormatVersion(speakerId).equals("2.3")) {
			BoxType boxType = library.findBoxType(speakerId, boxTypeId);
			if (boxType != null) {
				coMData = boxType.getCenterOfMass();
			} else {
				Frame frame = this.library.findFrame(speakerId, boxTypeId);
				if (frame != null) {
					coMData = frame.getCenterOfMass();
				} else {
					LOGGER.warn("No boxType or frame for {} and id {}!", speakerId, boxTypeId);
				}
			}
		} else {
			GeometryDefinition geomDef = findGeometryDef(speakerId, boxTypeId, inputId);
			if (geomDef != null) {
				coMData = geomDef.getCenterOfMass();
			}
		}

		if (coMData != null) {
			return LibraryUtils.convert2Point(coMData);
		}
		return null;
	}

	/**
	 * index is zero-based into the frame's pin points; the frame must exist.
	 */
	public String getPickPointDisplayName(String speakerId, String frameId, int index) {

		Frame frame = this.findFrame(speakerId, frameId);

		PinPoint pinPoint = frame.getPinPoint().get(index);

		return pinPoint.getName();
	}

	/**
	 * Converts every pin point position in declaration order, so list index i matches
	 * getPickPointDisplayName(speakerId, frameId, i).
	 */
	public List<Point> getFramePickPoints(String speakerId, String frameId) {

		Frame frame = this.findFrame(speakerId, frameId);

		List<Point> result = new ArrayList<Point>();

		for (PinPoint pinPoint : frame.getPinPoint()) {
			Point point = LibraryUtils.convert2Point(pinPoint.getPosition());
			result.add(point);
		}

		return result;
	}

	/**
	 * True only when getFrameUsageBehaviourClass names a class.
	 */
	public boolean isMultiFrame(String speakerId, String frameId) {
		return this.getFrameUsageBehaviourClass(speakerId, frameId) != null;
	}

	/**
	 * Decides by frame id prefix alone; speakerId is not consulted. Any id starting with "T12HRIG"
	 * maps to a fully qualified class name, everything else to null.
	 */
	public String getFrameUsageBehaviourClass(String speakerId, String frameId) {
		if (frameId.startsWith("T12HRIG")) {
			return "com.evberen.d3.model.specific.TorusHrigFrame";
		}

		return null;
	}

	/**
	 * Frames connecting above boxTypeId, through regular or accessory connectors, are kept when
	 * the setup also references them; the setup must exist. Repeats occur when a frame is reached
	 * by several connectors.
	 */
	public List<String> getAvailableClusterTopFrames(String speakerId, String setupId, String boxTypeId) {
		Setup setup = this.findSetupById(speakerId, setupId);
		List<Frame> topFrames = this.findCompatibleUpperFrames(speakerId, boxTypeId);

		List<String> result = new ArrayList<String>();

		for (Frame topFrame : topFrames) {
			for (FrameRef frame : setup.getFrames()) {
				if (topFrame.getInternalName().equals(frame.getInternalName())) {
					result.add(frame.getInternalName());
				}
			}
		}

		return result;
	}

	/**
	 * Mirror of getAvailableClusterTopFrames using the frames that connect below boxTypeId.
	 */
	public List<String> getAvailableClusterBottomFrames(String speakerId, String setupId, String boxTypeId) {
		Setup setup = this.findSetupById(speakerId, setupId);
		List<Frame> topFrames = this.findCompatibleLowerFrames(speakerId, boxTypeId);

		List<String> result = new ArrayList<String>();

		for (Frame topFrame : topFrames) {
			for (FrameRef frame : setup.getFrames()) {
				if (topFrame.getInternalName().equals(frame.getInternalName())) {
					result.add(frame.getInternalName());
				}
			}
		}

		return result;
	}

	/**
	 * Stream form of findSetup with the same first-match-by-name result and null when absent.
	 */
	public Setup findSetupById(String speakerId, String setupId) {
		SetupBlock setupBlock = this.library.getSetupBlock(speakerId);
		List<Setup> setups = setupBlock.getSetups();

		return setups.stream().filter(setup -> setup.getInternalName().equals(setupId)).findFirst().orElse(null);
	}

	/**
	 * All three checks are computed for each setup before they are combined, so matchesBoxAngles
	 * runs even when the box count differs from angles.length; the first setup passing all three
	 * is returned, else null.
	 */
	public Setup findSetupByAllAngles(String speakerId, String deployId, double[] angles) {
		SetupBlock setupBlock = this.library.getSetupBlock(speakerId);
		List<Setup> setups = setupBlock.getSetups();

		for (Setup setup : setups) {
			final boolean isMatchingDeployment = LibraryUtils.containsDeployment(setup, deployId);
			final boolean isMatchingBoxesCount = setup.getBoxes().size() == angles.length;
			final boolean isMatchingAngles = LibraryUtils.matchesBoxAngles(setup, angles);

			if (isMatchingDeployment
					&& isMatchingBoxesCount
					&& isMatchingAngles) {
				return setup;
			}
		}

		return null;
	}

	/**
	 * A setup is added once per matching deployment reference, so one listing deployId twice
	 * appears twice.
	 */
	public List<Setup> findSetupsByDeployment(String speakerId, String deployId) {
		SetupBlock setupBlock = this.library.getSetupBlock(speakerId);
		List<Setup> setups = setupBlock.getSetups();

		List<Setup> result = new ArrayList<Setup>();

		for (Setup setup : setups) {
			for (DeploymentRef deployment : setup.getDeployments()) {
				if (deployment.getInternalName().equals(deployId)) {
					result.add(setup);
				}
			}
		}

		return result;
	}

	/**
	 * Keeps the deployment's setups whose box count equals boxesCount exactly.
	 */
	public List<Setup> findSetupsByBoxCount(String speakerId, String deployId, int boxesCount) {
		List<Setup> setupsByDeployment = this.findSetupsByDeployment(speakerId, deployId);
		List<Setup> result = new ArrayList<Setup>();

		for (Setup setup : setupsByDeployment) {
			if (setup.getBoxes().size() == boxesCount) {
				result.add(setup);
			}
		}

		return result;
	}

	/**
	 * Collects the vertical opening angle of box boxIndex from each setup with boxesCount boxes
	 * and drops duplicates keeping first occurrence; e.g. 10.0, 5.0, 10.0 give [10.0, 5.0].
	 * boxIndex must be below boxesCount.
	 */
	public List<Double> findAvailableAngles(String speakerId, String deployId, int boxesCount, int boxIndex) {
		List<Setup> setupByBoxes = this.findSetupsByBoxCount(speakerId, deployId, boxesCount);
		List<Double> allValues = new ArrayList<Double>();

		for (Setup setup : setupByBoxes) {
			Boxes box = setup.getBoxes().get(boxIndex);
			allValues.add(box.getVerticalOpeningAngle());
		}

		return allValues.stream().distinct().collect(Collectors.toList());
	}

	/**
	 * Unlike findSetupByAllAngles there is no box-count test here, so matching rests on
	 * LibraryUtils.matchesBoxAngles alone; frame names of all matching setups are concatenated and
	 * may repeat.
	 */
	public List<String> findAvailableFrames(String speakerId, String deployId, double[] angles) {
		List<Setup> setupByDeployment = this.findSetupsByDeployment(speakerId, deployId);
		List<String> result = new ArrayList<String>();

		for (Setup setup : setupByDeployment) {
			boolean angleMatches = LibraryUtils.matchesBoxAngles(setup, angles);
			if (angleMatches) {
				for (FrameRef frame : setup.getFrames()) {
					result.add(frame.getInternalName());
				}
			}
		}

		return result;
	}

	/**
	 * The find methods from here scan their block linearly and return the first entry whose name
	 * equals the id, or null.
	 */
	public Frame findFrame(String speakerId, String frameId) {
		FrameBlock frameBlock = this.library.getFrameBlock(speakerId);
		for (Frame frame : frameBlock.getFrame()) {
			if (frame.getInternalName().equals(frameId)) {
				return frame;
			}
		}
		return null;
	}

	public Deployment findDeployment(String speakerId, String deployId) {
		DeployBlock deployBlock = this.library.getDeploymentBlock(speakerId);
		for (Deployment deployment : deployBlock.getDeployments()) {
			if (deployment.getInternalName().equals(deployId)) {
				return deployment;
			}
		}
		return null;
	}

	public Limit findLimit(String speakerId, String limitId) {
		LimitBlock limitBlock = this.library.getLimitBlock(speakerId);
		for (Limit limit : limitBlock.getLimit()) {
			if (limit.getInternalName().equals(limitId)) {
				return limit;
			}
		}
		return null;
	}

	/**
	 * Matches BoxType.getSpeakerId against boxTypeId rather than an internal name.
	 */
	public BoxType findBoxType(String speakerId, String boxTypeId) {
		BoxBlock boxBlock = this.library.getBoxBlock(speakerId);
		for (BoxType boxType : boxBlock.getBoxType()) {
			if (boxType.getSpeakerId().equals(boxTypeId)) {
				return boxType;
			}
		}
		return null;
	}

	/**
	 * Requires an existing box type; only the source lookup itself may miss.
	 */
	public Source findSource(String speakerId, String boxTypeId, String sourceId) {
		BoxType boxType = this.findBoxType(speakerId, boxTypeId);
		for (Source source : boxType.getSource()) {
			if (source.getInternalName().equals(sourceId)) {
				return source;
			}
		}
		return null;
	}

	public Setup findSetup(String speakerId, String setupId) {
		SetupBlock setupBlock = this.library.getSetupBlock(speakerId);
		for (Setup setup : setupBlock.getSetups()) {
			if (setup.getInternalName().equals(setupId)) {
				return setup;
			}
		}
		return null;
	}

	public InputConfiguration findInputConfig(String speakerId, String boxTypeId, String inputId) {
		BoxType boxType = this.findBoxType(speakerId, boxTypeId);
		List<InputConfiguration> result = boxType.getInputConfiguration();
		for (InputConfiguration input : result) {
			if (input.getInternalName().equals(inputId)) {
				return input;
			}
		}
		return null;
	}

	/**
	 * Null when no source definition matches sourceId.
	 */
	private String getSourceBalloonFilePath(String speakerId, String sourceId) {
		SourceDefinition definition = this.findSourceDef(speakerId, sourceId);
		if (definition != null) {
			return definition.getFile();
		}
		return null;
	}

	/**
	 * Walks every connector touching boxId on either end and keeps the other end when it names a
	 * frame; ends that are not frames fail findFrame and are dropped. A frame reached through
	 * separate connectors is added once per connector.
	 */
	private List<Frame> findCompatibleFrames(String speakerId, String boxId) {
		ConnectorBlock connectorBlock = this.library.getConnectorBlock(speakerId);

		List<Frame> result = new ArrayList<Frame>();
		Frame frame;
		for (Connector connector : connectorBlock.getConnector()) {
			if (connector.getUpper().equals(boxId)) {
				frame = this.findFrame(speakerId, connector.getLower());
				if (frame != null) {
					result.add(frame);
				}
			}
			if (connector.getLower().equals(boxId)) {
				frame = this.findFrame(speakerId, connector.getUpper());
				if (frame != null) {
					result.add(frame);
				}
			}
		}

		return result;
	}

	/**
	 * Frames above boxId: regular then accessory connectors whose lower end is boxId.
	 */
	private List<Frame> findCompatibleUpperFrames(String speakerId, String boxId) {
		ConnectorBlock connectorBlock = this.library.getConnectorBlock(speakerId);

		List<Frame> result = new ArrayList<Frame>();
		Frame frame;
		for (Connector connector : connectorBlock.getConnector()) {
			if (connector.getLower().equals(boxId)) {
				frame = this.findFrame(speakerId, connector.getUpper());
				if (frame != null) {
					result.add(frame);
				}
			}
		}

		AccConnBlock accConnBlock = this.library.getAccConnBlock(speakerId);

		for (AccConnector connector : accConnBlock.getConnector()) {
			if (connector.getLower().equals(boxId)) {
				frame = this.findFrame(speakerId, connector.getUpper());
				if (frame != null) {
					result.add(frame);
				}
			}
		}

		return result;
	}

	/**
	 * Frames below boxId: regular then accessory connectors whose upper end is boxId.
	 */
	private List<Frame> findCompatibleLowerFrames(String speakerId, String boxId) {
		ConnectorBlock connectorBlock = this.library.getConnectorBlock(speakerId);

		List<Frame> result = new ArrayList<Frame>();
		Frame frame;
		for (Connector connector : connectorBlock.getConnector()) {
			if (connector.getUpper().equals(boxId)) {
				frame = this.findFrame(speakerId, connector.getLower());
				if (frame != null) {
					result.add(frame);
				}
			}
		}

		AccConnBlock accConnBlock = this.library.getAccConnBlock(speakerId);

		for (AccConnector connector : accConnBlock.getConnector()) {
			if (connector.getUpper().equals(boxId)) {
				frame = this.findFrame(speakerId, connector.getLower());
				if (frame != null) {
					result.add(frame);
				}
			}
		}

		return result;
	}

	/**
	 * A frame is added once per matching deployment reference.
	 */
	private List<Frame> findFramesByDeployment(String speakerId, String deployId) {
		FrameBlock frameBlock = this.library.getFrameBlock(speakerId);

		List<Frame> result = new ArrayList<Frame>();
		for (Frame frame : frameBlock.getFrame()) {
			for (DeploymentRef deployment : frame.getDeployments()) {
				if (deployment.getInternalName().equals(deployId)) {
					result.add(frame);
				}
			}
		}

		return result;
	}

	/**
	 * Logs and returns null both when the limit is unknown and when it has no entry for boxTypeId.
	 */
	public LimitBoxType findLimitBoxType(String speakerId, String limitId, String boxTypeId) {
		Limit limit = this.findLimit(speakerId, limitId);
		if (limit != null) {
			for (LimitBoxType boxType : limit.getLimitBoxTypes()) {
				if (boxType.getInternalName().equals(boxTypeId)) {
					return boxType;
				}
			}
		}
		LOGGER.warn("There is no limitBoxType for box type" + boxTypeId + " and deployment " + limitId + " of speaker " + speakerId
				+ "!");
		return null;
	}

	/**
	 * Same deployment-mode filter as getAvailableLimitsForDeployment but returns the Limit objects
	 * themselves.
	 */
	private List<Limit> findLimitsForDeployment(String speakerId, String deployId) {
		LimitBlock limitBlock = this.library.getLimitBlock(speakerId);

		List<Limit> result = new ArrayList<Limit>();

		for (Limit limit : limitBlock.getLimit()) {
			if (limit.getDeploymentMode().equals(deployId)) {
				result.add(limit);
			}
		}

		return result;
	}

	private SourceDefinition findSourceDef(String speakerId, String sourceId) {
		SourceBlock sourceBlock = this.library.getSourceBlock(speakerId);
		for (SourceDefinition definition : sourceBlock.getSourceDefinition()) {
			if (definition.getInternalName().equals(sourceId)) {
				return definition;
			}
		}
		return null;
	}

	/**
	 * Format "2.3" uses the box type id itself as geometry id; other versions need a geometry
	 * definition reached through inputRoutingId, which must exist.
	 */
	public String findGeometryId(String speakerId, String boxTypeId, String inputRoutingId) {

		String geomId;
		if (this.getFormatVersion(speakerId).equals("2.3")) {
			geomId = boxTypeId;
		} else {
			GeometryDefinition geomDef = findGeometryDef(speakerId, boxTypeId, inputRoutingId);
			geomId = geomDef.getInternalName();
		}
		return geomId;
	}

	/**
	 * Same branch as findGeometryId: the box type's geometry file for "2.3", the geometry
	 * definition's file otherwise.
	 */
	public String getGeometryFilePath(String speakerId, String boxTypeId, String inputRoutingId) {
		if (this.getFormatVersion(speakerId).equals("2.3")) {
			BoxType boxType = this.findBoxType(speakerId, boxTypeId);
			return boxType.getGeometryFile();

		} else {
			GeometryDefinition geomDef = findGeometryDef(speakerId, boxTypeId, inputRoutingId);
			return geomDef.getFile();
		}
	}

	/**
	 * Two-step resolve: the input configuration names a geometry, which is then looked up in the
	 * geometry block; null if either step misses.
	 */
	public GeometryDefinition findGeometryDef(String speakerId, String boxTypeId, String inputId) {

		InputConfiguration inputConfig = this.findInputConfig(speakerId, boxTypeId, inputId);

		if (inputConfig != null) {
			return this.findGeometryDef(speakerId, inputConfig.getGeometry());
		}
		return null;
	}

	private GeometryDefinition findGeometryDef(String speakerId, String geometryId) {
		GeometryBlock geometryBlock = this.library.getGeometryBlock(speakerId);

		for (GeometryDefinition definition : geometryBlock.getGeometryDefinition()) {
			if (definition.getInternalName().equals(geometryId)) {
				return definition;
			}
		}

		return null;
	}

	private Comparator<? super String> getDefaultLibraryIdSortComparator() {
		return new LfDriverSizeComparator();
	}

	/**
	 * Orders ids ascending by the driver size in their system headers, unboxing both values for
	 * Double.compare; each comparison performs two header lookups.
	 */
	private class LfDriverSizeComparator implements Comparator<String> {
		@Override
		public int compare(String lhs, String rhs) {
			SystemHeader systemHeaderLhs = LegacyDeviceLibraryService.this.library.getSystemHeader(lhs);
			Double lfDriverSizeLhs = systemHeaderLhs.getDriverSize();

			SystemHeader systemHeaderRhs = LegacyDeviceLibraryService.this.library.getSystemHeader(rhs);
			Double lfDriverSizeRhs = systemHeaderRhs.getDriverSize();

			return Double.compare(lfDriverSizeLhs, lfDriverSizeRhs);
		}
	}
}
