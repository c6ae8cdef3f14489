package com.evberen.d3.ui.base.components.rigging;

import java.io.IOException;
import java.io.UncheckedIOException;

import javafx.geometry.HPos;
import javafx.scene.paint.Color;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.util.Matrix;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link Renderer2D} backed by a PDFBox {@link PDPageContentStream}.
 *
 * <p>Drawings are authored in <em>millimetres</em> with a Y-down origin.
 * PDF works in <em>points</em> with a Y-up origin, so the constructor
 * installs a single scaling-and-flipping matrix on the content stream and
 * every drawing call (fills, strokes, text) then works in millimetres.
 *
 * <p>Text is made WinAnsi-safe: characters the current font cannot encode
 * are substituted. Fonts are the built-in Helvetica/Courier, so nothing
 * needs embedding or subsetting.
 */
public class PdfRenderer2D implements Renderer2D {

    private static final Logger LOGGER = LoggerFactory.getLogger(PdfRenderer2D.class);
    /**
     * 72 points per inch divided by 25.4 mm per inch; 10 mm is about 28.35 pt.
     */
    private static final double PT_PER_MM = 2.834645669291339;

    /** A PDFBox content-stream operation that may fail on I/O. */
    @FunctionalInterface
    private interface ContentStreamOp {
        void run() throws IOException;
    }

    private final PDPageContentStream cs;
    private final PDDocument document;
    private final double widthMm;
    private final double heightMm;

    private PDFont font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
    private final java.util.Map<PDFont, java.util.Map<Character, Boolean>>
            encodableByFont = new java.util.HashMap<>();
    private double fontSize = 10.0;
    private Color fillColour = Color.BLACK;

    public PdfRenderer2D(PDPageContentStream cs, double widthMm, double heightMm) {
        this(cs, null, widthMm, heightMm);
    }

    public PdfRenderer2D(PDPageContentStream cs, PDDocument document,
                         double widthMm, double heightMm) {
        this.cs = cs;
        this.document = document;
        this.widthMm = widthMm;
        this.heightMm = heightMm;
        // mm with a top-left origin → points with a bottom-left origin
        try {
            // Scales by PT_PER_MM, flips Y and shifts up by the page height, so drawing y = 0
            // lands on the top edge and y = heightMm on the bottom. This must be the first
            // operation on the stream, since every later coordinate is taken as millimetres.
            cs.transform(new Matrix((float) PT_PER_MM, 0f, 0f, -(float) PT_PER_MM,
                    0f, (float) (heightMm * PT_PER_MM)));
        } catch (IOException e) {
            throw new UncheckedIOException("Could not set up the page transform", e);
        }
    }

    @Override public double width()  { return widthMm; }
    @Override public double height() { return heightMm; }

    @Override
    public void line(double x1, double y1, double x2, double y2) {
        run(() -> {
            cs.moveTo((float) x1, (float) y1);
            cs.lineTo((float) x2, (float) y2);
            cs.stroke();
        });
    }

    @Override
    public void rect(double x, double y, double w, double h, boolean fill) {
        run(() -> {
            cs.addRect((float) x, (float) y, (float) w, (float) h);
            if (fill) cs.fill(); else cs.stroke();
        });
    }

    @Override
    public void roundRect(double x, double y, double w, double h, double arc, boolean fill) {
        rect(x, y, w, h, fill); // PDF content streams have no round-rect primitive
    }

    @Override
    public void circle(double cx, double cy, double r, boolean fill) {
        // 0.5523·r is the control-point distance for a quarter-circle cubic; with r = 10 mm the
        // handles sit 5.52 mm from each axis point.
        double k = 0.5522847498307933 * r; // Bézier approximation of a circle
        run(() -> {
            cs.moveTo((float) (cx - r), (float) cy);
            cs.curveTo((float) (cx - r), (float) (cy + k),
                    (float) (cx - k), (float) (cy + r), (float) cx, (float) (cy + r));
            cs.curveTo((float) (cx + k), (float) (cy + r),
                    (float) (cx + r), (float) (cy + k), (float) (cx + r), (float) cy);
            cs.curveTo((float) (cx + r), (float) (cy - k),
                    (float) (cx + k), (float) (cy - r), (float) cx, (float) (cy - r));
            cs.curveTo((float) (cx - k), (float) (cy - r),
                    (float) (cx - r), (float) (cy - k), (float) (cx - r), (float) cy);
            cs.closePath();
            if (fill) cs.fill(); else cs.stroke();
        });
    }

