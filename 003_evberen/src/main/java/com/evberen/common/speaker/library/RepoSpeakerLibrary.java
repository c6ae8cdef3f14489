/*
 * Answers speaker-library queries for a system ID by loading each system model once through the
 * injected ResourceLoader, caching it in a map, and walking its box, connector, limit, frame and
 * deployment blocks to find entries by internal name, or by list position for connectors. All the
 * lookups by box, connector, limit, frame and deployment go through getSystem, which throws
 * IllegalArgumentException when a model cannot be loaded. Output filter containers and the full
 * frequency vector are cached the same lazy way, while geometry, balloon data and images are
 * fetched again on each call. The injected SpeakerDataSource supplies the system ID list and
 * balloon files and is initialised through initSpeakerLibrary.
 */
package com.evberen.common.speaker.library;

import com.evberen.common.model.filters.base.FilterSet;
import com.evberen.common.model.spl.FreqVector;
import com.evberen.common.speaker.library.matlab.BalloonData;
import com.evberen.common.speaker.library.xsd.filter.FilterContainer;
import com.evberen.common.speaker.library.xsd.speaker.AccConnBlockType;
import com.evberen.common.speaker.library.xsd.speaker.AccConnectorType;
import com.evberen.common.speaker.library.xsd.speaker.BoxBlockType;
import com.evberen.common.speaker.library.xsd.speaker.BoxConfigurationsType;
import com.evberen.common.speaker.library.xsd.speaker.BoxType;
import com.evberen.common.speaker.library.xsd.speaker.ConBlockType;
import com.evberen.common.speaker.library.xsd.speaker.ConfigurationMapType;
import com.evberen.common.speaker.library.xsd.speaker.ConnectorType;
import com.evberen.common.speaker.library.xsd.speaker.DeployBlockType;
import com.evberen.common.speaker.library.xsd.speaker.DeploymentType;
import com.evberen.common.speaker.library.xsd.speaker.FileHeaderType;
import com.evberen.common.speaker.library.xsd.speaker.FrameBlockType;
import com.evberen.common.speaker.library.xsd.speaker.FrameType;
import com.evberen.common.speaker.library.xsd.speaker.Geometry;
import com.evberen.common.speaker.library.xsd.speaker.InputConfigurationsType;
import com.evberen.common.speaker.library.xsd.speaker.InputsType;
import com.evberen.common.speaker.library.xsd.speaker.LimBlockType;
import com.evberen.common.speaker.library.xsd.speaker.LimitType;
import com.evberen.common.speaker.library.xsd.speaker.LinksType;
import com.evberen.common.speaker.library.xsd.speaker.SM;
import com.evberen.common.speaker.library.xsd.speaker.SetupBlockType;
import com.evberen.common.speaker.library.xsd.speaker.SetupType;
import com.evberen.common.speaker.library.xsd.speaker.SourceBlockType;
import com.evberen.common.speaker.library.xsd.speaker.SourcesType;
import com.evberen.common.speaker.library.xsd.speaker.SystemHeaderType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Repository-based implementation of ISpeakerLibrary that reads from
 * repository-based ResourceLoader.
 *
 */
class RepoSpeakerLibrary implements ISpeakerLibrary
{
    /**
     * Log output appears under the interface's name rather than this class's, so logging
     * configuration aimed at ISpeakerLibrary also covers this implementation.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ISpeakerLibrary.class);

    /**
     * Supplies system models, geometry, images, output filters and the frequency vector; every
     * file read here except system IDs and balloons goes through it.
     */
    @Inject
    private ResourceLoader resourceLoader;

    /**
     * Source of the system ID list and of balloon data; initSpeakerLibrary returns whatever its
     * init reports.
     */
    @Inject
    private SpeakerDataSource dataSource;

    /**
     * The loaded system models, loaded on demand and cached by system ID.
     */
    private Map<String, SM> systemModelMap = new HashMap<>();

    // FIXME add a method to remove system models from here

    /**
     * FilterContainer related to the system given by the SystemID, loaded on demand and cached
     * by system ID.
     * 
     */
    private Map<String, FilterContainer> outputFilterContainerMap = new HashMap<>();

    /**
     * Full frequency vector, loaded on demand.
     */
    private FreqVector fullFreqVector;

    // =========================================================================
    // CONSTRUCTORS
    // =========================================================================

