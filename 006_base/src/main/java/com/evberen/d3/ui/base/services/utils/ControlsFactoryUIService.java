/*
 * Builds JavaFX controls with preset CSS style classes, ranges, units, display formats and sizes,
 * so views get consistently configured widgets from one place. Most public methods start from a
 * small set of base builders (createButton, createComboBox, createRawDoubleSpinner,
 * createAngleSpinner, createGainSpinner, createFreqSpinner) and then adjust style classes or
 * editability. The "small" variants clear every style class before adding their own, whereas the
 * other variants only add or swap single classes. The injected Injector is needed only for length
 * spinners.
 */
package com.evberen.d3.ui.base.services.utils;

import com.google.common.base.Strings;
import com.google.inject.Injector;
import com.evberen.common.javafx.components.AdvComboBox;
import com.evberen.common.javafx.components.dbugainspinner.DbuGainSpinner;
import com.evberen.common.javafx.components.unitsspinner.DoubleValueFactory;
import com.evberen.common.javafx.components.unitsspinner.IntSpinner;
import com.evberen.common.javafx.components.unitsspinner.ListSpinner;
import com.evberen.common.javafx.components.unitsspinner.UnitsSpinner;
import com.evberen.d3.ui.base.components.lengthspinner.LengthSpinner;
import com.evberen.d3.ui.base.components.meter.GainLimitMeterSkin;
import com.evberen.d3.ui.base.components.spinner.SpinnerDoubleConverter;

import eu.hansolo.medusa.Gauge;

import java.util.ResourceBundle;

import javafx.collections.ObservableList;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.paint.Color;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import javax.inject.Inject;
import javax.measure.MetricPrefix;

import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.Glyph;

import si.uom.NonSI;

import tech.units.indriya.format.SimpleUnitFormat;
import tech.units.indriya.unit.Units;

public final class ControlsFactoryUIService {

    /**
     * This field is set by field injection, so it is only filled when the factory comes from the
     * injector. createLengthSpinner is its only reader.
     */
    @Inject
    private Injector injector;

    // ----------------------------------------------------------------------------------------------------
    // public methods
    // ----------------------------------------------------------------------------------------------------

    // Labels
    // --------------------

    public Label createLabel(String text) {
        return new Label(text);
    }

    public Label createHeaderLabel(String text) {
        Label label = createLabel(text);
        label.getStyleClass().add("header-label");
        return label;
    }

    public Label createPropertyLabel(String text) {
        Label label = createLabel(text);
        label.getStyleClass().add("property-label");
        // USE_PREF_SIZE stops the label shrinking below the height its text needs, and the
        // unbounded max height lets it stretch to fill a taller row.
        label.setMinHeight(Label.USE_PREF_SIZE);
        label.setMaxHeight(Double.MAX_VALUE);
        return label;
    }

    public Label createPropertyLabel(String textKey, ResourceBundle bundle) {
        // ResourceBundle.getString throws MissingResourceException for an absent key, so an
        // unknown key fails here instead of producing an empty label.
        String text = bundle.getString(textKey);
        return createPropertyLabel(text);
    }

    public Label createColorLabel() {
        Label label = new Label();
        label.getStyleClass().add("color-label");
        return label;
    }


    // Buttons
    // --------------------

    public Button createButton() {
        return new Button();
    }

    public Button createButton(String text) {
        Button result = createButton();
        result.setText(text);
        return result;
    }

