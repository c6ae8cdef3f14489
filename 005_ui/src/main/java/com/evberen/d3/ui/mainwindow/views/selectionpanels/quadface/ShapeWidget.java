/*
 * Builds a selection panel that edits the shape of the selected QuadFace through spinners, an
 * origin-point combo box and a uniform-width checkbox, and keeps those controls in step with the
 * face. initControls creates the controls and seeds them from the face. It then attaches listeners
 * that turn user edits into CommandUIService commands or QuadFaceUIService cartesian setters,
 * while faceChangedListener, added in registerListeners, writes model changes back into the
 * controls. A Polar/Cart switch toggles two control groups, gathered by addPropertyControl into
 * polarControlsList and cartControlsList, and picks the matching GuideImage. clearSelection
 * detaches the spinner and combo listeners and empties both lists so the next initControls call
 * starts fresh.
 */
package com.evberen.d3.ui.mainwindow.views.selectionpanels.quadface;

import com.google.common.math.DoubleMath;
import com.evberen.common.javafx.components.unitsspinner.AbstractSpinner;
import com.evberen.common.javafx.components.unitsspinner.UnitsSpinner;
import com.evberen.common.javafx.utils.CssFxUtils;
import com.evberen.common.javafx.utils.FxUtils;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.project.venue.shell.QuadFace;
import com.evberen.d3.model.project.venue.shell.QuadFace.OriginPoint;
import com.evberen.d3.ui.base.components.lengthspinner.LengthSpinner;
import com.evberen.d3.ui.base.services.CommandUIService;
import com.evberen.d3.ui.base.services.venue.QuadFaceUIService;
import com.evberen.d3.ui.mainwindow.views.selectionpanels.base.AbstractSelectionWidget;
import com.evberen.d3.ui.mainwindow.views.widgets.utils.WidgetLayoutFactory;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Toggle;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.SegmentedButton;

class ShapeWidget extends AbstractSelectionWidget<QuadFace> {

	/**
	 * Made by createAngleSpinner with bounds -90 and 90, unlike the other spinners, which are
	 * LengthSpinners.
	 */
	private UnitsSpinner inclinationSpinner;
	private LengthSpinner lengthSpinner;
	private LengthSpinner frontWidthSpinner;
	private LengthSpinner rearWidthSpinner;
	/**
	 * When ticked, rearWidthSpinner and its label are disabled through bindings, and front width
	 * edits go to quadUniformWidth instead of quadFrontWidth.
	 */
	private CheckBox unifiedCheckbox;
	private LengthSpinner heightSpinner;
	private LengthSpinner depthSpinner;
	private ImageView guidelineImage;
	private ComboBox<QuadFace.OriginPoint> originPointCombo;
	/**
	 * Holds the Polar and Cart radio buttons in one toggle group; isPolar reads the id of the
	 * selected button.
	 */
	private SegmentedButton inputMethodSwitch;

	@Inject
	private CommandUIService commandService;

	@Inject
	private WidgetLayoutFactory layoutFactory;

	@Inject
	private QuadFaceUIService faceService;

	public ShapeWidget() {
		super(QuadFace.class);
		CssFxUtils.loadCssFile(this, "ShapeWidget.css");
		setTitle("Shape");
	}

	@Override
	public void clearSelection() {
		if (lengthSpinner != null) {
			lengthSpinner.valueProperty().removeListener(lengthChangedListener);
			lengthSpinner.dispose();
		}
		if (frontWidthSpinner != null) {
			frontWidthSpinner.valueProperty().removeListener(frontWidthChangedListener);
			frontWidthSpinner.dispose();
		}
		if (rearWidthSpinner != null) {
			rearWidthSpinner.valueProperty().removeListener(rearWidthChangedListener);
			rearWidthSpinner.dispose();
		}
		if (heightSpinner != null) {
			heightSpinner.valueProperty().removeListener(heightChangedListener);
			heightSpinner.dispose();
		}
		if (depthSpinner != null) {
			depthSpinner.valueProperty().removeListener(depthChangedListener);
			depthSpinner.dispose();
		}
		if (inclinationSpinner != null) {
			inclinationSpinner.valueProperty().removeListener(inclinationChangedListener);
		}
		if (originPointCombo != null) {
			originPointCombo.getSelectionModel().selectedItemProperty().removeListener(originPointChangedListener);
		}
		super.clearSelection();
		polarControlsList.clear();
		cartControlsList.clear();
	}

