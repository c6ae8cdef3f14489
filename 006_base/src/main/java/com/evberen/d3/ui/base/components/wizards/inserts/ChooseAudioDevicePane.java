/*
 * Wizard page where the user picks one device from a grid of tiles and gives it a name. Filtering
 * runs through the service: the category combo fills the subcategory list, and the subcategory
 * list plus the search field build a FilterCriteria. The service then rewrites its displayed id
 * list, and this page's listener on that list creates tiles lazily and toggles their visibility.
 * The selected id lives in a service property whose listener moves the "selected" style class and
 * keeps the page validity current. Controls are wired once, on the first page entry, since they
 * need the wizard handed in there; leaving the page copies the id and name into the wizard
 * settings.
 */
package com.evberen.d3.ui.base.components.wizards.inserts;

import com.evberen.common.javafx.components.InfoPane;
import com.evberen.common.javafx.utils.FxUtils;
import com.evberen.common.javafx.utils.FxmlLoaderUtils;
import com.evberen.common.javafx.wizard.Wizard;
import com.evberen.d3.ui.base.components.wizards.base.panes.AbstractD3Pane;
import com.evberen.d3.ui.base.services.DeviceResourcesUIService;
import com.evberen.d3.ui.base.utils.D3Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wizard page enabling the user to select properties of a device to be added
 * to the scene
 */
