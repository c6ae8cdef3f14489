/*
 * Shows the selected symmetry plane's name in an editable label and writes edits back to the
 * plane. While a plane is selected, a listener on it copies each "name" change into the label, so
 * changes made here or elsewhere show up the same way. setSelection and clearSelection pair the
 * listener's add and remove, and detach clears first so no listener stays on the plane.
 */
package com.evberen.d3.ui.mainwindow.views.selectionpanels.symmetryplane;

import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.model.project.soundsystem.symmetry.SymmetryPlane;
import com.evberen.d3.ui.base.components.EditableLabel;
import com.evberen.d3.ui.base.components.widgets.base.AbstractWidget;
import com.evberen.d3.ui.base.components.widgets.base.SelectionWidget;
import com.evberen.d3.ui.mainwindow.views.widgets.base.AbstractMigPaneWidget;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;

import org.controlsfx.glyphfont.FontAwesome;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tbee.javafx.scene.layout.MigPane;

class PropertyWidget extends AbstractMigPaneWidget implements SelectionWidget<SymmetryPlane>
{
	private static final Logger LOGGER = LoggerFactory.getLogger(PropertyWidget.class);

	private SymmetryPlane selectedPlane;
	private EditableLabel speakerNameLabel;

	/**
	 * Reacts only to the "name" property; the new value must be non-null, since toString is called
	 * on it.
	 */
	private PropertyChangedListener entityPropertyListener = args -> {
		if(args.getPropertyName().equals("name")) {
			speakerNameLabel.setText(args.getNewValue().toString());
		}
	};

	public PropertyWidget()
	{
		super(AbstractWidget.WidgetDisplayStyle.ALWAYS_EXPANDED);
		setTitle("Symmetry Plane Inspector");
		getStyleClass().add("symmetry-plane-property-widget");
	}

	@Override
	public Class<SymmetryPlane>[] getSelectionClasses()
	{
		return new Class[] {SymmetryPlane.class};
	}

	@Override
	public void setSelection(SymmetryPlane plane)
	{
		// A new plane arriving without a prior clear still gets the old plane's listener removed,
		// with a warning logged.
		if(selectedPlane != null) {
			LOGGER.warn("Property widget hadn't been cleared before new speaker was set!!");
			clearSelection();
		}

		selectedPlane = plane;
		// The plane must be non-null, as its name is read directly.
		speakerNameLabel.setText(selectedPlane.getName());

		registerListeners();
	}

	@Override
	public void clearSelection()
	{
		// Runs before selectedPlane is nulled, since unregisterListeners needs the plane to take
		// its listener off.
		unregisterListeners();

		selectedPlane = null;
		speakerNameLabel.setText("");
	}

	@Override
	public boolean containsSelection()
	{
		return selectedPlane != null;
	}

	@Override
	public void detach(Project project)
	{
		clearSelection();
		super.detach(project);
	}

	@Override
	protected MigPane createPaneLayout()
	{
		return layoutFactory.createSymmetryPlanePropertyWidgetLayout();
	}

	@Override
	protected void initControls()
	{
		getRootLayout().setDebugOutlineColor(Color.RED);
		// name
		Label nameLabel = controlsFactory.createPropertyLabel("Name");
		//name editable
		speakerNameLabel = new EditableLabel("");
		speakerNameLabel.setAlignment(Pos.CENTER_LEFT);
		speakerNameLabel.setMinHeight(Double.NEGATIVE_INFINITY);
		speakerNameLabel.setMaxHeight(Double.MAX_VALUE);
		speakerNameLabel.getStyleClass().add("editable-label");
		// Committing writes the text to the selected plane and leaves edit mode, which brings the
		// pencil button back.
		speakerNameLabel.setOnAction(event -> {
			selectedPlane.setName(speakerNameLabel.getText());
			speakerNameLabel.setEditable(false);
		});
		Button editIconButton = controlsFactory.createIconButton(FontAwesome.Glyph.PENCIL);
		// Both bindings hide the pencil and take it out of the layout while editing, so it
		// reappears only once editing ends.
		editIconButton.visibleProperty().bind(speakerNameLabel.editableProperty().not());
		editIconButton.managedProperty().bind(speakerNameLabel.editableProperty().not());
		editIconButton.setOnAction(event -> speakerNameLabel.setEditable(true));

		getRootLayout().add(nameLabel).add(new HBox(speakerNameLabel, editIconButton));
	}

	private void registerListeners()
	{
		if(selectedPlane != null) {
			selectedPlane.addEntityChangedListener(entityPropertyListener);
		}
	}

	private void unregisterListeners()
	{
		if(selectedPlane != null) {
			selectedPlane.removeEntityChangedListener(entityPropertyListener);
		}
	}

}