    public RepoSpeakerLibrary()
    {
        super();
    }

    // =========================================================================
    // ISpeakerLibrary IMPLEMENTATION
    // =========================================================================

    @Override
    public boolean initSpeakerLibrary()
    {
        // Initialisation only delegates to the data source; system models are not preloaded here
        // but fetched by getSystem on first use.
        LOGGER.info("Initialising speaker library...");
        return dataSource.init();
    }

    @Override
    public List<String> getSystemIDs()
    {
        // The ID list comes from the data source, not from the cached models, so it can include
        // systems that have not been loaded yet.
        return dataSource.getSystemIds();
    }

    @Override
    public List<String> getAllBoxIDs(String systemId)
    {
        // Collects each box type's internal name in document order; a system model without a box
        // block yields an empty list, and an unknown system ID throws from getSystem.
        SM systemModel = getSystem(systemId);
        if (systemModel != null)
        {
            List<String> internalNames = new ArrayList<>();
            if (systemModel.getBoxBlock() != null)
            {
                for (BoxType boxType : systemModel.getBoxBlock().getBoxTypes().getBoxType())
                {
                    internalNames.add(boxType.getInternalName());
                }
            }
            return internalNames;
        }
        return null;
    }

    @Override
    public List<String> getConnectorIDs(String systemId)
    {
        SM systemModel = getSystem(systemId);
        if (systemModel != null)
        {
            List<String> internalNames = new ArrayList<>();
            if (systemModel.getConBlock() != null)
            {
                // Connectors carry no name of their own here, so their IDs are list positions as
                // strings: three connectors give "0", "1" and "2". getConnectorUpper and
                // getConnectorLower parse these back with Integer.valueOf.
                for (int i = 0; i < systemModel.getConBlock().getConnectors().getConnector().size(); i++)
                {
                    internalNames.add(String.valueOf(i)); // FIXME the connector does not have an
                                                          // InternalName
                }
            }
            return internalNames;
        }
        return null;
    }

    @Override
    public Geometry getGeometry(String systemId, String connectableId, String geometryFilename)
    {
        Geometry geometry;
        // Loaded from the resource loader on every call without caching; connectableId is used
        // only in the error log. Any exception is logged and turned into a null result, so callers
        // have to handle null.
        try
        {
            geometry = resourceLoader.loadGeometry(systemId, geometryFilename);
        } catch (Exception e)
        {
            LOGGER.error("Error loading geometry for system {}, connectable {}, file {}.", systemId, connectableId,
                    geometryFilename, e);
            geometry = null;
        }
        return geometry;
    }

    @Override
    public BalloonData getBalloonData(String systemId, String balloonFilename, BalloonFormat format)
    {
        try
        {
            // A read failure is rethrown as an unchecked IllegalArgumentException carrying the
            // system and file names, unlike getGeometry and getImage, which return null on
            // failure.
            return dataSource.readBalloon(systemId, balloonFilename, format);
        } catch (IOException e)
        {
            throw new IllegalArgumentException(
                    "Cannot load balloon data for system " + systemId + " / " + balloonFilename, e);
        }
    }

    @Override
    public FreqVector getFreqVector()
    {
        return getFullFreqVector();
    }

    /**
     * Builds the vector on the first call and keeps it for all later calls and for every system,
     * since it takes no system ID. If loading throws, the field stays null and the next call tries
     * again.
     */
    private FreqVector getFullFreqVector()
    {
        if (fullFreqVector == null)
        {
            double[] frqVect = resourceLoader.loadFullFreqVector();
            fullFreqVector = new FreqVector(frqVect);
        }

        return fullFreqVector;
    }

    @Override
    public FileHeaderType getFileHeader(String systemId)
    {
        SM systemModel = getSystem(systemId);
        if (systemModel != null)
        {
            return systemModel.getFileHeader();
        }
        return null;
    }

    @Override
    public SystemHeaderType getSystemHeader(String systemId)
    {
        SM systemModel = getSystem(systemId);
        if (systemModel != null)
        {
            return systemModel.getSystemHeader();
        }
        return null;
    }

    /**
     * Returns the system's box block as stored in the model; findBoxType and hasBoxType both start
     * from it.
     */
    public BoxBlockType getBoxBlock(String systemId)
    {
        SM system = getSystem(systemId);
        return system.getBoxBlock();
    }