    @Override
    public void arc(double cx, double cy, double r, double startDeg, double extentDeg) {
        // Sweeps below a hundredth of a degree draw nothing at all.
        if (Math.abs(extentDeg) < 0.01) return;
        // Polyline approximation, one segment per degree. In the Y-down
        // drawing space positive angles sweep counter-clockwise on the page.
        int steps = Math.max(2, (int) Math.ceil(Math.abs(extentDeg)));
        run(() -> {
            for (int i = 0; i <= steps; i++) {
                double a = Math.toRadians(startDeg + extentDeg * i / steps);
                float px = (float) (cx + r * Math.cos(a));
                // Subtracting the sine is what turns positive angles counter-clockwise on the page
                // despite the Y-down space.
                float py = (float) (cy - r * Math.sin(a));
                if (i == 0) cs.moveTo(px, py); else cs.lineTo(px, py);
            }
            cs.stroke();
        });
    }

    @Override
    public void text(String s, double x, double y, HPos align) {
        rotatedText(s, x, y, 0, align);
    }

    @Override
    public void rotatedText(String s, double x, double y, double angleDeg, HPos align) {
        if (s == null || s.isEmpty()) return;
        String safe = toWinAnsi(s);
        double dx = alignOffset(safe, align);
        run(() -> {
            // Rotation matrix with the Y axis flipped back, so glyphs stay
            // upright in the Y-down page space.
            cs.beginText();
            // The user-space scale already multiplies by PT_PER_MM, so the point size is divided
            // back to keep the glyphs at fontSize points on the page.
            cs.setFont(font, (float) (fontSize / PT_PER_MM));
            double rad = Math.toRadians(-angleDeg);
            double cos = Math.cos(rad);
            double sin = Math.sin(rad);
            // The text matrix replaces the page's Y flip for glyphs: with angle 0 it is (1, 0, 0,
            // -1, x, y), which undoes the flip so text is not mirrored. Negating the angle makes a
            // positive angleDeg turn counter-clockwise on the page.
            cs.setTextMatrix(new Matrix((float) cos, (float) sin,
                    (float) sin, (float) -cos, (float) x, (float) y));
            // dx is measured on the substituted string, so the alignment offset matches the glyphs
            // that are actually shown.
            if (dx != 0) cs.newLineAtOffset((float) dx, 0f);
            cs.showText(safe);
            cs.endText();
        });
    }

    @Override
    public double fontHeight() {
        return fontSize / PT_PER_MM;
    }

    @Override
    public void setStroke(Color colour, double widthPx) {
        run(() -> {
            cs.setStrokingColor((float) colour.getRed(),
                    (float) colour.getGreen(), (float) colour.getBlue());
            cs.setLineWidth((float) widthPx);
        });
    }

    @Override
    public void setFill(Color colour) {
        this.fillColour = colour;
        run(() -> cs.setNonStrokingColor((float) colour.getRed(),
                (float) colour.getGreen(), (float) colour.getBlue()));
    }

    @Override
    public void setDash(double... pattern) {
        run(() -> {
            if (pattern == null || pattern.length == 0) {
                cs.setLineDashPattern(new float[0], 0f);
                return;
            }
            float[] p = new float[pattern.length];
            for (int i = 0; i < p.length; i++) p[i] = (float) pattern[i];
            cs.setLineDashPattern(p, 0f);
        });
    }

    @Override
    public void setFont(double sizePx, boolean bold, boolean monospaced) {
        // Built-in Standard-14 fonts: no embedding, no subsetting.
        Standard14Fonts.FontName name;
        if (monospaced) {
            name = bold ? Standard14Fonts.FontName.COURIER_BOLD
                    : Standard14Fonts.FontName.COURIER;
        } else {
            name = bold ? Standard14Fonts.FontName.HELVETICA_BOLD
                    : Standard14Fonts.FontName.HELVETICA;
        }
        this.font = new PDType1Font(name);
        this.fontSize = sizePx;
    }

