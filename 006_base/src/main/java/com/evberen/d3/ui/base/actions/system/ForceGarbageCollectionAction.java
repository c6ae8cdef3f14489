/*
 * Asks the JVM to run garbage collection when the action fires, and shows a black trash icon for
 * it.
 */
package com.evberen.d3.ui.base.actions.system;

import com.evberen.d3.ui.base.actions.base.AbstractD3Action;

import javafx.scene.paint.Color;

import org.controlsfx.glyphfont.FontAwesome;

public class ForceGarbageCollectionAction extends AbstractD3Action {

    public ForceGarbageCollectionAction() {
        super("forcegarbagecollectionaction");
        setFontAwesomeIcon(FontAwesome.Glyph.TRASH, Color.BLACK);
    }

    @Override
    public void configure() {
        super.configure();
    }

    @Override
    public void performAction() {
        // This is only a request, and the JVM may delay it or ignore it.
        System.gc();
    }
}
