/*
 * Shows a disabled toggle button whose graphic is a microphone glyph, switched between a plain and
 * a slashed microphone by setOn. Both glyphs get the constructor's colour once, when they are
 * created. setOn keeps the on property, the selected state and the shown glyph in step; setting
 * the on property alone does not change the icon.
 */
package com.evberen.d3.ui.base.components.dialogs.spl.mics.tree;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.ToggleButton;
import javafx.scene.paint.Color;

import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.Glyph;

/**
 * A ToggleButton showing a microphone with the custom color <i>colour</i>.
 *
 */
public class MicrophoneToggleButton extends ToggleButton {

    /** item color */
    private final ObjectProperty<Color> colour;
    /** on/off switch */
    private final BooleanProperty on;
    /** on and off icons */
    final  Glyph onIcon;
    final  Glyph offIcon;

    /**
     * Constructor.
     *
     * @param colour the item graphic color
     */
    public MicrophoneToggleButton(Color colour) {
        super();
        // the button only displays the icon
        setDisable(true);
        getStyleClass().addAll("toggle-button");
        this.colour = new SimpleObjectProperty<>();
        this.on = new SimpleBooleanProperty();

        onIcon = new Glyph("FontAwesome", FontAwesome.Glyph.MICROPHONE);
        offIcon = new Glyph("FontAwesome", FontAwesome.Glyph.MICROPHONE_SLASH);
        onIcon.setColor(colour);
        offIcon.setColor(colour);

        // The plain microphone is shown at first while the on property starts false; the first
        // setOn call brings them in line.
        setGraphic(onIcon);
    }

    /** Color property */
    public ObjectProperty<Color> ColourProperty() {
        return colour;
    }

    public Color getColour() {
        return colour.get();
    }

    public void setColour(Color colour) {
        this.colour.set(colour);
    }

    /** On property */
    public BooleanProperty OnProperty() {
        return on;
    }

    public boolean isOn() {
        return on.get();
    }

    public void setOn(boolean on) {
        this.on.set(on);
        // For example, setOn(false) clears the selection and swaps in the slashed microphone, and
        // setOn(true) brings the plain one back.
        this.setSelected(on);
        if (on) {
            this.setGraphic(onIcon);
        } else {
            this.setGraphic(offIcon);
        }
    }
}