    @Override
    public double textWidth(String s) {
        if (s == null || s.isEmpty()) return 0;
        try {
            // Standard-14 widths are in thousandths of an em. For example, 500 units at 10 pt
            // gives 5 pt, which is about 1.76 mm.
            return font.getStringWidth(toWinAnsi(s)) / 1000.0 * fontSize / PT_PER_MM;
        } catch (IOException e) {
            // A failed measurement returns 0, so the text is then placed as though it were
            // left-aligned.
            LOGGER.debug("Could not measure '{}': {}", s, e.getMessage());
            return 0;
        }
    }

    @Override
    public void setAlpha(double alpha) {
        // Translucency is not supported in the PDF output; ignored.
    }

    @Override
    public void image(byte[] png, double x, double y, double w, double h) {
        // Uses the document passed to the constructor. With the three-argument constructor
        // that is null, so the image is skipped; any IOException here is only logged.
        if (document == null) {
            LOGGER.debug("Could not draw image: no document");
            return;
        }
        try {
            PDImageXObject image = PDImageXObject.createFromByteArray(document, png, "logo");
            // Unit square, y-flipped and scaled to the mm rectangle in the
            // Y-down drawing space; save/restore keeps the page transform
            // untouched.
            cs.saveGraphicsState();
            // Moves the origin to the rectangle's bottom edge. The negative height in the image
            // matrix then raises the image back up to y, which keeps the PNG upright under the
            // page flip.
            cs.transform(new Matrix(1, 0, 0, 1, (float) x, (float) (y + h)));
            cs.drawImage(image, new Matrix((float) w, 0, 0, (float) -h, 0, 0));
            cs.restoreGraphicsState();
        } catch (IOException e) {
            LOGGER.debug("Could not draw image: {}", e.getMessage());
        }
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    private double alignOffset(String s, HPos align) {
        if (align == HPos.LEFT) return 0;
        double w = textWidth(s);
        return align == HPos.CENTER ? -w / 2.0 : -w;
    }

    /**
     * Makes text WinAnsi-safe for the current font: control characters become
     * spaces, characters the font cannot encode are substituted.
     */
    private String toWinAnsi(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            // Control characters, such as tab and newline, cannot be shown by showText, so each
            // becomes a single space.
            if (c < 0x20) {
                out.append(' ');
            } else if (canEncode(c)) {
                out.append(c);
            } else {
                out.append(substitute(c));
            }
        }
        return out.toString();
    }

    /**
     * Whether the current font can encode a character, probed once per font
     * and character — showText of an unencodable character throws mid-drawing.
     */
    private boolean canEncode(char c) {
        // The cache is keyed by font instance. Each setFont creates a new PDType1Font, so every
        // call adds a fresh cache entry, and earlier probes are not reused.
        java.util.Map<Character, Boolean> cache =
                encodableByFont.computeIfAbsent(font, f -> new java.util.HashMap<>());
        Boolean known = cache.get(c);
        if (known != null) return known;
        boolean encodable;
        try {
            // Measuring one character is used as the encodability probe. Either exception type
            // marks the character as unencodable instead of letting showText fail partway through
            // a text object.
            font.getStringWidth(String.valueOf(c));
            encodable = true;
        } catch (IOException | IllegalArgumentException e) {
            encodable = false;
        }
        cache.put(c, encodable);
        return encodable;
    }

    private static char substitute(char c) {
        return switch (c) {
            case '\u2013', '\u2014', '\u2212' -> '-'; // en-dash, em-dash, minus
            case '\u00b7', '\u2022'           -> '.'; // middle dot, bullet
            case '\u2019', '\u2018'           -> '\'';
            case '\u201d', '\u201c'           -> '"';
            // Anything with no listed look-alike becomes '?', so the output string always has the
            // same length as the input.
            default                           -> '?';
        };
    }

    private void run(ContentStreamOp op) {
        try {
            op.run();
        } catch (IOException e) {
            // Wrapped as unchecked because the Renderer2D methods declare no checked exceptions.
            // One failed operation aborts the whole render.
            throw new UncheckedIOException("PDF drawing failed", e);
        }
    }
}
