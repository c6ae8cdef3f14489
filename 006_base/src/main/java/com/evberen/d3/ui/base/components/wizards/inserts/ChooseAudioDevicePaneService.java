/*
 * Holds the state behind the device page and does its filtering. An id pool loaded from the
 * library service feeds both the subcategory lists, which are built through the data service, and
 * filterDevices, which rewrites the observable displayed list the page listens to. The selected id
 * and the device name are JavaFX properties. Selecting an id fills in a default name when none is
 * set, and resetDeviceName clears a name that still equals the old id's default.
 */
package com.evberen.d3.ui.base.components.wizards.inserts;

import com.evberen.d3.model.services.utils.SoundSystemFactory;
import com.evberen.d3.model.speakerlibrary.DeviceLibraryService;
import com.evberen.d3.ui.base.services.DeviceDataUIService;
import com.evberen.d3.ui.base.utils.D3Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

/**
 * Back-end of the audio device wizard page
 */
class ChooseAudioDevicePaneService {

    /**
     * Pseudo-subcategory labeled All whose value "*" makes filterDevices skip category matching;
     * the pane adds it to every subcategory list.
     */
    public static final D3Pair<String> ASTERISK_SUBCATEGORY = new D3Pair<>("All", "*");

    /**
     * ids of all devices offered for selection
     */
    private List<String> availableLibraryIds;

    /**
     * devices that were filtered e.g by the underlying search functionality
     */
    private ObservableList<String> displayedLibraryIds;
    /**
     * name of device that should be added
     */
    private StringProperty deviceName;
    /**
     * id information for specific audio-device that was selected
     */
    private ObjectProperty<String> selectedLibraryId;

    @Inject
    private DeviceLibraryService libraryService;
    @Inject
    private SoundSystemFactory soundSystemFactory;
    @Inject
    private DeviceDataUIService dataService;

    public ChooseAudioDevicePaneService() {
        // This list object is only mutated by the methods here, so listeners added through the
        // getter keep working; replacing it with the setter would leave them on the old list.
        displayedLibraryIds = FXCollections.observableList(new ArrayList<>());
        // The pool is empty until displayAllDevices or displayAllSubs runs, so filtering before
        // that shows nothing.
        availableLibraryIds = Collections.emptyList();
        deviceName = new SimpleStringProperty();
        selectedLibraryId = new SimpleObjectProperty<>();
    }

    public ObservableList<String> getDisplayedLibraryIds() {
        return displayedLibraryIds;
    }

    public void setDisplayedLibraryIds(ObservableList<String> displayedLibraryIds) {
        this.displayedLibraryIds = displayedLibraryIds;
    }

    public String getDeviceName() {
        return deviceName.get();
    }

    public StringProperty deviceNameProperty() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName.set(deviceName);
    }

    public String getSelectedLibraryId() {
        return selectedLibraryId.get();
    }

    public ObjectProperty<String> selectedLibraryIdProperty() {
        return selectedLibraryId;
    }

    public void setSelectedLibraryId(String libraryId) {
        // The property is set first so its listeners, such as the pane's reset of the old default
        // name, run before the blank check. For example, going from id A to B with A's default
        // name still in place clears that name and then fills in B's default, while a typed name
        // is kept.
        selectedLibraryId.set(libraryId);

        // use the default name if no name has been entered yet
        if (StringUtils.isNotBlank(libraryId) && StringUtils.isBlank(getDeviceName())) {
            String defaultDeviceName = soundSystemFactory.getDefaultDeviceName(libraryId);
            setDeviceName(defaultDeviceName);
        }
    }

    public String loadDeviceSystemName(String libraryId) {
        return libraryService.getDeviceDisplayName(libraryId);
    }

    public String loadDeviceDescription(String libraryId) {
        return libraryService.getDeviceDescription(libraryId);
    }

    public void displayAllDevices() {
        availableLibraryIds = libraryService.getAllLibraryIds();
        // setAll replaces the contents as a single change, which the pane's listener sees as added
        // and removed ids.
        displayedLibraryIds.setAll(availableLibraryIds);
    }

    public void displayAllSubs() {
        // After this, category lists and filtering cover only the sub ids.
        availableLibraryIds = libraryService.getAllSubIds();
        displayedLibraryIds.setAll(availableLibraryIds);
    }

    public D3Pair<String> getDeviceProductSeries(String libraryId) {
        List<String> librariesList = Arrays.asList(libraryId);
        // Queries with a one-element list and takes its first pair.
        return dataService.getDeviceProductSeries(librariesList).get(0);
    }

    public ObservableList<D3Pair<String>> getDeviceProductSeries() {
        return dataService.getDeviceProductSeries(availableLibraryIds);
    }

    public ObservableList<D3Pair<String>> getDeviceTypes() {
        return dataService.getDeviceTypes(availableLibraryIds);
    }

    public ObservableList<D3Pair<String>> getDeviceSectors() {
        return dataService.getDeviceSectors(availableLibraryIds);
    }

    /**
     * A non-blank search text wins over the categories, keeping ids that contain it ignoring case,
     * e.g. "ab" matches "XAB12". Otherwise "*" keeps every id, product series needs an exact
     * match, and type or sector need only a substring match.
     */
    public void filterDevices(FilterCriteria criteria) {
        // Clearing first and then adding one id at a time sends a separate change per id to
        // listeners.
        displayedLibraryIds.clear();
        List<String> allLibraryIds = availableLibraryIds;

        if (StringUtils.isNotBlank(criteria.getSearchPattern())) {
            for (String libraryId : allLibraryIds) {
                boolean contains = StringUtils.containsIgnoreCase(libraryId, criteria.getSearchPattern());
                if (contains) {
                    displayedLibraryIds.add(libraryId);
                }
            }
        } else {
            // all
            if (criteria.getSubcategory().equals(ASTERISK_SUBCATEGORY.getValue())) {
                displayedLibraryIds.addAll(allLibraryIds);
                return;
            }
            for (String libraryId : allLibraryIds) {
                switch (criteria.getFilterCategory()) {
                case PRODUCT_SERIES:
                    String deviceProductSeries = libraryService.getDeviceProductSeries(libraryId);
                    if (matchesExact(deviceProductSeries, criteria.getSubcategory())) {
                        displayedLibraryIds.add(libraryId);
                    }
                    break;
                case TYPE:
                    String type = libraryService.getDeviceType(libraryId);
                    if (matches(type, criteria.getSubcategory())) {
                        displayedLibraryIds.add(libraryId);
                    }
                    break;
                case SECTOR:
                    String deviceSector = libraryService.getDeviceSector(libraryId);
                    if (matches(deviceSector, criteria.getSubcategory())) {
                        displayedLibraryIds.add(libraryId);
                    }
                    break;
                }
            }
        }
    }

    private boolean matchesExact(String property, String pattern) {
        // A blank property never matches, even against a blank pattern.
        return StringUtils.isNotBlank(property) && property.equals(pattern);
    }

    public boolean matches(String property, String pattern) {
        return StringUtils.isNotBlank(property) && property.contains(pattern);
    }

    public boolean isValidSpeakerName() {
        return true;
    }

    public void resetDeviceName(String oldLibraryId) {
        String defaultDeviceName = soundSystemFactory.getDefaultDeviceName(oldLibraryId);
        // Clears the name only while it still equals the old id's default, so a name the user
        // edited survives switching devices.
        if (getDeviceName().equals(defaultDeviceName)) {
            setDeviceName("");
        }
    }
}
