package com.evberen.d3.ui.base.components.dialogs.spl.mics.tree;

import javafx.scene.control.Button;
import javafx.scene.paint.Color;

import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.Glyph;

/**
 * A button to delete a microphone from the tree view.
 *
 */
public class MicrophoneDeleteButton extends Button {

    public MicrophoneDeleteButton() {
        // This is a FontAwesome times-circle glyph coloured red.
        Glyph icon = new Glyph("FontAwesome", FontAwesome.Glyph.TIMES_CIRCLE);
        icon.setColor(Color.RED);
        this.setGraphic(icon);
    }
}
