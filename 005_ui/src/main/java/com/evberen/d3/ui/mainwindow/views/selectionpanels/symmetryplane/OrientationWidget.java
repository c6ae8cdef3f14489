/*
 * Lets the user set a symmetry plane's direction to 0 (X) or 90 (Y) degrees through two radio
 * buttons sharing one toggle group. setSelection marks the button matching the plane's current
 * direction, then refreshDisabled turns the whole layout off while any symmetry group is bound to
 * the plane. A sound-system listener reruns that check whenever symmetryList changes. setSelection
 * relies on initControls having already created the radio buttons.
 */
package com.evberen.d3.ui.mainwindow.views.selectionpanels.symmetryplane;

import com.google.common.math.DoubleMath;
import com.evberen.common.javafx.components.toggles.PersistToggleGroup;
import com.evberen.d3.core.services.model.soundsystem.SymmetryService;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.project.soundsystem.symmetry.SymmetryGroup;
import com.evberen.d3.model.project.soundsystem.symmetry.SymmetryPlane;
import com.evberen.d3.model.services.ProjectModelService;
import com.evberen.d3.ui.base.components.widgets.base.SelectionWidget;
import com.evberen.d3.ui.base.services.SymmetryUIService;
import com.evberen.d3.ui.mainwindow.views.widgets.base.AbstractMigPaneWidget;

import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;

import javax.inject.Inject;

import org.tbee.javafx.scene.layout.MigPane;

class OrientationWidget extends AbstractMigPaneWidget implements SelectionWidget<SymmetryPlane>
{
	@Inject
	private SymmetryUIService symmetryUIService;

	@Inject
	private SymmetryService symmetryService;

	@Inject
	private ProjectModelService projectModelService;

	private SymmetryPlane symmetryPlane;
	private RadioButton xOrientation;
	private RadioButton yOrientation;

	/**
	 * Any symmetryList change, add or remove, may bind or free this plane, so the enabled state is
	 * recomputed.
	 */
	private PropertyChangedListener soundSystemListener = args -> {
		if(args.isChanged("symmetryList")) {
			refreshDisabled();
		}
	};

	public OrientationWidget()
	{
		setTitle(getBundle().getString("widget.symmetry.orientation.title"));
		getStyleClass().add("symmetry-plane-orientation-widget");
	}

	@Override
	public Class<SymmetryPlane>[] getSelectionClasses()
	{
		return new Class[] {SymmetryPlane.class};
	}

	@Override
	public void setSelection(SymmetryPlane symmetryPlane)
	{
		this.symmetryPlane = symmetryPlane;
		// Directions within 0.1 of 0 count as X; anything else, e.g. 90 but also 45, selects Y.
		if(DoubleMath.fuzzyCompare(symmetryPlane.getDirection(), 0.0, 0.1) == 0) {
			xOrientation.setSelected(true);
		} else {
			yOrientation.setSelected(true);
		}
		refreshDisabled();
		projectModelService.getSoundSystem().addEntityChangedListener(soundSystemListener);
	}

	@Override
	public boolean containsSelection()
	{
		return symmetryPlane != null;
	}

	@Override
	public void clearSelection()
	{
		symmetryPlane = null;
		// The radio state and disabled flag are left as they are; only the plane and the listener
		// are dropped.
		projectModelService.getSoundSystem().removeEntityChangedListener(soundSystemListener);
	}

	@Override
	protected void initControls()
	{
		ToggleGroup toggleGroup = new PersistToggleGroup();

		Label xOrientationLabel = controlsFactory.createPropertyLabel("X (forward)");
		xOrientation = controlsFactory.createRadioButton();
		// Clicks with no plane selected are ignored; otherwise the UI service sets 0.0 for X here
		// and 90.0 for Y below.
		xOrientation.setOnAction(event -> {
			if(symmetryPlane != null) {
				symmetryUIService.changeDirection(symmetryPlane, 0.0);
			}
		});
		xOrientation.setToggleGroup(toggleGroup);

		Label yOrientationLabel = controlsFactory.createPropertyLabel("Y (left-right");
		yOrientation = controlsFactory.createRadioButton();
		yOrientation.setOnAction(event -> {
			if(symmetryPlane != null) {
				symmetryUIService.changeDirection(symmetryPlane, 90.0);
			}
		});
		yOrientation.setToggleGroup(toggleGroup);

		getRootLayout().add(xOrientationLabel).add(xOrientation).add(yOrientationLabel).add(yOrientation);
	}

	@Override
	protected MigPane createPaneLayout()
	{
		return layoutFactory.createPropertyWidgetLayout();
	}

	private void refreshDisabled() {
		if(symmetryPlane != null) {
			List<SymmetryGroup> symmetryByPlane = symmetryService.findSymmetryByPlane(symmetryPlane);
			// Disabled whenever the list is non-empty, so a plane's orientation can only be
			// changed while no group is bound to it.
			getRootLayout().setDisable(!symmetryByPlane.isEmpty());
		}
	}
}
