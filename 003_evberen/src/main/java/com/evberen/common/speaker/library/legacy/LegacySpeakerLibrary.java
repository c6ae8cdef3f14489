/*
 * Answers speaker-library queries from the older D3 speaker model. Each method reads legacy
 * objects either directly from SpeakerAPI or through LegacyDeviceLibraryService, then hands them
 * to LegacySpeakerLibraryConverter, which produces the XSD-generated types that ISpeakerLibrary
 * returns. Most getters share one shape: fetch, return null when the legacy object is missing,
 * otherwise convert. A few interface members have no legacy counterpart and either return null or
 * throw UnsupportedOperationException. initSpeakerLibrary initialises the device library service
 * and reports whether it then knows any library ids.
 */
package com.evberen.common.speaker.library.legacy;

import com.evberen.common.model.filters.base.FilterSet;
import com.evberen.common.model.spl.FreqVector;
import com.evberen.common.speaker.library.ISpeakerLibrary;
import com.evberen.common.speaker.library.matlab.BalloonData;
import com.evberen.common.speaker.library.xsd.filter.FilterContainer;
import com.evberen.common.speaker.library.xsd.speaker.AccConnBlockType;
import com.evberen.common.speaker.library.xsd.speaker.ConBlockType;
import com.evberen.common.speaker.library.xsd.speaker.DeployBlockType;
import com.evberen.common.speaker.library.xsd.speaker.DeploymentType;
import com.evberen.common.speaker.library.xsd.speaker.FileHeaderType;
import com.evberen.common.speaker.library.xsd.speaker.FrameType;
import com.evberen.common.speaker.library.xsd.speaker.InputConfigurationsType;
import com.evberen.common.speaker.library.xsd.speaker.LimBlockType;
import com.evberen.common.speaker.library.xsd.speaker.LimitType;
import com.evberen.common.speaker.library.xsd.speaker.LinksType;
import com.evberen.common.speaker.library.xsd.speaker.SetupBlockType;
import com.evberen.common.speaker.library.xsd.speaker.SourceBlockType;
import com.evberen.common.speaker.library.xsd.speaker.SourcesType;
import com.evberen.common.speaker.library.xsd.speaker.SystemHeaderType;
import com.evberen.d3.speakerlibrary.api.SpeakerAPI;
import com.evberen.d3.speakerlibrary.model.SourceBlock;
import com.evberen.d3.speakerlibrary.model.SystemHeader;
import com.evberen.d3.speakerlibrary.model.boxes.BoxType;
import com.evberen.d3.speakerlibrary.model.boxes.InputConfiguration;
import com.evberen.d3.speakerlibrary.model.boxes.Link;
import com.evberen.d3.speakerlibrary.model.boxes.Source;
import com.evberen.d3.speakerlibrary.model.connectors.AccConnBlock;
import com.evberen.d3.speakerlibrary.model.connectors.AccConnector;
import com.evberen.d3.speakerlibrary.model.connectors.ConnectorBlock;
import com.evberen.d3.speakerlibrary.model.deployment.DeployBlock;
import com.evberen.d3.speakerlibrary.model.deployment.Deployment;
import com.evberen.d3.speakerlibrary.model.filters.FilterData;
import com.evberen.d3.speakerlibrary.model.frames.Frame;
import com.evberen.d3.speakerlibrary.model.frames.FrameBlock;
import com.evberen.d3.speakerlibrary.model.geometry.GeometryBlock;
import com.evberen.d3.speakerlibrary.model.geometry.GeometryDefinition;
import com.evberen.d3.speakerlibrary.model.limits.LimitBlock;
import com.evberen.d3.speakerlibrary.model.limits.LimitBoxType;
import com.evberen.d3.speakerlibrary.model.setups.Setup;
import com.evberen.d3.speakerlibrary.model.setups.SetupBlock;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LegacySpeakerLibrary implementation using the old D3 Speaker Library API.
 */
public class LegacySpeakerLibrary implements ISpeakerLibrary {

    private static final Logger LOGGER = LoggerFactory.getLogger(LegacySpeakerLibrary.class);

    /**
     * Reads whole blocks, meshes, balloons, images and ID lists straight from the legacy library;
     * it is field-injected, so it stays null until the container injects it.
     */
    @Inject
    private SpeakerAPI speakerAPI;

    /**
     * Handles initialisation and the lookups of single entities inside a system, such as sources,
     * input configurations, limits, deployments and setups.
     */
    @Inject
    private LegacyDeviceLibraryService deviceLibraryService;

