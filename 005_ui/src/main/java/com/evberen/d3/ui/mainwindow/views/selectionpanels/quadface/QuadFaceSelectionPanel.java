/*
 * Shows the inspector for a selected QuadFace, made of four widgets: layer properties, shape,
 * insertion point and rotation. The controls are built on the first selection, when the root
 * widget view does not yet exist. After that, every selection and every clear is forwarded to all
 * four widgets in the same fixed order, and on a clear the widgets are cleared before the panel's
 * own base clear runs.
 */
package com.evberen.d3.ui.mainwindow.views.selectionpanels.quadface;

import com.evberen.common.javafx.utils.CssFxUtils;
import com.evberen.d3.model.project.venue.shell.QuadFace;
import com.evberen.d3.ui.mainwindow.views.selectionpanels.base.AbstractSelectionPanel;

/**
 * Selection panel for a {@link QuadFace}.
 */
public class QuadFaceSelectionPanel extends AbstractSelectionPanel<QuadFace> {
    // =================================================================================================================
    // Members

    private PropertyWidget propertyWidget;
    private ShapeWidget shapeWidget;
    private InsertPointWidget pointWidget;
    private RotationWidget rotationWidget;

    // =================================================================================================================
    // Constructors / Set-up.

    public QuadFaceSelectionPanel() {
        super(QuadFace.class);

        // Load the style-sheet.
        CssFxUtils.loadCssFile(this, "NativeFaceSelectionPanel.css");
        getStyleClass().addAll("native-face-selection-panel", "selection-panel");
        // Calls the base version because the override below uses the four widget fields, which are
        // null until initControls runs.
        super.clearSelection();
    }

    // =================================================================================================================
    // AbstractSelectionPanel Overrides.

    @Override
    public void setSelection(QuadFace entity) {
        super.setSelection(entity);
        // Only the first selection finds no root widget view, so initControls runs once and later
        // selections reuse the same widgets.
        if (getRootWidgetView() == null) {
            initControls();
        }

        propertyWidget.setSelection(entity);
        shapeWidget.setSelection(entity);
        pointWidget.setSelection(entity);
        rotationWidget.setSelection(entity);
    }

    @Override
    public void clearSelection() {
        propertyWidget.clearSelection();
        shapeWidget.clearSelection();
        pointWidget.clearSelection();
        rotationWidget.clearSelection();
        super.clearSelection();
    }

    @Override
    protected void initControls() {
        super.initControls();

        // Add in the Entity property widget.
        propertyWidget = injector.getInstance(PropertyWidget.class);
        // Each widget is fetched from the injector so its @Inject dependencies are filled, and the
        // widgets are added to the view in the order property, shape, insertion point, rotation.
        getRootWidgetView().addWidget(propertyWidget);

        // Add the Shape widget.
        shapeWidget = injector.getInstance(ShapeWidget.class);
        getRootWidgetView().addWidget(shapeWidget);

        // Add the Insertion point widget.
        pointWidget = injector.getInstance(InsertPointWidget.class);
        getRootWidgetView().addWidget(pointWidget);

        // Add the Rotation and Origin widget.
        rotationWidget = injector.getInstance(RotationWidget.class);
        getRootWidgetView().addWidget(rotationWidget);
    }
}