	@Override
	protected void initControls() {
		// The root layout is replaced before the null check, so an empty selection still ends with
		// a fresh, empty layout.
		setRootLayout(layoutFactory.createPropertyWidgetLayout());
		QuadFace face = getSelectedEntity();
		if (face == null) {
			return;
		}
		guidelineImage = new ImageView();
		HBox imageHbox = new HBox(guidelineImage);
		imageHbox.setMaxWidth(Double.MAX_VALUE);
		imageHbox.getStyleClass().add("guideline-image-border");
		getRootLayout().add(imageHbox, "span 2, center");

		// The combo offers every OriginPoint constant; its listener is added only after the face's
		// current point is selected, so seeding issues no command.
		originPointCombo = controlsFactory.createComboBox(FXCollections.observableArrayList(QuadFace.OriginPoint.values()));
		originPointCombo.getSelectionModel().select(face.getOriginPoint());
		originPointCombo.getSelectionModel().selectedItemProperty().addListener(originPointChangedListener);
		addPropertyControl("widget.shape.origin-point.label", originPointCombo);

		RadioButton polarInputButton = controlsFactory.createRadioToggleButton("Polar");
		polarInputButton.setId("polarInputButton");
		polarInputButton.setMaxWidth(Double.MAX_VALUE);
		// Polar is preselected; the group is cleared and reselected further down once the switch
		// listener exists.
		polarInputButton.setSelected(true);
		RadioButton cartInputButton = controlsFactory.createRadioToggleButton("Cart");
		cartInputButton.setId("cartInputButton");
		cartInputButton.setMaxWidth(Double.MAX_VALUE);
		inputMethodSwitch = new SegmentedButton(polarInputButton, cartInputButton);
		polarInputButton.setToggleGroup(inputMethodSwitch.getToggleGroup());
		cartInputButton.setToggleGroup(inputMethodSwitch.getToggleGroup());
		inputMethodSwitch.setMaxWidth(Double.MAX_VALUE);
		HBox b = new HBox(inputMethodSwitch);
		b.setMaxWidth(Double.MAX_VALUE);
		HBox.setHgrow(inputMethodSwitch, Priority.ALWAYS);
		HBox.setHgrow(polarInputButton, Priority.ALWAYS);
		HBox.setHgrow(cartInputButton, Priority.ALWAYS);
		addPropertyControl("widget.shape.input-method.label", b);

		inclinationSpinner = controlsFactory.createAngleSpinner(-90, 90);
		inclinationSpinner.setAmountToStepBy(1);
		// Seeding happens before the listener is attached, so loading a face does not send a
		// quadPolarInclination command; the other spinners follow the same order.
		inclinationSpinner.getValueFactory().setValue(face.getInclination());
		inclinationSpinner.valueProperty().addListener(inclinationChangedListener);
		// The "polar" tag files this label and spinner in polarControlsList so the input switch
		// can toggle them.
		addPropertyControl("widget.shape.inclination.label", inclinationSpinner, "", "polar");

		lengthSpinner = controlsFactory.createLengthSpinnerHorizontal();
		lengthSpinner.getValueFactory().setValue(face.getLength());
		lengthSpinner.valueProperty().addListener(lengthChangedListener);
		addPropertyControl("widget.shape.length.label", lengthSpinner, "", "polar");

		heightSpinner = controlsFactory.createLengthSpinnerHorizontal();
		heightSpinner.setAmountToStepBy(0.5);
		// Height and depth are not stored fields of the face; they come from QuadFaceUIService and
		// are shown only in Cart mode.
		heightSpinner.getValueFactory().setValue(faceService.getHeight(face));
		heightSpinner.valueProperty().addListener(heightChangedListener);
		addPropertyControl("widget.shape.height.label", heightSpinner, "", "cart");

		depthSpinner = controlsFactory.createLengthSpinnerHorizontal();
		depthSpinner.setAmountToStepBy(0.5);
		depthSpinner.getValueFactory().setValue(faceService.getDepth(face));
		depthSpinner.valueProperty().addListener(depthChangedListener);
		addPropertyControl("widget.shape.depth.label", depthSpinner, "", "cart");

		frontWidthSpinner = controlsFactory.createLengthSpinnerHorizontal();
		frontWidthSpinner.getValueFactory().setValue(face.getFrontWidth());
		frontWidthSpinner.valueProperty().addListener(frontWidthChangedListener);
		// No input-method tag, so the front width stays under the switch's control in neither list
		// and is present in both modes.
		Label frontWidthLabel = addPropertyControl("widget.shape.uniform.front-width.label", frontWidthSpinner);
		frontWidthLabel.setId("frontWidthLabel");

		unifiedCheckbox = new CheckBox(getBundle().getString("widget.shape.uniform.label"));
		getRootLayout().add(unifiedCheckbox, "span 2");

		rearWidthSpinner = controlsFactory.createLengthSpinnerHorizontal();
		rearWidthSpinner.getValueFactory().setValue(face.getBackWidth());
		rearWidthSpinner.valueProperty().addListener(rearWidthChangedListener);
		// Binding both spinner and label to the checkbox keeps them disabled for exactly as long
		// as widths are uniform.
		rearWidthSpinner.disableProperty().bind(unifiedCheckbox.selectedProperty());
		Label rearWidthLabel = addPropertyControl("widget.shape.back-width.label", rearWidthSpinner);
		rearWidthLabel.setId("rearWidthLabel");
		rearWidthLabel.disableProperty().bind(unifiedCheckbox.selectedProperty());


		// While any spinner is being edited, the UI indicators are held in an interaction, which
		// ends when editing stops.
		for (AbstractSpinner<?> spinner : new AbstractSpinner<?>[] { inclinationSpinner, lengthSpinner, heightSpinner, depthSpinner, frontWidthSpinner, rearWidthSpinner }) {
			spinner.editInProgressProperty().addListener((observable, wasEditing, isEditing) -> {
				if (isEditing) {
					uiModel.getIndicators().beginInteraction();
				} else {
					uiModel.getIndicators().endInteraction();
				}
			});
		}

		originPointCombo.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			updateGuidelineImage();
		});

		// Switching mode toggles the polar group on and the cart group off, or the reverse, then
		// refreshes the guide image for the new mode.
		inputMethodSwitch.getToggleGroup().selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
			if (isPolar()) {
				polarControlsList.forEach(x -> FxUtils.toggleControl(x, true));
				cartControlsList.forEach(x -> FxUtils.toggleControl(x, false));
			} else {
				polarControlsList.forEach(x -> FxUtils.toggleControl(x, false));
				cartControlsList.forEach(x -> FxUtils.toggleControl(x, true));
			}
			updateGuidelineImage();
		});

		// Polar is the starting input method. The group is cleared first so the listener runs
		// even when the polar button was already selected.
		inputMethodSwitch.getToggleGroup().selectToggle(null);
		inputMethodSwitch.getToggleGroup().selectToggle(polarInputButton);

		// The checkbox is seeded before its listener is added, so an already uniform face does not
		// receive a quadUniformWidth command on load.
		updateUnifiedCheckbox();
		unifiedCheckbox.selectedProperty().addListener((observable, oldValue, newValue) -> {
			QuadFace currentFace = getSelectedEntity();
			if (currentFace != null) {
				// Ticking the box sets both widths to the current front width, for example front
				// 4.0 and back 3.5 become 4.0 and 4.0; the label text then names the shared width.
				if (newValue) {
					// Set their values as the same
					commandService.quadUniformWidth(currentFace, currentFace.getFrontWidth());
					frontWidthLabel.setText(getBundle().getString("widget.shape.uniform.front-width.label"));
				} else {
					frontWidthLabel.setText(getBundle().getString("widget.shape.front-width.label"));
				}
			}
		});
	}

	@Override
	protected void registerListeners() {
		QuadFace face = getSelectedEntity();
		if (face != null) {
			face.addEntityChangedListener(faceChangedListener);
		}
	}

	@Override
	protected void unregisterListeners() {
		QuadFace face = getSelectedEntity();
		if (face != null) {
			face.removeEntityChangedListener(faceChangedListener);
		}
	}

	/**
	 * Scans the six GuideImage constants for the one matching the current mode and selected origin
	 * point. If none matches, the previous image is kept. The image is loaded as a resource
	 * relative to this class.
	 */
	private void updateGuidelineImage() {
		OriginPoint originPoint = originPointCombo.getSelectionModel().getSelectedItem();
		for (GuideImage guideImage : GuideImage.values()) {
			if (guideImage.isPolar() == isPolar() && guideImage.getOriginPoint() == originPoint) {
				Image image = new Image(getClass().getResource(guideImage.getImageName()).toExternalForm());
				guidelineImage.setImage(image);
			}
		}
	}

	/**
	 * Refreshes the derived depth and height after a polar change. The 0.01 tolerance leaves a
	 * spinner untouched when the difference is only rounding, such as 2.004 against 2.0, so no
	 * needless value change reaches its listener.
	 */
	private void updateCartesianValues() {
		QuadFace face = getSelectedEntity();
		if (face != null) {
			double newDepth = faceService.getDepth(face);
			if (!DoubleMath.fuzzyEquals(newDepth, depthSpinner.getValue(), 0.01)) {
				depthSpinner.getValueFactory().setValue(newDepth);
			}
			double newHeight = faceService.getHeight(face);
			if (!DoubleMath.fuzzyEquals(newHeight, heightSpinner.getValue(), 0.01)) {
				heightSpinner.getValueFactory().setValue(newHeight);
			}
		}
	}

	private void updateUnifiedCheckbox() {
		QuadFace face = getSelectedEntity();
		if (face != null) {
			// Widths within 0.01 count as uniform, for example 5.00 and 5.008.
			boolean uniform = DoubleMath.fuzzyEquals(face.getFrontWidth(), face.getBackWidth(), 0.01);
			unifiedCheckbox.setSelected(uniform);
		}
	}

	private boolean isPolar() {
		Toggle selected = inputMethodSwitch.getToggleGroup().getSelectedToggle();
		// An empty selection counts as polar, which is the case during the selectToggle(null) step
		// in initControls.
		return selected == null || "polarInputButton".equals(((RadioButton) selected).getId());
	}

	/**
	 * Untagged controls go into neither list and are never toggled by the input switch.
	 */
	private Label addPropertyControl(String labelKey, Node node) {
		return addPropertyControl(labelKey, node, "", null);
	}

	private List<Node> polarControlsList = new ArrayList<>();
	private List<Node> cartControlsList = new ArrayList<>();

	/**
	 * Adds a label and its control to the root layout and returns the label so callers can set ids
	 * or bindings. An inputMethod of "polar" or "cart" files both nodes in the matching list; a
	 * blank or other value files them nowhere.
	 */
	private Label addPropertyControl(String labelKey, Node node, String constraints, String inputMethod) {
		Label labelControl = controlsFactory.createPropertyLabel(labelKey, getBundle());
		getRootLayout().add(labelControl);
		getRootLayout().add(node, constraints);
		if (StringUtils.isNotBlank(inputMethod)) {
			if (inputMethod.equals("polar")) {
				polarControlsList.add(labelControl);
				polarControlsList.add(node);
			} else if (inputMethod.equals("cart")) {
				cartControlsList.add(labelControl);
				cartControlsList.add(node);
			}
		}
		return labelControl;
	}

	private ChangeListener<QuadFace.OriginPoint> originPointChangedListener = (observable, oldValue, newValue) -> {
		QuadFace face = getSelectedEntity();
		// The comparison skips the command when the combo only echoes a model change made through
		// faceChangedListener.
		if (face != null && newValue != face.getOriginPoint()) {
			commandService.quadLocalOrigin(face, newValue);
		}
	};

	private ChangeListener<Double> inclinationChangedListener = (observable, oldValue, newValue) -> {
		QuadFace face = getSelectedEntity();
		if (face != null && newValue != null) {
			commandService.quadPolarInclination(face, newValue);
		}
	};

	private ChangeListener<Double> lengthChangedListener = (observable, oldValue, newValue) -> {
		QuadFace face = getSelectedEntity();
		if (face != null && newValue != null) {
			commandService.quadPolarLength(face, newValue);
		}
	};

	private ChangeListener<Double> frontWidthChangedListener = (observable, oldValue, newValue) -> {
		QuadFace face = getSelectedEntity();
		if (face != null && newValue != null) {
			// With the checkbox ticked, a front width edit sets both widths in one command.
			if (unifiedCheckbox.isSelected()) {
				commandService.quadUniformWidth(face, newValue);
			} else {
				commandService.quadFrontWidth(face, newValue);
			}
		}
	};

	private ChangeListener<Double> rearWidthChangedListener = (observable, oldValue, newValue) -> {
		QuadFace face = getSelectedEntity();
		if (face != null && newValue != null) {
			commandService.quadRearWidth(face, newValue);
		}
	};

	private ChangeListener<Double> heightChangedListener = (observable, oldValue, newValue) -> {
		QuadFace face = getSelectedEntity();
		if (face != null && newValue != null) {
			// The current depth spinner value is passed with the new height, so the service
			// receives both cartesian values together; the depth listener does the same with the
			// height.
			faceService.setCartesianHeight(face, depthSpinner.getValue(), newValue);
		}
	};

	private ChangeListener<Double> depthChangedListener = (observable, oldValue, newValue) -> {
		QuadFace face = getSelectedEntity();
		if (face != null && newValue != null) {
			faceService.setCartesianDepth(face, newValue, heightSpinner.getValue());
		}
	};

	/**
	 * Each event updates at most one control group because the branches are exclusive. Spinners
	 * are written only when their value differs from the new one. Length and inclination changes
	 * also recompute the derived height and depth. Width changes re-check uniformity only when the
	 * spinner was actually updated.
	 */
	private PropertyChangedListener faceChangedListener = args -> {
		if (args.isChanged("originPoint")) {
			originPointCombo.setValue((OriginPoint) args.getNewValue());
		} else if (args.isChanged("length")) {
			if (!lengthSpinner.getValue().equals(args.getNewValue())) {
				lengthSpinner.getValueFactory().setValue((Double) args.getNewValue());
			}
			updateCartesianValues();
		} else if (args.isChanged("inclination")) {
			if (!inclinationSpinner.getValue().equals(args.getNewValue())) {
				inclinationSpinner.getValueFactory().setValue((Double) args.getNewValue());
			}
			updateCartesianValues();
		} else if (args.isChanged("frontWidth")) {
			if (!frontWidthSpinner.getValue().equals(args.getNewValue())) {
				frontWidthSpinner.getValueFactory().setValue((Double) args.getNewValue());
				updateUnifiedCheckbox();
			}
		} else if (args.isChanged("backWidth")) {
			if (!rearWidthSpinner.getValue().equals(args.getNewValue())) {
				rearWidthSpinner.getValueFactory().setValue((Double) args.getNewValue());
				updateUnifiedCheckbox();
			}
		}
	};

	/**
	 * Maps each combination of input mode and origin point to the file name of its guide image;
	 * updateGuidelineImage looks entries up by isPolar and getOriginPoint.
	 */
	public enum GuideImage {
		POLAR_LEFT("quad_polar_left.png", true, OriginPoint.LEFT)
		, POLAR_CENTER("quad_polar_cen.png", true, OriginPoint.CENTER)
		, POLAR_RIGHT("quad_polar_right.png", true, OriginPoint.RIGHT)
		, CART_LEFT("quad_cart_left.png", false, OriginPoint.LEFT)
		, CART_CENTER("quad_cart_cen.png", false, OriginPoint.CENTER)
		, CART_RIGHT("quad_cart_right.png", false, OriginPoint.RIGHT)
		;

		private String imageName;
		private boolean polar;
		private OriginPoint originPoint;

		private GuideImage(String imageName, boolean polar, OriginPoint originPoint) {
			this.imageName = imageName;
			this.polar = polar;
			this.originPoint = originPoint;
		}

		public String getImageName() {
			return imageName;
		}

		public boolean isPolar() {
			return polar;
		}

		public OriginPoint getOriginPoint() {
			return originPoint;
		}
	}
}