    @Override
    public SetupBlockType getSetupBlock(String systemId)
    {
        // Setup and accessory-connector data are not served by this implementation; this method,
        // getAccConnBlock and the find methods for setups and accessory connectors throw
        // UnsupportedOperationException on every call.
        throw new UnsupportedOperationException("Setup blocks are not supported in repository-based speaker library");
    }

    @Override
    public AccConnBlockType getAccConnBlock(String systemId)
    {
        throw new UnsupportedOperationException("Accessory connector blocks are not supported in repository-based speaker library");
    }

    @Override
    public ConBlockType getConnectorBlock(String systemId)
    {
        SM system = getSystem(systemId);
        return system.getConBlock();
    }

    @Override
    public LimBlockType getLimitBlock(String systemId)
    {
        SM system = getSystem(systemId);
        return system.getLimBlock();
    }

    @Override
    public FrameBlockType getFrameBlock(String systemId)
    {
        SM system = getSystem(systemId);
        return system.getFrameBlock();
    }

    @Override
    public SourceBlockType getSourceBlock(String systemId)
    {
        SM systemModel = getSystem(systemId);
        if (systemModel != null)
        {
            return systemModel.getSourceBlock();
        }
        return null;
    }

    @Override
    public DeployBlockType getDeploymentBlock(String systemId)
    {
        SM systemModel = getSystem(systemId);
        return systemModel.getDeployBlock();
    }

    @Override
    public BoxConfigurationsType.BoxConfiguration getBoxConfig(String systemId, String boxId,
            String boxConfigId)
    {
        // Finds the box type by internal name, then the configuration by internal name within it,
        // returning the first match; box types sharing the name are searched in turn. If nothing
        // matches, it throws IllegalArgumentException naming all three IDs.
        SM systemModel = getSystem(systemId);
        for (BoxType boxType : systemModel.getBoxBlock().getBoxTypes().getBoxType())
        {
            if (boxType.getInternalName().equals(boxId))
            {
                for (BoxConfigurationsType.BoxConfiguration boxConfig : boxType.getBoxConfigurations()
                        .getBoxConfiguration())
                {
                    if (boxConfig.getInternalName().equals(boxConfigId))
                    {
                        return boxConfig;
                    }
                }
            }
        }
        throw new IllegalArgumentException("No box configuration found for system " + systemId
                + ", box " + boxId + " and box config " + boxConfigId + "!");
    }