public class ChooseAudioDevicePane extends AbstractD3Pane {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChooseAudioDevicePane.class);

    /**
     * Keys under which onExitingPage stores the chosen name and library id in the wizard settings.
     */
    public static final String DEVICE_NAME_KEY = "deviceName";
    public static final String DEVICE_TYPE_KEY = "deviceType";

    @FXML
    private TextField deviceNameField;
    @FXML
    private TextField searchField;
    @FXML
    private TilePane devicesPane;
    @FXML
    private InfoPane noSearchResultPane;
    @FXML
    private ScrollPane scrollPane;
    @FXML
    private ComboBox<FilterCategories> filterCategoryCombo;
    @FXML
    private ListView<D3Pair<String>> subcategoryListView;

    @Inject
    private DeviceResourcesUIService resourcesService;

    @Inject
    protected ChooseAudioDevicePaneService service;

    /**
     * Every tile created so far, shown or hidden; findDeviceItem searches it by user data, and
     * tiles are never removed, so a tile built once is reused when its id reappears.
     */
    private List<VBox> allAvailableLibraryItems;

    private Wizard wizard;

    /**
     * Guards initControls so listeners are added only once, even when the user steps back to this
     * page.
     */
    private boolean controlsInitialized;

    public ChooseAudioDevicePane(FXMLLoader fxmlLoader, ResourceBundle bundle, String stylesheet) throws IOException {
        super(bundle, stylesheet);
        // FXML loading fills the @FXML fields, but the @Inject fields stay null until the injector
        // fills them after construction, so nothing here touches the services.
        FxmlLoaderUtils.loadFxml(fxmlLoader, "ChooseAudioDevicePane.fxml", this, getBundle());
        allAvailableLibraryItems = new ArrayList<>();
    }

    /**
     * Two-way binding lets a default name set by the service show up in the field, and lets typing
     * update the service; each change re-runs the validity check.
     */
    private void initDeviceNameControls() {
        deviceNameField.textProperty().bindBidirectional(service.deviceNameProperty());
        service.deviceNameProperty().addListener((observable, oldValue, newValue) -> updatePageValidity());
    }

    @Override
    public void onEnteringPage(Wizard wizard) {
        super.onEnteringPage(wizard);
        // The wizard must be stored before initControls, which adds a listener to its properties
        // map.
        this.wizard = wizard;

        if (!controlsInitialized) {
            initControls();
            controlsInitialized = true;
        }
        updatePageValidity();
        // Runs after initControls so the displayed-id listener already exists and builds a tile
        // for every id the service publishes.
        populateDeviceList();

        // Deferred to a later pulse. When no library id was preset in the wizard properties,
        // picking the first category fills the subcategory list, selects its All entry and so
        // triggers filtering.
        Platform.runLater(()-> {
            if (!wizard.getProperties().containsKey(InsertAudioDeviceWizard.LIBRARY_ID)) {
                filterCategoryCombo.getSelectionModel().selectFirst();
            }
        });
    }

    @Override
    public void onExitingPage(Wizard wizard) {
        super.onExitingPage(wizard);
        // Runs on every exit, so returning and choosing again overwrites both keys.
        wizard.getSettings().put(DEVICE_TYPE_KEY, service.getSelectedLibraryId());
        wizard.getSettings().put(DEVICE_NAME_KEY, service.getDeviceName());
    }

    /**
     * Hook that decides which id pool the page offers; subclasses override it.
     */
    protected void populateDeviceList() {
        service.displayAllDevices();
    }

    private void updatePageValidity() {
        boolean isDeviceNameValid = StringUtils.isNotBlank(service.getDeviceName());
        boolean isDeviceTypeValue = StringUtils.isNotBlank(service.getSelectedLibraryId());
        // The page is invalid unless both a non-blank name and a non-blank library id exist.
        setPageInvalid(!isDeviceNameValid || !isDeviceTypeValue);
    }

    private void initControls() {
        initCategoriesFilterControls();
        initDeviceNameControls();

        // When a library id is put under LIBRARY_ID, switches to the product-series category,
        // selects that id's series and then the id itself, so the page opens with that device
        // preselected.
        MapChangeListener<?super Object, ?super Object> wizardPropertiesListener = new MapChangeListener<Object,Object>() {
            @Override
            public void onChanged(MapChangeListener.Change<? extends Object,? extends Object> change) {
                if (InsertAudioDeviceWizard.LIBRARY_ID.equals(change.getKey())) {
                    String libraryId = (String) change.getValueAdded();
                    D3Pair<String> series = service.getDeviceProductSeries(libraryId);
                    // Selecting the category rebuilds the subcategory list synchronously, so the
                    // series pair can be selected in it on the next line.
                    filterCategoryCombo.getSelectionModel().select(FilterCategories.PRODUCT_SERIES);
                    subcategoryListView.getSelectionModel().select(series);
                    service.setSelectedLibraryId(libraryId);
                }
            }
        };
        wizard.getProperties().addListener(wizardPropertiesListener);

        // Typing resets the subcategory to its first entry, which the sort makes All, and
        // refilters; the service ignores category and subcategory while the search text is not
        // blank.
        searchField.textProperty().addListener((observable, oldValue, newValue) -> {
                subcategoryListView.getSelectionModel().selectFirst();
                service.filterDevices(getCurrentCriteria());
        });

        // Fires inside setSelectedLibraryId before its default-name step: the old tile loses its
        // style and its default name is cleared if unchanged, so the new id's default can be
        // filled in afterwards.
        service.selectedLibraryIdProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
            // item was deselected
            if (oldValue != null) {
                VBox deviceItem = findDeviceItem(oldValue);
                deviceItem.getStyleClass().remove("selected");
                service.resetDeviceName(oldValue);
            }

            if (newValue != null) {
                VBox deviceItem = findDeviceItem(newValue);
                deviceItem.getStyleClass().add("selected");
            }
            updatePageValidity();
        });

        // handles item visibility / no result message visibility
        service.getDisplayedLibraryIds().addListener((ListChangeListener<String>) c -> {
            // filterDevices clears the list and then adds ids one by one, so this listener may run
            // many times per filter pass.
            while (c.next()) {
                // make added items visible
                if (c.wasAdded()) {
                    for (String libraryId : c.getAddedSubList()) {
                        VBox deviceItem = findDeviceItem(libraryId);
                        // device item not present in layout => create object and add to layout
                        if (deviceItem == null) {
                            // New tiles start hidden and unmanaged, so the toggle below is what
                            // makes them appear.
                            deviceItem = createDeviceItem(libraryId);
                            devicesPane.getChildren().add(deviceItem);
                            allAvailableLibraryItems.add(deviceItem);
                        }
                        // and finally make item visible
                        final VBox deviceItemF = deviceItem;
                        // Toggling is queued on the FX thread so it runs after the current change
                        // processing; the final copy is needed for the lambda.
                        Platform.runLater(() -> FxUtils.toggleControl(deviceItemF, true));
                    }
                }

                // hide removed items
                if (c.wasRemoved()) {
                    for (String libraryId : c.getRemoved()) {
                        VBox deviceItem = findDeviceItem(libraryId);
                        if (deviceItem != null) {
                            Platform.runLater(() -> FxUtils.toggleControl(deviceItem, false));
                        }
                    }
                }
            }

            // show info label if no items match search criteria otherwise show items
            if (service.getDisplayedLibraryIds().isEmpty()) {
                Platform.runLater(() -> FxUtils.toggleControl(devicesPane, false));
                Platform.runLater(() -> FxUtils.toggleControl(noSearchResultPane, true));
                scrollPane.setFitToHeight(true);
            }
            else {
                Platform.runLater(() -> FxUtils.toggleControl(devicesPane, true));
                Platform.runLater(() -> FxUtils.toggleControl(noSearchResultPane, false));
                scrollPane.setFitToHeight(false);
            }
        });
    }

    private void initCategoriesFilterControls() {
        // init primary category filter
        filterCategoryCombo.getItems().addAll(FilterCategories.values());
        // Each category change asks the service for that category's subcategory pairs over the
        // current id pool, adds the All pair, and shows them sorted; selecting the first entry
        // then triggers filtering.
        filterCategoryCombo.getSelectionModel().selectedItemProperty().addListener((ChangeListener<FilterCategories>) (observable, oldValue, newValue) -> {

            ObservableList<D3Pair<String>> subcategories = null;
            switch (newValue) {
            case PRODUCT_SERIES:
                subcategories = service.getDeviceProductSeries();
                break;
            case TYPE:
                subcategories = service.getDeviceTypes();
                break;
            case SECTOR:
                subcategories = service.getDeviceSectors();
                break;
            }

            if (subcategories != null) {
                subcategories.add(ChooseAudioDevicePaneService.ASTERISK_SUBCATEGORY);
                // the "All" entry stays on top, the rest is sorted by label
                SortedList<D3Pair<String>> sorted = subcategories.sorted((o1, o2) -> {
                    String label1 = o1.getKey();
                    String label2 = o2.getKey();
                    if (o1.equals(ChooseAudioDevicePaneService.ASTERISK_SUBCATEGORY)) {
                        return -1;
                    }
                    if (o2.equals(ChooseAudioDevicePaneService.ASTERISK_SUBCATEGORY)) {
                        return 1;
                    }
                    // Labels compare with String.compareTo, so uppercase sorts first, e.g. "Zeta"
                    // before "alpha".
                    return label1.compareTo(label2);
                });
                subcategoryListView.setItems(sorted);
                subcategoryListView.getSelectionModel().selectFirst();
            }
        });

        // init secondary categories filter
        subcategoryListView.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        // A null selection, as after the items are replaced, is turned into the first entry, so
        // getCurrentCriteria finds a selected pair.
        subcategoryListView.getSelectionModel().selectedItemProperty().addListener((ChangeListener<D3Pair<String>>) (observable, oldValue, newValue) -> {
            if (newValue == null) {
                subcategoryListView.getSelectionModel().selectFirst();
                return;
            }
            service.filterDevices(getCurrentCriteria());
        });
    }

    /**
     * Builds a tile with a centered image scaled to 150 px height at its own ratio, the display
     * name, and a wrapped, justified description; the library id is kept as the tile's user data.
     */
    private VBox createDeviceItem(String libraryId) {
        VBox result = new VBox();
        // when clicked => select this item for the wizard, double click finishes the wizard
        result.setOnMouseClicked((MouseEvent event) -> {
            service.setSelectedLibraryId((String) result.getUserData());
            if (event.getClickCount() == 2 && event.getButton().equals(MouseButton.PRIMARY)) {
                wizard.finishWizard();
            }
        });

        result.setUserData(libraryId);
        result.setMaxHeight(Double.MAX_VALUE);
        result.setMaxWidth(Double.MAX_VALUE);
        result.getStyleClass().add("device-item-layout");
        result.setVisible(false);
        result.setManaged(false);


        Image deviceImage = resourcesService.getDeviceImage(libraryId);
        ImageView deviceImageView = new ImageView(deviceImage);
        // Child nodes ignore the mouse so clicks anywhere land on the tile's own handler.
        deviceImageView.setMouseTransparent(true);
        deviceImageView.setPreserveRatio(true);
        deviceImageView.setFitHeight(150);
        deviceImageView.getStyleClass().add("device-image-view");

        HBox imageLayout = new HBox();
        imageLayout.setAlignment(Pos.CENTER);
        imageLayout.minHeight(Double.NEGATIVE_INFINITY);
        imageLayout.minWidth(Double.NEGATIVE_INFINITY);
        imageLayout.setMaxWidth(Double.MAX_VALUE);
        imageLayout.setMaxHeight(Double.MAX_VALUE);
        imageLayout.getChildren().add(deviceImageView);

        Label deviceNameLabel = new Label(service.loadDeviceSystemName(libraryId));
        deviceNameLabel.setMouseTransparent(true);
        deviceNameLabel.setAlignment(Pos.CENTER);
        deviceNameLabel.setMaxWidth(Double.MAX_VALUE);
        deviceNameLabel.getStyleClass().add("device-name-label");

        String speakerDescription = service.loadDeviceDescription(libraryId);
        Label descriptionLabel = new Label(speakerDescription);
        descriptionLabel.setMouseTransparent(true);
        descriptionLabel.setWrapText(true);
        descriptionLabel.setTextAlignment(TextAlignment.JUSTIFY);
        descriptionLabel.getStyleClass().add("device-description-label");

        result.getChildren().addAll(imageLayout, deviceNameLabel, descriptionLabel);

        return result;
    }

    /**
     * Linear scan comparing each tile's user data to the id; returns null when no tile has been
     * built for it yet.
     */
    private VBox findDeviceItem(String libraryId) {
        for (VBox item : allAvailableLibraryItems) {
            if (item.getUserData() != null && item.getUserData().equals(libraryId)) {
                return item;
            }
        }
        return null;
    }

    private FilterCriteria getCurrentCriteria() {
        FilterCategories categoryItem = filterCategoryCombo.getSelectionModel().getSelectedItem();
        D3Pair<String> subcategoryItem = subcategoryListView.getSelectionModel().getSelectedItem();
        String searchPattern = searchField.getText();
        // The subcategory's value, such as "*" for All, is what the service compares against.
        return new FilterCriteria(categoryItem, subcategoryItem.getValue(), searchPattern);
    }
}
