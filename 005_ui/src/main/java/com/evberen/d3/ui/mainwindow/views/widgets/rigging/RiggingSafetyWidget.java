package com.evberen.d3.ui.mainwindow.views.widgets.rigging;

import com.evberen.common.utils.units.DistanceUnits;
import com.evberen.common.utils.units.UnitsUtils;
import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.RiggingService;
import com.evberen.d3.core.services.rigging.safety.Bgvc1Result;
import com.evberen.d3.core.services.rigging.safety.Bgvc1Service;
import com.evberen.d3.core.services.rigging.safety.Bgvc1Verdict;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.deployment.LiftType;
import com.evberen.d3.model.project.soundsystem.deployment.Support;
import com.evberen.d3.model.project.soundsystem.mechanics.SingleFrame;
import com.evberen.d3.model.project.soundsystem.mechanics.base.Frame;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.model.speakerlibrary.DeviceLibraryService;
import com.evberen.d3.ui.base.components.widgets.base.AbstractWidget;
import com.evberen.d3.ui.base.components.widgets.base.SelectionWidget;
import com.evberen.d3.ui.mainwindow.views.widgets.base.AbstractMigPaneWidget;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tbee.javafx.scene.layout.MigPane;

/**
 * The Rigging Safety panel — the render layer for the {@link Bgvc1Service} verdict.
 *
 * <p><b>Layout.</b> A vertical sequence of <i>groups</i>, each a row of short captioned cells.
 * Every column belongs to one size group, so the columns line up down the whole panel.
 *
 * <p><b>Groups.</b> Deployment / Frame, then the lift type (with the pick point for a one-point
 * lift), then Total Mass / Aim-Nearest, then the BGVC1 / DIN 18800 verdict. A two-point lift shows
 * rear/front loading in place of Aim / Nearest. The whole panel scrolls.
 *
 * <p><b>BGVC1 / DIN 18800.</b> The verdict is shown as two separate pass/fail indicators.
 *
 * <p><b>Aim / Nearest.</b> The aim written to the element, and the nearest achievable angle beside
 * it. While they agree the cell is plain.
 */
public class RiggingSafetyWidget extends AbstractMigPaneWidget implements SelectionWidget<SpeakerSetup> {

    /**
     * Panel that renders the selected setup's rigging analysis and re-renders when the setup, its
     * external frames or the distance units change.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(RiggingSafetyWidget.class);

    private static final String GREEN = "#009900";
    private static final String RED = "#990000";
    /** JavaFX's default text colour. */
    private static final String NEUTRAL = "-fx-text-base-color";
    /** Amber for an aim that differs from the nearest achievable angle. */
    private static final String AMBER = "#b36b00";
    /**
     * Degrees; an aim and nearest angle differing by more than this turn the cell amber.
     */
    private static final double AIM_TOLERANCE_DEG = 0.1;

    @Inject private Bgvc1Service bgvc1Service;
    @Inject private DeviceLibraryService libraryService;
    @Inject private RiggingService riggingService;
    @Inject private D3UserConfig userConfig;

    /**
     * The config event may arrive off the JavaFX thread, so rendering is deferred to it and
     * skipped once disposed.
     */
    private final PropertyChangeListener unitsListener = event -> Platform.runLater(() -> {
        if (!this.disposed) render();
    });
    private boolean listeningForUnits;

    private SpeakerSetup selected;
    private MigPane grid;

    /** Notes accumulated during a render. */
    private final List<String> devNotes = new ArrayList<>();

    /** Frames currently listened to for load changes; re-synced whenever the composition is. */
    private final List<SingleFrame> listenedFrames = new ArrayList<>();
    private boolean renderPending;
    private boolean disposed;

    /** Re-render when something that moves the loads changes. */
    private final PropertyChangedListener setupListener = args -> {
        // Only properties that change mass, geometry or pick point trigger a render; this listener
        // is also on each external frame.
        if (args.isChangedAny("liftType", "tilt", "deployment", "centerOfGravity",
                "snappedToNearestPickPoint", "pickPointIndex", "boxCountChanged")) {
            requestRender();
        }
    };

    public RiggingSafetyWidget() {
        super(AbstractWidget.WidgetDisplayStyle.ALWAYS_EXPANDED);
        setTitle(getBundle().getString("widget.riggingsafety.title"));
        // The widget is held at its preferred height; the inner scroll pane handles overflow.
        setMinHeight(Region.USE_PREF_SIZE);
        setMaxHeight(Region.USE_PREF_SIZE);
    }

