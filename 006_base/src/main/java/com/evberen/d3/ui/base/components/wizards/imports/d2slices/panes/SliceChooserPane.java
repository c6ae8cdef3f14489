/*
 * A file selection page that shows each loaded slice as a read-only D2SlicePane under its name and
 * lets the user pick one by clicking it. Only a slice is needed here, so the base class validity
 * rule applies unchanged. After a successful load, the first slice is highlighted and selected, so
 * the page becomes valid without a click.
 */
package com.evberen.d3.ui.base.components.wizards.imports.d2slices.panes;

import com.google.inject.Injector;
import com.evberen.d3.core.optcore.resultstores.d2slice.D2Slice;
import com.evberen.d3.ui.base.components.d2.d2slicepane.D2SlicePane;

import java.io.IOException;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SliceChooserPane extends AbstractD2FileSelectionPane<D2SlicePane> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SliceChooserPane.class);

    public SliceChooserPane(Injector injector, FXMLLoader fxmlLoader, ResourceBundle bundle, String stylesheet) throws IOException {
        super(injector, fxmlLoader, bundle, stylesheet);

        setHeaderText(getBundle().getString("slicechooserpane.header.text"));
    }

    public void initialize() {
        progressLabel.setText(getBundle().getString("slicechooserpane.progress"));
    }

    @Override
    public void arrangeAllSlices(List<D2Slice> slices) {
        D2SlicePane firstSlicePane = null;
        for (int i = 0; i < slices.size(); i++) {

            D2Slice slice = slices.get(i);

            D2SlicePane slicePane = new D2SlicePane();
            // The preview is read-only because the pane only offers slices for selection.
            slicePane.setReadOnly(true);
            slicePane.setSlice(slice);

            if (firstSlicePane == null) {
                firstSlicePane = slicePane;
            }

            Label sliceName = new Label(slice.getName()); // Using mat-file's slice name, like Demo_L, R, C, etc.
            sliceName.getStyleClass().add("slice-name-label");

            VBox sliceInfoLayout = new VBox();
            sliceInfoLayout.getChildren().addAll(sliceName, slicePane);

            getSlicesLayout().getChildren().add(sliceInfoLayout);

            // Registering the pane gives it the toggle highlighting, and the click sets the slice,
            // which makes the page valid through the base listener.
            getSelectedHandler().addTarget(slicePane);
            slicePane.setOnMouseClicked(e -> setSelectedSlice(slice));
        }
        // firstSlicePane is non-null only when the list is non-empty, and slices.get(0) is the
        // slice shown in that first pane.
        if (firstSlicePane != null) {
            getSelectedHandler().select(firstSlicePane);
            setSelectedSlice(slices.get(0));
        }
    }

}
