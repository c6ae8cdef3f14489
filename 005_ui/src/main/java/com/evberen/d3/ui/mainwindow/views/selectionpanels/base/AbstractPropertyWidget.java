/*
 * Builds the property panel for a selected entity. If the entity is a NamedEntity, it adds a name
 * row with an editable label and a pencil button; confirming an edit sends a rename through the
 * command service. If the entity is a MutableEntity, a listener updates the label whenever the
 * entity reports a "name" change. The base class calls initControls before registerListeners, so
 * the label exists before that listener can fire.
 */
package com.evberen.d3.ui.mainwindow.views.selectionpanels.base;

import com.evberen.d3.model.base.AbstractEntity;
import com.evberen.d3.model.base.MutableEntity;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.project.soundsystem.base.NamedEntity;
import com.evberen.d3.ui.base.components.EditableLabel;
import com.evberen.d3.ui.base.services.CommandUIService;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import javax.inject.Inject;

import org.controlsfx.glyphfont.FontAwesome;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractPropertyWidget<T extends AbstractEntity> extends AbstractSelectionWidget<T> {

	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractPropertyWidget.class);

	@Inject
	private CommandUIService commandService;
	private EditableLabel speakerNameLabel;

	/**
	 * Ignores every property except "name" and writes into the label that initControls creates.
	 */
	private PropertyChangedListener entityNameListener = args -> {
		if (args.getPropertyName().equals("name")) {
			speakerNameLabel.setText(args.getNewValue().toString());
		}
	};
	
	/**
	 * Varargs convenience constructor that delegates with the default display style.
	 */
	public AbstractPropertyWidget(Class<T>... selectedClasses) {
		this(selectedClasses, WidgetDisplayStyle.DEFAULT);
	}

	public AbstractPropertyWidget(Class<T>[] selectedClasses, WidgetDisplayStyle... displayStyle) {
		super(selectedClasses, displayStyle);
		getStyleClass().add("property-widget");
	}

	@Override
	protected void initControls() {

		// A fresh root layout is installed on every selection, and setRootLayout also makes it the
		// widget's content.
		setRootLayout(layoutFactory.createPropertyWidgetLayout());

		if (getSelectedEntity() instanceof NamedEntity) {
			NamedEntity namedEntity = (NamedEntity) getSelectedEntity();

			Label nameLabel = controlsFactory.createPropertyLabel("Name");
			speakerNameLabel = new EditableLabel("");
			speakerNameLabel.setAlignment(Pos.CENTER_LEFT);
			speakerNameLabel.setMinHeight(Double.NEGATIVE_INFINITY);
			speakerNameLabel.setMaxHeight(Double.MAX_VALUE);
			speakerNameLabel.getStyleClass().add("editable-label");
			// On action the typed text becomes a rename request, and the label leaves edit mode,
			// which brings the pencil button back through the bindings below.
			speakerNameLabel.setOnAction(event -> {
				commandService.rename(namedEntity, speakerNameLabel.getText());
				speakerNameLabel.setEditable(false);
			});
			speakerNameLabel.setText(namedEntity.getName());

			Button editIconButton = controlsFactory.createIconButton(FontAwesome.Glyph.PENCIL);
			// Binding both visible and managed hides the button and removes its space from the row
			// while the label is in edit mode.
			editIconButton.visibleProperty().bind(speakerNameLabel.editableProperty().not());
			editIconButton.managedProperty().bind(speakerNameLabel.editableProperty().not());
			editIconButton.setOnAction(event -> {
				speakerNameLabel.setEditable(true);
			});

			getRootLayout().add(nameLabel).add(new HBox(speakerNameLabel, editIconButton));
		}
	}

	@Override
	protected void registerListeners() {

		// This check is on MutableEntity, separate from the NamedEntity check in initControls.
		if (getSelectedEntity() instanceof MutableEntity) {
			MutableEntity entity = (MutableEntity) getSelectedEntity();
			entity.addEntityChangedListener(entityNameListener);
		}
	}

	@Override
	protected void unregisterListeners() {

		// Must run while the entity is still set; the base clearSelection calls this before
		// nulling the field.
		if (getSelectedEntity() instanceof MutableEntity) {
			MutableEntity entity = (MutableEntity) getSelectedEntity();
			entity.removeEntityChangedListener(entityNameListener);
		}
	}
}