    /**
     * Turns legacy model objects into their XSD counterparts; most non-null results of the block
     * and lookup methods pass through it.
     */
    @Inject
    private LegacySpeakerLibraryConverter dataConverter;

    /**
     * Only getFilterSet uses it, to wrap legacy filter data as a common-model FilterSet.
     */
    @Inject
    private LegacyModelFactory modelFactory;

    @Override
    public boolean initSpeakerLibrary() {
        LOGGER.info("Initialising speaker library...");
        deviceLibraryService.initSpeakerLibrary();
        // Success means at least one library id is known after the service has been initialised;
        // an empty id list gives false rather than an exception.
        return deviceLibraryService.getAllLibraryIds().size() > 0;
    }

    @Override
    public List<String> getSystemIDs() {
        // The list comes from getSpeakerIDs, so the system IDs used throughout this class are the
        // legacy API's speaker IDs.
        return speakerAPI.getSpeakerIDs();
    }

    @Override
    public List<String> getAllBoxIDs(String systemId) {
        return speakerAPI.getAllBoxIDs(systemId);
    }

    @Override
    public List<String> getConnectorIDs(String systemId) {
        return speakerAPI.getConnectorIDs(systemId);
    }

    @Override
    public com.evberen.common.speaker.library.xsd.speaker.Geometry getGeometry(String systemId, String connectableId,
            String geometryFilename) {
        // The geometry filename is used unchanged as the mesh id, both for loading the mesh and
        // for matching a GeometryDefinition's internal name in the centre-of-mass fallback.
        String meshId = geometryFilename;

        // Load mesh data
        ArrayList<Double> vertices = new ArrayList<>();
        // Both lists start empty and are handed to getMesh and then to the converter, so the mesh
        // call is what gives them their vertices and triangle indices.
        ArrayList<Short> triangleIndices = new ArrayList<>();

        try {
            // Any exception from the mesh load is rethrown unchecked with the geometry, mesh and
            // system ids in the message, and the original is kept as the cause.
            speakerAPI.getMesh(systemId, meshId, triangleIndices, vertices);
        } catch (Exception e) {
            throw new RuntimeException(String.format(
                    "Failed to load mesh data for geometry '%s' (mesh ID: '%s') in system '%s'",
                    geometryFilename, meshId, systemId), e);
        }

        // Determine if connectableId is a BoxType or Frame and get properties accordingly

        Double weight = null;
        List<Double> centerOfMass = null;

        // The connectable is tried as a box type first; the frame lookup happens only when no box
        // type has that id.
        BoxType boxType = speakerAPI.findBoxType(systemId, connectableId);
        if (boxType != null) {
            weight = boxType.getWeight();
            centerOfMass = boxType.getCenterOfMass();
            // A box type's own centre of mass wins; only when it has none is it taken from the
            // geometry definition whose internal name equals the mesh id.
            if (centerOfMass == null) {
                GeometryDefinition geomDef = findGeometryDefinition(systemId, meshId);
                centerOfMass = geomDef.getCenterOfMass();
            }
        } else {
            Frame frame = speakerAPI.findFrame(systemId, connectableId);
            // An id that is neither a box type nor a frame ends the call with
            // IllegalArgumentException, so a geometry is only returned for a known connectable.
            if (frame == null) {
                throw new IllegalArgumentException(
                        String.format("Connectable ID '%s' not found as box type or frame in system '%s'",
                                connectableId, systemId));
            }
            weight = frame.getWeight();
            centerOfMass = frame.getCenterOfMass();
        }

        GeometryDefinition geomDef = new GeometryDefinition();

        // The converter receives the loaded mesh lists together with the weight and centre of mass
        // chosen above.
        return dataConverter.convertMeshDataToXSD(systemId, geomDef, vertices, triangleIndices, weight, centerOfMass);
    }

    /**
     * Scans the system's geometry definitions linearly and returns the first whose internal name
     * equals defId. It returns null when the block is absent, its definition list is absent, or
     * nothing matches. defId must be non-null, since equals is called on it.
     */
    private GeometryDefinition findGeometryDefinition(String systemId, String defId) {
        GeometryBlock d3GeometryBlock = speakerAPI.getGeometryBlock(systemId);
        if (d3GeometryBlock == null || d3GeometryBlock.getGeometryDefinition() == null) {
            return null;
        }
        
        for (GeometryDefinition def : d3GeometryBlock.getGeometryDefinition()) {
            if (defId.equals(def.getInternalName())) {
                return def;
            }
        }
        
        return null;
    }

