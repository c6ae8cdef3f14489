/*
 * Turns speaker-library and Optcore queries into JavaFX observable lists for UI selectors, mostly
 * of D3Pair entries built from a display label and the value to select. Most methods pass a system
 * or speaker id to the injected DeviceLibraryService or ISpeakerLibrary, then turn each returned
 * id into a label with ISpeakerLibrary.getDisplayName. Methods that take a Deployment use its type
 * or library id to narrow the library query. The two Optcore methods catch OptCoreException, log
 * it and return an empty result instead of throwing.
 */
package com.evberen.d3.ui.base.services;

import com.evberen.common.speaker.library.ISpeakerLibrary;
import com.evberen.common.speaker.library.xsd.speaker.AnglesType;
import com.evberen.common.speaker.library.xsd.speaker.ConnectorType;
import com.evberen.common.speaker.library.xsd.speaker.InputConfigurationsType;
import com.evberen.common.speaker.library.xsd.speaker.LimitType;
import com.evberen.common.speaker.library.xsd.speaker.SetupType;
import com.evberen.d3.core.optcore.OptCoreService;
import com.evberen.d3.core.optcore.exceptions.OptCoreException;
import com.evberen.d3.model.project.soundsystem.deployment.Deployment;
import com.evberen.d3.model.project.soundsystem.deployment.Support;
import com.evberen.d3.model.services.utils.SoundSystemFactory;
import com.evberen.d3.model.speakerlibrary.DeviceLibraryService;
import com.evberen.d3.ui.base.utils.D3Pair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceDataUIService {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceDataUIService.class);

    @Inject
    protected DeviceLibraryService libraryService;

    /**
     * Protected because MLA2DataUIService reads its input configurations through this field.
     */
    @Inject
    protected ISpeakerLibrary speakerLibrary;

    @Inject
    private SoundSystemFactory soundSystemFactory;

    @Inject
    private OptCoreService optCoreService;

    @Inject
    @Named("Model")
    private ResourceBundle modelBundles;

    /**
     * @return observable List of available SpectrumTypes from Optcore
     */
    public ObservableList<String> getSpectrumTypes() {
        // An Optcore failure leaves this list empty, so the caller gets an empty list rather than
        // an exception.
        ObservableList<String> result = FXCollections.observableArrayList();
        try {
            result.addAll(optCoreService.getAvailableSpectrumTypes());
        } catch (OptCoreException e) {
            LOGGER.error("Error retrieving spectrum types.", e);
        }
        return result;
    }

    /**
     * @return the third-octave band frequencies of the spectrum type from Optcore, rounded to
     *         whole Hz, as chart labels; empty for a null type or when Optcore fails
     */
    public String[] getSpectrumFrequencyLabels(String spectrumType) {
        if (spectrumType != null) {
            try {
                // Row 0 of the spectrum holds the band frequencies.
                float[][] spectrum = optCoreService.getThirdOctSpectrumValues(spectrumType);
                // A null spectrum or a missing frequency row falls through to the empty array
                // below, just like a null type or an Optcore error.
                if (spectrum != null && spectrum[0] != null) {
                    String[] result = new String[spectrum[0].length];
                    for (int i = 0; i < result.length; i++) {
                        // Math.round on a float returns an int, so 31.5f gives "32" and 1000.0f
                        // gives "1000", with no decimal point in the label.
                        result[i] = String.valueOf(Math.round(spectrum[0][i]));
                    }
                    return result;
                }
            } catch (OptCoreException e) {
                LOGGER.error("Error retrieving spectrum frequencies.", e);
            }
        }
        return new String[0];
    }

    /**
     * Creates one Deployment per id that the library lists for the speaker. Each entry is labelled
     * with the deployment's name and carries the Deployment object itself, not its id, as the
     * value.
     */
    public ObservableList<D3Pair<Deployment>> getAvailableDeployments(String speakerId) {
        List<String> availableDeployments = libraryService.getAvailableDeployments(speakerId);
        List<D3Pair<Deployment>> result = new ArrayList<>();
        for (String deploymentId : availableDeployments) {
            Deployment deployment = soundSystemFactory.createDeployment(speakerId, deploymentId);
            LOGGER.debug("Deployment {} ({}) available for {}", deployment, deployment, speakerId);
            result.add(new D3Pair<>(deployment.getName(), deployment));
        }
        return FXCollections.observableArrayList(result);
    }

    /**
     * Get the available options for the given system and deployment, one per limit.
     * Each option is labelled with the display names of its boxes joined by " + ".
     */
    public ObservableList<D3Pair<String>> getAvailableBoxTypes(String systemInternalName, String deploymentInternalName) {
        List<LimitType> limits = speakerLibrary.getAvailableLimitsForDeployment(systemInternalName, deploymentInternalName);
        List<D3Pair<String>> result = new ArrayList<>();
        for (LimitType limitId : limits) {
            // The option's label joins the display names of every box allowed by this limit. For
            // example, boxes with names "X" and "Y" give "X + Y", because the separator goes
            // before every name except the first. A limit with no boxes gives an empty label.
            List<String> availableBoxes = speakerLibrary.getAvailableBoxesForLimit(systemInternalName, limitId.getInternalName());
            StringBuilder optionDisplayName = new StringBuilder();
            for (int i = 0; i < availableBoxes.size(); i++) {
                String boxTypeId = availableBoxes.get(i);
                String boxName = speakerLibrary.getDisplayName(systemInternalName, boxTypeId);
                if (i != 0){
                    optionDisplayName.append(" + ");
                }

                optionDisplayName.append(boxName);
            }
            // The value is the limit's internal name, not a box id, so the selection identifies
            // the limit.
            result.add(new D3Pair<>(optionDisplayName.toString(), limitId.getInternalName()));
        }
        return FXCollections.observableList(result);
    }

    public ObservableList<D3Pair<String>> getAvailableArrayTopFrames(String systemInternalName, String deploymentInternalName, String boxTypeId) {
        // Frames come from DeviceLibraryService for this system, deployment and box type. Each one
        // is shown by its display name and selected by its id.
        List<String> externalFrames =
                libraryService.getExternalFrames(systemInternalName, deploymentInternalName, boxTypeId);
        List<D3Pair<String>> result = new ArrayList<>();
        for (String frameId : externalFrames) {
            String displayName = speakerLibrary.getDisplayName(systemInternalName, frameId);
            LOGGER.debug("Frame {} ({}) available for {} {} {}", frameId, displayName, systemInternalName,
                    deploymentInternalName, boxTypeId);
            result.add(new D3Pair<>(displayName, frameId));
        }
        return FXCollections.observableList(result);
    }

    public ObservableList<D3Pair<String>> getAvailableClusterTopFrames(String speakerId, String setupId,
            String boxTypeId) {
        // Cluster variant: frames are looked up by setup id instead of deployment, and this list
        // has no "None" entry.
        List<String> externalFrames = libraryService.getAvailableClusterTopFrames(speakerId, setupId, boxTypeId);
        List<D3Pair<String>> result = new ArrayList<>();
        for (String frameId : externalFrames) {
            String displayName = speakerLibrary.getDisplayName(speakerId, frameId);
            result.add(new D3Pair<>(displayName, frameId));
        }

        return FXCollections.observableList(result);
    }

    public ObservableList<D3Pair<String>> getAvailableClusterBottomFrames(String speakerId, String setupId,
            String boxTypeId) {
        List<String> externalFrames = libraryService.getAvailableClusterBottomFrames(speakerId, setupId, boxTypeId);
        List<D3Pair<String>> result = new ArrayList<>();

        // The "None" entry with a null value is always first, so a null selection means no bottom
        // frame.
        result.add(new D3Pair<>("None", null));

        for (String frameId : externalFrames) {
            String displayName = speakerLibrary.getDisplayName(speakerId, frameId);
            result.add(new D3Pair<>(displayName, frameId));
        }

        return FXCollections.observableList(result);
    }

    /**
     * Get the minimum number of boxes of the passed type for the passed limit type and system.
     */
    public int getMinimumBoxes(String systemInternalName, String limitType, String boxTypeId) {
        return libraryService.getMinNumberOfBoxes(systemInternalName, limitType, boxTypeId);
    }

    /**
     * Get the maximum number of boxes of the passed type for the passed limit type and system.
     */
    public int getMaximumBoxes(String systemInternalName, String limitType, String boxTypeId) {
        return libraryService.getMaxNumberOfBoxes(systemInternalName, limitType, boxTypeId);
    }

    /**
     * Overload that also passes the external frame id to the library's maximum-count lookup.
     */
    public int getMaximumBoxes(
            String systemId, String limitType, String boxTypeId, String externalFrameId) {

        return libraryService.getMaxNumberOfBoxes(systemId, limitType, boxTypeId, externalFrameId);
    }

    public List<AnglesType.Angle> getAvailableAngles(String systemId, Deployment deployment, String upperCabType, String lowerCabType) {
        ConnectorType connector = null;
        // The order of the cabinet arguments depends on the support type. For STACK the lower
        // cabinet is passed first, otherwise the upper one, and findConnector is given the pair in
        // that order.
        if (deployment.getType() == Support.STACK){
            connector = this.libraryService.findConnector(systemId, lowerCabType, upperCabType);
        }
        else {
            connector = this.libraryService.findConnector(systemId, upperCabType, lowerCabType);
        }
        // Copying into a new ArrayList lets the caller change the returned list without changing
        // the connector's own list.
        return new ArrayList<>(connector.getAngles().getAngle());
    }

    /**
     * For a given system, get the valid box counts
     */
    public ObservableList<D3Pair<Integer>> getAvailableBoxCounts(String systemId, Deployment deployment) {
        List<SetupType> setupByDeployment =
                this.libraryService.findSetupsByDeployment(systemId, deployment.getLibraryId());
        // Sorting by box count, smallest first, makes the distinct counts below come out in
        // ascending order.
        setupByDeployment.sort((o1, o2) -> {
            int size1 = o1.getBoxes().getSetupBox().size();
            int size2 = o2.getBoxes().getSetupBox().size();
            return Integer.compare(size1, size2);
        });
        List<Integer> usedCounts = new ArrayList<>();
        List<D3Pair<Integer>> result = new ArrayList<>();
        for (SetupType setup : setupByDeployment) {
            int boxesCount = setup.getBoxes().getSetupBox().size();
            // Keeps the first setup of each size only. For example, setups with 3, 3 and 4 boxes
            // give the entries "3" and "4", each labelled with the count as text.
            if (!usedCounts.contains(boxesCount)) {
                result.add(new D3Pair<>(String.valueOf(boxesCount), boxesCount));
                usedCounts.add(boxesCount);
            }
        }

        return FXCollections.observableList(result);
    }

    public ObservableList<D3Pair<String>> getAvailableCabinetSetups(String systemId, Deployment deployment, int boxCount) {
        List<SetupType> availableSetups = this.libraryService.findSetupsByBoxCount(systemId, deployment.getLibraryId(), boxCount);
        List<D3Pair<String>> result = new ArrayList<>();
        for(SetupType setup : availableSetups){
            // The label joins the vertical opening angle of each box with "-". intValue drops any
            // fraction, so angles 10.0, 5.5 and 5.0 give "10-5-5". Two setups can therefore share
            // a label, but their values below still differ.
            String label = setup.getBoxes().getSetupBox().stream().map(x -> String.valueOf(x.getVerticalOpeningAngle().intValue())).collect(Collectors.joining("-"));
            result.add(new D3Pair<>(label, setup.getInternalName()));
        }

        return FXCollections.observableList(result);
    }

    public ObservableList<D3Pair<String>> getAvailableInputConfigs(String systemId, String boxTypeId, int numCabinets, int firstCabIndex) {
        // The speaker library chooses the configurations from the box type, the number of cabinets
        // and the index of the first cabinet. Each one is shown by its display name and selected
        // by its internal name.
        List<InputConfigurationsType.InputConfiguration> allAvailableConfigs = this.speakerLibrary.getCabinetConfigMap(systemId, boxTypeId, numCabinets, firstCabIndex);
        List<D3Pair<String>> result = new ArrayList<>();

        for(InputConfigurationsType.InputConfiguration inputConfig : allAvailableConfigs){
            result.add(new D3Pair<>(inputConfig.getDisplayName(), inputConfig.getInternalName()));
        }

        return FXCollections.observableList(result);
    }

    public ObservableList<D3Pair<String>> getDeviceProductSeries() {
        // The no-argument overloads cover every library id known to the library service.
        return getDeviceProductSeries(this.libraryService.getAllLibraryIds());
    }

    public ObservableList<D3Pair<String>> getDeviceProductSeries(List<String> libraryIds) {
        // A HashSet keeps each series once, even when several libraries share it. The resulting
        // order is hash order, not library order, and a null series would become one entry whose
        // label and value are both null.
        Set<String> productSeries = new HashSet<>();
        for (String libraryId : libraryIds) {
            String prodSeries = this.libraryService.getDeviceProductSeries(libraryId);
            productSeries.add(prodSeries);
        }

        return convertSetToPairs(productSeries);
    }


    public ObservableList<D3Pair<String>> getDeviceTypes() {
        return getDeviceTypes(this.libraryService.getAllLibraryIds());
    }

    public ObservableList<D3Pair<String>> getDeviceTypes(List<String> libraryIds) {
        // Same collection scheme as the product series: distinct device types in hash order.
        Set<String> types = new HashSet<>();
        for (String libraryId : libraryIds) {
            String type = this.libraryService.getDeviceType(libraryId);
            types.add(type);
        }

        return convertSetToPairs(types);
    }

    public ObservableList<D3Pair<String>> getDeviceSectors() {
        return getDeviceSectors(this.libraryService.getAllLibraryIds());
    }

    public ObservableList<D3Pair<String>> getDeviceSectors(List<String> libraryIds) {
        // Same collection scheme again, this time for device sectors.
        Set<String> sectors = new HashSet<>();
        for (String libraryId : libraryIds) {
            String type = this.libraryService.getDeviceSector(libraryId);
            sectors.add(type);
        }

        return convertSetToPairs(sectors);
    }

    private ObservableList<D3Pair<String>> convertSetToPairs(Set<String> valueSet) {
        // Each entry's label and value are the same string, so the selected value is the text that
        // was shown.
        ObservableList<D3Pair<String>> result = FXCollections.observableList(new ArrayList<>());
        for (String type : valueSet) {
            result.add(new D3Pair<>(type, type));
        }

        return result;
    }
}
