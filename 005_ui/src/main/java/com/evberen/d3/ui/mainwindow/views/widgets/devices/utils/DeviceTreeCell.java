/*
 * Draws each entity of the device tree as a label with a type icon, and lets speaker setups be
 * renamed in place. A converter shows and edits the names of named entities. updateItem clears
 * what a reused cell still carries, then sets text, icon, context menu and disabled styling by the
 * entity's type.
 */
package com.evberen.d3.ui.mainwindow.views.widgets.devices.utils;

import com.evberen.common.javafx.utils.CssFxUtils;
import com.evberen.d3.model.base.AbstractEntity;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.base.NamedEntity;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractSpeaker;
import com.evberen.d3.model.project.soundsystem.mechanics.base.AbstractMechanicalPart;
import com.evberen.d3.ui.base.actions.base.ActionsRegistry;
import com.evberen.d3.ui.base.services.speakersetup.utils.SpeakerUIServiceFactory;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.cell.TextFieldTreeCell;
import javafx.util.StringConverter;

import javax.inject.Inject;

import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.Glyph;

public class DeviceTreeCell extends TextFieldTreeCell<AbstractEntity> {

	private ContextMenu								contextMenu;
	@Inject
	private SpeakerUIServiceFactory					speakerServiceFactory;



	@Inject
	public DeviceTreeCell(ActionsRegistry actionsRegistry) {
		super();
		setConverter(new StringConverter<AbstractEntity>() {
			@Override
			public String toString(AbstractEntity object) {
				if (object instanceof NamedEntity) {
					return ((NamedEntity) object).getName();
				} else {
					return object.toString();
				}
			}

			@Override
			public AbstractEntity fromString(String string) {
				if (getItem() instanceof NamedEntity) {
					NamedEntity namedEntity = (NamedEntity) getItem();
					namedEntity.setName(string);
				}
				return getItem();
			}
		});
	}


	@Override
	public void updateItem(AbstractEntity entityItem, boolean empty) {
		super.updateItem(entityItem, empty);
		// Cells are reused for other items, so the graphic, text, editability, menu and disabled
		// class left from an earlier item are cleared before the new item is drawn; after this
		// only NamedEntity items get their text back.
		resetCellState();
		if (!empty) {
			if (entityItem instanceof NamedEntity) {
				NamedEntity ne = (NamedEntity) entityItem;
				setText(ne.getName());
			}
			if (entityItem instanceof SpeakerSetup) {
				SpeakerSetup setup = (SpeakerSetup) entityItem;
				setGraphic(new Glyph("FontAwesome", FontAwesome.Glyph.BARS));
				// Only speaker setups can be edited, and their context menu callback starts that
				// edit.
				setEditable(true);
				contextMenu = speakerServiceFactory.createDeviceContextMenu(setup, ae -> {
					startEdit();
				});
				setContextMenu(contextMenu);
				CssFxUtils.switchClasses(this, setup.isDisabled(), "disabled-speaker-cell", "");
			} else if (entityItem instanceof AbstractMechanicalPart) {
				AbstractMechanicalPart frame = (AbstractMechanicalPart) entityItem;
				if (frame.isExternal())
					setGraphic(new Glyph("FontAwesome", FontAwesome.Glyph.UPLOAD));
				else
					setGraphic(new Glyph("FontAwesome", FontAwesome.Glyph.COMPRESS));
			} else if (entityItem instanceof AbstractSpeaker) {
				// Speakers take the disabled flag from their owning setup, held on the
				// DeviceTreeItem, not from the speaker itself, so this cell's tree item must be a
				// DeviceTreeItem.
				DeviceTreeItem treeItem = (DeviceTreeItem) getTreeItem();
				setGraphic(new Glyph("FontAwesome", FontAwesome.Glyph.VOLUME_UP));
				CssFxUtils.switchClasses(this, treeItem.getSetup().isDisabled(), "disabled-speaker-cell", "");
			}
		}

	}


	private void resetCellState() {
		setGraphic(null);
        setText("");
		setEditable(false);
		setContextMenu(null);
		getStyleClass().remove("disabled-speaker-cell");
	}


}