    /**
     * The interface form without a frequency vector always throws. Callers of this class use the
     * overload that takes a target frequency vector, which loads the legacy balloon and lets the
     * converter interpolate it.
     */
    @Override
    public BalloonData getBalloonData(String systemId, String balloonFilename, BalloonFormat format) {
        throw new UnsupportedOperationException(
                "getBalloonData without frequency vector is not supported in LegacySpeakerLibrary. "
                        + "Use getBalloonData with frequency vector instead.");
    }
    
    /**
     * Loads balloon data and converts it using the given frequency vector.
     */
    public BalloonData getBalloonData(String systemId, String balloonFilename, float[] newFreqVector, BalloonFormat format) {
        // Load the balloon data from the legacy D3 API
        com.evberen.d3.speakerlibrary.model.BalloonData d3BalloonData =
            speakerAPI.getBalloonData(systemId, balloonFilename);
        
        // Convert to common.model with interpolation
        return dataConverter.convertBalloonData(d3BalloonData, newFreqVector, format);
    }

    @Override
    public FreqVector getFreqVector() {
        // There is no shared frequency vector in this implementation; every call throws.
        throw new UnsupportedOperationException(
                "getFreqVector is not supported in LegacySpeakerLibrary");
    }

    /**
     * Always null here, so callers must handle a missing file header.
     */
    @Override
    public FileHeaderType getFileHeader(String systemId) {
        // Legacy speaker library doesn't have FileHeader functionality
        return null;
    }

    @Override
    public SystemHeaderType getSystemHeader(String systemId) {
        // A missing header becomes null, and only a present one is converted. The block getters
        // below (connector, limit, frame, source, deployment, setup and accessory-connector
        // blocks) follow the same pattern.
        SystemHeader d3SystemHeader = speakerAPI.getSystemHeader(systemId);
        if (d3SystemHeader == null) {
            return null;
        }
        return dataConverter.convertSystemHeader(d3SystemHeader);
    }

    @Override
    public ConBlockType getConnectorBlock(String systemId) {
        ConnectorBlock d3ConnectorBlock = speakerAPI.getConnectorBlock(systemId);
        if (d3ConnectorBlock == null) {
            return null;
        }
        return dataConverter.convertConnectorBlockToXSD(d3ConnectorBlock);
    }

    @Override
    public LimBlockType getLimitBlock(String systemId) {
        LimitBlock d3LimitBlock = speakerAPI.getLimitBlock(systemId);
        if (d3LimitBlock == null) {
            return null;
        }
        return dataConverter.convertLimitBlockToXSD(d3LimitBlock);
    }

    @Override
    public com.evberen.common.speaker.library.xsd.speaker.FrameBlockType getFrameBlock(String systemId) {
        FrameBlock d3FrameBlock = speakerAPI.getFrameBlock(systemId);
        if (d3FrameBlock == null) {
            return null;
        }
        return dataConverter.convertFrameBlockToXSD(d3FrameBlock);
    }

    @Override
    public SourceBlockType getSourceBlock(String systemId) {
        SourceBlock d3SourceBlock = speakerAPI.getSourceBlock(systemId);
        if (d3SourceBlock == null) {
            return null;
        }
        return dataConverter.convertSourceBlockToXSD(d3SourceBlock);
    }

    @Override
    public DeployBlockType getDeploymentBlock(String systemId) {
        DeployBlock d3DeployBlock = speakerAPI.getDeploymentBlock(systemId);
        if (d3DeployBlock == null) {
            return null;
        }
        return dataConverter.convertDeployBlockToXSD(d3DeployBlock);
    }

    @Override
    public com.evberen.common.speaker.library.xsd.speaker.BoxConfigurationsType.BoxConfiguration getBoxConfig(
            String systemId, String boxId, String boxConfigId) {
        // The box type is read straight from SpeakerAPI here, not through the device library
        // service as in findBoxType.
        BoxType d3BoxType = speakerAPI.findBoxType(systemId, boxId);
        if (d3BoxType == null) {
            return null;
        }
        
        // Find the input configuration with matching internalName (boxConfigId)
        InputConfiguration matchingInputConfig = null;
        // An input configuration whose internal name equals boxConfigId becomes the box
        // configuration; the first match wins, and a null configuration list counts as no match.
        if (d3BoxType.getInputConfiguration() != null) {
            for (InputConfiguration inputConfig : d3BoxType.getInputConfiguration()) {
                if (boxConfigId.equals(inputConfig.getInternalName())) {
                    matchingInputConfig = inputConfig;
                    break;
                }
            }
        }
        
        // Null is returned both for an unknown box and for an unknown configuration id, so callers
        // cannot tell the two apart.
        if (matchingInputConfig == null) {
            return null;
        }
        
        // Convert InputConfiguration to BoxConfiguration
        return dataConverter.convertInputConfigAndBoxTypeToBoxConfiguration(matchingInputConfig, d3BoxType, systemId);
    }