    public Button createIconButton(FontAwesome.Glyph iconGlyph) {
        Button result = createButton();
        
        // The "icon-only" class is added only in this variant; the coloured, sized variant below
        // leaves it off.
        result.getStyleClass().add("icon-only");
        
        Glyph icon = new Glyph("FontAwesome", iconGlyph);
        
        result.setGraphic(icon);
        
        // keep the icon in step with the button's font size and text colour
        result.fontProperty().addListener((observable, oldValue, newValue) -> {
        	if (result.getGraphic() instanceof Glyph)
        		((Glyph)result.getGraphic()).size(newValue.getSize());
        });
        result.textFillProperty().addListener((observable, oldValue, newValue) -> {
        	// The instanceof check turns the listener into a no-op once the graphic is replaced by
        	// something that is not a Glyph. The cast expects textFill to be a Color rather than
        	// another Paint.
        	if (result.getGraphic() instanceof Glyph)
        		((Glyph)result.getGraphic()).color((Color) newValue);
        });
        
        return result;
    }

    /**
     * Colour and size are fixed at creation and no listeners are added, so this icon does not
     * follow later font or text-fill changes.
     */
    public Button createIconButton(FontAwesome.Glyph iconGlyph, Color iconColor, int iconSize, String text) {
        Button result = createButton();
        
        Glyph icon = new Glyph("FontAwesome", iconGlyph);
        icon.setColor(iconColor);
        icon.size(iconSize);
        
        result.setGraphic(icon);
        // A null or empty text leaves the button as icon only.
        if (!Strings.isNullOrEmpty(text))
        	result.setText(text);
        
        return result;
    }

    public ToggleButton createToggleButton() {
        return new ToggleButton();
    }

    public ToggleButton createToggleButton(String text) {
        return new ToggleButton(text);
    }


    // Checked
    // --------------------

    public CheckBox createCheckBox(String text, boolean selected) {
        CheckBox checkBox =  new CheckBox(text);
        checkBox.setSelected(selected);
        return checkBox;
    }


    // Textboxes
    // --------------------

    public TextField createTextField() {
        return new TextField();
    }


    // Spinner
    // --------------------

    public UnitsSpinner createDoubleSpinner(String unitsString, double min, double max) {
        final UnitsSpinner result = new UnitsSpinner(unitsString, min, max);
        
        result.getStyleClass().add("split-arrows-horizontal");
        
        return result;
    }

    /**
     * Use for general numbers, like - something times another.
     */
    public Spinner<Double> createDoubleSpinner(double min, double max, double amountToStepBy) {
    	Spinner<Double> result = createRawDoubleSpinner(min, max, amountToStepBy);
    	
    	result.getStyleClass().addAll("split-arrows-horizontal", "centered-spinner");
    	
    	return result;
    }
    
    /**
     * Use for general numbers, like - something times another.
     */
    public Spinner<Double> createEditableDoubleSpinner(double min, double max, double amountToStepBy) {
    	Spinner<Double> result = createRawEditableDoubleSpinner(min, max, amountToStepBy);
    	
    	result.getStyleClass().addAll("split-arrows-horizontal", "centered-spinner");
    	
        return result;
    }

    public Spinner<Double> createButtonlessDoubleSpinner(double min, double max, double amountToStepBy) {
    	Spinner<Double> result = createRawDoubleSpinner(min, max, amountToStepBy);
    	
    	result.getStyleClass().addAll("buttonless-spinner");

        return result;
    }
    
    public Spinner<Double> createButtonlessEditableDoubleSpinner(double min, double max, double amountToStepBy) {
    	Spinner<Double> result = createRawEditableDoubleSpinner(min, max, amountToStepBy);
    	
    	result.getStyleClass().addAll("buttonless-spinner");

        return result;
    }
    
    private Spinner<Double> createRawDoubleSpinner(double min, double max, double amountToStepBy) {
    	Spinner<Double> result = new Spinner<Double>();
    	
    	// The value factory starts at min. For min 0, max 2 and step 0.25, the arrows move 0,
    	// 0.25, 0.5 and so on, stopping at 2 because the factory does not wrap around by default.
    	SpinnerValueFactory.DoubleSpinnerValueFactory factory = new SpinnerValueFactory.DoubleSpinnerValueFactory(min, max, min);
        factory.setMin(min);
        factory.setMax(max);
        factory.setAmountToStepBy(amountToStepBy);
        result.setValueFactory(factory);
        
        return result;
    }
    
