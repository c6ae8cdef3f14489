/*
 * Shows one editable row per segment of the model's user section, under a column header that stays
 * hidden whenever there is no section or it has no segments. A single model listener chooses
 * between two paths. When the section or its vertex or segment lists change, it rebuilds all rows.
 * When only values such as x, z or coverage settings change, it updates the existing rows in
 * place. A rebuild disposes the old rows, resets selection and highlight to -1 and rewires the
 * mouse and Tab handling. Selection and hover are tracked as row indices and reported through
 * optional callbacks, and dispose detaches the listener and disposes the rows.
 */
package com.evberen.d3.ui.base.components.slice.d4.panel;

import com.evberen.common.core.listeners.ListenerHandles;
import com.evberen.common.model.base.listeners.ContentChangeListener;
import com.evberen.common.model.base.notification.Notification;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.model.project.venue.slice.d4.UserSection;
import com.evberen.d3.ui.base.services.slice.SliceCommandUIService;
import com.evberen.d3.ui.base.services.utils.ControlsFactoryUIService;

import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Segments panel for the D4 slice mode. Contains a read-only header row and a
 * vertically scrollable list of {@link D4SliceSegmentRow} entries, one per
 * vertex/segment pair. Rebuilds rows when vertices or segments are added or
 * removed, and updates row content in-place when values change.
 */
public class D4SliceSegmentsPanel extends VBox {

    private final D4SliceModel model;
    private final SliceCommandUIService cmdService;
    private final ControlsFactoryUIService controlsFactory;
    private final ListenerHandles listenerHandles;
    private final HBox header;
    private final VBox rowsContainer;
    private final ScrollPane scrollPane;

    /**
     * Indices of the selected and highlighted rows, where -1 means none. Every rebuild resets both
     * to -1 because the rows are recreated.
     */
    private int selectedSegmentIndex = -1;
    private int highlightedSegmentIndex = -1;
    /**
     * Optional callbacks; while one is null, nothing is notified for that event.
     */
    private Consumer<Integer> onSelectedSegmentChanged;
    private Consumer<Integer> onHoveredSegmentChanged;

    public D4SliceSegmentsPanel(D4SliceModel model, SliceCommandUIService cmdService, ControlsFactoryUIService controlsFactory) {
        this.model = model;
        this.cmdService = cmdService;
        this.controlsFactory = controlsFactory;
        this.listenerHandles = new ListenerHandles();

        // Rows stack with 5px spacing inside a scroll pane that fits to width, so rows stretch
        // horizontally and only vertical scrolling is offered.
        rowsContainer = new VBox(5);
        rowsContainer.setFillWidth(true);
        scrollPane = new ScrollPane(rowsContainer);
        scrollPane.setFitToWidth(true);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);

        // The header starts hidden and unmanaged, so it takes no layout space until rebuildRows
        // finds at least one segment.
        header = createHeader();
        header.setVisible(false);
        header.setManaged(false);

        getChildren().addAll(header, scrollPane);
        VBox.setVgrow(scrollPane, Priority.ALWAYS);

