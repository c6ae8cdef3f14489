/*
 * Declares the queries that a speaker library answers, mostly keyed by a system id string plus
 * box, configuration, deployment, limit, frame or setup ids. The results are types from the
 * speaker and filter packages, balloon data, a frequency vector and raw image bytes.
 * initSpeakerLibrary reports success as a boolean, and getSystemIDs lists the system keys that the
 * other methods take.
 */
package com.evberen.common.speaker.library;

import com.evberen.common.model.filters.base.FilterSet;
import com.evberen.common.model.spl.FreqVector;
import com.evberen.common.speaker.library.matlab.BalloonData;
import com.evberen.common.speaker.library.xsd.filter.FilterContainer;
import com.evberen.common.speaker.library.xsd.speaker.AccConnBlockType;
import com.evberen.common.speaker.library.xsd.speaker.AccConnectorType;
import com.evberen.common.speaker.library.xsd.speaker.BoxConfigurationsType;
import com.evberen.common.speaker.library.xsd.speaker.BoxType;
import com.evberen.common.speaker.library.xsd.speaker.ConBlockType;
import com.evberen.common.speaker.library.xsd.speaker.DeployBlockType;
import com.evberen.common.speaker.library.xsd.speaker.DeploymentType;
import com.evberen.common.speaker.library.xsd.speaker.FileHeaderType;
import com.evberen.common.speaker.library.xsd.speaker.FrameBlockType;
import com.evberen.common.speaker.library.xsd.speaker.FrameType;
import com.evberen.common.speaker.library.xsd.speaker.Geometry;
import com.evberen.common.speaker.library.xsd.speaker.InputConfigurationsType;
import com.evberen.common.speaker.library.xsd.speaker.LimBlockType;
import com.evberen.common.speaker.library.xsd.speaker.LimitType;
import com.evberen.common.speaker.library.xsd.speaker.LinksType;
import com.evberen.common.speaker.library.xsd.speaker.SetupBlockType;
import com.evberen.common.speaker.library.xsd.speaker.SetupType;
import com.evberen.common.speaker.library.xsd.speaker.SourceBlockType;
import com.evberen.common.speaker.library.xsd.speaker.SourcesType;
import com.evberen.common.speaker.library.xsd.speaker.SystemHeaderType;

import java.util.List;

public interface ISpeakerLibrary {

    /**
     * Reports success as a boolean instead of throwing, so callers must check the result.
     */
    boolean initSpeakerLibrary();

    /**
     * The returned ids are the values passed as systemID to the other methods.
     */
    List<String> getSystemIDs();

    List<String> getAllBoxIDs(String systemID);

    List<String> getConnectorIDs(String systemID);

    /**
     * Geometry is looked up by system and box, with an output filter name as a third key.
     */
    Geometry getGeometry(String systemID, String boxID, String outputFilterName);

    /**
     * The format argument selects one of the two BalloonFormat constants.
     */
    BalloonData getBalloonData(String systemID, String boxID, BalloonFormat format);

    /**
     * Takes no system id, so one frequency vector serves every system.
     */
    FreqVector getFreqVector();

    /**
     * This getter and the block getters below each return one block for a whole system.
     */
    FileHeaderType getFileHeader(String systemID);

    SystemHeaderType getSystemHeader(String systemID);

    ConBlockType getConnectorBlock(String systemID);

    LimBlockType getLimitBlock(String systemID);

    FrameBlockType getFrameBlock(String systemID);

    SourceBlockType getSourceBlock(String systemID);

    DeployBlockType getDeploymentBlock(String systemID);


    /**
     * A box configuration is identified by system, box and configuration id together.
     */
    BoxConfigurationsType.BoxConfiguration getBoxConfig(String systemID, String boxID,
                                                        String configurationID);

    SourcesType.Source findBoxSource(String systemID, String boxID, String sourceID);

    InputConfigurationsType.InputConfiguration findBoxInputConfig(String systemID, String boxID,
                                                                  String inputConfigID);

    /**
     * The image methods take only a box id, with no system id.
     */
    List<String> getBoxImageFiles(String boxId);

    /**
     * Returns raw bytes, so the caller must decode the image.
     */
    byte[] getImage(String boxID, String imageName);

    // Returns the output filter container for a specific box
    FilterContainer getOutputFilterContainer(String boxID);

    // Returns an existing filter set for a specific box and filter name in the filter container
    FilterSet getFilterSet(String boxID, String filterName);


    /**
     * loudspeaker and horizontalStrings act as extra keys. This method returns one default
     * configuration, while getCabinetConfigMap returns a list.
     */
    InputConfigurationsType.InputConfiguration getDefaultCabinetInputConfig(String systemID,
                                                                            String boxID,
                                                                            int loudspeaker,
                                                                            int horizontalStrings);

    List<InputConfigurationsType.InputConfiguration> getCabinetConfigMap(String systemID,
                                                                         String boxID,
                                                                         int loudspeaker,
                                                                         int horizontalStrings);

    List<InputConfigurationsType.InputConfiguration> getAllInputConfigs(String systemID,
                                                                        String boxID);

    InputConfigurationsType.InputConfiguration getInputConfiguration(String systemID, String boxID,
                                                                     String configId);

    /**
     * Links are looked up per configuration of a box within a system.
     */
    List<LinksType.Link> getConfigLinks(String systemID, String boxID, String configurationID);

    BoxType findBoxType(String systemID, String boxID);

    /**
     * Limits are looked up through a deployment id; getDefaultLimit picks one of them.
     */
    List<LimitType> getAvailableLimitsForDeployment(String systemID, String deploymentId);

    LimitType getDefaultLimit(String systemID, String deploymentId);

    DeploymentType findDeployment(String systemID, String deploymentId);

    /**
     * Returns a primitive double, so a missing deployment cannot be signalled by null here.
     */
    double getDefaultAim(String systemID, String deploymentId);

    List<String> getAvailableBoxesForLimit(String systemID, String limitId);

    FrameType findFrame(String systemID, String frameId);

    /**
     * Gives a boolean check alongside findFrame, which returns the frame itself.
     */
    boolean hasFrame(String systemID, String frameId);

    String getDisplayName(String systemId, String elementId);

    /**
     * Uses the nested BoxType inside LimitType, not the top-level BoxType returned by findBoxType.
     */
    LimitType.BoxTypes.BoxType findLimitBoxType(String systemID, String limitId, String boxId);


    SetupBlockType getSetupBlock(String systemID);

    AccConnBlockType getAccConnBlock(String systemID);

    SetupType findSetup(String systemID, String setupId);

    List<SetupType> findSetupsByDeployment(String systemID, String deploymentId);

    /**
     * Narrows the setups of a deployment to those with the given box count.
     */
    List<SetupType> findSetupsByBoxCount(String systemID, String deploymentId, int boxCount);

    /**
     * Matches a setup by an array of zero angles inside a deployment.
     */
    SetupType findSetupByAngles(String systemID, String deploymentId, double[] zeroAngle);

    /**
     * A connector is found through a setup id and a simulationRelCompNum string.
     */
    AccConnectorType findAccConnector(String systemID, String setupId, String simulationRelCompNum);

    /**
     * Passed to getBalloonData and to the data source's readBalloon to choose between referenced
     * and unreferenced balloon data.
     */
    enum BalloonFormat {
        REFERENCED,
        UNREFERENCED
    }
}
