package com.evberen.d3.core.services.rigging.export;

import com.evberen.d3.core.services.rigging.RiggingPose;
import com.evberen.d3.core.services.rigging.RiggingPoseService;
import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.project.soundsystem.SoundSystem;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.speakerlibrary.DeviceLibraryService;

import java.time.Clock;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exports a sound system's rigging as a CRLF-terminated .xld loudspeaker file.
 *
 * <p>Each exported block carries a label, a position, vertical/horizontal/rotation
 * angles, the speaker name and a delay; the gain, watts and phase rows are written
 * as zero. Positions are converted with {@link ExportCoordinates}.
 */
public class RiggingXldExporter {

    private static final Logger LOGGER = LoggerFactory.getLogger(RiggingXldExporter.class);

    /**
     * CRLF is written on every platform, so the output does not depend on the host line separator.
     */
    private static final String EOL = "\r\n";

    /**
     * Vertical / Horizontal offset (degrees) added to the exported tilt / turn.
     */
    private static final double VERT_AIM_OFFSET_DEG = 0.0;
    private static final double HOR_AIM_OFFSET_DEG = 0.0;

    /** 21 flat (0 dB) per-source gains. */
    private static final String FLAT_GAIN_21 = "0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0";

    /** Header timestamp format, in UTC. */
    private static final DateTimeFormatter STAMP =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

    @Inject
    private RiggingPoseService poseService;
    @Inject
    private DeviceLibraryService libraryService;

    /**
     * How each rigged speaker setup is emitted.
     *
     * <p>{@link #SETUP} — one block per {@link SpeakerSetup}, using the setup's own
     * position, tilt and turn and a delay of 0.
     *
     * <p>{@link #CABINET} — one block per pose from {@link RiggingPoseService}, using
     * each pose's tilt, turn and rounded group delay. Position is the pose's
     * top-pivot world point ({@link RiggingPose#topPivotWorld()}), or the pose
     * position when that is missing.
     */
    public enum Granularity { SETUP, CABINET }

    /**
     * Defaults to the system UTC clock; a fixed clock passed to setClock makes the header
     * timestamp repeatable.
     */
    private Clock clock = Clock.systemUTC();

    /** Override the timestamp clock. */
    public void setClock(Clock clock) {
        // No null check here; a null clock makes every later export throw when the header is
        // stamped.
        this.clock = clock;
    }

    /**
     * Build the .xld text for the whole sound system, one block per speaker setup
     * that has rigging poses. Defaults to {@link Granularity#SETUP}.
     *
     * @param soundSystem the rigging source (may be null → header only).
     * @param projectName project name for the header; null/blank omits the project line.
     * @return the file content as a CRLF-terminated string.
     */
    public String export(SoundSystem soundSystem, String projectName) {
        return export(soundSystem, projectName, Granularity.SETUP);
    }

    /**
     * Build the .xld text at the given {@link Granularity}.
     *
     * @see #export(SoundSystem, String)
     */
    public String export(SoundSystem soundSystem, String projectName, Granularity granularity) {
        StringBuilder xld = new StringBuilder();
        line(xld, "; Display 3 \u2014 Rigging Export");
        if (projectName != null && !projectName.isBlank()) {
            line(xld, "; Project: " + projectName);
        }
        // The timestamp is formatted in UTC whatever the clock's zone, so the header always ends
        // with the literal " UTC".
        line(xld, "; Exported: " + STAMP.format(clock.instant()) + " UTC");
        line(xld, ";============================================================");
        line(xld, "\"FileType\",\"Loudspeakers\"");
        line(xld, "\"Format\",4.1");
        line(xld, "\"LengthUnit\",\"m\"");
        line(xld, ";");

        // The header is written before this check, so a null sound system still yields a valid
        // header-only file.
        if (soundSystem == null) {
            return xld.toString();
        }

        for (SpeakerSetup setup : soundSystem.getSpeakerSetups()) {
            // Setups with no poses are skipped in both granularities, even though SETUP mode
            // itself uses only the setup's own fields.
            List<RiggingPose> poses = poseService.computePoses(setup);
            if (poses.isEmpty()) {
                // No poses: nothing to export for this setup.
                continue;
            }
            if (granularity == Granularity.CABINET) {
                for (RiggingPose pose : poses) {
                    appendBlock(xld, cabinetLabel(setup, pose), anchorOf(pose),
                            pose.tilt(), pose.turn(), setup.getLibraryId(),
                            Math.round(pose.groupDelay()));
                }
            } else {
                // In SETUP mode the delay is always 0 and the setup's own position is used rather
                // than any pose.
                appendBlock(xld, setup.getName(), setup.getPosition(),
                        setup.getTilt(), setup.getTurn(), setup.getLibraryId(), 0L);
            }
        }
        return xld.toString();
    }

