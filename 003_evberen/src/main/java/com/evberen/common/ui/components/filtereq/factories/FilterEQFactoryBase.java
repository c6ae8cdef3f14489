package com.evberen.common.ui.components.filtereq.factories;

import com.evberen.common.core.components.charts.data.filtereq.FilterEQParam;
import com.evberen.common.core.components.charts.data.filtereq.FilterEQParamGroup;
import com.evberen.common.core.components.charts.data.filtereq.FilterEQParamGroupMembers;
import com.evberen.common.core.components.charts.data.filtereq.FilterEQParamsExtraValue;
import com.evberen.common.core.components.charts.model.filtereq.FilterEQChartModel;
import com.evberen.common.javafx.components.controls.ValueSpinner;
import com.evberen.common.javafx.components.controls.composites.BasicValueControl;
import com.evberen.common.javafx.components.controls.composites.ValueControlContainer;
import com.evberen.common.javafx.components.unitsspinner.HzValueFactory;
import com.evberen.common.model.filters.base.Filter;
import com.evberen.common.model.filters.linea.FIRFilter;
import com.evberen.common.model.filters.linea.HighPassFilter;
import com.evberen.common.model.filters.linea.base.LineaFilterParameter;
import com.evberen.common.model.range.BoundedIntervalRange;
import com.evberen.common.model.range.NominalValueRange;
import com.evberen.common.preset.services.PresetService;
import com.evberen.common.preset.xsd.sfi.FIR;
import com.evberen.common.ui.components.filtereq.collections.FilterParameterSortingStrategy;
import com.evberen.common.ui.components.filtereq.collections.FilterSortingStrategy;
import com.evberen.common.ui.services.PersistenceFormat;
import com.evberen.common.utils.exceptions.ValidationException;
import com.evberen.common.utils.math.datasets.ComplexDataGroup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FilterEQFactoryBase extends FilterEQFactory {
	private static final Logger LOGGER = LoggerFactory.getLogger(MinimalFilterEQFactory.class);


	/**
	 * Shown in place of the parameter values of a hidden filter.
	  */
	private static final String HIDDEN_VALUE_PLACEHOLDER="--";

	private static final String OUT_OF_CIRCUIT_LABEL = "OUT";

	private int currentFilterCount;

	/**
	 * Constructor.
	 * @param chartModel The {@link FilterEQChartModel}.
	 * @param filterSortingStrategy The sorting strategy of the filters.
	 * @param parameterSortingStrategy The sorting strategy of the filter parameters.
	 */
	public FilterEQFactoryBase(FilterEQChartModel chartModel, FilterSortingStrategy filterSortingStrategy,
		FilterParameterSortingStrategy parameterSortingStrategy) {
		super(chartModel, filterSortingStrategy, parameterSortingStrategy);
	}

	/**
	 * Strip off the parameter group name from the parameter name, to de-clutter UI (as group name is shown in group
	 * header row)
	 *
	 * @param param FilterEQParam to get the group and name from.
	 * @param group The {@link FilterEQParamGroup}.
	 * @return The parameter name.
	 */
	private String stripGroupName(FilterEQParam param, FilterEQParamGroup group) {
		String paramName = param.getName();
		// When group is null, the full parameter name is returned as it is.
		String strippedName = param.getName();

		if (group != null) {
			// replaceFirst treats the group name as a regular expression, and it removes only the
			// first match, which may sit anywhere in the name. If nothing matches, the name is
			// returned unchanged apart from the trim.
			strippedName = paramName.replaceFirst(group.getName(), "").trim();

			LOGGER.trace("Parameter Name {} from Group {} stripped to {}", param, group, strippedName);
		}

		return strippedName;
	}

	/**
	 * Formats the parameter name to give context where required, strip characters, abbreviate if required for space constraints.
	 *
	 * @param param FilterEQParam to get the name from.
	 * @param currentGroup The {@link FilterEQParamGroup}.
	 * @return The formatted parameter name.
	 */
	protected String formatParameterName(FilterEQParam param, FilterEQParamGroup currentGroup) {
		// Group name is being displayed above group start row, so safely remove it from parameter names to de-clutter UI
		String formattedName = stripGroupName(param, currentGroup);

		// The two Frequency parameters have "Frequency" as the name , which needs to be formatted differently depending on context..
		if (currentGroup == FilterEQParamGroup.XMAX) {
			// These special names are checked before abbreviations are applied and spaces are
			// turned into line breaks. They are returned as they are, so "At Freq" keeps its space
			// and is not split across lines.
			if (formattedName.equals("Frequency")) {
				return "At Freq";
			} else if (formattedName.equals("Min") || formattedName.equals("Min Frequency")) {
				return "Min Freq";
			}
		}

		// The abbreviations run before spaces become newlines, so they see whole multi-word names.
		formattedName = applyAbbreviations(formattedName);
		// Wrap each word onto a separate line
		formattedName = formattedName.replaceAll(" ", "\n");

		LOGGER.trace("Parameter Name {} reformatted to {}", param, formattedName);

		return formattedName;
	}

	/**
	 * Applies an SFI and its settings to the {@link FilterEQParam}s contained in the {@code extraData} structure.
	 *
	 * @param filter Filter to push the settings into.
	 * @param extraData The {@link FilterEQParamsExtraValue}.
	 */
	private void applySFISettingsToFilterEQParams(Filter filter, FilterEQParamsExtraValue extraData) {

		// This cast assumes the button was only offered for a coefficients parameter of an FIR
		// filter. Any other filter type throws ClassCastException here.
		FIRFilter firFilter = (FIRFilter) filter;

		// Revise EQ control displays
		Collection<FilterEQParam> params = extraData.getParams().values();
		List<FilterEQParam> updatedParams = new ArrayList<>();
		for (FilterEQParam param : params) {
			if (param.getParameter().equals(LineaFilterParameter.COEFFICIENTS)) {

				param.setCurrentValue(firFilter.getCoefficients());
				updatedParams.add(param);
			} else if (param.getParameter().equals(LineaFilterParameter.LENGTH)) {
				param.setCurrentValue(firFilter.getLength());
				updatedParams.add(param);
			}
		}

		// Re-put the parameter so that the update is seen.
		for (FilterEQParam param : updatedParams) {
			// The entry is removed and then put back, not just mutated in place. This makes any
			// listener on the params map see a change, because putting back the same object under
			// the same key may not register as one.
			extraData.getParams().remove(param.getName());
			extraData.getParams().put(param.getName(), param);
		}

	}

	/**
	 * Get the button to load coefficients into the FIR filter.
	 *
	 * @param extraData The {@link FilterEQParamsExtraValue}.
	 * @return The load coefficients button.
	 */
	protected Button getLoadCoefficientsButton(FilterEQParamsExtraValue extraData) {
		Filter filter = extraData.getFilter();

		Button loadCoefficientsButton = new Button("Load...");
		loadCoefficientsButton.getStyleClass().add("small-button");
		loadCoefficientsButton.setOnAction((actionEvent) -> {

			String dialogId = "loadfirtapsfromsfi";
			// Show a file dialog for the SFI
			File sfiFile = dialogService.showLoadFileChooseDialog(PersistenceFormat.SFI, null, dialogId);
			if (sfiFile != null) {
				try {
					// A failure to resolve the path only affects this log line. The import still
					// goes ahead.
					LOGGER.info("Importing SFI file {} for use in {}", sfiFile.getCanonicalPath(), filter);
				} catch (IOException ex) {
					LOGGER.warn("Cannot resolve the SFI file path", ex);
				}

				// Load the SFI
				PresetService presetService = new PresetService();
				// Loading happens outside the try block, so only a ValidationException from
				// applySFI is turned into a warning dialog.
				FIR fir = presetService.loadSFI(sfiFile);

				// Push the SFI parameters to the filter, and propagate to UI controls
				try {
					presetService.applySFI(fir, filter);
					// This must run after applySFI, because it reads the coefficients and length
					// that were just written into the filter.
					applySFISettingsToFilterEQParams(filter, extraData);

					// Alert user of success
					dialogService.showInfoDialog(dialogService.getDialogTitle(dialogId), "FIR coefficients & settings loaded successfully.");
				} catch (ValidationException ex) {
					dialogService.showWarningDialog("FIR Loading Failed", ex.getMessage());
				}
			}
		});

		// Set tooltip.
		Tooltip loadCoefficientsButtonTooltip = new Tooltip();
		loadCoefficientsButtonTooltip.setText("Load the FIR coefficient taps and sample rate from an FIR Designer output file");
		loadCoefficientsButton.setTooltip(loadCoefficientsButtonTooltip);

		return loadCoefficientsButton;

	}

	/**
	 * Helper method to check if the filter is a hidden filter.
	 *
	 * @param extraData The {@link FilterEQParamsExtraValue}.
	 * @return True if the filter is hidden, false otherwise.
	 */
	private boolean isHiddenFilter(FilterEQParamsExtraValue extraData) {
		return (chartModel.isHiddenFilter(extraData.getFilter()));
	}

	private void addFilterStrip(HBox hBox, String groupName, FilterEQParamsExtraValue extraData) {
		final VBox filterStrip = new VBox();
		ScrollPane scrollPane=new ScrollPane();
		scrollPane.setContent(filterStrip);
		filterStrip.getStyleClass().add("channel-strip");
		// Each strip gets an equal share of the row width, but never more than 100. The divisor is
		// at least 10, so with 4 filters and a 1000 wide row each strip is min(1000/10, 100) =
		// 100. With 20 filters it is min(1000/20, 100) = 50. currentFilterCount must already be
		// set by buildFilterEqPane before this runs.
		filterStrip.prefWidthProperty().bind(Bindings.min(hBox.prefWidthProperty().divide(Math.max(currentFilterCount, 10)), 100.0));

		LOGGER.trace(String.format("Getting Filter Symbol for extraData.getType()=%s, extraData.getColor()=%s", extraData.getType(),
			extraData.getColor()));

		boolean hiddenFilter = isHiddenFilter(extraData);

		if (hiddenFilter) {
			filterStrip.getStyleClass().add("hidden-filter-strip");
		}

		Pane typePane = addFilterTypePane(filterStrip, extraData);

		FilterEQParamGroup previousGroup = null;

		// Put parameters in order
		List<FilterEQParam> params = new ArrayList<>(extraData.getParams().values());
		// The sort works on a copy, so the order of the params map is left unchanged.
		Collections.sort(params, parameterSortingStrategy.getComparator());

		for (FilterEQParam param : params) {
			// Get the parameter group for this parameter
			FilterEQParamGroup currentGroup = FilterEQParamGroupMembers.getGroup(param);

			// If we are starting a new group, create a row for the group name header
			if (currentGroup != previousGroup) {
				// A header is added each time the group changes from the previous parameter. If
				// one group's parameters are not contiguous after sorting, its header appears more
				// than once. This assumes getGroup never returns null.
				Label groupNameLabel = new Label(currentGroup.getName());
				groupNameLabel.getStyleClass().addAll("title", "small-text", "group-title");
				VBox.setMargin(groupNameLabel, new Insets(6, 0, 0, 0));

				Separator separator = new Separator();

				// Shove out into UI
				filterStrip.getChildren().addAll(groupNameLabel, separator);
			}

			// Strip the group name from name, and nicely format
			String paramNameForDisplay = formatParameterName(param, currentGroup);
			
			LOGGER.trace(String.format("  - Handling Parameter %s", param));
			// Hidden filters are checked first, so they show placeholders even when the group is
			// editable.
			if (hiddenFilter) {
				// Only show labels for a hidden filter, so no eq edits are possible
				Label nameLabel = new Label(paramNameForDisplay);
				nameLabel.getStyleClass().addAll("title", "small-text");

				// Just show the hidden value as a placeholder
				Label placeholder = new Label(HIDDEN_VALUE_PLACEHOLDER);
				placeholder.getStyleClass().addAll("small-text", "hidden-filter-value");

				filterStrip.getChildren().addAll(nameLabel, placeholder, new Separator());
			} else if (!chartModel.isEditable(groupName)) {
				Label nameLabel = new Label(paramNameForDisplay);
				nameLabel.getStyleClass().addAll("title", "small-text");

				// If it's a coefficients parameter, allow it to be loaded from an SFI
				if (param.getParameter().equals(LineaFilterParameter.COEFFICIENTS)) {

					Button loadButton = getLoadCoefficientsButton(extraData);

					trackControlFocus(loadButton, extraData.getFilter());

					filterStrip.getChildren().addAll(nameLabel, loadButton);
				} else if (param.getParameter().equals(LineaFilterParameter.ENABLED)) {
					addCheckBox(filterStrip, param, paramNameForDisplay, extraData);

				} else {
					// Prevent edits to this group by showing the value as a label
					Label valueLabel = new Label(param.getCurrentValue().toString());
					valueLabel.getStyleClass().add("small-text");

					Separator separator = new Separator();

					filterStrip.getChildren().addAll(nameLabel, valueLabel, separator);

					// Ensure value updates (otherwise they only show whatever they were initialised with).

					ChangeListener<? super Object> listener = (o1, ov, nv) -> valueLabel.setText(nv.toString());
					param.currentValueProperty().addListener(listener);
					// The listener is recorded so that it can be detached from the param later.
					// Without that it would keep this label reachable after the strip is rebuilt.
					readOnlyCurrentValueListeners.put(param, listener);

				}
			} else {

				if (param.getRange() instanceof BoundedIntervalRange) {
					@SuppressWarnings("unchecked")
					BoundedIntervalRange<Double> boundedIntervalRange = (BoundedIntervalRange<Double>) param.getRange();
					Double min = boundedIntervalRange.getMinValue();
					Double max = boundedIntervalRange.getMaxValue();
					Double value = (Double) param.getCurrentValue();

					String cssClasses = paramNameForDisplay.toLowerCase() + "-control";

					ValueControlContainer paramControl = getParameterControl(param, min, max, value, cssClasses);

					ChangeListener<Number> paramControlChangeListener = (observable, oldValue, newValue) -> {
						// Remove to ensure updated
						extraData.getParams().remove(param.getName());
						param.setCurrentValue(newValue.doubleValue());
						extraData.getParams().put(param.getName(), param);
					};

					paramControl.currentValueProperty().addListener(paramControlChangeListener);

					ChangeListener<Object> paramCurrentValueChangeListener = (o1, ov, nv) -> {
						// A null model value is ignored, which leaves the control showing its last
						// value.
						if (nv != null) {
							paramControl.setCurrentValue((Double) nv);
						}
					};

					// The two listeners form a loop, from control to param and from param back to
					// control. It is expected to settle because setting an equal value does not
					// fire a change again.
					param.currentValueProperty().addListener(paramCurrentValueChangeListener);

					// Configure the inline HP Frequency parameter for out-of-circuit editing
					applyOutOfCircuitLabel(paramControl, param, extraData.getFilter());

					// In case the current value is indeterminate,
					// clear the value, so that we update to it (rather than internally ignore the update and have the UI wrong)
					if (extraData.getFilter().isIndeterminate(param.getParameter())) {
						for (Node child : paramControl.getChildren()) {
							if (child instanceof ValueSpinner vs) {
								// Only the first spinner in the control is cleared.
								vs.getEditor().setText("");

								break;
							}
						}

					}

					// Track focus of the control for this filter
					trackControlFocus(paramControl, extraData.getFilter());

					filterStrip.getChildren().add(paramControl);
				} else if (param.getCurrentValue() instanceof Boolean) {
					// Boolean check boxes
					addCheckBox(filterStrip, param, paramNameForDisplay, extraData);

				} else if (param.getRange() instanceof NominalValueRange) {
					addGenericComboBox(filterStrip, param, paramNameForDisplay, extraData);
				} else {
					LOGGER.error("Parameter {} not handled!", param.getName());
				}
			}

			previousGroup = currentGroup;
		}

		// Add the PEQ/Low Pass/High Pass Strips to the HBox
		hBox.getChildren().add(scrollPane);

		// Set the editing filter when the strip is pressed, and handle the highlighting
		filterStrip.addEventFilter(MouseEvent.MOUSE_PRESSED, (event) -> {

			editingFilter.set(extraData.getFilter());
		});
		// This listener is added every time a strip is built and is never removed here, so it
		// lives as long as highlightFilterName does.
		highlightFilterName.addListener((InvalidationListener) observable -> {
			boolean highlighted = extraData.getFilter().getName().equals(highlightFilterName.get());

			// Both classes are removed first, so at most one copy is present and un-highlighting
			// needs no separate branch.
			typePane.getStyleClass().remove("highlightPane");
			filterStrip.getStyleClass().remove("highlighted-filter-strip");
			if (highlighted) {
				// Highlight the filter type symbol pane and the strip
				typePane.getStyleClass().add("highlightPane");
				filterStrip.getStyleClass().add("highlighted-filter-strip");
			}
		});
	}

	/**
	 * Checks if the parameter represents a time value in milliseconds.
	 *
	 * @param param The {@link FilterEQParam} to check.
	 * @return True if the parameter is a time value in milliseconds, false otherwise.
	 */
	protected boolean isTimeMilliSecsParameter(FilterEQParam param) {
		return param.getParameter().equals(LineaFilterParameter.TIME);
	}

	/**
	 * Checks if the parameter represents a time value in seconds.
	 *
	 * @param param The {@link FilterEQParam} to check.
	 * @return True if the parameter is a time value in seconds, false otherwise.
	 */
	protected boolean isTimeSecondsParameter(FilterEQParam param) {
		return param.getParameter().equals(LineaFilterParameter.TMAX_ATTACK);
	}

	/**
	 * Checks if the parameter represents a release time in multiples of a base unit.
	 *
	 * @param param The {@link FilterEQParam} to check.
	 * @return True if the parameter is a release time in multiples of a base unit, false otherwise.
	 */
	protected boolean isMultiplesOfParameter(FilterEQParam param) {
		return param.getParameter().equals(LineaFilterParameter.TMAX_RELEASE);
	}

	/**
	 * Checks if the parameter represents a frequency value.
	 *
	 *
	 * @param param The {@link FilterEQParam} to check.
	 * @return True if the parameter is a frequency value, false otherwise.
	 */
	protected boolean isFrequencyParameter(FilterEQParam param) {
		return param.getParameter().equals(LineaFilterParameter.FREQUENCY)
			|| param.getParameter().equals(LineaFilterParameter.VX_FREQUENCY)
			|| param.getParameter().equals(LineaFilterParameter.XMAX_FREQUENCY)
			|| param.getParameter().equals(LineaFilterParameter.XMAX_MIN_FREQUENCY);
	}

	/**
	 * Checks if the parameter represents a level value measured in dB.
	 *
	 * @param param The {@link FilterEQParam} to check.
	 * @return True if the parameter is a level value measured in dB, false otherwise.
	 */
	protected boolean isLevelParameter(FilterEQParam param) {
		return param.getParameter().equals(LineaFilterParameter.GAIN) || 
			param.getParameter().equals(LineaFilterParameter.VX_OVERSHOOT) ||
			param.getParameter().equals(LineaFilterParameter.VX_OVERSHOOT_HIGH);
		
	}

	/**
	 * Handles out-of-circuit values on the HP filter frequency.
	 *
	 * @param paramControl The {@link ValueControlContainer} that will display the value.
	 * @param param The {@link FilterEQParam} to apply the label to.
	 * @param filter Filter to check for out-of-circuit state.
	 */
	private void applyOutOfCircuitLabel(ValueControlContainer paramControl, FilterEQParam param, Filter filter) {
		if (filter instanceof HighPassFilter && param.getParameter().equals(LineaFilterParameter.FREQUENCY)) {
			if ((paramControl instanceof BasicValueControl) && (((BasicValueControl) paramControl).getEditorField().getValueFactory() instanceof HzValueFactory)) {
				BasicValueControl basicControl = (BasicValueControl) paramControl;
				HzValueFactory hzValueFactory = (HzValueFactory) basicControl.getEditorField().getValueFactory();
				// Below this frequency the field shows "OUT" instead of a value.
				hzValueFactory.setOutOfCircuitLabel(OUT_OF_CIRCUIT_LABEL, HighPassFilter.OUT_OF_CIRCUIT_FREQUENCY);

				// Set the currently-displayed value of the Frequency text field
				ValueSpinner spinner = basicControl.getEditorField();
				// The visible text is refreshed at once, because the new label would otherwise
				// only appear after the next value change.
				spinner.getEditor().setText(hzValueFactory.getConverter().toString(hzValueFactory.getValue()));
			}
		}
	}

	/**
	 * Check if parameter is relative level
	 *
	 * @param param The {@link FilterEQParam} to check.
	 * @return True if the parameter is a relative level value, false otherwise.
	 */
	protected boolean isLevelRelativeParameter(FilterEQParam param) {
		return param.getParameter().equals(LineaFilterParameter.VX_THRESHOLD_HIGH);
	}

	/**
	 * Check if parameter is absolute threshold level
	 *
	 * @param param The {@link FilterEQParam} to check.
	 * @return True if the parameter is a absolute level value, false otherwise.
	 */
	protected boolean isLevelAbsoluteParameter(FilterEQParam param) {
		return param.getParameter().equals(LineaFilterParameter.VX_THRESHOLD);
	}

	/**
	 * Checks if the parameter represents a voltage value.
	 *
	 * @param param The {@link FilterEQParam} to check.
	 * @return True if the parameter is a voltage value, false otherwise.
	 */
	protected boolean isVoltageParameter(FilterEQParam param) {
		return param.getParameter().equals(LineaFilterParameter.VX_THRESHOLD_VOLTS) ||
			param.getParameter().equals(LineaFilterParameter.TMAX_THRESHOLD) ||
			param.getParameter().equals(LineaFilterParameter.XMAX_THRESHOLD);
	}

	/**
	 * Abstract method to get the parameter control for the parameter
	 * 
	 * @param param The {@link FilterEQParam} to display.
	 * @param min The minimum value for the parameter.
	 * @param max The maximum value for the parameter.
	 * @param value The initial value for the parameter.
	 * @param cssClasses The CSS classes to be used for styling the control.
	 * @return The created {@link ValueControlContainer}.
	 */
	protected abstract ValueControlContainer getParameterControl(FilterEQParam param, Double min, Double max, Double value,
		String... cssClasses);

	/**
	 * Builds the Filter EQ Pane.
	 *
	 * @param parent Parent {@link Region} attempting to build the pane.
	 * @return Computed {@link Pane}
	 */
	@Override
	public Pane buildFilterEqPane(Region parent) {
		HBox hBox = new HBox();
		hBox.getStyleClass().add("filter-eq");
		hBox.prefWidthProperty().bind(parent.widthProperty());

		List<ComplexDataGroup<FilterEQParamsExtraValue>> groups = new ArrayList<>(chartModel.getVisibleGroups());
		// This must be set before any addFilterStrip call, because the strip width binding reads
		// it. It counts every visible group, including those skipped below for having no
		// parameters.
		currentFilterCount = groups.size();

		Collections.sort(groups, filterSortingStrategy.getComparator());

		// For each group (= filter)
		for (ComplexDataGroup<FilterEQParamsExtraValue> group : groups) {
			FilterEQParamsExtraValue extraData = group.getUserData();

			if (extraData.getFilter() == null) {
				LOGGER.trace(String.format("- No Filter defined for group: %s", group.getGroupKey()));
			} else {
				LOGGER.trace(String.format("- Handling Filter %s for group: %s", extraData.getFilter().getName(), group.getGroupKey()));
			}

			// Groups with no parameters get no strip, but they still count toward the width
			// divisor.
			if (extraData.getParams().size() > 0) {
				addFilterStrip(hBox, group.getGroupKey(), extraData);
			}
		}

		return hBox;
	}
}
