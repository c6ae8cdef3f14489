/*
 * Inspector panel for a selected symmetry plane that stacks the name, orientation and binding
 * widgets. The widgets are built on the first setSelection, and every selection or clear is passed
 * to all three in turn.
 */
package com.evberen.d3.ui.mainwindow.views.selectionpanels.symmetryplane;

import com.evberen.common.javafx.utils.CssFxUtils;
import com.evberen.d3.model.project.soundsystem.symmetry.SymmetryPlane;
import com.evberen.d3.ui.mainwindow.views.selectionpanels.base.AbstractSelectionPanel;

public class SymmetryPlaneSelectionPanel extends AbstractSelectionPanel<SymmetryPlane>
{
	private PropertyWidget propertyWidget;
	private OrientationWidget orientationWidget;
	private BindingWidget bindingWidget;

	public SymmetryPlaneSelectionPanel()
	{
		super(SymmetryPlane.class);
		CssFxUtils.loadCssFile(this, "SymmetryPlaneSelectionPanel.css");
		getStyleClass().addAll("symmetry-selection-panel", "selection-panel");
		// Calls the base version directly, since the overriding clearSelection would touch the
		// three widgets, which are still null here.
		super.clearSelection();
	}

	@Override
	public void setSelection(SymmetryPlane symmetryPlane)
	{
		super.setSelection(symmetryPlane);

		// Controls are built lazily on the first selection, when no root widget view exists yet.
		if(getRootWidgetView() == null) {
			initControls();
		}

		propertyWidget.setSelection(symmetryPlane);
		orientationWidget.setSelection(symmetryPlane);
		bindingWidget.setSelection(symmetryPlane);
	}

	@Override
	public void clearSelection()
	{
		// Requires that setSelection has created the widgets; they release their listeners before
		// the base panel clears its own state.
		propertyWidget.clearSelection();
		orientationWidget.clearSelection();
		bindingWidget.clearSelection();
		super.clearSelection();
	}

	@Override
	protected void initControls()
	{
		super.initControls();

		// Taken from the injector so their @Inject service fields are filled.
		propertyWidget = injector.getInstance(PropertyWidget.class);
		orientationWidget = injector.getInstance(OrientationWidget.class);
		bindingWidget = injector.getInstance(BindingWidget.class);

		propertyWidget.attach(null);
		orientationWidget.attach(null);
		bindingWidget.attach(null);

		getRootWidgetView().addWidget(propertyWidget);
		getRootWidgetView().addWidget(orientationWidget);
		getRootWidgetView().addWidget(bindingWidget);
	}
}