    @Override
    public SourcesType.Source findBoxSource(String systemId, String boxId, String sourceId) {
        // Sources are looked up through the device library service by system, box and source id,
        // and converted only when found.
        Source d3Source = deviceLibraryService.findSource(systemId, boxId, sourceId);
        if (d3Source == null) {
            return null;
        }
        return dataConverter.convertSourceToXSD(d3Source);
    }

    @Override
    public InputConfigurationsType.InputConfiguration findBoxInputConfig(String systemId, String boxId,
            String inputConfigId) {
        // This does the same service lookup and conversion as getInputConfiguration below.
        com.evberen.d3.speakerlibrary.model.boxes.InputConfiguration d3InputConfig = 
            deviceLibraryService.findInputConfig(systemId, boxId, inputConfigId);
        if (d3InputConfig == null) {
            return null;
        }
        return dataConverter.convertInputConfigToXSD(d3InputConfig);
    }

    @Override
    public List<String> getBoxImageFiles(String systemId) {
        // The image IDs come straight from the API without conversion.
        return speakerAPI.getBoxImageIDs(systemId);
    }

    @Override
    public byte[] getImage(String systemId, String boxImageFile) {
        // The raw image bytes are passed through as returned by the API.
        return speakerAPI.getImage(systemId, boxImageFile);
    }

    /**
     * Always null, so there is never an output filter container from this implementation.
     */
    @Override
    public FilterContainer getOutputFilterContainer(String systemId) {
        // Legacy speaker library doesn't have FilterContainer functionality
        return null;
    }

    @Override
    public FilterSet getFilterSet(String systemId, String filterSetId) {
        // Get filter data via device library service
        List<FilterData> filterDataList = deviceLibraryService.getFilter(systemId, filterSetId);
        
        // Both a null and an empty filter list give null, so a returned FilterSet always wraps at
        // least one FilterData.
        if (filterDataList == null || filterDataList.isEmpty()) {
            return null;
        }
        
        LOGGER.trace("Returning legacy filter set wrapper for speaker '{}', filter set '{}'", 
            systemId, filterSetId);
        
        // Create a compatibility wrapper that wraps legacy FilterData as common.model FilterSet
        return modelFactory.createLegacyFilterSet(filterDataList, filterSetId);
    }

    @Override
    public InputConfigurationsType.InputConfiguration getDefaultCabinetInputConfig(String systemId, String boxId,
            int cabinetsCount, int cabinetIndex) {
        // The service picks the default input configuration from the cabinet count and the
        // cabinet's index in it; the index convention is the service's.
        com.evberen.d3.speakerlibrary.model.boxes.InputConfiguration d3InputConfig =
            deviceLibraryService.getDefaultInputConfig(systemId, boxId, cabinetsCount, cabinetIndex);
        
        if (d3InputConfig == null) {
            return null;
        }
        return dataConverter.convertInputConfigToXSD(d3InputConfig);
    }

    @Override
    public List<InputConfigurationsType.InputConfiguration> getCabinetConfigMap(String systemId, String boxTypeId,
            int cabinetsCount, int cabinetIndex) {
        List<com.evberen.d3.speakerlibrary.model.boxes.InputConfiguration> d3InputConfigs =
            deviceLibraryService.getCabinetConfigMap(systemId, boxTypeId, cabinetsCount, cabinetIndex);
        
        if (d3InputConfigs == null) {
            return null;
        }
        
        // Configurations are converted one by one in the service's order. A null list gives null,
        // while an empty list gives an empty list.
        return d3InputConfigs.stream()
            .map(dataConverter::convertInputConfigToXSD)
            .collect(Collectors.toList());
    }