    private Spinner<Double> createRawEditableDoubleSpinner(double min, double max, double amountToStepBy) {
    	Spinner<Double> result = createRawDoubleSpinner(min, max, amountToStepBy);
    	
    	result.setEditable(true);
        // The converter is installed after editing is enabled, so typed text is parsed through
        // SpinnerDoubleConverter, which is built on this spinner's own value factory.
        result.getValueFactory().setConverter(new SpinnerDoubleConverter(result.getValueFactory()));

        return result;
    }
    
    
    
    
    public LengthSpinner createLengthSpinner() {
        // Length spinners always get the fixed range -999 to 999.
        return new LengthSpinner(injector, -999d,  999d);
    }
    
    public LengthSpinner createLengthSpinnerHorizontal() {
        LengthSpinner result = createLengthSpinner();
        
        result.getStyleClass().add("split-arrows-horizontal");
        
        return result;
    }

    public UnitsSpinner createAngleSpinner(double min, double max) {
        // The defaults give an initial value of 0.1 and a step of 5, so the values run 0.1, 5.1,
        // 10.1 and so on. The "#.#" format shows at most one decimal and drops a trailing zero.
        return createAngleSpinner(min, max, 0.1d, 5d);
    }
    
    public UnitsSpinner createAngleSpinner(double min, double max, double initialValue, double amountToStepBy) {
        UnitsSpinner result = new UnitsSpinner(NonSI.DEGREE_ANGLE.toString(), min, max);
        
        // The cast expects UnitsSpinner's value factory to be a DoubleValueFactory; any other
        // factory type would throw ClassCastException here.
        DoubleValueFactory valueFactory =(DoubleValueFactory)result.getValueFactory();
        valueFactory.setAmountToStepBy(amountToStepBy);
        valueFactory.setFormat("#.#");
        valueFactory.setValue(initialValue);
        result.getStyleClass().add("split-arrows-horizontal");
        
        return result;
    }
    
    public Spinner<Double> createSmallAngleSpinner(double min, double max) {
    	UnitsSpinner spinner = createAngleSpinner(min, max, 0d, 1d);
    	
    	// Clearing also removes the default "spinner" class along with "split-arrows-horizontal",
    	// so only the two classes added next style this control.
    	spinner.getStyleClass().clear();
        spinner.getStyleClass().addAll("small-spinner", "buttonless-spinner");
        
        return spinner;
    }

    public Spinner<Double> createGainSpinner(double amountToStepBy) {
    	// The decibel unit's own toString text is registered as its label in the shared
    	// SimpleUnitFormat instance. This is a process-wide change and is repeated on every call,
    	// before the same text is passed as the spinner's units.
    	SimpleUnitFormat.getInstance().label(MetricPrefix.DECI(NonSI.BEL), MetricPrefix.DECI(NonSI.BEL).toString());
        
        // The -30 to 15 dB range matches the range used by createGainLimitMeter.
        UnitsSpinner spinner = new UnitsSpinner(MetricPrefix.DECI(NonSI.BEL).toString(), -30, 15);
        
        // Unlike "#.#", the "0.0" format always shows one decimal, so -3 is displayed as "-3.0".
        spinner.getDoubleValueFactory().setFormat("0.0");
        spinner.getStyleClass().addAll("split-arrows-horizontal", "centered-spinner");
        spinner.setAmountToStepBy(amountToStepBy);
        spinner.setEditable(true);
        
        return spinner;
    }
    
    public Spinner<Double> createSmallGainSpinner() {
        // The step is fixed at 0.5 dB. Clearing the style classes drops the arrows layout of
        // createGainSpinner, and setEditable repeats a setting the gain spinner already has.
        Spinner<Double> spinner = createGainSpinner(0.5d);
        
        spinner.getStyleClass().clear();
        spinner.getStyleClass().addAll("small-spinner", "buttonless-spinner");
        spinner.setEditable(true);
        
        return spinner;
    }
    
