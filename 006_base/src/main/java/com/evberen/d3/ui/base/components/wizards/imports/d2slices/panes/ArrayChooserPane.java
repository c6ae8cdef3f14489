/*
 * A file selection page that lists each slice's loudspeaker array and requires both a slice and a
 * D3 library id before the page becomes valid. For each slice with an array, it looks up the first
 * box type id in the device library. Ids that are found are shown as text, while unknown ones get
 * a combo box of selectable ids, and the user's pick is remembered per slice. Clicking an array
 * panel or choosing a value in its combo box sets both the slice and the library id, which are put
 * into the wizard settings on exit.
 */
package com.evberen.d3.ui.base.components.wizards.imports.d2slices.panes;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.evberen.common.javafx.wizard.Wizard;
import com.evberen.d3.core.optcore.resultstores.d2slice.D2Array;
import com.evberen.d3.core.optcore.resultstores.d2slice.D2Slice;
import com.evberen.d3.model.speakerlibrary.DeviceLibraryService;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.geometry.HPos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArrayChooserPane extends AbstractD2FileSelectionPane<GridPane> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ArrayChooserPane.class);

    @Inject private DeviceLibraryService deviceLibraryService;

    /**
     * Holds the library ids the user chose in the combo boxes, keyed by slice; it is cleared on
     * each arrangement so picks made for an earlier file are dropped.
     */
    private final Map<D2Slice, String> chosenLibraryIds = new HashMap<>();

    public ArrayChooserPane(Injector injector, FXMLLoader fxmlLoader, ResourceBundle bundle, String stylesheet) throws IOException {
        super(injector, fxmlLoader, bundle, stylesheet);

        setHeaderText(getBundle().getString("arraychooserpane.header.text"));

        // These listeners recompute validity with the stricter check, which also requires a
        // library id, whenever either property changes.
        selectedArrayLibraryIdProperty().addListener((obs, old, nw) -> refreshPageValidity());
        selectedSliceProperty().addListener((obs, old, nw) -> refreshPageValidity());
    }

    public void initialize() {
        progressLabel.setText(getBundle().getString("arraychooserpane.progress"));
    }

    @Override
    public void onEnteringPage(Wizard wizard) {
        super.onEnteringPage(wizard);
        // The base class checks only the slice, so the library id rule is applied again on entry.
        refreshPageValidity();
    }

    @Override
    public void onExitingPage(Wizard wizard) {
        super.onExitingPage(wizard);
        wizard.getSettings().put(SELECTED_ARRAY_LIBRARY_ID_KEY, getSelectedArrayLibraryId());
    }

    private void refreshPageValidity() {
        pageInvalidProperty().set(getSelectedSlice() == null || getSelectedArrayLibraryId() == null);
    }

    @Override
    public void arrangeAllSlices(List<D2Slice> slices) {
        chosenLibraryIds.clear();
        D2Slice firstSlice = null;
        GridPane firstNode = null;
        String firstSpeakerId = null;
        for (int i = 0; i < slices.size(); i++) {

            D2Slice slice = slices.get(i);

            VBox sliceItemLayout = new VBox();
            getSlicesLayout().getChildren().add(sliceItemLayout);

            Label sliceName = new Label(slice.getName()); // Using mat-file's slice name, like Demo_L, R, C, etc.
            sliceName.getStyleClass().add("slice-name-label");
            sliceItemLayout.getChildren().add(sliceName);

            GridPane itemLayout = createArrayInfoLayout();
            sliceItemLayout.getChildren().add(itemLayout);

            D2Array d2Array = slice.getD2Array();
            if (d2Array != null) {
                String speakerId = convertBoxTypeId(d2Array);
                showArrayInfo(itemLayout, slice, d2Array, speakerId);
                if (firstSlice == null && speakerId != null) {
                    firstSlice = slice;
                    firstNode = itemLayout;
                    firstSpeakerId = speakerId;
                }

            } else {
                showNoArray(itemLayout);
            }
        }
        // If nothing resolves, nothing is selected and the page stays invalid until the user
        // clicks a resolved panel or picks a combo value.
        if (firstSlice != null && firstNode != null) {
            getSelectedHandler().select(firstNode);
            setSelectedSlice(firstSlice);
            setSelectedArrayLibraryId(firstSpeakerId);
        }
    }

    /**
     * Row 0 holds the array name across columns 0 to 1, rows 1 and 2 hold labels in column 0 and
     * values in column 1, and column 2 is kept for the unknown type hint.
     */
    private void showArrayInfo(GridPane itemLayout, D2Slice slice, D2Array d2Array, String speakerId) {
        itemLayout.add(new Label(getBundle().getString("arraytype.label.text")), 0, 1, 1, 1);
        itemLayout.add(new Label(getBundle().getString("arraycabinetscount.label.text")), 0, 2, 1, 1);

        Label arrayNameLabel = new Label();
        arrayNameLabel.getStyleClass().addAll("array-name-label", "value-label");
        arrayNameLabel.setText(d2Array.getName()); // Using the name that was saved in the mat-file
        itemLayout.add(arrayNameLabel, 0, 0, 2, 1);

        if (speakerId != null) {

            // We already know the D3 device id, so we just show a label with it, without enabling chosing a different one

            Label arrayTypeLabel = new Label();
            arrayTypeLabel.getStyleClass().addAll("value-label");
            arrayTypeLabel.setText(speakerId);
            itemLayout.add(arrayTypeLabel, 1, 1, 1, 1);

        } else {

            // We have an unknown box type id. Show a chooser with speaker names, letting the user choose the speaker

            itemLayout.add(createArrayTypeChooser(itemLayout, slice, d2Array), 1, 1, 1, 1);
            itemLayout.add(createUnknownTypeHint(d2Array), 2, 0, 1, 6);

        }

        Label arrayCabinetsCount = new Label();
        arrayCabinetsCount.getStyleClass().addAll("value-label");
        // The cabinet count is the length of the box type id array.
        arrayCabinetsCount.setText(String.valueOf(d2Array.getBoxTypeId().length)); // Number of speakers in the array
        itemLayout.add(arrayCabinetsCount, 1, 2, 1, 1);

        getSelectedHandler().addTarget(itemLayout);
        itemLayout.setOnMouseClicked(e -> {
            setSelectedSlice(slice);
            // For an unresolved array, the click takes the earlier combo pick, or null if there
            // was none, which keeps the page invalid.
            setSelectedArrayLibraryId(speakerId != null ? speakerId : chosenLibraryIds.get(slice));
        });
    }

    private ComboBox<String> createArrayTypeChooser(GridPane itemLayout, D2Slice slice, D2Array d2Array) {
        ComboBox<String> arrayTypeChooser = new ComboBox<>();
        arrayTypeChooser.getStyleClass().add("value-label");
        arrayTypeChooser.setPromptText(getBundle().getString("arraytypechooser.prompt"));
        arrayTypeChooser.getItems().addAll(deviceLibraryService.getD2SelectableArrayIds());
        // Picking a value also selects this panel, so the highlighted panel, the selected slice
        // and the library id stay consistent.
        arrayTypeChooser.valueProperty().addListener((o, old, nw) -> {
            chosenLibraryIds.put(slice, nw);
            LOGGER.info("D2 box type {} of array '{}' set to D3 array type '{}' by the user",
                    d2Array.getBoxTypeId()[0], d2Array.getName(), nw);

            getSelectedHandler().select(itemLayout);
            setSelectedSlice(slice);
            setSelectedArrayLibraryId(nw);
        });
        return arrayTypeChooser;
    }

    private Label createUnknownTypeHint(D2Array d2Array) {
        Label unknownTypeHint = new Label(getBundle().getString("unknownboxtypeid.label.text"));
        unknownTypeHint.getStyleClass().add("error-label");
        unknownTypeHint.setWrapText(true);
        // The tooltip format is filled with the first box type id, the same one used for the
        // lookup.
        unknownTypeHint.setTooltip(new Tooltip(String.format(getBundle().getString("unknownboxtypeid.label.tooltip"), d2Array.getBoxTypeId()[0])));
        return unknownTypeHint;
    }

    private void showNoArray(GridPane itemLayout) {
        String noArrayText = getBundle().getString("noarray.label.text");

        Label noArrayLabel = new Label();
        noArrayLabel.getStyleClass().add("error-label");
        noArrayLabel.setText(noArrayText);
        // The no-array message spans all 3 columns and all 6 rows.
        itemLayout.add(noArrayLabel, 0, 0, 3, 6);

    }

    private GridPane createArrayInfoLayout() {
        GridPane itemLayout = new GridPane();
        itemLayout.getStyleClass().add("array-info-pane");

        // Set GridPane constraints
        // Column 1 and 2: grow on resizing the window; column 3: doesn't grow on resizing
        var column1Constraints = new ColumnConstraints();
        // The column percentages add up to 100 (25 + 30 + 45).
        column1Constraints.setPercentWidth(25);
        column1Constraints.setHalignment(HPos.RIGHT);
        column1Constraints.setHgrow(Priority.SOMETIMES);
        column1Constraints.setFillWidth(true);

        var column2Constraints = new ColumnConstraints();
        column2Constraints.setPercentWidth(30);
        column2Constraints.setHalignment(HPos.CENTER);
        column2Constraints.setHgrow(Priority.ALWAYS);
        column2Constraints.setFillWidth(true);

        var column3Constraints = new ColumnConstraints();
        column3Constraints.setPercentWidth(45);
        column3Constraints.setHgrow(Priority.NEVER);
        column3Constraints.setFillWidth(true);

        itemLayout.getColumnConstraints().addAll(column1Constraints, column2Constraints, column3Constraints);

        // One fixed-height RowConstraints instance is added six times.
        var rowConst = new RowConstraints(24); // Six rows of 24 pixel each
        for (int i = 0; i < 6; i++) {
            itemLayout.getRowConstraints().add(rowConst);
        }
        return itemLayout;
    }

    private String convertBoxTypeId(D2Array d2Array) {
        // Only element 0 is used, so a box type id array with no entries throws
        // ArrayIndexOutOfBoundsException.
        int boxTypeId = d2Array.getBoxTypeId()[0];
        // A null result means the type is unresolved, and showArrayInfo then offers the combo box.
        String result = deviceLibraryService.findD2LibraryIdMap(boxTypeId);
        LOGGER.info("Array '{}': D2 box type {} -> D3 array type {}",
                d2Array.getName(), boxTypeId,
                result == null ? "UNRESOLVED (awaiting user selection)" : result);
        return result;
    }

}
