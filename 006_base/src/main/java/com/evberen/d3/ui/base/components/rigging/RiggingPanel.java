package com.evberen.d3.ui.base.components.rigging;

import com.evberen.common.config.UserConfig;
import com.evberen.common.utils.ShellUtils;
import com.evberen.common.utils.units.DistanceUnits;
import com.evberen.common.utils.units.UnitsUtils;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.SubArraySetupService;
import com.evberen.d3.core.services.rigging.RiggingPose;
import com.evberen.d3.core.services.rigging.RiggingPoseService;
import com.evberen.d3.core.services.rigging.RiggingSectionService;
import com.evberen.d3.core.services.rigging.SectionData;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.SubArraySetup;
import com.evberen.d3.model.project.soundsystem.deployment.Support;
import com.evberen.d3.model.project.soundsystem.sub.patterns.base.SubArrayPattern;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.model.services.ProjectModelService;
import com.evberen.d3.ui.base.components.InfoIcon;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.model.selection.Selectable;
import com.evberen.d3.ui.base.services.SelectionUIService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleUnaryOperator;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Screen;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The rigging panel: an on-screen drawing of the selected array with zoom and label-size controls.
 *
 * <p>It is <b>selection-aware</b>: it listens to the shared UI selection and draws the selected array when that
 * array can be drawn, otherwise it shows a message.
 *
 * <p>The drawing is rendered vectorially with {@link RiggingDrawing}: the canvas is given a width (the viewport's
 * base width multiplied by the zoom) and its height is taken from the drawing's own
 * {@link RiggingDrawing#preferredHeight(double) preferredHeight}. Ctrl/Cmd + scroll wheel changes the zoom; the
 * toolbar "A-"/"A+" buttons grow or shrink only the label font. When a new array is shown the drawing is first
 * sized to fit the viewport ({@link #fitToViewport()}).
 *
 * <p>The canvas size is kept under a per-edge and a total-pixel limit ({@link #MAX_CANVAS_EDGE},
 * {@link #MAX_CANVAS_PIXELS}) before anything is rendered, so a very tall drawing at a high zoom does not exceed
 * what the canvas can render.
 */
public class RiggingPanel extends VBox {

    private static final Logger LOGGER = LoggerFactory.getLogger(RiggingPanel.class);

    /** Narrowest the drawing may render, in px. */
    private static final double CANVAS_MIN_WIDTH = 520.0;

    /** Width reserved in the viewport for the vertical scrollbar. */
    private static final double VBAR_ALLOWANCE = 18.0;
    /** Small part of the viewport height kept free when fitting the drawing to the window. */
    private static final double FIT_MARGIN = 4.0;

    private static final double MIN_FONT_SCALE = 0.7;
    private static final double MAX_FONT_SCALE = 2.5;
    private static final double FONT_SCALE_STEP = 1.15;
    /** Zoom bounds; 1.0 is the fit-width baseline (the drawing fills the viewport width). */
    private static final double MIN_ZOOM = 0.1;
    private static final double MAX_ZOOM = 4.0;
    private static final double ZOOM_STEP = 1.1;

    /** Ceiling on total canvas pixels (width x height). */
    private static final long MAX_CANVAS_PIXELS = 48_000_000L;
    /** Ceiling on a single canvas edge in device px; divided by the primary screen's output scale in use. */
    private static final double MAX_CANVAS_EDGE = 8192.0;

    @Inject private ProjectModelService projectModelService;
    @Inject private RiggingSectionService sectionService;
    @Inject private RiggingPoseService poseService;
    @Inject private SubArraySetupService subArraySetupService;
    @Inject private UserConfig userConfig;
    @Inject private UIModel uiModel;
    @Inject private SelectionUIService selectionUIService;

    /** The array currently being drawn (from the shared selection), or null before {@link #init()}. */
    private SpeakerSetup shownSetup;
    /** Listener on the shared selection; removed in {@link #dispose()}. */
    private ChangeListener<Selectable> selectionListener;

    private final Canvas canvas = new Canvas();
    private final StackPane canvasHolder = new StackPane(canvas);
    private final Label emptyLabel = new Label();
    /** Shown when the project has no array to draw. */
    private static final String NO_ARRAYS = "No arrays in this project.";
    /** Shown when arrays exist but none is selected. */
    private static final String NONE_SELECTED = "Select an array to view its rigging.";

    private final ScrollPane scrollPane = new ScrollPane(canvasHolder);

    private final Button smallerFontButton = new Button("A-");
    private final Button largerFontButton = new Button("A+");

    /** The (i) icon explaining the Ctrl/Cmd+scroll zoom shortcut. */
    private final Label zoomTipIcon = InfoIcon.create(zoomTip());

    /** Wheel + Ctrl/Cmd => zoom. Stored so it can be removed in {@link #dispose()}. */
    private final EventHandler<ScrollEvent> scrollHandler = event -> onScroll(event);
    /** Recomputes the drawing when the shown array is rearranged. */
    private final PropertyChangedListener rearrangedListener = args -> {
        if (args.isChangedAny(new String[]{"rearranged"})) {
            // A rearranged array gets a fresh fit to the viewport, as if it were newly shown.
            fitDoneForShownSetup = false;
            refreshSection();
        }
    };

    private SectionData currentSection;

    /**
     * Sub-array poses + cabinet footprint, or {@code null}. When a sub-array is selected these replace
     * {@link #currentSection} and the drawing is a {@link SubArrayDrawing} rather than the geometric section.
     */
    private List<RiggingPose> subArrayPoses;
    private double[] subArrayFootprint;
    /** The selected sub-array's span, or {@code NaN} when it cannot be derived. */
    private double subArraySpan = Double.NaN;

    /** Manual zoom (Ctrl/Cmd+scroll) multiplying the fit-width base; 1.0 = fit width. */
    private double zoom = 1.0;
    /** Drawing-wide label font scale, stepped by the toolbar "A-"/"A+" buttons. */
    private double fontScale = 1.15;
    /** True once the fit-to-viewport zoom has been applied for the currently-shown array (reset on array change). */
    private boolean fitDoneForShownSetup;

    /** Builds the panel; the drawing is shown after {@link #init()}. */
    public RiggingPanel() {
        setSpacing(0);
        buildToolbar();
        buildCanvasArea();
    }

    /**
     * Wires the shared selection, the scroll-wheel (+ Ctrl/Cmd => zoom) handler and the toolbar buttons, and
     * draws the current array.
     */
    public void init() {
        selectionListener = (obs, old, sel) -> refreshArrays();
        uiModel.selectionProperty().addListener(selectionListener);
        // Redraw whenever the viewport width changes.
        scrollPane.widthProperty().addListener((obs, old, w) -> redraw());
        scrollPane.addEventFilter(ScrollEvent.SCROLL, scrollHandler);

        smallerFontButton.setOnAction(e -> setFontScale(fontScale / FONT_SCALE_STEP));
        largerFontButton.setOnAction(e -> setFontScale(fontScale * FONT_SCALE_STEP));

        refreshArrays();
    }

    /**
     * Re-reads the project AND the selection and re-renders the drawing. The shown array follows whatever
     * drawable array is selected, and the drawing clears when none is.
     */
    public void refreshArrays() {
        SpeakerSetup sel = selectedArray();
        // The comparison is by identity. Only a switch to a different array object re-fits the
        // drawing and moves the rearrange listener; reselecting the same array keeps the current
        // zoom.
        if (sel != shownSetup) {
            fitDoneForShownSetup = false;   // the viewport now shows another array — re-fit it
            listenForRearrange(shownSetup, sel);
        }
        // This is assigned after listenForRearrange because the old value is still needed to
        // remove the listener.
        shownSetup = sel;

        boolean hasArrays = sel != null;
        // The message is chosen even while it is hidden, so the label is ready when the selection
        // clears.
        emptyLabel.setText(drawableArrays().isEmpty() ? NO_ARRAYS : NONE_SELECTED);
        emptyLabel.setVisible(!hasArrays);
        canvas.setVisible(hasArrays);

        refreshSection();
    }

    /** Moves the rearrange listener from {@code from} to {@code to} (either may be null). */
    private void listenForRearrange(SpeakerSetup from, SpeakerSetup to) {
        if (from != null) {
            from.removeEntityChangedListener(rearrangedListener);
        }
        if (to != null) {
            to.addEntityChangedListener(rearrangedListener);
        }
    }

    /** The selected array, or {@code null} when nothing is selected or the selection isn't a drawable array. */
    private SpeakerSetup selectedArray() {
        SpeakerSetup sel = selectionUIService.getSelectedModelObject(SpeakerSetup.class);
        // A selected array that this panel cannot draw is treated as no selection.
        return (sel != null && drawableArrays().contains(sel)) ? sel : null;
    }

    /**
     * Recomputes the drawing for {@link #shownSetup}. A sub-array uses its poses
     * ({@link RiggingPoseService#computePoses}, drawn as a {@link SubArrayDrawing}); any other array uses the
     * geometric section. If the drawing cannot be computed the fields are left {@code null}, nothing is drawn,
     * and the failure is logged.
     */
    private void refreshSection() {
        // Everything is reset first so a drawing for the previous array can never be drawn under
        // the new one.
        currentSection = null;
        subArrayPoses = null;
        subArrayFootprint = null;
        subArraySpan = Double.NaN;
        SpeakerSetup sel = shownSetup;
        if (sel == null) {
            redraw();
            return;
        }
        try {
            if (sel instanceof SubArraySetup) {
                List<RiggingPose> poses = poseService.computePoses(sel);
                // Empty poses leave subArrayPoses null, so hasDrawing is false and only the
                // background is drawn.
                if (!poses.isEmpty()) {
                    subArrayPoses = poses;
                    subArrayFootprint = poseService.cabinetFootprint(sel);
                    subArraySpan = arraySpanOf(sel);
                }
            } else {
                currentSection = sectionService.computeSection(
                        sel, projectModelService.getVenueShell());
            }
        } catch (RuntimeException e) {
            LOGGER.warn("Could not compute the rigging drawing for '{}': {}", sel.getName(), e.getMessage());
            currentSection = null;
            subArrayPoses = null;
            subArrayFootprint = null;
            subArraySpan = Double.NaN;
        }
        redraw();
    }

    /** The sub-array span, or {@code NaN} if it cannot be derived; logged at debug. */
    private double arraySpanOf(SpeakerSetup setup) {
        try {
            return subArraySetupService.getArraySpan(setup);
        } catch (RuntimeException e) {
            LOGGER.debug("No array span for '{}': {}", setup.getName(), e.getMessage());
            return Double.NaN;
        }
    }

    /** True when something has been computed to draw (a geometric section or sub-array poses). */
    private boolean hasDrawing() {
        return currentSection != null || subArrayPoses != null;
    }

    /** The currently drawn section (null when there is none). */
    public SectionData getCurrentSection() {
        return currentSection;
    }

    /** The array currently being drawn (null when none is selected). */
    public SpeakerSetup getSelectedSetup() {
        return shownSetup;
    }

    /** Releases the selection, button, rearrange and scroll listeners and drops the computed drawing. */
    public void dispose() {
        if (selectionListener != null) {
            uiModel.selectionProperty().removeListener(selectionListener);
            selectionListener = null;
        }
        smallerFontButton.setOnAction(null);
        largerFontButton.setOnAction(null);
        // The rearrange listener is detached from the array still shown. After this, shownSetup
        // keeps its value but no longer receives events.
        listenForRearrange(shownSetup, null);
        scrollPane.removeEventFilter(ScrollEvent.SCROLL, scrollHandler);
        currentSection = null;
        subArrayPoses = null;
        subArrayFootprint = null;
        subArraySpan = Double.NaN;
    }

    /** Builds the toolbar: the label-size buttons and the zoom-shortcut hint at the right end. */
    private void buildToolbar() {
        smallerFontButton.setTooltip(new Tooltip(
                "Smaller labels on the drawing. Does not change the drawing's scale."));
        largerFontButton.setTooltip(new Tooltip(
                "Larger labels on the drawing. Does not change the drawing's scale."));

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox toolBar = new HBox(8, spacer, smallerFontButton, largerFontButton, zoomTipIcon);
        toolBar.setAlignment(Pos.CENTER_LEFT);
        toolBar.setPadding(new Insets(8, 10, 8, 10));
        getChildren().add(toolBar);
    }

    /** The zoom-shortcut hint, with the platform's modifier key (Cmd on macOS, Ctrl elsewhere). */
    private static String zoomTip() {
        return (ShellUtils.isMacOS() ? "⌘" : "Ctrl") + " + scroll wheel to zoom in and out";
    }

    /** Converts a JavaFX {@link Color} to a {@code #RRGGBB} CSS web-colour string. */
    private static String toWebColour(Color colour) {
        // Each channel is rounded from the 0 to 1 range onto 0 to 255. Opacity is dropped.
        return String.format("#%02X%02X%02X",
                (int) Math.round(colour.getRed() * 255),
                (int) Math.round(colour.getGreen() * 255),
                (int) Math.round(colour.getBlue() * 255));
    }

    /** The current zoom factor (1.0 = fit width). */
    public double getZoom() {
        return zoom;
    }

    /**
     * Sets the zoom and redraws, clamped to {@code [MIN_ZOOM, MAX_ZOOM]}. At zoom 1.0 the drawing fits the
     * viewport width; otherwise it pans. The scroll positions are preserved.
     *
     * @param factor the new zoom factor (1.0 = fit width)
     */
    public void setZoom(double factor) {
        double clamped = Math.min(MAX_ZOOM, Math.max(MIN_ZOOM, factor));
        // The early return stops a repeated value from triggering a redraw and a scroll restore.
        // performInitialFit relies on this to tell whether a redraw happened.
        if (clamped == zoom) {
            return;
        }
        zoom = clamped;
        double h = scrollPane.getHvalue();
        double v = scrollPane.getVvalue();
        // Fit-to-width holds only at exactly 1.0. At any other zoom the canvas keeps its own width
        // so that it can pan.
        scrollPane.setFitToWidth(zoom == 1.0);
        redraw();
        // The scroll values are restored after the pending layout pass. Restoring them straight
        // away would be undone when the scroll pane re-lays out the resized canvas.
        Platform.runLater(() -> {
            scrollPane.setHvalue(h);
            scrollPane.setVvalue(v);
        });
    }

    /** The current drawing-wide label font scale. */
    public double getFontScale() {
        return fontScale;
    }

    /**
     * Sets the label font scale and redraws, clamped to {@code [MIN_FONT_SCALE, MAX_FONT_SCALE]}. This grows
     * or shrinks only the labels (passed through {@link ElevationLayout}); the drawing's scale is unchanged.
     *
     * @param scale the new label font scale
     */
    public void setFontScale(double scale) {
        double clamped = Math.min(MAX_FONT_SCALE, Math.max(MIN_FONT_SCALE, scale));
        if (clamped == fontScale) {
            return;
        }
        fontScale = clamped;
        // Exact equality works here because the clamp assigns the bound constant itself.
        smallerFontButton.setDisable(fontScale == MIN_FONT_SCALE);
        largerFontButton.setDisable(fontScale == MAX_FONT_SCALE);
        redraw();
    }

    /**
     * Sets the zoom so the drawing's whole height fills the viewport. No-op when nothing is drawn or there is no
     * usable viewport.
     */
    public void fitToHeight() {
        double z = zoomToFitHeight();
        if (!Double.isNaN(z)) {
            setZoom(z);
        }
    }

    /**
     * Sets the zoom so the drawing's height fits the viewport, but never above zoom 1. No-op when nothing is
     * drawn or there is no usable viewport.
     */
    public void fitToViewport() {
        double z = zoomToFitHeight();
        if (!Double.isNaN(z)) {
            // The zoom is capped at 1 so that a short drawing is never enlarged past the fit-width
            // baseline on first show. It is only shrunk to fit the height.
            setZoom(Math.min(1.0, z));
        }
    }

    /**
     * The zoom that makes the current drawing's height fill the viewport (minus {@link #FIT_MARGIN}), derived
     * from two samples of {@link RiggingDrawing#preferredHeight(double)} assuming height is linear in width.
     * {@code NaN} when nothing is drawn, there is no usable viewport, or no positive fit exists.
     */
    private double zoomToFitHeight() {
        if (!hasDrawing()) {
            return Double.NaN;
        }
        double viewportHeight = viewportHeight() - FIT_MARGIN;
        double fitWidth = baseWidth();
        if (viewportHeight <= 0 || fitWidth <= 0) {
            return Double.NaN;
        }
        RiggingDrawing plan = buildDrawing();
        // Two samples 400 px apart are enough to recover the line. Their exact values don't matter
        // as long as the drawing's height really is linear in width.
        double h1 = plan.preferredHeight(400);
        double h2 = plan.preferredHeight(800);
        double slope = (h2 - h1) / 400;                       // px of height per px of width
        // A flat or shrinking height cannot be fitted by changing the width, and a zero slope
        // would divide by zero on the next line.
        if (slope <= 0) {
            return Double.NaN;
        }
        // Height is taken as linear in width, h(w) = intercept + slope * w, with the intercept h1
        // - slope * 400. Solving for h = viewportHeight gives the width. Example: h1 = 300 and h2
        // = 500 give slope 0.5 and intercept 100, so a 600 px viewport gives (600 - 100) / 0.5 =
        // 1000 px, and a base width of 800 gives zoom 1.25.
        double widthFit = (viewportHeight - (h1 - slope * 400)) / slope;   // the width whose height is viewportHeight
        // A non-positive width means the fixed part of the drawing is already taller than the
        // viewport, so no zoom fits it.
        if (widthFit <= 0) {
            return Double.NaN;
        }
        return widthFit / fitWidth;
    }

    /** Ctrl/Cmd + wheel zooms in or out by {@link #ZOOM_STEP}; other scrolls are left to the scroll pane. */
    private void onScroll(ScrollEvent event) {
        if (!event.isShortcutDown()) {
            return;
        }
        // Shortcut scrolls are consumed even when the delta is zero, so the scroll pane never pans
        // on a zoom gesture.
        event.consume();
        if (event.getDeltaY() == 0) {
            return;
        }
        setZoom(zoom * (event.getDeltaY() > 0 ? ZOOM_STEP : 1 / ZOOM_STEP));
    }

    /**
     * Applies the fit-to-viewport zoom once per shown array, when there is a drawing and a usable viewport.
     *
     * @return true when the zoom changed (the redraw has then already happened)
     */
    private boolean performInitialFit() {
        // The !(x <= 0) form also lets a NaN height pass as usable. The flag is set before fitting
        // because fitToViewport calls setZoom, which calls redraw again; setting it first stops
        // that redraw from re-entering the fit.
        if (!fitDoneForShownSetup && hasDrawing() && !(viewportHeight() <= 0)) {
            fitDoneForShownSetup = true;
            double before = zoom;
            fitToViewport();
            // A change in zoom means setZoom has already redrawn. If the zoom is unchanged,
            // setZoom returned early and the caller must still draw.
            return zoom != before;
        }
        return false;
    }

    /** The current viewport height, or 0 when the scroll pane has no bounds yet. */
    private double viewportHeight() {
        return scrollPane.getViewportBounds() != null ? scrollPane.getViewportBounds().getHeight() : 0;
    }

    /**
     * The largest canvas edge in CSS px: {@link #MAX_CANVAS_EDGE} divided by the primary screen's output scale
     * (at least 1), or the full edge when no screen is available.
     */
    private static double maxEdge() {
        double scale = 1.0;
        try {
            Screen s = Screen.getPrimary();
            if (s != null) {
                scale = Math.max(s.getOutputScaleX(), s.getOutputScaleY());
            }
        } catch (RuntimeException e) {
            // No screen (e.g. headless) — assume 1:1.
            LOGGER.debug("No screen available for the render scale; assuming 1:1");
        }
        // The scale is held at 1 or more so that an output scale below 1 never raises the edge
        // above MAX_CANVAS_EDGE. At 2x output, 8192 device px becomes 4096 CSS px.
        return MAX_CANVAS_EDGE / Math.max(1.0, scale);
    }

    /**
     * The widest width at or below {@code desired} (and {@code maxEdge}) whose canvas fits both limits: height
     * within {@code maxEdge} and total pixels within {@code maxPixels}. The width is shrunk in 5% steps, at most
     * 400 times and not below 1px; when no step fits, the last width (at least 1) is returned.
     *
     * @param desired   the requested canvas width in CSS px
     * @param heightAt  resolves a canvas width to its canvas height in CSS px
     * @param maxEdge   the largest allowed edge, in CSS px
     * @param maxPixels the largest allowed total pixel count (width x height)
     * @return the canvas width in CSS px
     */
    static double fitWithinLimits(double desired, DoubleUnaryOperator heightAt, double maxEdge, long maxPixels) {
        double w = Math.min(desired, maxEdge);
        // Each step keeps 95% of the previous width. After 400 steps the width is about 1e-9 of
        // the start, so the loop ends once w drops to 1 px long before the count runs out.
        // Example: 8192 then 7782.4 then 7393.3 and so on.
        for (int i = 0; i < 400 && w > 1.0; i++, w *= 0.95) {
            double h = heightAt.applyAsDouble(w);
            // Only the height is checked against maxEdge, because w was already clamped to maxEdge
            // before the loop.
            if (h <= maxEdge && w * h <= maxPixels) {
                return w;
            }
        }
        // When no step fits, the smallest width tried is used, even though it may still exceed the
        // limits.
        return Math.max(1.0, w);
    }

    /**
     * The fit-to-width base width for the current viewport — the zoom baseline. Falls back to the holder width
     * before the scroll pane has been laid out, and is never below {@link #CANVAS_MIN_WIDTH}.
     */
    private double baseWidth() {
        double w = scrollPane.getWidth() - VBAR_ALLOWANCE;
        // Before layout the scroll pane width is 0, and subtracting the scrollbar allowance makes
        // it negative.
        if (w <= 0) {
            w = canvasHolder.getWidth();
        }
        return Math.max(w, CANVAS_MIN_WIDTH);
    }

    /** Builds the scrollable drawing area — a {@link ScrollPane} around the canvas, with the empty-state label. */
    private void buildCanvasArea() {
        canvasHolder.setMinWidth(CANVAS_MIN_WIDTH);
        emptyLabel.setVisible(false);
        emptyLabel.setMouseTransparent(true);
        canvasHolder.setAlignment(Pos.CENTER);

        // The area around the canvas uses the drawing's screen background colour.
        String viewBg = toWebColour(RiggingColours.SCREEN.background());
        setStyle("-fx-background-color: " + viewBg + ";");
        scrollPane.setStyle("-fx-background: " + viewBg + "; -fx-background-color: " + viewBg + ";");
        scrollPane.setFitToWidth(true);  // fit-to-width at zoom 1.0
        scrollPane.setPannable(true);

        StackPane viewport = new StackPane(scrollPane, emptyLabel);
        viewport.setAlignment(Pos.CENTER);
        VBox.setVgrow(viewport, Priority.ALWAYS);
        getChildren().add(viewport);
    }

    /**
     * Renders the drawing into the canvas: the canvas width is the viewport base width times the zoom (limited by
     * {@link #fitWithinLimits}) and its height is taken from the drawing. An empty background is drawn when there
     * is nothing to draw.
     */
    private void redraw() {
        // Fit the drawing to the viewport first; if that changes the zoom, setZoom has already redrawn.
        if (performInitialFit()) {
            return;
        }
        double fitWidth = baseWidth();
        double desiredWidth = fitWidth * zoom;
        RiggingColours.Palette palette = RiggingColours.SCREEN;
        // The holder's minimum width tracks the base width so that the centred canvas fills the
        // viewport at zoom 1.
        canvasHolder.setMinWidth(fitWidth);

        if (!hasDrawing()) {
            canvas.setWidth(Math.min(desiredWidth, maxEdge()));
            // With nothing to draw, the canvas is at least 200 px tall so the background still
            // shows before the holder has a height.
            canvas.setHeight(Math.max(canvasHolder.getHeight(), 200));
            new CanvasRenderer2D(canvas).clear(palette.background());
            return;
        }
        RiggingDrawing renderer = buildDrawing();
        // Limit the width before sizing the canvas so the canvas stays within the edge and pixel limits.
        double width = fitWithinLimits(desiredWidth, renderer::preferredHeight, maxEdge(), MAX_CANVAS_PIXELS);
        if (width < desiredWidth) {
            LOGGER.debug("Canvas width limited from {} to {} at zoom {}", (int) desiredWidth, (int) width, zoom);
        }
        double drawHeight = renderer.preferredHeight(width);
        canvas.setWidth(width);
        canvas.setHeight(drawHeight);
        CanvasRenderer2D r = new CanvasRenderer2D(canvas);
        r.clear(palette.background());
        renderer.render(r);
    }

    /**
     * Builds the vector drawing for the shown array: a {@link SubArrayDrawing} when a sub-array is shown,
     * otherwise the geometric section.
     */
    private RiggingDrawing buildDrawing() {
        SpeakerSetup setup = getSelectedSetup();
        // Sub-array poses are used only when no geometric section exists. refreshSection sets at
        // most one of the two.
        if (currentSection == null && setup instanceof SubArraySetup) {
            return new SubArrayDrawing(setup.getName(), buildSubtitle(setup), subArrayPoses, subArrayFootprint,
                    subArraySpan, distanceUnits(), RiggingColours.SCREEN, ElevationLayout.screen().withFontScale(fontScale));
        }
        return new ArrayElevationRenderer(currentSection, RiggingColours.SCREEN,
                distanceUnits(), setup != null ? setup.getName() : "", buildSubtitle(setup), isStack(setup),
                ElevationLayout.screen().withFontScale(fontScale));
    }

    /** The subtitle under the array name: library id, box count, and the horizontal turn (or the gap for sub-arrays). */
    private String buildSubtitle(SpeakerSetup setup) {
        if (setup == null) {
            return "";
        }
        int boxes = new SpeakerSetupWrapper(setup).getTotalSpeakersCount();
        if (setup instanceof SubArraySetup subArray) {
            String subtitle = String.format("%s  ·  %d boxes", subArray.getLibraryId(), boxes);
            if (subArray.getPattern() instanceof SubArrayPattern pattern) {
                DistanceUnits units = distanceUnits();
                subtitle = subtitle + String.format("  ·  gap %s %s",
                        UnitsUtils.formatLength(pattern.getGap(), units, 2), UnitsUtils.lengthLabel(units));
            }
            return subtitle;
        }
        return String.format("%s  ·  %d boxes  ·  horizontal %.1f°", setup.getLibraryId(), boxes, setup.getTurn());
    }

    /**
     * The arrays this panel can draw: every array in the project that
     * {@link RiggingPoseService#hasRiggingView} accepts. Feeds the selection check and the empty-state message.
     */
    private List<SpeakerSetup> drawableArrays() {
        List<SpeakerSetup> result = new ArrayList<>();
        if (projectModelService.getSoundSystem() == null) {
            return result;
        }
        for (SpeakerSetup setup : projectModelService.getSoundSystem().getSpeakerSetups()) {
            // Each array's own box count is passed to hasRiggingView along with the array.
            if (RiggingPoseService.hasRiggingView(setup, new SpeakerSetupWrapper(setup).getTotalSpeakersCount())) {
                result.add(setup);
            }
        }
        return result;
    }

    /** True when {@code setup} is deployed as a stack. */
    private static boolean isStack(SpeakerSetup setup) {
        return setup != null && setup.getDeployment() != null
                && Support.STACK == setup.getDeployment().getType();
    }

    /** The user's distance unit, defaulting to metric when unset. */
    private DistanceUnits distanceUnits() {
        DistanceUnits units = userConfig.distanceUnits();
        return units != null ? units : DistanceUnits.METRIC;
    }
}