    @Override
    public List<InputConfigurationsType.InputConfiguration> getAllInputConfigs(String systemId, String boxTypeId) {
        List<com.evberen.d3.speakerlibrary.model.boxes.InputConfiguration> d3InputConfigs =
            deviceLibraryService.getAllInputConfigs(systemId, boxTypeId);
        
        if (d3InputConfigs == null) {
            return null;
        }
        
        return d3InputConfigs.stream()
            .map(dataConverter::convertInputConfigToXSD)
            .collect(Collectors.toList());
    }

    @Override
    public InputConfigurationsType.InputConfiguration getInputConfiguration(String systemId, String boxTypeId,
            String inputConfigId) {
        com.evberen.d3.speakerlibrary.model.boxes.InputConfiguration d3InputConfig =
            deviceLibraryService.findInputConfig(systemId, boxTypeId, inputConfigId);
        
        if (d3InputConfig == null) {
            return null;
        }
        return dataConverter.convertInputConfigToXSD(d3InputConfig);
    }

    @Override
    public List<LinksType.Link> getConfigLinks(String systemId, String boxId, String inputConfigId) {
        List<Link> d3Links = deviceLibraryService.getConfigLinks(systemId, boxId, inputConfigId);
        if (d3Links == null) {
            return null;
        }
        // Links are converted in the order the service returns them, with the same
        // null-versus-empty handling as the configuration lists.
        return d3Links.stream()
            .map(dataConverter::convertLinkToXSD)
            .collect(Collectors.toList());
    }

    @Override
    public com.evberen.common.speaker.library.xsd.speaker.BoxType findBoxType(String systemId, String boxId) {
        com.evberen.d3.speakerlibrary.model.boxes.BoxType d3BoxType =
            deviceLibraryService.findBoxType(systemId, boxId);
        
        if (d3BoxType == null) {
            return null;
        }
        // The system id is passed into the box type conversion as well as the legacy object.
        return dataConverter.convertBoxType(d3BoxType, systemId);
    }

    @Override
    public List<LimitType> getAvailableLimitsForDeployment(String systemId, String deploymentId) {
        // Get limit IDs for deployment from legacy API
        List<String> limitIds = deviceLibraryService.getAvailableLimitsForDeployment(systemId, deploymentId);
        if (limitIds == null) {
            return null;
        }
        
        // Convert each limit ID to LimitType
        return limitIds.stream()
            .map(limitId -> {
                com.evberen.d3.speakerlibrary.model.limits.Limit d3Limit = 
                    deviceLibraryService.findLimit(systemId, limitId);
                return d3Limit;
            })
            .filter(d3Limit -> d3Limit != null)
            .map(dataConverter::convertLimitToXSD)
            .collect(Collectors.toList());
    }

    @Override
    public LimitType getDefaultLimit(String systemId, String deploymentId) {
        // Get the first limit ID from the list of available limits
        List<String> limitIds = deviceLibraryService.getAvailableLimitsForDeployment(systemId, deploymentId);
        if (limitIds == null || limitIds.isEmpty()) {
            return null;
        }
        
        // Get the first limit ID
        String defaultLimitId = limitIds.get(0);
        com.evberen.d3.speakerlibrary.model.limits.Limit d3Limit = 
            deviceLibraryService.findLimit(systemId, defaultLimitId);
        // If the first id does not resolve, the result is null; later ids in the list are not
        // tried. For example, [A, B] with A missing gives null even when B exists.
        if (d3Limit == null) {
            return null;
        }
        return dataConverter.convertLimitToXSD(d3Limit);
    }

    @Override
    public DeploymentType findDeployment(String systemId, String deploymentId) {
        Deployment d3Deployment = deviceLibraryService.findDeployment(systemId, deploymentId);
        if (d3Deployment == null) {
            return null;
        }
        return dataConverter.convertDeploymentToXSD(d3Deployment);
    }

    @Override
    public double getDefaultAim(String systemId, String deploymentId) {
        // This is passed straight to the service; its result is a primitive, so there is no null
        // case at this level.
        return deviceLibraryService.getDefaultAim(systemId, deploymentId);
    }

    @Override
    public List<String> getAvailableBoxesForLimit(String systemId, String limitId) {
        // The box ids come back as the service returns them, unconverted.
        return deviceLibraryService.getAvailableBoxesForLimit(systemId, limitId);
    }

    @Override
    public FrameType findFrame(String systemId, String frameId) {
        Frame d3Frame = speakerAPI.findFrame(systemId, frameId);
        if (d3Frame == null) {
            return null;
        }
        return dataConverter.convertFrameToXSD(d3Frame);
    }

