package com.evberen.common.ui.dialogs.filtereq;

import com.evberen.common.model.filters.base.FilterSet;
import com.evberen.common.ui.components.filtereq.FilterEQ;
import com.evberen.common.ui.dialogs.AbstractDialog;

import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Tooltip;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

public class FilterEQDialog extends AbstractDialog<Void> {

    private static final String defaultStylesheet = "/com/evberen/common/javafx/components/defaults.css";

    // Smaller button padding than the JavaFX default, for more compact buttons.
    private static final String COMPACT_BUTTON_STYLE = "-fx-padding: 0.12em 1.2em 0.12em 1.2em;";

    // L: left-aligned buttons, +: spacer pushing the rest right, O: other buttons, C: cancel/close.
    private static final String BUTTON_ORDER = "L+OC";

    private static final String SHOW_HIDDEN_FILTERS_LABEL = "Show hidden filters";
    private static final String SHOW_HIDDEN_FILTERS_TOOLTIP =
            "Ticked: every filter, with its settings, for editing the preset.\n"
                    + "Unticked: the editor as an end user sees it in Display 3 and VuNet 3 — filters "
                    + "marked \"Hide in SW\" show no values and no curve.";

    //Injected
    @Inject
    Provider<FilterEQ> filterEQProvider;

    private FilterEQ filterEQ;

    // Set from outside the dialog
    private FilterSet filterSet;
    private boolean bandwidthInQ;
    /** Default true: every filter is shown, nothing hidden. */
    private boolean showHiddenFilters = true;

    /**
     * Only sets up the window; content and buttons are added by initialize(), which must run after
     * the setters.
     */
    @Inject
    public FilterEQDialog(@Named("primaryStage") Stage stage) throws Exception {
        super(stage, defaultStylesheet);
        setTitle("Filter Editor");
        initStyle(StageStyle.DECORATED);
        initModality(Modality.APPLICATION_MODAL);
        setResizable(true);
    }


    private void addCustomButtons(DialogPane dialogPane) {
        // Create the new button type
        ButtonType sortButtonType = new ButtonType("Sort Peak Filters by Freq.", ButtonBar.ButtonData.OK_DONE);

        dialogPane.getButtonTypes().add(sortButtonType);
        // lookupButton only returns the button once its type is in the list, so the add must come
        // first.
        Button sortButton = (Button) dialogPane.lookupButton(sortButtonType);
        sortButton.setStyle(COMPACT_BUTTON_STYLE);

        // addEventFilter allows us to intercept the event before the handlers above,
        // so we can avoid the button closing the dialog!
        sortButton.addEventFilter(ActionEvent.ACTION, event -> {
            event.consume(); // Prevent the 'Ok' button in the dialog pane from closing the dialog
            // Re-sorts by rebuilding the filter pane; the dialog stays open.
            filterEQ.getFilterBank().buildFilterEqPane();
        });
    }

    /**
     * Adds a check box that switches the editor between showing every filter and showing only
     * the filters not marked as hidden, rebuilding the editor whenever it is toggled.
     */
    private void addShowHiddenFiltersToggle(DialogPane dialogPane) {
        CheckBox showHiddenFiltersCheckBox = new CheckBox(SHOW_HIDDEN_FILTERS_LABEL);
        showHiddenFiltersCheckBox.setId("showHiddenFiltersCheckBox");
        showHiddenFiltersCheckBox.setSelected(showHiddenFilters);
        showHiddenFiltersCheckBox.setTooltip(new Tooltip(SHOW_HIDDEN_FILTERS_TOOLTIP));
        // Every toggle throws away the current editor and builds a new one with the new setting.
        showHiddenFiltersCheckBox.selectedProperty().addListener((obs, wasSelected, isSelected) -> {
            showHiddenFilters = isSelected;
            rebuildFilterEQ();
        });

        // LEFT data matches the "L" in BUTTON_ORDER, which places the check box on the left.
        ButtonBar.setButtonData(showHiddenFiltersCheckBox, ButtonBar.ButtonData.LEFT);
        ButtonBar.setButtonUniformSize(showHiddenFiltersCheckBox, false);

        // Place the check box on the left of the button bar
        ButtonBar buttonBar = ((ButtonBar) dialogPane.lookup(".button-bar"));
        // Replaces the empty order set by AbstractDialog, so this bar's layout differs.
        buttonBar.setButtonOrder(BUTTON_ORDER);
        buttonBar.getButtons().add(showHiddenFiltersCheckBox);
    }

    /**
     * Call after setFilterSet, setBandwidthInQ and setShowHiddenFilters; later calls to them do
     * not affect the editor already built.
     */
    public void initialize() {

        buildFilterEQ();

        // Add the button(s) this dialog will have when made visible.
        addCustomButtons(getDialogPane());
        // CLOSE has CANCEL_CLOSE data, so it goes to the "C" slot on the far right.
        getDialogPane().getButtonTypes().addAll(ButtonType.CLOSE);

        // Compact padding on the Close button
        Button closeButton = (Button) getDialogPane().lookupButton(ButtonType.CLOSE);
        if (closeButton != null) {
            closeButton.setStyle(COMPACT_BUTTON_STYLE);
        }

        addShowHiddenFiltersToggle(getDialogPane());

        // Dispose of the filter editor when the dialog is closed
        setOnCloseRequest(event -> dispose());
    }

    private void buildFilterEQ() {
        // The provider gives a new FilterEQ each time, so a rebuild never reuses a disposed one.
        filterEQ = filterEQProvider.get();
        filterEQ.setBandwidthInQ(bandwidthInQ);
        filterEQ.setShowHiddenFilters(showHiddenFilters);
        filterEQ.setFilterSet(filterSet);
        filterEQ.initialize();
        // Replacing the content drops the old editor from the pane.
        getDialogPane().setContent(filterEQ);
    }

    /**
     * Disposes of the current filter editor and builds a fresh one in its place.
     */
    private void rebuildFilterEQ() {
        // Dispose before replacing, since after buildFilterEQ the field points to the new editor.
        filterEQ.dispose();
        buildFilterEQ();
    }

    private void dispose() {
        filterEQ.dispose();
    }

    public void setFilterSet(FilterSet filterSet) {
        this.filterSet = filterSet;
    }

    public void setBandwidthInQ(boolean bandwidthInQ) {
        this.bandwidthInQ = bandwidthInQ;
    }

    /**
     * Changes only the next editor built; it does not rebuild the current one.
     */
    public void setShowHiddenFilters(boolean showHiddenFilters) {
        this.showHiddenFilters = showHiddenFilters;
    }
}
