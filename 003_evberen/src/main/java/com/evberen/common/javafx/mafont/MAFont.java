package com.evberen.common.javafx.mafont;

import java.io.InputStream;
import java.util.Arrays;

import org.controlsfx.glyphfont.GlyphFont;
import org.controlsfx.glyphfont.INamedCharacter;

/**
 * The program's own icon font, registered with ControlsFX as {@value #FONT_NAME}. Its glyphs are
 * used as {@code new Glyph("martinaudiofont", MAFont.Glyph.X)}.
 * The font file {@value #FONT_FILE} lies next to this class.
 */
public class MAFont extends GlyphFont {

	/** Family name the glyphs are created with. */
	public static final String FONT_NAME = "martinaudiofont";

	/** Font file, relative to this class. */
	public static final String FONT_FILE = "mafont.ttf";

	/**
	 * Default glyph size, in pixels.
	 */
	private static final int DEFAULT_ICON_SIZE = 16;

	/**
	 * The glyphs of the font: one private-use code point each.
	 */
	public enum Glyph implements INamedCharacter {
		/**
		 * These code points must match the glyphs in the font file; changing one changes the icon
		 * drawn.
		 */
		DISPLAY2_ADD('\ue001'),
		DUPLICATE_QUAD_FACE('\ue002'),
		FREQ_RESPONSE('\ue003'),
		LOUDSPEAKER('\ue004'),
		QUAD_FACE('\ue005'),
		SCREENSHOT_CLIPBOARD('\ue006'),
		SCREENSHOT_FILE('\ue007'),
		SKETCHUP_ADD('\ue008'),
		SPEAKER_ADD('\ue009'),
		SPEAKER_DUPLICATE('\ue00a'),
		SPEAKER_MUTE('\ue00b'),
		SPL_CONTEXT('\ue00c'),
		VENUE_CONTEXT('\ue00d');

		private final char ch;

		Glyph(char ch) {
			this.ch = ch;
		}

		@Override
		public char getChar() {
			return ch;
		}
	}

	/**
	 * Loads the font from {@value #FONT_FILE} and registers its glyph names.
	 *
	 * @throws IllegalStateException when the font file is missing
	 */
	public MAFont() {
		// The font stream is opened as a constructor argument because it has to exist before the
		// superclass constructor runs; a missing file fails here.
		super(FONT_NAME, DEFAULT_ICON_SIZE, openFont(), true);
		// Registered after the super call, so each enum name can be resolved to its glyph.
		registerAll(Arrays.asList(Glyph.values()));
	}

	private static InputStream openFont() {
		// The path is resolved relative to this class's package.
		InputStream in = MAFont.class.getResourceAsStream(FONT_FILE);
		if (in == null) {
			throw new IllegalStateException("Font file not found: " + FONT_FILE);
		}
		return in;
	}
}