    @Override
    public boolean hasFrame(String systemId, String frameId) {
        // Uses the same lookup as findFrame but skips conversion, and only reports whether the
        // frame exists.
        Frame frame = speakerAPI.findFrame(systemId, frameId);
        return frame != null;
    }

    @Override
    public String getDisplayName(String systemId, String entityId) {
        // The display name is taken from the service for any entity id, without conversion.
        return deviceLibraryService.getDisplayName(systemId, entityId);
    }

    @Override
    public LimitType.BoxTypes.BoxType findLimitBoxType(String systemId, String limitId, String boxId) {
        // Unlike the other lookups, a missing limit box type raises IllegalArgumentException
        // naming the system, limit and box ids, instead of returning null.
        LimitBoxType legacyLimitBoxType = deviceLibraryService.findLimitBoxType(systemId, limitId, boxId);
        if (legacyLimitBoxType == null) {
            throw new IllegalArgumentException(
                "No limitBoxType found for system " + systemId + ", limit " + limitId + " and box type " + boxId);
        }
        return dataConverter.convertLimitBoxTypeToXSD(legacyLimitBoxType);
    }

    @Override
    public SetupBlockType getSetupBlock(String systemId) {
        SetupBlock legacySetupBlock = speakerAPI.getSetupBlock(systemId);
        if (legacySetupBlock == null) {
            return null;
        }
        return dataConverter.convertSetupBlockToXSD(legacySetupBlock);
    }

    @Override
    public AccConnBlockType getAccConnBlock(String systemId) {
        AccConnBlock legacyAccConnBlock = speakerAPI.getAccConnBlock(systemId);
        if (legacyAccConnBlock == null) {
            return null;
        }
        return dataConverter.convertAccConnBlockToXSD(legacyAccConnBlock);
    }

    @Override
    public com.evberen.common.speaker.library.xsd.speaker.SetupType findSetup(String systemId, String setupId) {
        // The setup is found by its id through the service and converted only when present.
        Setup legacySetup = deviceLibraryService.findSetupById(systemId, setupId);
        if (legacySetup == null) {
            return null;
        }
        return dataConverter.convertSetupToXSD(legacySetup);
    }

    @Override
    public List<com.evberen.common.speaker.library.xsd.speaker.SetupType> findSetupsByDeployment(String systemId, String deploymentId) {
        List<Setup> legacySetups = deviceLibraryService.findSetupsByDeployment(systemId, deploymentId);
        // Each call builds a new list, with setups converted in the order the service returns
        // them.
        List<com.evberen.common.speaker.library.xsd.speaker.SetupType> result = new ArrayList<>();
        for (Setup legacySetup : legacySetups) {
            result.add(dataConverter.convertSetupToXSD(legacySetup));
        }
        return result;
    }

    @Override
    public List<com.evberen.common.speaker.library.xsd.speaker.SetupType> findSetupsByBoxCount(String systemId, String deploymentId, int boxCount) {
        List<Setup> legacySetups = deviceLibraryService.findSetupsByBoxCount(systemId, deploymentId, boxCount);
        // The setups are selected by the service for the deployment and box count, then converted
        // in its order into a new list.
        List<com.evberen.common.speaker.library.xsd.speaker.SetupType> result = new ArrayList<>();
        for (Setup legacySetup : legacySetups) {
            result.add(dataConverter.convertSetupToXSD(legacySetup));
        }
        return result;
    }

    @Override
    public com.evberen.common.speaker.library.xsd.speaker.SetupType findSetupByAngles(String systemId, String deploymentId, double[] angles) {
        // The whole angle array is handed to the service's findSetupByAllAngles, which decides how
        // it is matched against a setup.
        Setup legacySetup = deviceLibraryService.findSetupByAllAngles(systemId, deploymentId, angles);
        if (legacySetup == null) {
            return null;
        }
        return dataConverter.convertSetupToXSD(legacySetup);
    }

    @Override
    public com.evberen.common.speaker.library.xsd.speaker.AccConnectorType findAccConnector(String systemId, String upperBoxId, String lowerBoxId) {
        // The connector is found by its upper and lower box ids, passed in that order.
        AccConnector legacyAccConnector = deviceLibraryService.findAccConnector(systemId, upperBoxId, lowerBoxId);
        if (legacyAccConnector == null) {
            return null;
        }
        return dataConverter.convertAccConnectorToXSD(legacyAccConnector);
    }
}
