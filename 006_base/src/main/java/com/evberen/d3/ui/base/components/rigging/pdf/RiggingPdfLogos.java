package com.evberen.d3.ui.base.components.rigging.pdf;

import com.evberen.d3.ui.base.components.rigging.Renderer2D;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The PNG logos used on the export ({@code d3-logo.png} and {@code martin-audio-landscape.png}),
 * loaded once, relative to this class, when the instance is created.
 *
 * <p>Drawn through a {@link Renderer2D}. A missing or unreadable logo is logged and then
 * simply not drawn.</p>
 *
 * <p>Each draw method takes its own box so the caller decides the logo's size.</p>
 */
public class RiggingPdfLogos {

    private static final Logger LOGGER = LoggerFactory.getLogger(RiggingPdfLogos.class);

    private static final String D3_LOGO = "d3-logo.png";
    private static final String MARTIN_AUDIO_LOGO = "martin-audio-landscape.png";

    private final byte[] d3Logo;
    private final byte[] evbeRenLogo;

    public RiggingPdfLogos() {
        // Both logos are read once here; each one that fails is left null and skipped at draw
        // time.
        d3Logo = load(D3_LOGO);
        evbeRenLogo = load(MARTIN_AUDIO_LOGO);
    }

    /** Draw the d3 logo into the box at (x, y) sized w×h. A silent no-op if the logo is absent. */
    public void drawD3Logo(Renderer2D r, double x, double y, double w, double h) {
        draw(r, d3Logo, D3_LOGO, x, y, w, h);
    }

    /** Draw the Martin Audio logo into the box at (x, y) sized w×h. A silent no-op if the logo is absent. */
    public void drawEvbeRenLogo(Renderer2D r, double x, double y, double w, double h) {
        draw(r, evbeRenLogo, MARTIN_AUDIO_LOGO, x, y, w, h);
    }

    private void draw(Renderer2D r, byte[] png, String name, double x, double y, double w, double h) {
        if (png == null) {
            return;
        }
        try {
            r.image(png, x, y, w, h);
        } catch (RuntimeException e) {
            LOGGER.debug("Could not draw {}: {}", name, e.getMessage());
        }
    }

    private static byte[] load(String fileName) {
        // The name has no leading slash, so it resolves in this class's package.
        try (InputStream in = RiggingPdfLogos.class.getResourceAsStream(fileName)) {
            if (in == null) {
                LOGGER.debug("Logo resource not found: {}", fileName);
                return null;
            }
            return in.readAllBytes();
        } catch (IOException e) {
            LOGGER.debug("Could not read logo {}: {}", fileName, e.getMessage());
            return null;
        }
    }

}