    @Override
    public void attach(Project project) {
        super.attach(project);
        // The root layout is wrapped in a scroller on every attach, with horizontal scrolling off
        // and width fitted to the viewport.
        ScrollPane scroller = new ScrollPane(getRootLayout());
        scroller.setFitToWidth(true);
        scroller.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroller.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scroller.getStyleClass().add("edge-to-edge");
        setWidgetContent(scroller);
    }

    @Override
    protected void initControls() {
        // Guarded so repeated initialisation registers the units listener only once.
        if (!listeningForUnits) {
            userConfig.addPropertyChangeListener("units.distance", unitsListener);
            listeningForUnits = true;
        }
        render();
    }

    // ---- selection ---------------------------------------------------------------------------

    @Override
    public Class<? extends SpeakerSetup>[] getSelectionClasses() {
        return new Class[]{SpeakerSetup.class};
    }

    @Override
    public void setSelection(SpeakerSetup entity) {
        // Listeners on the previous setup and its frames are removed before the new selection is
        // wired.
        detach();
        selected = entity;
        if (selected != null) {
            selected.addEntityChangedListener(setupListener);
            // Frames are listened to as well, since frame changes such as the pick point move the
            // loads.
            syncFrameListeners();
        }
        render();
    }

    @Override
    public boolean containsSelection() {
        return selected != null;
    }

    @Override
    public void clearSelection() {
        detach();
        render();
    }

    @Override
    public void dispose() {
        // Set first so renders already queued on the FX thread turn into no-ops.
        disposed = true;
        if (listeningForUnits) {
            userConfig.removePropertyChangeListener(unitsListener);
            listeningForUnits = false;
        }
        detach();
        super.dispose();
    }

    private void detach() {
        if (selected != null) {
            selected.removeEntityChangedListener(setupListener);
            selected = null;
        }
        for (SingleFrame frame : listenedFrames) {
            frame.removeEntityChangedListener(setupListener);
        }
        listenedFrames.clear();
    }

    /** Listen to the frames currently in the composition, re-syncing only when they have changed. */
    private void syncFrameListeners() {
        // The external frames list can change as the composition changes, so it is compared
        // against what is already listened to.
        List<SingleFrame> current = selected == null
                ? List.<SingleFrame>of() : new SpeakerSetupWrapper(selected).getExternalSingleFrames();
        if (sameFrames(current)) {
            return;
        }
        for (SingleFrame frame : listenedFrames) {
            frame.removeEntityChangedListener(setupListener);
        }
        listenedFrames.clear();
        for (SingleFrame frame : current) {
            frame.addEntityChangedListener(setupListener);
            listenedFrames.add(frame);
        }
    }

    private boolean sameFrames(List<SingleFrame> current) {
        if (current.size() != listenedFrames.size()) {
            return false;
        }
        for (int i = 0; i < current.size(); i++) {
            // Identity comparison in order: any replaced or reordered frame causes a full re-sync.
            if (current.get(i) != listenedFrames.get(i)) {
                return false;
            }
        }
        return true;
    }

    private void requestRender() {
        // Coalesces bursts of property events into one render per FX pulse.
        if (renderPending) {
            return;
        }
        renderPending = true;
        Platform.runLater(() -> {
            renderPending = false;
            if (disposed) {
                return;
            }
            // Renders are skipped mid composite change.
            if (selected != null && selected.isCompositeChangeInProgress()) {
                return;
            }
            render();
        });
    }

    // ---- rendering ---------------------------------------------------------------------------