    /** Append one source block from explicit per-element values. */
    private void appendBlock(StringBuilder xld, String label, Point position,
                             double tiltDeg, double turnDeg, String systemId, long delayMs) {
        // Coordinates are converted before formatting, so the Position row is in export axes
        // rather than model axes.
        Point exported = ExportCoordinates.toExport(position);
        line(xld, "\"Label\",\"" + sanitise(label) + "\"");
        // Locale.ROOT keeps the decimal point a dot; a comma-decimal locale would add extra commas
        // and split the CSV fields.
        line(xld, String.format(Locale.ROOT, "\"Position\",%.2f,%.2f,%.2f",
                exported.getX(), exported.getY(), exported.getZ()));
        line(xld, String.format(Locale.ROOT, "\"Ver/Hor/Rot\",%.1f,%.1f,%s",
                ExportCoordinates.normaliseZero(tiltDeg + VERT_AIM_OFFSET_DEG),
                ExportCoordinates.normaliseZero(wrap360(turnDeg + HOR_AIM_OFFSET_DEG)),
                "0")); // roll
        // Both the speaker name and the label go through sanitise, so no embedded quote can end
        // the quoted field early.
        line(xld, "\"Speaker\",\"" + sanitise(speakerName(systemId)) + "\"");
        line(xld, "\"Delay/Align\"," + delayMs + ",0");
        line(xld, "\"dB 1m\",0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0");
        line(xld, "\"Watts\",0");
        line(xld, "\"Phase\",0");
        line(xld, ";");
    }

    /**
     * The point each cabinet's Position row exports — the top-pivot world point
     * ({@link RiggingPose#topPivotWorld()}), falling back to the pose position when
     * the pivot is unavailable.
     */
    private static Point anchorOf(RiggingPose pose) {
        // topPivotWorld is called twice, so the fallback to position applies only when that call
        // returns null.
        return pose.topPivotWorld() != null ? pose.topPivotWorld() : pose.position();
    }

    /** Cabinet block label: "{setup name} {box number}". */
    private static String cabinetLabel(SpeakerSetup setup, RiggingPose pose) {
        // A null setup name gives the label "null 3"; in SETUP mode a null name gives an empty
        // label instead.
        return setup.getName() + " " + pose.boxNumber();
    }

    private String speakerName(String systemId) {
        // Any runtime failure in the library lookup falls back to the raw library id, so one
        // unknown device cannot abort the export.
        try {
            String display = libraryService.getDeviceDisplayName(systemId);
            if (display == null || display.isBlank()) {
                return systemId;
            }
            return display;
        } catch (RuntimeException e) {
            LOGGER.debug("No display name for {}: {}", systemId, e.getMessage());
            return systemId;
        }
    }

    /** Wrap a rotation into [0, 360). */
    private static double wrap360(double degrees) {
        // Java's % keeps the sign of the dividend, so 360 is added before a second %; for example
        // -30 gives 330 and 720 gives 0.
        return ((degrees % 360.0) + 360.0) % 360.0;
    }

    /**
     * Replace double quotes (which would break the quoted field) with single quotes,
     * replace characters outside printable ASCII with spaces, and trim.
     */
    static String sanitise(String text) {
        if (text == null) {
            return "";
        }
        return text.replace('"', '\'').replaceAll("[^\\x20-\\x7E]", " ").trim();
    }

    private static void line(StringBuilder sb, String text) {
        sb.append(text).append(EOL);
    }
}
