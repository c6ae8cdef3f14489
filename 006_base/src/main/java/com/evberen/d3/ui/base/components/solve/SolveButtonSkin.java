package com.evberen.d3.ui.base.components.solve;

import javafx.animation.Animation;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.scene.control.Button;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polygon;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Transform;
import javafx.util.Duration;

/**
 * Visual skin / state manager for the SOLVE button.
 *
 * <p>Manages mutually-exclusive visual states:
 * <ul>
 *   <li><b>dirty</b> — {@code dirty} style class, dark spinner icon</li>
 *   <li><b>fresh</b> — {@code fresh} style class, white spinner icon</li>
 *   <li><b>computing</b> — inline blue background style, animated white spinner, button disabled</li>
 * </ul>
 *
 * <p>The spinner icon is a small triangle whose stroke colour changes with the state.
 */
public final class SolveButtonSkin {

    private static final String CSS_DIRTY  = "dirty";
    private static final String CSS_FRESH  = "fresh";
    private static final String STYLE_COMPUTING =
            "-fx-background-color: #00a2e8; -fx-text-fill: white; -fx-font-weight: bold;";

    // Spinner icon colour
    private static final Color SPINNER_DARK  = Color.rgb(51, 51, 51);   // #333333
    private static final double SPINNER_CIRCUMRADIUS = 5.5;

    private SolveButtonSkin() {}

    /**
     * Creates the small triangle spinner icon (Polygon shape for animation).
     */
    public static Polygon createSpinnerIcon() {
        double r = SPINNER_CIRCUMRADIUS;
        // Height offset of an equilateral triangle's other vertices for circumradius r; the
        // vertices sit 120 degrees apart around the origin, the rotation pivot.
        double h = r * Math.sqrt(3) / 2;
        Polygon icon = new Polygon(
                r, 0,
                -r / 2, h,
                -r / 2, -h);
        icon.setFill(Color.TRANSPARENT);
        icon.setStroke(SPINNER_DARK);
        icon.setStrokeWidth(1.5);
        return icon;
    }

    /**
     * Creates a looping animation that rotates the spinner 0→360° over 1 second.
     *
     * <p>The returned {@link Animation} should be stopped when returning to a non-computing state.
     */
    public static Animation createSpinnerAnim(Polygon icon) {
        // Pivot at (0,0) is the triangle's centre, so the icon spins in place.
        Rotate rot = new Rotate(0, 0, 0);
        icon.getTransforms().add(rot);

        Timeline anim = new Timeline(
                new KeyFrame(Duration.ZERO, new KeyValue(rot.angleProperty(), 0, Interpolator.LINEAR)),
                new KeyFrame(Duration.seconds(1), new KeyValue(rot.angleProperty(), 360, Interpolator.LINEAR)));
        anim.setCycleCount(Animation.INDEFINITE);
        return anim;
    }

    // ── State transitions ───────────────────────────────────────────────────

    /**
     * Puts the button into the <b>dirty</b> (dark icon) state.
     * Any running spinner animation is stopped.
     */
    public static void applyDirty(Button btn, Polygon spinner, Animation anim) {
        // Stopping resets the angle to 0 so the icon does not freeze at a random rotation.
        stopSpinner(spinner, anim);
        spinner.setStroke(SPINNER_DARK);
        btn.setGraphic(spinner);
        // Clears the inline computing style, which otherwise would override the style classes.
        btn.setStyle("");
        btn.getStyleClass().remove(CSS_FRESH);
        ensureClass(btn, CSS_DIRTY);
        btn.setDisable(false);
    }

    /**
     * Puts the button into the <b>fresh</b> (white icon) state.
     * Any running spinner animation is stopped.
     */
    public static void applyClean(Button btn, Polygon spinner, Animation anim) {
        stopSpinner(spinner, anim);
        spinner.setStroke(Color.WHITE);
        btn.setGraphic(spinner);
        btn.setStyle("");
        btn.getStyleClass().remove(CSS_DIRTY);
        ensureClass(btn, CSS_FRESH);
        btn.setDisable(false);
    }

    /**
     * Puts the button into the <b>computing</b> (blue, animated) state.
     * The spinner animation is started.
     */
    public static void applyComputing(Button btn, Polygon spinner, Animation anim) {
        // The animation is not stopped or reset here, so entering computing while already
        // computing continues from the current angle.
        spinner.setStroke(Color.WHITE);
        btn.setGraphic(spinner);
        btn.setStyle(STYLE_COMPUTING);
        // Both classes are removed so neither CSS state competes with the inline computing style.
        btn.getStyleClass().remove(CSS_DIRTY);
        btn.getStyleClass().remove(CSS_FRESH);
        btn.setDisable(true);
        anim.play();
    }

    /**
     * Disables the button with the dirty (dark icon) appearance.
     * Any running spinner animation is stopped.
     */
    public static void applyDisabled(Button btn, Polygon spinner, Animation anim) {
        // Same look as dirty, but the button is disabled.
        stopSpinner(spinner, anim);
        spinner.setStroke(SPINNER_DARK);
        btn.setGraphic(spinner);
        btn.setStyle("");
        btn.getStyleClass().remove(CSS_FRESH);
        ensureClass(btn, CSS_DIRTY);
        btn.setDisable(true);
    }

    // ── Internal helpers ────────────────────────────────────────────────────

    /** Stops the spinner animation and resets its rotation transform. */
    public static void stopSpinner(Polygon spinner, Animation anim) {
        if (anim != null) {
            anim.stop();
        }
        // Every Rotate on the icon is reset, including the one added by createSpinnerAnim; with no
        // animation only the reset happens.
        for (Transform t : spinner.getTransforms()) {
            if (t instanceof Rotate) {
                ((Rotate) t).setAngle(0);
            }
        }
    }

    /** Adds a CSS class if not already present (avoids duplicates). */
    private static void ensureClass(Button btn, String cssClass) {
        // Style classes are a list, so adding without this check would create duplicates on
        // repeated transitions.
        if (!btn.getStyleClass().contains(cssClass)) {
            btn.getStyleClass().add(cssClass);
        }
    }
}