    private void render() {
        // Changes can arrive before the controls exist; nothing is drawn until then.
        if (getRootLayout() == null) {
            return;
        }
        // Re-synced on every render so frames added or removed since selection start being
        // listened to.
        syncFrameListeners();
        getRootLayout().getChildren().clear();
        devNotes.clear();

        // Analysed even with no selection; the result is used for the verdict cells either way.
        Bgvc1Result result = bgvc1Service.analyse(selected);
        LiftType liftType = selected == null ? null : selected.getLiftType();
        boolean massKnown = selected != null && !Double.isNaN(result.totalMassKg());

        // All columns share one size group so cells line up across every group.
        grid = new MigPane("fillx, insets 0, gap 12 11", "[grow, sizegroup col][grow, sizegroup col]");
        getRootLayout().add(grid, "span 2, growx, wrap");

        addGroup(cell("Deployment", selected != null && selected.getDeployment() != null
                        ? selected.getDeployment().getName() : em()),
                 cell("Frame", frameName()));

        // A one-point lift gets a pick-point cell; other types show only the lift type.
        if (liftType == LiftType.ONE_POINT) {
            addGroup(cell("Lift Type", liftType.toString()),
                     cell("Pick Point", pickPoint()));
        } else {
            // A dash when the type has not been set — still one cell.
            addGroup(cell("Lift Type", liftType == null ? em() : liftType.toString()));
        }

        // Only a two-point lift shows rear/front load; others show aim against nearest angle.
        if (liftType == LiftType.TWO_POINT) {
            addGroup(cell("Total Mass", massKnown ? mass(result.totalMassKg()) : em()),
                     cell("Rear/Front Load", result.hasPickLoads()
                             ? loads(result.rearLoadN() / 10.0,
                                      result.frontLoadN() / 10.0) : em()));
        } else {
            addGroup(cell("Total Mass", massKnown ? mass(result.totalMassKg()) : em()),
                     aimCell());
        }

        // A negative reaction adds a FAIL row above the standards verdict.
        if (result.negativeReaction()) {
            addGroup(statusCell("Negative Load", Bgvc1Verdict.Status.FAIL, RED));
        }

        addStatusGroup(result);
        result.checks();
    }

    /** The cabinet count, against the lift type's limit where one applies. */
    private String cabinets(Bgvc1Result result) {
        // No selection or a zero count shows a dash.
        if (selected == null || result.cabinetCount() <= 0) {
            return em();
        }
        if (result.hasCabinetLimit()) {
            // For example "9 of 12" under the limit, or "14 of 12  (over limit)" past it.
            return String.format("%d of %d%s", result.cabinetCount(), result.cabinetLimit(),
                    result.cabinetLimitExceeded() ? "  (over limit)" : "");
        }
        if (!result.checks().isEmpty()) {
            // A checked lift type with no cabinet limit.
            devNotes.add("Cabinets: no cabinet limit applies to this lift type");
        }
        return String.valueOf(result.cabinetCount());
    }

    /** PASS / FAIL against each standard, and notes on the standards. */
    private void addStatusGroup(Bgvc1Result result) {
        Bgvc1Verdict.Status bgvc1 = result.verdict().bgvc1Status();
        Bgvc1Verdict.Status din = result.verdict().din18800Status();
        // DIN_ONLY is the verdict where the BGVC1 check fails but the DIN 18800 check passes.
        boolean dinOnly = result.verdict() == Bgvc1Verdict.DIN_ONLY;
        addGroup(statusCell("BGVC1", bgvc1, statusColour(bgvc1)),
                 statusCell("DIN 18800", din, statusColour(din)));
        devNotes.add("BGVC1 is now DGUV Vorschrift 17/18");
        devNotes.add("DIN 18800 was withdrawn in 2010 (superseded by EN 1993-1-1)");
        if (dinOnly) {
            // The array exceeds BGVC1 but passes DIN's larger tolerance.
            devNotes.add("Utilisation between 1x and 2x: exceeds BGVC1, within the DIN 18800 tolerance");
        }
    }

    /** The accumulated notes, added at the foot of the grid. */
    private void addDevNotes() {
        if (devNotes.isEmpty()) {
            return;
        }
        VBox notes = new VBox(2, caption("Dev notes"));
        for (String note : devNotes) {
            Label line = new Label(note);
            line.setStyle("-fx-font-size: 0.85em; -fx-opacity: 0.75;");
            line.setWrapText(true);
            notes.getChildren().add(line);
        }
        grid.add(notes, "span, growx, wrap");
    }

    /** Cells in one row, the last one ending the row. */
    private void addGroup(VBox... cells) {
        for (int i = 0; i < cells.length; i++) {
            // Only the last cell in a group carries "wrap", so each group starts a new row.
            grid.add(cells[i], i == cells.length - 1 ? "growx, top, wrap" : "growx, top");
        }
    }

    private static VBox cell(String caption, String value) {
        return new VBox(2, caption(caption), value(value));
    }

    private static VBox cell(String caption, String value, String colour) {
        Label label = new Label(value);
        label.setStyle("-fx-text-fill: " + colour + "; -fx-font-weight: bold;");
        return new VBox(2, caption(caption), label);
    }

