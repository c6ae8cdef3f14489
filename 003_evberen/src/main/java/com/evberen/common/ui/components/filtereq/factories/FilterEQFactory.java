package com.evberen.common.ui.components.filtereq.factories;

import com.evberen.common.core.components.charts.data.filtereq.FilterEQParam;
import com.evberen.common.core.components.charts.data.filtereq.FilterEQParamsExtraValue;
import com.evberen.common.core.components.charts.decorators.filtereq.FilterEQControlNode;
import com.evberen.common.core.components.charts.model.filtereq.FilterEQChartModel;
import com.evberen.common.javafx.components.controls.utils.ControlsFactory;
import com.evberen.common.model.base.ShortNamedObject;
import com.evberen.common.model.filters.base.Filter;
import com.evberen.common.model.filters.base.FilterType;
import com.evberen.common.ui.components.filtereq.collections.FilterParameterSortingStrategy;
import com.evberen.common.ui.components.filtereq.collections.FilterSortingStrategy;
import com.evberen.common.ui.utils.ColorUtils;
import com.evberen.common.ui.utils.DialogFactoryService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiPredicate;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FilterEQFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(FilterEQFactory.class);

    public static final double FILTER_CONTROL_WIDTH = 100.0;
    private static final int FILTER_SYMBOL_SIZE_FACTOR = 4;
    private static final boolean useFilterTypeNames = false;
    /**
     * Simplify for filter parameter names that needlessly take up too much space in the GUI.
     */
    private static final Map<String, String> parameterNameAbbreviations = new HashMap<>();

    static {
        parameterNameAbbreviations.put("High Shelf", "HS");
        parameterNameAbbreviations.put("High Pass", "HP");
        parameterNameAbbreviations.put("Low Shelf", "LS");
        parameterNameAbbreviations.put("Low Pass", "LP");
        parameterNameAbbreviations.put("VX Limiter", "Limiter");
        parameterNameAbbreviations.put("Inverted", "Inv");
        parameterNameAbbreviations.put("Bandwidth", "BW");
        parameterNameAbbreviations.put("Activated", "Active");
        // A non-breaking space keeps the two words of the abbreviation on one line.
        parameterNameAbbreviations.put("Threshold High", "Thresh\u00A0Hi");
        parameterNameAbbreviations.put("Overshoot High", "Oversh\u00A0Hi");
        parameterNameAbbreviations.put("Coefficients", "Coeffs");
    }

    protected FilterEQChartModel chartModel;
    protected FilterSortingStrategy filterSortingStrategy;
    protected FilterParameterSortingStrategy parameterSortingStrategy;

    protected DialogFactoryService dialogService;
    /**
     * The filter whose config is being edited (via the edit dialog)
     * or whose parameters are being edited via the filter control GUI.
     */
    protected final ObjectProperty<Filter> editingFilter = new SimpleObjectProperty<>();
    /**
     * The selected filter, allow highlighting it elsewhere
     */
    protected final StringProperty highlightFilterName = new SimpleStringProperty();

    protected static ControlsFactory controlsFactory = new ControlsFactory();

    protected Map<FilterEQParam, ChangeListener<? super Object>> readOnlyCurrentValueListeners = new HashMap<>();

    /**
     * Any node that is added to this list will mark the corresponding filter as editing
     * if it captures the keyboard.
     * Need to use traversable to get tab focus.
     * Used by:
     * - CheckBox
     * - ComboBox
     */
    private List<javafx.scene.Node> trackedNodes = new ArrayList<>();
    /**
     * A predicate that identifies whether the given value for the given param
     * can be selected by the user.
     */
    private BiPredicate<FilterEQParam, Object> valueSelectable = (param, value) -> true;

    public FilterEQFactory(FilterEQChartModel model, FilterSortingStrategy filterSortingStrategy, FilterParameterSortingStrategy parameterSortingStrategy) {
        this.chartModel = model;
        this.filterSortingStrategy = filterSortingStrategy;
        this.parameterSortingStrategy = parameterSortingStrategy;
    }

    public void setDialogService(DialogFactoryService dialogService) {
        this.dialogService = dialogService;
    }

    public ObjectProperty<Filter> editingFilterProperty() {
        return editingFilter;
    }

    public StringProperty highlightFilterNameProperty() {
        return highlightFilterName;
    }

    /**
     * Registers the node and, recursively, every child that exists at this moment; children added
     * later are not tracked. Only focus-traversable nodes get a listener, and a focus gain marks
     * the filter as being edited. Losing focus never clears editingFilter.
     */
    protected void trackControlFocus(Node root, Filter filter) {
        // Every node is added, traversable or not, so disableTrackedNodes reaches the whole
        // subtree.
        trackedNodes.add(root);
        if (root.isFocusTraversable()) {
            root.focusedProperty().addListener((observable, oldValue, newValue) -> {
                if (newValue) {
                    editingFilter.set(filter);
                }
            });
        }
        if (root instanceof Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable()) {
                trackControlFocus(child, filter);
            }
        }
    }

    /**
     * @param disable true to disable all tracked nodes.
     */
    public void disableTrackedNodes(boolean disable) {
        for (Node node : trackedNodes) {
            node.setDisable(disable);
        }
    }

    /**
     * Set the predicate that identifies whether a given value can be selected by the user
     * for the given parameter. If the current value for this param does not satisfy
     * this then it must still be selectable (so we don't cut off the list of available values
     * according to whether the value is selectable).
     *
     * @param valueSelectable the predicate that identifies selectable values for params in this model.
     */
    public void setValueSelectable(BiPredicate<FilterEQParam, Object> valueSelectable) {
        // A null predicate is replaced by one that accepts every value, so getSelectableValues
        // never has to check for null.
        this.valueSelectable = valueSelectable == null ? (param, value) -> true : valueSelectable;
    }

    /**
     * Return values that are selectable from the range of the given param,
     * plus the currently set value (i.e. doesn't make sense to ever remove this value
     * from the list).
     *
     * @param param the param whose range is to be returned.
     * @return the param range, excluding values that don't make sense to users according to {@link #valueSelectable}.
     */
    protected List<Object> getSelectableValues(FilterEQParam param) {
        Object current = param.getCurrentValue();
        List<Object> result = new ArrayList<>();
        for (Object value : param.getRange().getValues()) {
            // The current value is kept even when the predicate rejects it, so a combo box always
            // contains the value it is created with and can display it.
            if (valueSelectable.test(param, value) || Objects.equals(value, current)) {
                result.add(value);
            }
        }
        return result;
    }

    private String getStyleClassForFilterType(FilterType type) {
        // LP_LR needs to be LP-LR etc.
        return type.getTypeName().toLowerCase().replaceAll(" |_", "-");
    }

    private boolean isDraggableFilter(FilterEQParamsExtraValue extraData) {
        // Only an editable filter that has a frequency can be dragged on the chart.
        return chartModel.isEditable(extraData.getName()) && extraData.getFrequency() != null;
    }

    private Pane getFilterSymbol(FilterEQParamsExtraValue extraData) {
        Pane pane = new Pane();
        // Add class to use styles
        FilterType type = extraData.getType();
        String filterType = getStyleClassForFilterType(type);
        pane.getStyleClass().add(filterType);
        // Color
        Color seriesColor = extraData.getColor();
        // A non-draggable filter, or one without a series colour, gets the "bw-inverse" style
        // class instead of a solid fill.
        if (isDraggableFilter(extraData) && seriesColor != null) {
            pane.setBackground(
                    new Background(new BackgroundFill(seriesColor, CornerRadii.EMPTY, Insets.EMPTY))
            );
        } else {
            // filters without a series color use the style class instead
            String styleClass = "bw-inverse";
            pane.getStyleClass().add(styleClass);
        }
        // use width for height to keep the symbol square
        pane.maxWidthProperty().bind(pane.minWidthProperty());
        pane.prefHeightProperty().bind(pane.widthProperty());
        pane.minHeightProperty().bind(pane.widthProperty());
        pane.maxHeightProperty().bind(pane.widthProperty());
        return pane;
    }

    private void addEqStripHighlighting(Pane filterStrip, Pane filterTypePane, Pane filterSymbol,
                                        FilterEQParamsExtraValue extraData) {
        filterStrip.setOnMouseEntered(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                ((FilterEQControlNode) extraData.getDecoration()).animate();
                ((FilterEQControlNode) extraData.getDecoration()).highlight(true);
                // The event is consumed so that enclosing nodes do not react to the same hover.
                event.consume();
            }
        });
        filterStrip.setOnMouseExited(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                ((FilterEQControlNode) extraData.getDecoration()).highlight(false);
                event.consume();
            }
        });
    }

    /**
     * @param formattedName the name with its existing format
     * @return an abbreviation if one is available, the full name if one is not
     */
    protected String applyAbbreviations(String formattedName) {
        String abbreviatedName = formattedName;
        // The trimmed name is used for the lookup, but when there is no match the untrimmed name
        // is returned. A null name throws NullPointerException.
        if (parameterNameAbbreviations.containsKey(formattedName.trim())) {
            abbreviatedName = parameterNameAbbreviations.get(formattedName.trim());
            LOGGER.trace("Replaced String {} with abbreviation {}", formattedName, abbreviatedName);
        }
        return abbreviatedName;
    }

    /**
     * (sub section of EQ Strip)
     * The Filter Type is a little box that shows the (abbreviated) name of the Filter,
     * colored the same as the chart when the filter is draggable, followed by the
     * Filter Type symbol.
     *
     * @param filterStrip the Filter Strip
     * @param extraData   The Filter Extra Data
     * @return The Filter Type pane.
     */
    protected Pane addFilterTypePane(Pane filterStrip, FilterEQParamsExtraValue extraData) {
        // The Type Pane
        // Filter Type
        Color seriesColor = extraData.getColor();
        // useFilterTypeNames is always false, so the label shows the filter's abbreviated name.
        Label nameLabel = new Label(
                useFilterTypeNames ? extraData.getFilter().getType().getTypeName() :
                        applyAbbreviations(extraData.getFilter().getName()));
        nameLabel.getStyleClass().addAll("title", "small-text");
        // Only a draggable filter's label takes the chart series colour, matching its symbol.
        if (isDraggableFilter(extraData) && seriesColor != null) {
            nameLabel.setStyle("-fx-text-fill: " + ColorUtils.toRGBCode(seriesColor));
        }
        // Filter Symbol
        Pane filterSymbol = getFilterSymbol(extraData);
        // The symbol is a quarter of the strip's minimum width; for a 100.0 strip that gives a
        // 25.0 by 25.0 symbol.
        filterSymbol.minWidthProperty().bind(filterStrip.minWidthProperty().divide(FILTER_SYMBOL_SIZE_FACTOR));
        Pane filterTypePane = new VBox();
        filterTypePane.getStyleClass().add("filter-type");
        filterTypePane.getChildren().addAll(nameLabel, filterSymbol);

        // Highlighting needs a decoration, which is cast to FilterEQControlNode on mouse enter and
        // exit.
        if (chartModel.isEditable(extraData.getName()) && extraData.getDecoration() != null) {
            // Highlight the chart decoration while the mouse is over the strip
            addEqStripHighlighting(filterStrip, filterTypePane, filterSymbol, extraData);
        }

        filterStrip.getChildren().add(filterTypePane);

        return filterTypePane;
    }

    private ListCell<Object> createShortNameCell() {
        return new ListCell<>() {
            @Override
            protected void updateItem(Object item, boolean empty) {
                super.updateItem(item, empty);
                // The graphic is cleared as well as the text, because cells are reused and may
                // still hold content from an earlier item.
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    // ShortNamedObject values show their short name; any other value shows its
                    // toString.
                    setText(item instanceof ShortNamedObject ? ((ShortNamedObject) item).getShortName() : item.toString());
                }
            }
        };
    }

    /**
     * Boolean parameters are displayed as checkboxes rather than combo boxes.
     */
    protected void addCheckBox(VBox filterStrip, FilterEQParam param, String labelText,
                               FilterEQParamsExtraValue extraData) {
        // Add a new VBox with a Label and a CheckBox
        Label label = new Label(labelText);
        label.getStyleClass().addAll("title", "small-text");
        // Even though the checkbox state may be indeterminate, we should still set this
        CheckBox checkBox = new CheckBox();
        checkBox.getStyleClass().add("small-checkbox");
        // An indeterminate parameter takes precedence over whatever current value the param holds.
        if (extraData.getFilter().isIndeterminate(param.getParameter())) {
            checkBox.setIndeterminate(true);
        } else if (param.getCurrentValue() instanceof Double) {
            Double doubleValue = (Double) param.getCurrentValue();
            checkBox.setSelected(doubleValue != 0.0d);
        } else {
            // Any other current value is cast to Boolean; a value of another type throws
            // ClassCastException, and a null Boolean throws NullPointerException on unboxing.
            checkBox.setSelected((Boolean) param.getCurrentValue());
        }

        // Add listeners when control value changes and update filter config
        ChangeListener<Boolean> paramCheckBoxChangeListener = (observable, oldValue, newValue) -> {
            Filter filter = extraData.getFilter();
            // An indeterminate parameter has no valid stored value, so the indeterminate flag is
            // cleared and the new boolean written to the filter before the param is updated.
            if (filter.isIndeterminate(param.getParameter())) {
                // set a valid value since the current value cannot be this null/indeterminate value
                filter.clearIndeterminate(param.getParameter());
                filter.setValue(param.getParameter(), newValue);
            }
            // The param is removed and put back under the same name rather than only mutated, so a
            // listener on the params map sees a removal followed by an addition.
            extraData.getParams().remove(param.getName());
            param.setCurrentValue(newValue);
            extraData.getParams().put(param.getName(), param);
        };
        checkBox.selectedProperty().addListener(paramCheckBoxChangeListener);

        // Keeps the check box in step with changes made elsewhere; a Double new value is handled
        // as at creation, any other value is cast to Boolean.
        ChangeListener<Object> paramCurrentValueChangeListener = (o, ov, nv)
                -> checkBox.setSelected(nv instanceof Double ? (Double) nv != 0.0d : (Boolean) nv);
        param.currentValueProperty().addListener(paramCurrentValueChangeListener);

        trackControlFocus(checkBox, extraData.getFilter());

        VBox vbox = new VBox(label, checkBox);
        vbox.getStyleClass().add("value-control-container");
        filterStrip.getChildren().add(vbox);
    }

    protected void addGenericComboBox(Pane filterStrip, FilterEQParam param, String labelText,
                                      FilterEQParamsExtraValue extraData) {
        // Add a new VBox with a Label and a ComboBox
        Label label = new Label(labelText);
        label.getStyleClass().addAll("title", "small-text");
        ComboBox<Object> combo = controlsFactory.createComboBox(
                FXCollections.observableArrayList(getSelectableValues(param)), param.getCurrentValue(),
                createShortNameCell());
        // An indeterminate parameter shows no selection, even though the combo box was created
        // with the current value.
        if (extraData.getFilter().isIndeterminate(param.getParameter())) {
            combo.getSelectionModel().clearSelection();
        }

        // Add listeners when control value changes and update filter config
        ChangeListener<Object> paramComboBoxChangeListener = (o, ov, nv)
                -> {
            // Remove and re-put so map observers see the change, as in the check box listener.
            extraData.getParams().remove(param.getName());
            param.setCurrentValue(nv);
            extraData.getParams().put(param.getName(), param);
        };
        combo.getSelectionModel().selectedItemProperty().addListener(paramComboBoxChangeListener);

        // Keeps the combo box selection in step with changes made elsewhere; selecting a value
        // that is not in the list leaves the combo box without a matching item.
        ChangeListener<Object> paramCurrentValueChangeListener = (o, ov, nv)
                -> combo.getSelectionModel().select(nv);
        param.currentValueProperty().addListener(paramCurrentValueChangeListener);

        trackControlFocus(combo, extraData.getFilter());

        VBox vbox = new VBox(label, combo);
        vbox.getStyleClass().add("value-control-container");
        filterStrip.getChildren().add(vbox);
    }

    public abstract Pane buildFilterEqPane(Region container);

    public void removeAllReadOnlyCurrentValueListeners() {
        // Each stored listener is removed from its param before the map is cleared, so that params
        // do not keep listeners from strips that are no longer shown.
        for (FilterEQParam param : readOnlyCurrentValueListeners.keySet()) {
            param.currentValueProperty().removeListener(readOnlyCurrentValueListeners.get(param));
        }
        readOnlyCurrentValueListeners.clear();
    }
}