        // The listener is attached before the first build, and rebuildRows then reflects the model
        // as it is at construction.
        attachModelListeners();
        rebuildRows();
    }

    private HBox createHeader() {
        HBox header = new HBox(15);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(2, 5, 2, 5));
        header.setStyle("-fx-font-size: 11px;");
        VBox.setMargin(header, new Insets(0, 0, 3, 0));

        Label noLabel = new Label("NO.");
        noLabel.setMinWidth(26);
        noLabel.setMaxWidth(26);
        noLabel.setAlignment(Pos.CENTER);

        Label xLabel = new Label("X");
        xLabel.setPrefWidth(100);
        xLabel.setMinWidth(100);
        xLabel.setAlignment(Pos.CENTER);

        Label zLabel = new Label("Z");
        zLabel.setPrefWidth(100);
        zLabel.setMinWidth(100);
        zLabel.setAlignment(Pos.CENTER);

        Label coverageLabel = new Label("COVERAGE");
        coverageLabel.setAlignment(Pos.CENTER);
        coverageLabel.setPrefWidth(120);
        coverageLabel.setMaxWidth(120);

        header.getChildren().addAll(noLabel, xLabel, zLabel, coverageLabel);
        return header;
    }

    private void attachModelListeners() {
        ContentChangeListener listener = this::handleModelChange;
        listenerHandles.attachListener(model, listener);
    }

    /**
     * Only the first matching branch runs. A structural change rebuilds, which also covers any
     * value changes in the same notification. Value-only changes refresh rows in place and keep
     * the current selection. Any other notification is ignored.
     */
    private void handleModelChange(Notification notification) {
        if (notification.isChanged("userSection")) {
            rebuildRows();
        } else if (notification.isChangedAny("vertices", "segments")) {
            rebuildRows();
        } else if (notification.isChangedAny("x", "z",
                "baseCoverage", "coverageType", "listeningHeight", "drivenByCoverageExtent")) {
            updateRows();
        }
    }

    void rebuildRows() {
        // Old rows are disposed before the container is cleared, because disposeRows walks the
        // container's current children.
        disposeRows();
        rowsContainer.getChildren().clear();
        selectedSegmentIndex = -1;
        highlightedSegmentIndex = -1;

        UserSection section = model.getUserSection();
        // With a null section or zero segments, no rows are built and the header is hidden, so the
        // panel shows nothing.
        if (section == null || section.getSegmentCount() == 0) {
            header.setVisible(false);
            header.setManaged(false);
            return;
        }

        header.setVisible(true);
        header.setManaged(true);

        // Row i pairs vertex i with segment i, so the rows follow the order of the section's
        // segments.
        for (int i = 0; i < section.getSegmentCount(); i++) {
            D4SliceSegmentRow row = new D4SliceSegmentRow(i, model, cmdService, controlsFactory);
            row.update(section.getVertex(i), section.getSegment(i));
            final int index = i;
            row.setOnMouseClicked(e -> setSelectedSegment(index));
            // Hovering both highlights the row locally and forwards its index. Exiting forwards -1
            // so a listener can clear its own highlight.
            row.setOnMouseEntered(e -> {
                setHighlightedSegment(index);
                if (onHoveredSegmentChanged != null) onHoveredSegmentChanged.accept(index);
            });
            row.setOnMouseExited(e -> {
                setHighlightedSegment(-1);
                if (onHoveredSegmentChanged != null) onHoveredSegmentChanged.accept(-1);
            });
            rowsContainer.getChildren().add(row);
        }

        // Tab wiring looks up neighbouring rows by index, so it runs only after all rows have been
        // added.
        wireTabTraversal();
    }

    /**
     * Key filters on each row's spinner editors make Tab walk X then Z across rows. Tab from X
     * goes to the same row's Z, and Tab from Z goes to the next row's X; Shift+Tab reverses this.
     * At the two ends (Shift+Tab on the first X, Tab on the last Z) the event is not consumed, so
     * default focus traversal applies.
     */
    private void wireTabTraversal() {
        int rowCount = rowsContainer.getChildren().size();
        for (int i = 0; i < rowCount; i++) {
            final D4SliceSegmentRow row = (D4SliceSegmentRow) rowsContainer.getChildren().get(i);
            final int idx = i;

            // A filter rather than a handler intercepts the Tab press before the editor processes
            // it.
            row.getXSpinner().getEditor().addEventFilter(KeyEvent.KEY_PRESSED, e -> {
                if (e.getCode() != KeyCode.TAB) return;
                if (!e.isShiftDown()) {
                    row.getZSpinner().requestFocus();
                    e.consume();
                } else if (idx > 0) {
                    D4SliceSegmentRow prev = (D4SliceSegmentRow) rowsContainer.getChildren().get(idx - 1);
                    prev.getZSpinner().requestFocus();
                    e.consume();
                }
            });

            row.getZSpinner().getEditor().addEventFilter(KeyEvent.KEY_PRESSED, e -> {
                if (e.getCode() != KeyCode.TAB) return;
                // The row count is read at key time. For example, on row index 2 of 3 rows, Tab is
                // left to default traversal.
                if (!e.isShiftDown() && idx < rowsContainer.getChildren().size() - 1) {
                    D4SliceSegmentRow next = (D4SliceSegmentRow) rowsContainer.getChildren().get(idx + 1);
                    next.getXSpinner().requestFocus();
                    e.consume();
                } else if (e.isShiftDown()) {
                    row.getXSpinner().requestFocus();
                    e.consume();
                }
            });
        }
    }

    /**
     * Refreshes existing rows without recreating them. The count is the smaller of row and segment
     * counts, so a mismatch (for example 4 rows and 3 segments) never indexes past either list.
     */
    private void updateRows() {
        UserSection section = model.getUserSection();
        if (section == null) return;

        int count = Math.min(rowsContainer.getChildren().size(), section.getSegmentCount());
        for (int i = 0; i < count; i++) {
            D4SliceSegmentRow row = (D4SliceSegmentRow) rowsContainer.getChildren().get(i);
            row.update(section.getVertex(i), section.getSegment(i));
        }
    }

    /**
     * Clears the old row's selected state, then marks the new row. An index outside 0 to
     * rowCount-1, such as -1, only clears. The callback fires on every change, including
     * out-of-range indices, but not when the index is unchanged.
     */
    public void setSelectedSegment(int index) {
        if (selectedSegmentIndex == index) return;
        if (selectedSegmentIndex >= 0 && selectedSegmentIndex < rowsContainer.getChildren().size()) {
            ((D4SliceSegmentRow) rowsContainer.getChildren().get(selectedSegmentIndex)).setSelected(false);
        }
        selectedSegmentIndex = index;
        if (index >= 0 && index < rowsContainer.getChildren().size()) {
            ((D4SliceSegmentRow) rowsContainer.getChildren().get(index)).setSelected(true);
        }
        if (onSelectedSegmentChanged != null) {
            onSelectedSegmentChanged.accept(index);
        }
    }

    public int getSelectedSegmentIndex() {
        return selectedSegmentIndex;
    }

    /**
     * Sets a callback that fires when the selected segment row changes.
     *
     * @param callback receives the newly selected index (or -1 if none)
     */
    public void setOnSelectedSegmentChanged(Consumer<Integer> callback) {
        this.onSelectedSegmentChanged = callback;
    }

    /**
     * Sets a callback that fires when the hovered segment row changes via mouse enter/exit.
     *
     * @param callback receives the hovered index (or -1 on mouse exit)
     */
    public void setOnHoveredSegmentChanged(Consumer<Integer> callback) {
        this.onHoveredSegmentChanged = callback;
    }

    /**
     * Highlights a segment row without selecting it. Passing -1 clears the highlight.
     *
     * @param index segment index to highlight, or -1 to clear
     */
    public void setHighlightedSegment(int index) {
        // Works like selection but fires no callback; hover reporting happens in the row mouse
        // handlers instead.
        if (highlightedSegmentIndex == index) return;
        if (highlightedSegmentIndex >= 0 && highlightedSegmentIndex < rowsContainer.getChildren().size()) {
            ((D4SliceSegmentRow) rowsContainer.getChildren().get(highlightedSegmentIndex)).setHighlighted(false);
        }
        highlightedSegmentIndex = index;
        if (index >= 0 && index < rowsContainer.getChildren().size()) {
            ((D4SliceSegmentRow) rowsContainer.getChildren().get(index)).setHighlighted(true);
        }
    }

    VBox getRowsContainer() {
        return rowsContainer;
    }

    /**
     * Disposes only D4SliceSegmentRow children and leaves them in the container; rebuildRows
     * clears the container afterwards.
     */
    private void disposeRows() {
        for (Node child : rowsContainer.getChildren()) {
            if (child instanceof D4SliceSegmentRow row) {
                row.dispose();
            }
        }
    }

    /**
     * Detaches the model listener first, so later model changes no longer trigger rebuilds or
     * updates on the disposed rows.
     */
    public void dispose() {
        listenerHandles.detachAll();
        disposeRows();
    }
}