    private static Label value(String text) {
        Label label = new Label(text);
        label.setStyle("-fx-font-weight: bold;");
        return label;
    }

    private static VBox statusCell(String caption, Bgvc1Verdict.Status status, String colour) {
        Label value = new Label(status.label());
        value.setStyle("-fx-text-fill: " + colour + "; -fx-font-weight: bold;");
        return new VBox(2, caption(caption), value);
    }

    private static Label caption(String text) {
        Label label = new Label(text);
        label.setStyle("-fx-opacity: 0.75;");
        return label;
    }

    private static String statusColour(Bgvc1Verdict.Status status) {
        return switch (status) {
            case PASS -> GREEN;
            case FAIL -> RED;
            // Any status other than PASS or FAIL uses the default text colour.
            default -> NEUTRAL;
        };
    }

    /** The aim actually written, and the nearest achievable angle beside it; amber when they
     *  differ by more than the tolerance. */
    private VBox aimCell() {
        Double achievable = achievableAim();
        // A dash when nothing is selected or no nearest angle is available, e.g. a setup that is
        // not flown.
        if (selected == null || achievable == null) {
            return cell("Aim / Nearest", em());
        }
        double aim = selected.getTilt();
        String value = String.format("%.1f° / %.1f°", aim, achievable);
        if (Math.abs(aim - achievable) > AIM_TOLERANCE_DEG) {
            return cell("Aim / Nearest", value, AMBER);
        }
        return cell("Aim / Nearest", value);
    }

    /**
     * The angle to the nearest pick point for a flown array, or null when there is none.
     */
    private Double achievableAim() {
        if (selected == null || selected.getDeployment() == null
                || Support.FLOWN != selected.getDeployment().getType()) {
            return null;
        }
        try {
            // A rigging service failure is logged at debug level and shown as a dash rather than
            // breaking the render.
            return riggingService.getAngleToNearestPickPoint(selected);
        } catch (RuntimeException e) {
            LOGGER.debug("No achievable aim for '{}': {}", selected.getName(), e.getMessage());
            return null;
        }
    }

    /** The display name of the first external frame's pick point, or a dash when there is none
     *  or the library cannot resolve it. */
    private String pickPoint() {
        if (selected == null) {
            return em();
        }
        SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(selected);
        if (wrapper.getExternalFrame() == null || wrapper.getExternalSingleFrames().isEmpty()) {
            return em();
        }
        // Only the first external single frame's pick point is shown.
        SingleFrame frame = wrapper.getExternalSingleFrames().get(0);
        if (frame.getPickPointIndex() == null) {
            return em();
        }
        try {
            return libraryService.getPickPointDisplayName(
                    selected.getLibraryId(), frame.getLibraryId(), frame.getPickPointIndex());
        } catch (RuntimeException e) {
            return em();
        }
    }

    /** The frame's name when it has one, else its library id — so an unnamed frame shows its
     *  model rather than a blank cell. */
    private String frameName() {
        if (selected == null) {
            return em();
        }
        Frame frame = new SpeakerSetupWrapper(selected).getExternalFrame();
        if (frame == null) {
            return em();
        }
        if (frame instanceof SingleFrame single
                && single.getName() != null && !single.getName().isBlank()) {
            return single.getName();
        }
        // Falls back to the library id for a blank or null name, and for any frame that is not a
        // SingleFrame.
        return frame.getLibraryId();
    }

    private static String em() {
        return "—";
    }

    // ---- units -------------------------------------------------------------------------------

    private String mass(double kilograms) {
        return UnitsUtils.formatMass(kilograms, units(), 0);
    }

    private String loads(double rearKilograms, double frontKilograms) {
        DistanceUnits units = units();
        // Imperial users see pounds; metric or unset units show kilograms, with no decimals.
        double rear = units == DistanceUnits.IMPERIAL
                ? UnitsUtils.kilosToPounds(rearKilograms) : rearKilograms;
        double front = units == DistanceUnits.IMPERIAL
                ? UnitsUtils.kilosToPounds(frontKilograms) : frontKilograms;
        return String.format("%.0f / %.0f %s", rear, front, UnitsUtils.massLabel(units));
    }

    private DistanceUnits units() {
        DistanceUnits units = userConfig.distanceUnits();
        // Unset distance units fall back to metric.
        return units != null ? units : DistanceUnits.METRIC;
    }
}