    public UnitsSpinner createFreqSpinner(double min, double max, double amountToStepBy) {
    	UnitsSpinner spinner = new UnitsSpinner(Units.HERTZ.toString(), min, max);
    	
        spinner.getStyleClass().add("split-arrows-horizontal");
        spinner.setAmountToStepBy(amountToStepBy);
        spinner.getDoubleValueFactory().setFormat("#.#");
        spinner.setEditable(true);
        
        return spinner;
    }
    
    public UnitsSpinner createButtonlessFreqSpinner(double min, double max, double amountToStepBy) {
        UnitsSpinner spinner = createFreqSpinner(min, max, amountToStepBy);
        
        // Only the arrows class is swapped, so any other classes set by createFreqSpinner stay in
        // place, unlike the small variants, which clear everything.
        spinner.getStyleClass().remove("split-arrows-horizontal");
        spinner.getStyleClass().add("buttonless-spinner");
        
        return spinner;
    }
    
    public IntSpinner createIntSpinner(int min, int max) {    	
        IntSpinner result = new IntSpinner(min, max, 0);
        
        result.getStyleClass().add("split-arrows-horizontal");
        
        return result;
    }
    
    public IntSpinner createButtonlessIntSpinner(int min, int max) {    	
        IntSpinner result = new IntSpinner(min, max, 0);
        
        result.getStyleClass().addAll("buttonless-spinner");
        
        return result;
    }
    
    public Spinner<Double> createUnitsSpinner(String unitsString, double min, double max, double amountToStepBy) {
        UnitsSpinner spinner = new UnitsSpinner(unitsString, min, max);
        
        spinner.getStyleClass().add("split-arrows-horizontal");
        spinner.setAmountToStepBy(amountToStepBy);
        spinner.getDoubleValueFactory().setFormat("#.#");
        spinner.setEditable(true);
        
        return spinner;
    }

    public DbuGainSpinner createDbuGainSpinner(final boolean unitVisible, final Integer fixedWidth) {
        // The fixed range is -30 to 21, stepping by 0.5. A null fixedWidth leaves the width to the
        // layout, while equal min and max widths pin it to the given value.
        final DbuGainSpinner spinner = new DbuGainSpinner(-30d, 21d);

        spinner.setAmountToStepBy(0.5d);

        spinner.getStyleClass().addAll("buttonless-spinner");
        spinner.getStyleClass().addAll("centered-spinner");
        
        if (fixedWidth != null) {
        	spinner.setMinWidth(fixedWidth);
        	spinner.setMaxWidth(fixedWidth);
        }
        
        spinner.setEditable(true);
        spinner.setUnitVisible(unitVisible);

        return spinner;
    }
    
    public Spinner<Double> createDelaySpinner() {
        // The range has no practical upper bound (Double.MAX_VALUE ms). Unlike the small variant,
        // this spinner is not made editable and keeps UnitsSpinner's default format.
        UnitsSpinner spinner = new UnitsSpinner(MetricPrefix.MILLI(Units.SECOND).toString(), 0, Double.MAX_VALUE);

        spinner.setAmountToStepBy(0.5d);
        spinner.getStyleClass().addAll("buttonless-spinner");

        return spinner;
    }
    
    public Spinner<Double> createSmallDelaySpinner() {
        // The range is capped at 9999 ms. No step is set here, so UnitsSpinner's default step
        // applies.
        UnitsSpinner spinner = new UnitsSpinner(MetricPrefix.MILLI(Units.SECOND).toString(), 0, 9999);

        spinner.getDoubleValueFactory().setFormat("0.0");
        
        spinner.getStyleClass().clear();
        spinner.getStyleClass().addAll("small-spinner", "buttonless-spinner");
        spinner.setEditable(true);

        return spinner;
    }
    
