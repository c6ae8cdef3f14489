package com.evberen.d3.ui.base.components.rigging;

import javafx.geometry.HPos;
import javafx.scene.paint.Color;

/**
 * Minimal 2D drawing surface used by the lifting-drawing renderers.
 *
 * <p>Drawings are authored in <b>millimetres</b> with a <b>Y-down</b>
 * origin, so every backend shares the same coordinate space and a drawing
 * only exists once.
 */
public interface Renderer2D {

    /**
     * Surface width in millimetres, the same unit as every coordinate.
     */
    double width();
    double height();

    void line(double x1, double y1, double x2, double y2);

    /** Square-corner rectangle. */
    void rect(double x, double y, double w, double h, boolean fill);

    /** Rectangle with rounded corners. */
    void roundRect(double x, double y, double w, double h, double arc, boolean fill);

    void circle(double cx, double cy, double r, boolean fill);

    /** Angle arc: start at {@code startDeg}, sweep {@code extentDeg}, Y-down. */
    void arc(double cx, double cy, double r, double startDeg, double extentDeg);

    /** Text with the given horizontal anchor. */
    void text(String s, double x, double y, HPos anchor);

    /** Text rotated by {@code angleDeg} around its anchor point. */
    void rotatedText(String s, double x, double y, double angleDeg, HPos anchor);

    /**
     * The PDF backend passes widthPx straight through as a line width, so under its mm transform
     * it is read as millimetres.
     */
    void setStroke(Color colour, double widthPx);

    void setFill(Color colour);

    /** Dash pattern; empty/null clears it. */
    void setDash(double... pattern);

    /**
     * Selects the text face: {@code monospaced} picks the mono family, else
     * the proportional one; {@code bold} selects the bold weight.
     */
    void setFont(double sizePx, boolean bold, boolean monospaced);

    /** Measured width of {@code s} in the current font (no drawing). */
    double textWidth(String s);

    /** Height of the current font in drawing units. */
    double fontHeight();

    /**
     * Backends may ignore this; the PDF renderer does.
     */
    void setAlpha(double alpha);

    /**
     * Raster overlay: a PNG placed with its top-left corner at {@code (x, y)},
     * {@code w × h} in size. Default no-op.
     */
    default void image(byte[] png, double x, double y, double w, double h) {
    }
}
