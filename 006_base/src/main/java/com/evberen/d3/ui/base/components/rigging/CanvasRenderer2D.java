/*
 * Carries out the Renderer2D drawing calls on a JavaFX Canvas by forwarding each to the canvas's
 * GraphicsContext. Stroke, line width, dashes, fill, alpha and font are context state: each setter
 * changes it for every later shape or text call until it is set again, so callers pick a style
 * before drawing. The font chosen through setFont is also kept here, so fontHeight and textWidth
 * measure with it. Text y values are baselines, fixed once in the constructor.
 */
package com.evberen.d3.ui.base.components.rigging;

import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.shape.ArcType;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

/**
 * Draws {@link RiggingDrawing}s onto a JavaFX {@link Canvas}.
 */
public class CanvasRenderer2D implements Renderer2D {

    private final Canvas canvas;
    private final GraphicsContext gc;
    /**
     * Starts as the context's own font and is replaced on each setFont call.
     */
    private Font currentFont;

    public CanvasRenderer2D(Canvas canvas) {
        this.canvas = canvas;
        this.gc = canvas.getGraphicsContext2D();
        this.currentFont = gc.getFont();
        // With baseline alignment, a text call's y is where the glyphs sit; ArrayElevationRenderer
        // adds fractions of fontHeight to y to centre badge numbers on their circles.
        gc.setTextBaseline(VPos.BASELINE);
    }

    /** Clears the whole canvas and fills the background. */
    public void clear(Color background) {
        // Alpha is reset first so the background is fully opaque even if an earlier setAlpha left
        // it lower.
        gc.setGlobalAlpha(1.0);
        gc.setFill(background);
        gc.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
    }

    @Override
    public double width() {
        return canvas.getWidth();
    }

    @Override
    public double height() {
        return canvas.getHeight();
    }

    @Override
    public void line(double x1, double y1, double x2, double y2) {
        gc.strokeLine(x1, y1, x2, y2);
    }

    @Override
    public void rect(double x, double y, double w, double h, boolean fill) {
        if (fill) {
            gc.fillRect(x, y, w, h);
        } else {
            gc.strokeRect(x, y, w, h);
        }
    }

    @Override
    public void roundRect(double x, double y, double w, double h, double arc, boolean fill) {
        if (fill) {
            gc.fillRoundRect(x, y, w, h, arc, arc);
        } else {
            gc.strokeRoundRect(x, y, w, h, arc, arc);
        }
    }

    @Override
    public void circle(double cx, double cy, double r, boolean fill) {
        // The oval calls take a bounding box, so a circle at cx 10 with r 3 becomes a box starting
        // at x 7 with width 6.
        double d = r * 2;
        if (fill) {
            gc.fillOval(cx - r, cy - r, d, d);
        } else {
            gc.strokeOval(cx - r, cy - r, d, d);
        }
    }

    @Override
    public void arc(double cx, double cy, double r, double startDeg, double extentDeg) {
        gc.strokeArc(cx - r, cy - r, r * 2, r * 2, startDeg, extentDeg, ArcType.OPEN);
    }

    @Override
    public void text(String s, double x, double y, HPos align) {
        gc.setTextAlign(toTextAlignment(align));
        gc.fillText(s, x, y);
    }

    @Override
    public void rotatedText(String s, double x, double y, double angleDeg, HPos align) {
        // The save and restore undo the translate and rotate, so later drawing is unaffected; text
        // turns about (x, y), and -90 makes it read upwards.
        gc.save();
        gc.translate(x, y);
        gc.rotate(angleDeg);
        gc.setTextAlign(toTextAlignment(align));
        gc.fillText(s, 0, 0);
        gc.restore();
    }

    @Override
    public double fontHeight() {
        // The current font's size, falling back to the context's font when none has been set.
        return currentFont == null ? gc.getFont().getSize() : currentFont.getSize();
    }

    @Override
    public void setStroke(Color colour, double widthPx) {
        gc.setStroke(colour);
        gc.setLineWidth(widthPx);
    }

    @Override
    public void setFill(Color colour) {
        gc.setFill(colour);
    }

    @Override
    public void setDash(double... pattern) {
        // A call with no arguments turns dashes off, which is how the drawing code returns to
        // solid lines.
        if (pattern == null || pattern.length == 0) {
            gc.setLineDashes((double[]) null);
        } else {
            gc.setLineDashes(pattern);
        }
    }

    @Override
    public void setFont(double sizePx, boolean bold, boolean monospaced) {
        String family = monospaced ? "Monospaced" : Font.getDefault().getFamily();
        currentFont = bold
                ? Font.font(family, FontWeight.BOLD, sizePx)
                : Font.font(family, sizePx);
        gc.setFont(currentFont);
    }

    @Override
    public double textWidth(String s) {
        if (s == null || s.isEmpty()) return 0;
        // A Text node with the current font is laid out only to read its width.
        Text measure = new Text(s);
        measure.setFont(currentFont);
        return measure.getLayoutBounds().getWidth();
    }

    @Override
    public void setAlpha(double alpha) {
        // Global alpha stays in force for all later fills and strokes, so callers set it back to
        // 1.0.
        gc.setGlobalAlpha(alpha);
    }

    private static TextAlignment toTextAlignment(HPos align) {
        return switch (align) {
            case CENTER -> TextAlignment.CENTER;
            case RIGHT -> TextAlignment.RIGHT;
            // HPos.LEFT, and any value not handled above, falls to left alignment.
            default -> TextAlignment.LEFT;
        };
    }
}