    @SuppressWarnings("unchecked")
    public <T> Spinner<T> createListSpinner(ObservableList<T> items) {
    	ListSpinner<T> spinner = new ListSpinner<>(items);
    	
    	spinner.getStyleClass().add("split-arrows-horizontal");
    	
    	// The unchecked cast only widens the static type, so callers see a plain Spinner<T>.
    	return (Spinner<T>) spinner;
    }
    

    // Radio buttons
    // --------------------

    public RadioButton createRadioButton() {
    	return new RadioButton();
    }
    
    public RadioButton createRadioButton(String text) {
    	return new RadioButton(text);
    }

    public RadioButton createRadioToggleButton(String text) {
    	RadioButton button = new RadioButton(text);
    	
    	// Swapping the class makes the control look like a toggle button while keeping RadioButton
    	// behaviour: clicking a selected radio button does not deselect it.
    	button.getStyleClass().remove("radio-button");
    	button.getStyleClass().add("toggle-button");
    	
    	return button;
    }


    
    // Combos
    // --------------------

    public <T> ComboBox<T> createComboBox(ObservableList<T> items) {
    	ComboBox<T> result = createComboBox();
    	result.setItems(items);
    	
        return result;
    }


    public <T> ComboBox<T> createCenteredComboBox(ObservableList<T> items, Integer fixedWidth) {
    	ComboBox<T> result = createComboBox();
    	
    	// A null fixedWidth leaves sizing to the layout; otherwise equal min and max widths lock
    	// the combo box to that width.
    	result.getStyleClass().add("centered-combo-box");
        
        if (fixedWidth != null) {
        	result.setMinWidth(fixedWidth);
        	result.setMaxWidth(fixedWidth);
        }

    	result.setItems(items);

        return result;
    }

    public <T> ComboBox<T> createComboBox() {
    	// Every combo box from this factory is an AdvComboBox, returned under the plain
    	// ComboBox<T> type.
    	@SuppressWarnings("unchecked")
    	ComboBox<T> result = (ComboBox<T>) new AdvComboBox<T>();

        return result;
    }

    // Meters
    // --------------------
    
    public Gauge createGainLimitMeter() {
        Gauge meter = new Gauge();
    	
        // The meter spans -30 to 15 dB with its threshold at 0 and starts at the bottom value of
        // -30. Min, pref and max widths all equal 90, which fixes the width, while the height may
        // range from 10 to 14.
        meter.setThreshold(0d);
        meter.setMinValue(-30d);
        meter.setMaxValue(15d);
        meter.setValue(-30d);
        meter.setMinHeight(10d);
        meter.setMaxHeight( 14d);
        meter.setMinWidth(90d);
        meter.setPrefWidth(90d);
        meter.setMaxWidth(90d);
        // The skin is created with the meter and installed before the display settings below; a
        // threshold mark width of 0 draws no threshold marker.
        GainLimitMeterSkin skin = new GainLimitMeterSkin(meter);
        skin.setThresholdMarkWidth(0);
        meter.setSkin(skin);
        meter.setValueVisible(false);
        meter.setDecimals(0);
        // Animation is off, so each new value is drawn at once instead of being tweened.
        meter.setAnimated(false);
        meter.setTickMarkColor(Color.BLACK);
        meter.setBarBackgroundColor(Color.rgb(51, 51, 51));
        meter.setBarColor(Color.rgb(51, 204, 0));
        
        
        Tooltip tooltip = new Tooltip();
        meter.setTooltip(tooltip);
        tooltip.setShowDelay(new Duration(200d));
        // The text is rebuilt each time the tooltip opens, so it shows the value at hover time.
        // For example, -6.5 appears as "Headroom = -6.50", with the decimal separator taken from
        // the default locale.
        tooltip.setOnShowing((WindowEvent we)->{tooltip.setText("Headroom = " + String.format("%.2f", meter.getValue() + 0d));});

        return meter;
    }


}