    @Override
    public SourcesType.Source findBoxSource(String systemId, String boxId, String sourceId)
    {
        // Same two-level name search as getBoxConfig, but a missing box or source yields null
        // instead of an exception.
        SM systemModel = getSystem(systemId);
        for (BoxType boxType : systemModel.getBoxBlock().getBoxTypes().getBoxType())
        {
            if (boxType.getInternalName().equals(boxId))
            {
                for (SourcesType.Source src : boxType.getSources().getSource())
                {
                    if (src.getInternalName().equals(sourceId))
                    {
                        return src;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public InputConfigurationsType.InputConfiguration findBoxInputConfig(String systemId,
            String boxId, String inputConfigId)
    {
        // Like findBoxSource for input configurations: a missing box or configuration gives null,
        // while getInputConfiguration and findInputConfig throw for the same miss.
        SM systemModel = getSystem(systemId);
        if (systemModel != null)
        {
            for (BoxType boxType : systemModel.getBoxBlock().getBoxTypes().getBoxType())
            {
                if (boxType.getInternalName().equals(boxId))
                {
                    for (InputConfigurationsType.InputConfiguration ic : boxType
                            .getInputConfigurations().getInputConfiguration())
                    {
                        if (ic.getInternalName().equals(inputConfigId))
                        {
                            return ic;
                        }
                    }
                }
            }
        }
        return null;
    }

    public String getConnectorUpper(String systemId, String connectorId)
    {
        SM systemModel = getSystem(systemId);
        if (systemModel != null)
        {
            // connectorId has to be a decimal position string as produced by getConnectorIDs, so
            // "2" reads the third connector. A non-numeric ID makes Integer.valueOf throw
            // NumberFormatException and an out-of-range one makes List.get throw
            // IndexOutOfBoundsException.
            ConnectorType connector = systemModel.getConBlock().getConnectors().getConnector()
                    .get(Integer.valueOf(connectorId));
            return connector.getUpper();
        }
        return null;
    }

    public String getConnectorLower(String systemId, String connectorId)
    {
        SM systemModel = getSystem(systemId);
        if (systemModel != null)
        {
            // Same position lookup as getConnectorUpper, returning the lower value of the
            // connector instead.
            ConnectorType connector = systemModel.getConBlock().getConnectors().getConnector()
                    .get(Integer.valueOf(connectorId));
            return connector.getLower();
        }
        return null;
    }

    @Override
    public List<String> getBoxImageFiles(String systemId)
    {
        // One entry per box type, in box order; each entry is taken from getImageFile as stored,
        // without filtering.
        SM systemModel = getSystem(systemId);
        List<String> result = new ArrayList<>();
        if (systemModel != null)
        {
            for (BoxType boxType : systemModel.getBoxBlock().getBoxTypes().getBoxType())
            {
                result.add(boxType.getImageFile());
            }
        }
        return result;
    }

    @Override
    public byte[] getImage(String systemId, String boxImageFile)
    {
        try
        {
            // A blank path is only logged; the loader is still called with it, and its behaviour
            // decides the result.
            if (boxImageFile == null || boxImageFile.trim().isEmpty())
            {
                LOGGER.warn("Image file path is null or empty for system {}", systemId);
            }
            return resourceLoader.loadImage(systemId, boxImageFile);
        } catch (IOException e)
        {
            // An IOException is logged at warn level with only its message and becomes a null
            // result; other exceptions propagate to the caller.
            LOGGER.warn("Error loading image for system {}: {}", systemId, e.getMessage());
            return null;
        }
    }

    @Override
    public FilterContainer getOutputFilterContainer(String systemId)
    {
        // Filter containers are cached per system ID. A load failure prints the stack trace and
        // returns null without caching anything, so the next call retries the load.
        FilterContainer filterContainer = outputFilterContainerMap.get(systemId);
        if (filterContainer == null)
        {
            try
            {
                filterContainer = resourceLoader.loadOutputFilters(systemId);
                outputFilterContainerMap.put(systemId, filterContainer);
            } catch (Exception e)
            {
                e.printStackTrace();
                return null;
            }
        }
        return filterContainer;
    }

    @Override
    public FilterSet getFilterSet(String systemId, String filterSetId)
    {
        return null;
    }

    @Override
    public InputConfigurationsType.InputConfiguration getDefaultCabinetInputConfig(String systemId,
            String boxId, int cabinetsCount, int cabinetIndex)
    {
        // Picks the first configuration map whose value list has exactly cabinetsCount entries,
        // reads the entry at cabinetIndex, and uses it as an index into the box's input
        // configurations. Example: with cabinetsCount 3 and that map's values [0, 1, 0],
        // cabinetIndex 1 gives 1, the second input configuration, or 3, the fourth, for an MLA2
        // library. No map of that size throws IllegalArgumentException; an index outside either
        // list throws IndexOutOfBoundsException.
        BoxType boxType = findBoxType(systemId, boxId);
        List<ConfigurationMapType> configMaps = boxType.getConfigurationMaps()
                .getConfigurationMap();
        for (ConfigurationMapType configMap : configMaps)
        {
            if (configMap.getValue().size() == cabinetsCount)
            {
                Integer inputConfigIndex = configMap.getValue().get(cabinetIndex);

                if (SystemId.SystemFamilyId.MLA2.getLibraryIds().contains(systemId))
                {
                    inputConfigIndex += 2; // MLA2 libraries offset the input configuration index by two
                }
                List<InputConfigurationsType.InputConfiguration> allInputConfigs = getAllInputConfigs(
                        systemId, boxId);
                return allInputConfigs
                        .get(inputConfigIndex);
            }
        }
        throw new IllegalArgumentException("No configuration map found for system " + systemId
                + ", box " + boxId + " and '" + cabinetsCount + "' number of cabinets!");
    }

    @Override
    public List<InputConfigurationsType.InputConfiguration> getCabinetConfigMap(String systemId,
            String boxTypeId, int cabinetsCount, int cabinetIndex)
    {
        // A configuration map of the requested size only has to exist; cabinetIndex is not read,
        // and the result is every input configuration of the box type, the same list
        // getAllInputConfigs returns. With no matching map size it throws
        // IllegalArgumentException.
        BoxType boxType = findBoxType(systemId, boxTypeId);
        List<ConfigurationMapType> configMaps = boxType.getConfigurationMaps()
                .getConfigurationMap();
        for (ConfigurationMapType configMap : configMaps)
        {
            if (configMap.getValue().size() == cabinetsCount)
            {
                // returns all the input configurations of the box type
                return getAllInputConfigs(systemId, boxTypeId);
            }
        }
        throw new IllegalArgumentException("No configuration map found for system " + systemId
                + ", box " + boxTypeId + " and '" + cabinetsCount + "' number of cabinets!");
    }

    @Override
    public List<InputConfigurationsType.InputConfiguration> getAllInputConfigs(String systemId,
            String boxTypeId)
    {
        // An unknown box name throws IllegalArgumentException from findBoxType, so this method
        // does not return for a missing box.
        BoxType boxType = findBoxType(systemId, boxTypeId);
        return boxType.getInputConfigurations()
                .getInputConfiguration();
    }

    @Override
    public InputConfigurationsType.InputConfiguration getInputConfiguration(String systemId,
            String boxTypeId, String inputConfigId)
    {
        // Linear search by internal name, returning the first match; no match throws
        // IllegalArgumentException. findInputConfig performs the same search with a differently
        // worded message.
        BoxType boxType = findBoxType(systemId, boxTypeId);
        List<InputConfigurationsType.InputConfiguration> result = boxType.getInputConfigurations()
                .getInputConfiguration();
        for (InputConfigurationsType.InputConfiguration input : result)
        {
            if (input.getInternalName().equals(inputConfigId))
            {
                return input;
            }
        }
        throw new IllegalArgumentException("No input configuration found for system " + systemId
                + ", box type " + boxTypeId + " and input config " + inputConfigId + "!");
    }

    // =========================================================================
    // HELPER METHODS
    // =========================================================================

    public SM getSystem(String systemId)
    {
        // Cache lookup first; on a miss the model is loaded and stored under the ID. Any loader
        // exception is logged and rethrown as IllegalArgumentException with the cause attached.
        SM systemModel = systemModelMap.get(systemId);
        if (systemModel == null)
        {
            // System model is loaded only on demand
            try
            {
                systemModel = resourceLoader.loadSystemModel(systemId);
                systemModelMap.put(systemId, systemModel);
            } catch (Exception e)
            {
                LOGGER.error("Error loading system model for systemId: " + systemId, e);
                throw new IllegalArgumentException(
                        "Error loading system model for system: " + systemId, e);
            }
        }
        // A loader that returns null without throwing also ends in IllegalArgumentException; the
        // null was already stored, so the map lookup misses again and the next call repeats the
        // load.
        if (systemModel == null)
        {
            throw new IllegalArgumentException(
                    "Error loading system model for system: " + systemId);
        }
        return systemModel;
    }

    /**
     * Get the links of all inputs for a given system, box and input configuration.
     * 
     * @return List of Link objects
     */
    @Override
    public List<LinksType.Link> getConfigLinks(String setupId, String boxId, String inputConfigId)
    {
        // The first argument is passed on as the system ID. Links from all inputs of the
        // configuration are concatenated in input order, so two inputs with two and three links
        // give a list of five. An unknown box or configuration throws IllegalArgumentException
        // from findInputConfig.
        List<LinksType.Link> links = new ArrayList<>();
        InputConfigurationsType.InputConfiguration inputConfig = findInputConfig(setupId, boxId,
                inputConfigId);
        for (InputsType.Input input : inputConfig.getInputs().getInput())
        {
            links.addAll(input.getLinks().getLink());
        }
        return links;
    }

    /**
     * Find the {@link com.evberen.common.speaker.library.xsd.speaker.InputConfigurationsType.InputConfiguration} for a
     * given system, box and input.
     */
    public InputConfigurationsType.InputConfiguration findInputConfig(String systemId, String boxId,
            String inputConfigId)
    {
        // Throws rather than returning null, so getConfigLinks can use the result directly.
        BoxType boxType = findBoxType(systemId, boxId);
        List<InputConfigurationsType.InputConfiguration> result = boxType.getInputConfigurations()
                .getInputConfiguration();
        for (InputConfigurationsType.InputConfiguration input : result)
        {
            if (input.getInternalName().equals(inputConfigId))
            {
                return input;
            }
        }
        throw new IllegalArgumentException("No input configuration found for system " + systemId
                + ", box " + boxId + " and input " + inputConfigId + "!");
    }

    @Override
    public BoxType findBoxType(String systemId, String boxId)
    {
        // Returns the first box type whose internal name equals boxId; callers that must not fail
        // on a missing box call hasBoxType first, as getDisplayName does.
        BoxBlockType boxBlock = getBoxBlock(systemId);
        for (BoxType boxType : boxBlock.getBoxTypes().getBoxType())
        {
            if (boxType.getInternalName().equals(boxId))
            {
                return boxType;
            }
        }
        throw new IllegalArgumentException(
                "No boxType found for system " + systemId + " and box " + boxId);
    }

    public boolean hasBoxType(String systemId, String boxId)
    {
        // Same scan as findBoxType, but absence is reported as false instead of an exception,
        // which lets callers test before fetching.
        BoxBlockType boxBlock = getBoxBlock(systemId);
        for (BoxType boxType : boxBlock.getBoxTypes().getBoxType())
        {
            if (boxType.getInternalName().equals(boxId))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<LimitType> getAvailableLimitsForDeployment(String systemId, String deploymentId)
    {
        // Keeps limits whose deployment mode equals the deployment ID exactly, case-sensitive, in
        // document order; each limit is debug-logged before the test, whether it matches or not.
        LimBlockType limBlock = getLimitBlock(systemId);
        List<LimitType> result = new ArrayList<>();
        for (LimitType limit : limBlock.getLimits().getLimit())
        {
            LOGGER.debug("LimitType {} ({}) available for {} {}", limit.getInternalName(),
                    limit.getDeploymentMode(), systemId, deploymentId);
            if (limit.getDeploymentMode().equals(deploymentId))
            {
                result.add(limit);
            }
        }
        return result;
    }

    @Override
    public LimitType getDefaultLimit(String systemId, String deploymentId)
    {
        // The default is the first matching limit in document order. With no matching limit,
        // List.get(0) throws IndexOutOfBoundsException.
        List<LimitType> limits = getAvailableLimitsForDeployment(systemId, deploymentId);
        // assumes at least one limit exists for the deployment
        return limits.get(0);
    }

    @Override
    public DeploymentType findDeployment(String systemId, String deploymentId)
    {
        // Returns the first deployment whose internal name matches; no match throws
        // IllegalArgumentException, which getDefaultAim passes on.
        DeployBlockType deploymentBlock = getDeploymentBlock(systemId);
        for (DeploymentType deployment : deploymentBlock.getDeployments().getDeployment())
        {
            if (deployment.getInternalName().equals(deploymentId))
            {
                return deployment;
            }
        }
        throw new IllegalArgumentException("No deployment found for system " + systemId
                + " and deployment " + deploymentId);
    }

    @Override
    public double getDefaultAim(String systemId, String deploymentId)
    {
        // The stored default aim is converted with doubleValue; an unknown deployment throws from
        // findDeployment before this point.
        DeploymentType deployment = findDeployment(systemId, deploymentId);
        return deployment.getDefaultAim().doubleValue();
    }

    @Override
    public List<String> getAvailableBoxesForLimit(String systemId, String limitId)
    {
        // Returns the internal names of the box types listed under the limit, in order; their
        // default and maximum counts are only logged at debug level.
        LimitType limit = findLimit(systemId, limitId);
        List<String> result = new ArrayList<>();
        for (LimitType.BoxTypes.BoxType boxType : limit.getBoxTypes().getBoxType())
        {
            LOGGER.debug("BoxType {} ({} / {}) available for {}, limit {}",
                    boxType.getInternalName(), boxType.getDefNumber(), boxType.getMaxNumber(),
                    systemId, limitId);
            result.add(boxType.getInternalName());
        }
        return result;
    }

    public LimitType findLimit(String systemId, String limitId)
    {
        // Returns the first limit with a matching internal name; findLimitBoxType and
        // getAvailableBoxesForLimit rely on it throwing for an unknown limit.
        LimBlockType limitBlock = getLimitBlock(systemId);
        for (LimitType limit : limitBlock.getLimits().getLimit())
        {
            if (limit.getInternalName().equals(limitId))
            {
                return limit;
            }
        }
        throw new IllegalArgumentException(
                "No limit found for system " + systemId + " and limit " + limitId);
    }

    @Override
    public FrameType findFrame(String systemId, String frameId)
    {
        // Throws IllegalArgumentException for an unknown frame; hasFrame is the non-throwing test
        // over the same list.
        FrameBlockType frameBlock = getFrameBlock(systemId);
        for (FrameType frame : frameBlock.getFrames().getFrame())
        {
            if (frame.getInternalName().equals(frameId))
            {
                return frame;
            }
        }
        throw new IllegalArgumentException(
                "No frame found for system " + systemId + " and frame " + frameId);
    }

    @Override
    public boolean hasFrame(String systemId, String frameId)
    {
        // Same scan as findFrame, reporting absence as false, which getDisplayName does not use
        // because it tests box types instead.
        FrameBlockType frameBlock = getFrameBlock(systemId);
        for (FrameType frame : frameBlock.getFrames().getFrame())
        {
            if (frame.getInternalName().equals(frameId))
            {
                return true;
            }
        }
        return false;
    }

    public List<String> getAvailableBoxesForDeployment(String systemId, String deployId)
    {
        // Concatenates box names over every limit of the deployment without removing repeats:
        // limits with boxes [x, y] and [y] give [x, y, y]. Each limit is looked up again by name
        // through getAvailableBoxesForLimit, so limits sharing a name all resolve to the first of
        // them.
        List<LimitType> availableLimits = getAvailableLimitsForDeployment(systemId, deployId);
        List<String> result = new ArrayList<>();
        for (LimitType limit : availableLimits)
        {
            List<String> availableBoxes = getAvailableBoxesForLimit(systemId,
                    limit.getInternalName());
            for (String box : availableBoxes)
            {
                result.add(box);
            }
        }
        return result;
    }

    @Override
    public String getDisplayName(String systemId, String entityId)
    {
        // The ID is tried as a box type first and then as a frame, so a name used by both resolves
        // to the box type. An ID that is neither makes findFrame throw IllegalArgumentException.
        boolean hasBoxType = hasBoxType(systemId, entityId);
        if (hasBoxType)
        {
            BoxType boxType = findBoxType(systemId, entityId);
            return boxType.getDisplayName();
        }

        FrameType frame = findFrame(systemId, entityId);
        return frame.getDisplayName();
    }

    @Override
    public LimitType.BoxTypes.BoxType findLimitBoxType(String systemId, String limitId, String boxId)
    {
        // Searches only the box types attached to that limit, not the system's box block, so a box
        // that exists in the system but is not listed under the limit still throws
        // IllegalArgumentException.
        LimitType limit = findLimit(systemId, limitId);
        for (LimitType.BoxTypes.BoxType boxType : limit.getBoxTypes().getBoxType())
        {
            if (boxType.getInternalName().equals(boxId))
            {
                return boxType;
            }
        }
        throw new IllegalArgumentException("No limitBoxType found for system " + systemId
                + ", limit " + limitId + " and box type " + boxId);
    }

    @Override
    public AccConnectorType findAccConnector(String systemId, String upperBoxId, String lowerBoxId)
    {
        // Not supported in Repository-based speaker library
        throw new UnsupportedOperationException("Accessory connectors are not supported in repository-based speaker library");
    }

    @Override
    public SetupType findSetup(String systemId, String setupId)
    {
        // Not supported in Repository-based speaker library
        throw new UnsupportedOperationException("Setups are not supported in repository-based speaker library");
    }

    @Override
    public List<SetupType> findSetupsByDeployment(String systemId, String deploymentId)
    {
        // Not supported in Repository-based speaker library
        throw new UnsupportedOperationException("Setups are not supported in repository-based speaker library");
    }

    @Override
    public List<SetupType> findSetupsByBoxCount(String systemId, String deploymentId, int boxCount)
    {
        // Not supported in Repository-based speaker library
        throw new UnsupportedOperationException("Setups are not supported in repository-based speaker library");
    }

    @Override
    public SetupType findSetupByAngles(String systemId, String deploymentId, double[] angles)
    {
        // Not supported in Repository-based speaker library
        throw new UnsupportedOperationException("Setups are not supported in repository-based speaker library");
    }
}
