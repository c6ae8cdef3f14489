/*
 * Builds a multi-page A4 rigging report for a project's speaker setups with PDFBox and returns the
 * saved PDF as bytes. export adds a cover page with a system summary, then a system overview
 * table, then one detail page for each line array or sub array setup, in the project's order. Each
 * page is opened through PageScope, which adds the page to the shared document and closes its
 * content stream when the block ends. Pose, section, mass, structural, pick-point and
 * display-angle data come from the injected services. Section, mass, pick-point and display-angle
 * failures are logged at debug level and shown as a dash or a fallback value. Setups that yield no
 * poses are left out of the summary, the overview table and the detail pages.
 */
package com.evberen.d3.ui.base.components.rigging.pdf;

import com.evberen.common.utils.units.DistanceUnits;
import com.evberen.common.utils.units.UnitsUtils;
import com.evberen.d3.core.services.model.soundsystem.SymmetryService;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.RiggingService;
import com.evberen.d3.core.services.rigging.RiggingPose;
import com.evberen.d3.core.services.rigging.RiggingPoseService;
import com.evberen.d3.core.services.rigging.RiggingSectionService;
import com.evberen.d3.core.services.rigging.SectionData;
import com.evberen.d3.core.services.rigging.safety.Bgvc1Result;
import com.evberen.d3.core.services.rigging.safety.Bgvc1Service;
import com.evberen.d3.core.services.rigging.safety.Bgvc1Verdict;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.SubArraySetup;
import com.evberen.d3.model.project.soundsystem.base.SpeakerType;
import com.evberen.d3.model.project.soundsystem.deployment.LiftType;
import com.evberen.d3.model.project.soundsystem.deployment.Support;
import com.evberen.d3.model.project.soundsystem.mechanics.SingleFrame;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.model.speakerlibrary.DeviceLibraryService;
import com.evberen.d3.ui.base.components.rigging.ArrayElevationRenderer;
import com.evberen.d3.ui.base.components.rigging.ElevationLayout;
import com.evberen.d3.ui.base.components.rigging.PdfRenderer2D;
import com.evberen.d3.ui.base.components.rigging.RiggingColours;
import com.evberen.d3.ui.base.components.rigging.pdf.RiggingPdfPage.Row;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

@Slf4j
public class RiggingPdfExporter {

    /**
     * The cabinet schedule is a grid of TC_COLS equal columns of TC_W each, so its total width is
     * 4 × 26.5 = 106.
     */
    private static final int    TC_COLS = 4;
    private static final double TC_W    = 26.5;

    @Inject private RiggingPoseService    poseService;
    @Inject private RiggingSectionService sectionService;
    @Inject private RiggingService        riggingService;
    @Inject private DeviceLibraryService  libraryService;
    @Inject private Bgvc1Service          bgvc1Service;
    @Inject private SymmetryService        symmetryService;

    /**
     * One logo holder is shared by the header band of every page this exporter draws.
     */
    private final RiggingPdfLogos logos = new RiggingPdfLogos();

    /**
     * Page order is fixed: cover, overview, then the detail pages. A null project or a project
     * without a sound system still produces the cover and overview pages, with empty content. The
     * document is closed by the try-with-resources block after it has been saved.
     */
    public byte[] export(Project project, DistanceUnits units) throws IOException {
        RiggingPdfMeta meta = RiggingPdfMeta.from(project);
        List<SpeakerSetup> setups = project == null || project.getSoundSystem() == null
                ? List.of() : project.getSoundSystem().getSpeakerSetups();

        try (PDDocument doc = new PDDocument()) {
            buildCoverPage(doc, meta, setups, units);
            buildOverviewPage(doc, meta, setups, project, units);
            for (SpeakerSetup s : setups) {
                // Only ARRAY setups and SUB_ARRAY setups that are SubArraySetup instances get a
                // detail page; clusters and point sources appear only in the summary and the
                // overview table.
                if (SpeakerType.ARRAY == s.getType()) {
                    buildArrayPage(doc, meta, s, project, units);
                } else if (SpeakerType.SUB_ARRAY == s.getType() && s instanceof SubArraySetup sub) {
                    buildSubArrayPage(doc, meta, sub, units);
                }
            }
            // The document must be saved before the try block closes it, so its bytes are
            // collected in memory here.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        }
    }

    /** Canonical display order of the cover summary; types absent from a project are skipped. */
    private static final SpeakerType[] SUMMARY_ORDER = {
            SpeakerType.ARRAY, SpeakerType.SUB_ARRAY, SpeakerType.CLUSTER, SpeakerType.LOUDSPEAKER };

    /**
     * Types without a dedicated label fall back to the enum constant name.
     */
    private static String categoryLabel(SpeakerType type) {
        return switch (type) {
            case ARRAY      -> "Line arrays";
            case SUB_ARRAY  -> "Sub arrays";
            case CLUSTER    -> "Clusters";
            case LOUDSPEAKER -> "Point sources";
            default         -> type.name();
        };
    }

    // -- Cover ------------------------------------------------------------------

    private void buildCoverPage(PDDocument doc, RiggingPdfMeta meta, List<SpeakerSetup> setups,
                                DistanceUnits units) throws IOException {
        try (PageScope scope = new PageScope(doc)) {
            RiggingPdfPage page = scope.page();
            page.headerBand(meta, logos);
            // Vertical positions grow down the page, and each step below advances y past the line
            // just drawn.
            double y = 34.0;
            page.font(22, true, RiggingPdfStyle.BODY_TXT);
            // A null or blank project name is replaced by the title "Rigging Report".
            page.text(meta.projectName() != null && !meta.projectName().isBlank() ? meta.projectName() : "Rigging Report",
                    RiggingPdfStyle.M, y);
            y += 9;
            page.font(11, false, RiggingPdfStyle.LABEL_TXT);
            page.text(orDash(meta.date()), RiggingPdfStyle.M, y);
            y += 14;
            page.hRule(y);
            y += 8;

            page.font(9, true, RiggingPdfStyle.BODY_TXT);
            page.text("SYSTEM SUMMARY", RiggingPdfStyle.M, y);
            y += 7;

            // Tally setups and cabinets per speaker type; setups without poses are skipped.
            int[] setupsByType = new int[SpeakerType.values().length];
            int[] cabinetsByType = new int[SpeakerType.values().length];
            int cabinets = 0;
            double totalMassKg = 0;
            // anyMass tells "no mass known" apart from a real total of zero. If no setup reports a
            // mass, Total weight shows a dash instead of 0.0.
            boolean anyMass = false;
            for (SpeakerSetup s : setups) {
                List<RiggingPose> poses = poseService.computePoses(s);
                if (poses.isEmpty()) continue;
                // The tallies are indexed by enum ordinal, and the arrays are sized to all
                // SpeakerType values, so every type has a slot.
                setupsByType[s.getType().ordinal()]++;
                cabinetsByType[s.getType().ordinal()] += poses.size();
                cabinets += poses.size();
                Double mass = massOf(s);
                if (mass != null) { totalMassKg += mass; anyMass = true; }
            }

            List<String[]> categories = new ArrayList<>();
            // Only types listed in SUMMARY_ORDER that have at least one cabinet get a row. For
            // example, two arrays with 12 and 8 poses give the row "Line arrays (2)" with the
            // value "20". Other types still count toward Total cabinets.
            for (SpeakerType type : SUMMARY_ORDER) {
                int count = cabinetsByType[type.ordinal()];
                if (count > 0) {
                    categories.add(new String[]{
                            categoryLabel(type) + " (" + setupsByType[type.ordinal()] + ")",
                            String.valueOf(count) });
                }
            }
            List<String[]> totals = new ArrayList<>();
            totals.add(new String[]{ "Total cabinets", String.valueOf(cabinets) });
            totals.add(new String[]{ "Total weight",
                    anyMass ? formatMass(totalMassKg, units) + " " + UnitsUtils.massLabel(units) : "\u2014" });

            // valueX is the shared x position of the value column for both the category rows and
            // the total rows.
            double valueX = 59;
            double rowH = 6.5;
            for (String[] row : categories) {
                page.font(8.5, false, RiggingPdfStyle.LABEL_TXT);
                page.text(row[0], RiggingPdfStyle.M, y);
                page.font(8.5, true, RiggingPdfStyle.BODY_TXT);
                page.text(row[1], valueX, y);
                y += rowH;
            }

            // Divider between the per-type breakdown and the project totals.
            page.hRule(y - rowH * 0.65, RiggingPdfStyle.M, valueX + 15);
            y += 1.5;

            for (String[] row : totals) {
                page.font(8.5, false, RiggingPdfStyle.LABEL_TXT);
                page.text(row[0], RiggingPdfStyle.M, y);
                page.font(8.5, true, RiggingPdfStyle.BODY_TXT);
                page.text(row[1], valueX, y);
                y += rowH;
            }

            page.footer(meta);
        }
    }

    // -- System overview table ---------------------------------------------------

    /** Column definitions for the system overview table. */
    private record Column(String label, double w, double x, boolean rightAligned) {}

    private void buildOverviewPage(PDDocument doc, RiggingPdfMeta meta, List<SpeakerSetup> setups,
                                   Project project, DistanceUnits units) throws IOException {
        String len = UnitsUtils.lengthLabel(units);
        String mas  = UnitsUtils.massLabel(units);
        try (PageScope scope = new PageScope(doc)) {
            RiggingPdfPage page = scope.page();
            page.headerBand(meta, logos);
            double y = 22.0;

            page.font(9, true, RiggingPdfStyle.BODY_TXT);
            page.text("SYSTEM OVERVIEW", RiggingPdfStyle.M, y);
            y += 7;

            // x is the left edge of a column and w its width. A right-aligned cell ends at x + w,
            // which is the next column's x; for example Cabs ends at 106 + 12 = 118, where Trim
            // begins.
            Column[] cols = {
                new Column("Loudspeaker",              40,  14,  false),
                new Column("Type",                     22,  54,  false),
                new Column("Deployment",               30,  76,  false),
                new Column("Cabs",                     12, 106,  true),
                new Column("Trim ("    + len + ")",    16, 118,  true),
                new Column("Bottom ("  + len + ")",    16, 134,  true),
                new Column("Aim °",                    14, 150,  true),
                new Column("Horizontal °",             14, 164,  true),
                new Column("Weight ("  + mas  + ")",   18, 178,  true),
            };

            // The header background starts 5.5 above the text baseline so the labels sit inside
            // its 7.5 height.
            page.fillRect(RiggingPdfStyle.M, y - 5.5,
                    RiggingPdfStyle.CW, 7.5, RiggingPdfStyle.TBL_HDR_BG);
            page.font(7, true, RiggingPdfStyle.BODY_TXT);
            for (Column c : cols) drawCell(page, c, c.label(), y);
            y += 2.5;
            page.hRule(y);
            y += 4;

            int row = 0;
            for (SpeakerSetup s : setups) {
                // Poses are computed again here, separately from the cover tally, and setups
                // without poses produce no row.
                List<RiggingPose> poses = poseService.computePoses(s);
                if (poses.isEmpty()) continue;
                SectionData section = sectionOf(s, project);
                Double mass = massOf(s);

                // Striping counts only the rows actually drawn, so skipped setups do not break the
                // alternation.
                if (row % 2 == 1) {
                    page.fillRect(RiggingPdfStyle.M, y - 4.5,
                            RiggingPdfStyle.CW, 6.5, RiggingPdfStyle.ALT_ROW_BG);
                }
                // Deployment falls back to the first pose's deployment id when the setup has none.
                // Aim is the first pose's tilt and Horizontal is the setup's turn. Trim and Bottom
                // are present only for arrays, because sectionOf returns null for every other
                // type.
                String[] vals = {
                    orDash(s.getName()),
                    orDash(s.getLibraryId()),
                    orDash(s.getDeployment() != null
                            ? s.getDeployment().getName() : poses.get(0).deploymentId()),
                    String.valueOf(poses.size()),
                    section != null ? formatLength(section.trimHeight(),   units) : "\u2014",
                    section != null ? formatLength(section.bottomHeight(), units) : "\u2014",
                    formatAngle(poses.get(0).tilt()),
                    formatAngle(s.getTurn()),
                    mass != null ? formatMass(mass, units) : "\u2014",
                };
                page.font(6.5, false, RiggingPdfStyle.BODY_TXT);
                for (int i = 0; i < cols.length; i++) drawCell(page, cols[i], vals[i], y);
                y += 6.5;
                row++;

                // The check runs after a row is drawn. Once y passes 273, the remaining setups are
                // left out of the table and no continuation page is added.
                if (y > 273.0) {
                    log.debug("Overview table truncated after {} rows", row);
                    break;
                }
            }
            page.footer(meta);
        }
    }

    private static void drawCell(RiggingPdfPage page, Column col, String value, double y) {
        // Right-aligned cells are anchored at the column's right edge, and the others at its left
        // edge.
        if (col.rightAligned()) {
            page.textRight(value, col.x() + col.w(), y);
        } else {
            page.text(value, col.x(), y);
        }
    }

    // -- Per-array page ----------------------------------------------------------

    private void buildArrayPage(PDDocument doc, RiggingPdfMeta meta, SpeakerSetup setup,
                                Project project, DistanceUnits units) throws IOException {
        List<RiggingPose> poses = poseService.computePoses(setup);
        // Returns before any page is created, so a setup without poses adds no page to the
        // document.
        if (poses.isEmpty()) return;
        // stack is true only when the deployment exists and its support type is STACK; it switches
        // the angle rows, the splay lookup and the elevation drawing.
        boolean stack = setup.getDeployment() != null && Support.STACK == setup.getDeployment().getType();
        SectionData section = sectionOf(setup, project);
        String len = UnitsUtils.lengthLabel(units);

        try (PageScope scope = new PageScope(doc)) {
        RiggingPdfPage page = scope.page();
        page.headerBand(meta, logos);
        page.arraySubHeader(setup.getName(), setup.getLibraryId());

            // Left column – overview and loading tables.
            double ly = RiggingPdfStyle.BODY_Y;
            // subTable returns the y just below the table it drew, which lets the tables be
            // chained down the left column.
            ly = page.subTable(RiggingPdfStyle.M, ly, RiggingPdfStyle.L_W, "ARRAY OVERVIEW",
                    overviewRows(setup, poses, section, stack));
            ly += 3;
            ly = page.subTable(RiggingPdfStyle.M, ly, RiggingPdfStyle.L_W, "LOADING",
                    loadingRows(setup, units));
            // Anchor the elevation right below the loading table and let it grow to the page
            // bottom.
            double elevationY = ly + 3;
            // 279.0 is the bottom limit of the body. For example, if the loading table ends at
            // 200, the elevation starts at 203 with a height of 76. Blocks of 16 or less are not
            // drawn.
            double elevationH = 279.0 - elevationY;
            if (elevationH > 16) {
                drawElevationBlock(page, setup, section, units, stack, elevationY, elevationH);
            }

            // Right column – cabinet schedule and notes box.
            drawCabinetSchedule(page, poses, section, stack, len, units);
            // The notes box starts at a fixed y, independent of how tall the cabinet schedule is,
            // which gives it 279 − 182 = 97 of height.
            double notesY = 182.0;
            double notesH = 279.0 - notesY;
            if (notesH > 5) page.notesSection(RiggingPdfStyle.R_X, notesY, RiggingPdfStyle.R_W, notesH, null);

            page.footer(meta);
        }
    }

    private void buildSubArrayPage(PDDocument doc, RiggingPdfMeta meta, SubArraySetup setup,
                                   DistanceUnits units) throws IOException {
        List<RiggingPose> poses = poseService.computePoses(setup);
        if (poses.isEmpty()) return;
        try (PageScope scope = new PageScope(doc)) {
            RiggingPdfPage page = scope.page();
            page.headerBand(meta, logos);
            page.arraySubHeader(setup.getName(), setup.getLibraryId());
            // The sub-array page body is delegated entirely to RiggingSubArrayPage, which is given
            // the cabinet footprint from the pose service.
            new RiggingSubArrayPage(page).draw(setup, poses, poseService.cabinetFootprint(setup), units);
            page.footer(meta);
        }
    }

    /**
     * Requires a non-empty pose list, because the frame and angle rows read poses.get(0).
     */
    private List<Row> overviewRows(SpeakerSetup setup, List<RiggingPose> poses,
                                   SectionData section, boolean stack) {
        List<Row> rows = new ArrayList<>();
        rows.add(Row.of("NO. BOXES", String.valueOf(poses.size())));
        rows.add(Row.of("FRAME",     orDash(poses.get(0).frameId())));
        rows.add(Row.of("RESOLUTION", resolution(setup)));
        if (stack) {
            // Stacks report the bottom box's tilt as the bar angle.
            RiggingPose bottom = poseService.bottomPose(poses);
            rows.add(Row.of("BAR ANGLE", formatAngle(bottom.tilt()) + "°"));
        } else {
            // The frame angle comes from the section when one exists; otherwise the first pose's
            // tilt is used. The bottom-edge angle has no fallback and shows a dash.
            rows.add(Row.of("FRAME ANGLE", formatAngle(
                    section != null ? section.frameAngle() : poses.get(0).tilt()) + "°"));
            rows.add(Row.of("BOTTOM ANGLE",
                    section != null ? formatAngle(section.bottomEdgeAngle()) + "°" : "\u2014"));
        }
        return rows;
    }

    private List<Row> loadingRows(SpeakerSetup setup, DistanceUnits units) {
        List<Row> rows = new ArrayList<>();
        Double mass = massOf(setup);
        // TOTAL LOAD is a bold row, and it shows a dash when no mass can be obtained.
        rows.add(Row.bold("TOTAL LOAD", mass != null
                ? formatMass(mass, units) + " " + UnitsUtils.massLabel(units) : "\u2014"));

        // Front/rear loads come from the same BGVC1 analysis as the status rows.
        Bgvc1Result structural = bgvc1Service.analyse(setup);
        rows.add(Row.of("LIFT TYPE", setup.getLiftType().toString().toUpperCase(Locale.ROOT)));
        // Front and rear loads are shown only for a two-point lift whose analysis has pick loads;
        // every other case shows a dash.
        boolean twoPoint = setup.getLiftType() == LiftType.TWO_POINT && structural.hasPickLoads();
        String massUnit = " " + UnitsUtils.massLabel(units);
        // Pick loads are forces; report them as mass for the chosen unit system.
        rows.add(Row.of("FRONT LOAD", twoPoint
                ? formatMass(structural.frontLoadN() / 10.0, units) + massUnit : "\u2014"));
        rows.add(Row.of("REAR LOAD", twoPoint
                ? formatMass(structural.rearLoadN() / 10.0, units) + massUnit : "\u2014"));
        // A negative reaction adds an extra FAIL row, shown in the fail colour, ahead of the BGVC1
        // and DIN 18800 rows.
        if (structural.negativeReaction()) {
            rows.add(Row.status("NEGATIVE LOAD", "FAIL", RiggingPdfStyle.FAIL_TXT));
        }
        // A one-point lift reports the selected pick point instead.
        String pickPoint = setup.getLiftType() == LiftType.ONE_POINT ? selectedPickPoint(setup) : null;
        if (pickPoint != null) {
            rows.add(Row.of("PICK POINT", pickPoint));
        }
        // The structural status rows always come last in the loading table.
        rows.addAll(structuralRows(structural));
        return rows;
    }

    private List<Row> structuralRows(Bgvc1Result result) {
        List<Row> rows = new ArrayList<>();
        // When the analysis ran no checks, both standards are reported as N/A instead of a
        // verdict.
        if (result.checks().isEmpty()) {
            rows.add(Row.of("BGVC1", "N/A"));
            rows.add(Row.of("DIN 18800", "N/A"));
            return rows;
        }
        rows.add(statusRow("BGVC1", result.verdict().bgvc1Status()));
        rows.add(statusRow("DIN 18800", result.verdict().din18800Status()));
        return rows;
    }

    private static Row statusRow(String label, Bgvc1Verdict.Status status) {
        // PASS and FAIL are shown in their own text colours; any other status is shown in bold
        // with no status colour.
        return switch (status) {
            case PASS -> Row.status(label, status.label(), RiggingPdfStyle.PASS_TXT);
            case FAIL -> Row.status(label, status.label(), RiggingPdfStyle.FAIL_TXT);
            default   -> Row.bold(label, status.label());
        };
    }

    /** The library's display angle for the pose's splay, falling back to the raw value
     *  where the library has none. */
    private String displaySplay(RiggingPose pose, boolean stack) {
        // Returns the library's display string when there is one. A null result or a runtime
        // exception falls back to the raw splay, formatted to one decimal.
        try {
            String display = libraryService.findDisplayAngle(pose.systemId(), stack,
                    pose.boxTypeId(), pose.boxTypeId(), pose.splayAngle());
            if (display != null) {
                return display;
            }
        } catch (RuntimeException e) {
            log.debug("No display angle for {} splay {}: {}", pose.boxTypeId(),
                    pose.splayAngle(), e.getMessage());
        }
        return formatAngle(pose.splayAngle());
    }

    /** The pick point of the first external frame that has one chosen, or {@code null} if
     *  nothing was chosen. */
    private String selectedPickPoint(SpeakerSetup setup) {
        SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);
        // The loop stops at the first external frame that has a pick-point index, even if the name
        // lookup for that frame fails.
        for (SingleFrame frame : wrapper.getExternalSingleFrames()) {
            Integer index = frame.getPickPointIndex();
            if (index == null) {
                continue;
            }
            try {
                String name = libraryService.getPickPointDisplayName(setup.getLibraryId(),
                        frame.getLibraryId(), index);
                // The index is zero-based, so the fallback label is one higher; for example, index
                // 2 is shown as "3".
                return name != null && !name.isBlank() ? name : String.valueOf(index + 1);
            } catch (RuntimeException e) {
                log.debug("No pick-point name for {} hole {}: {}", frame.getLibraryId(), index, e.getMessage());
                return String.valueOf(index + 1);
            }
        }
        return null;
    }

    private void drawElevationBlock(RiggingPdfPage page, SpeakerSetup setup, SectionData section,
                                    DistanceUnits units, boolean stack, double y, double h) {
        double w = RiggingPdfStyle.L_W;
        // The header strip takes 6.5 from the block's height, and the renderer gets what remains.
        double headerH = 6.5;
        page.fillRect(RiggingPdfStyle.M, y, w, headerH, RiggingPdfStyle.SUBHDR_BG);
        page.font(6.5, true, RiggingPdfStyle.WHITE_TXT);
        page.text("ARRAY ELEVATION", 17.0, y + headerH - 1.8);

        double ey = y + headerH;
        double eh = h - headerH;
        // Without section geometry, only a placeholder line is drawn under the header.
        if (section == null) {
            page.font(6.5, false, RiggingPdfStyle.MUTED_TXT);
            page.text("No geometry available", 17.0, ey + 6);
            return;
        }
        // Poses are computed again just to count the boxes for the subtitle, which reads for
        // example "<library id>  ·  12 boxes".
        int boxes = poseService.computePoses(setup).size();
        String subtitle = String.format(Locale.ROOT, "%s  \u00b7  %d boxes",
                setup.getLibraryId(), boxes);
        new ArrayElevationRenderer(section, RiggingColours.LIGHT, units, setup.getName(), subtitle, stack,
                ElevationLayout.print()).render(page.renderer(), RiggingPdfStyle.M, ey, w, eh);
    }

    private void drawCabinetSchedule(RiggingPdfPage page, List<RiggingPose> poses,
                                     SectionData section, boolean stack, String len, DistanceUnits units) {
        double x = RiggingPdfStyle.R_X;
        double y = RiggingPdfStyle.BODY_Y;
        double w = TC_COLS * TC_W;
        double rowH = 6;

        double[] colX = new double[TC_COLS];
        double[] colW = new double[TC_COLS];
        // The columns are equally spaced from the right column's x; for example, column 2 starts
        // at R_X + 2 × 26.5 = R_X + 53.
        for (int i = 0; i < TC_COLS; i++) { colX[i] = x + i * TC_W; colW[i] = TC_W; }

        page.fillRect(x, y, w, 8, RiggingPdfStyle.SUBHDR_BG);
        page.font(7, true, RiggingPdfStyle.WHITE_TXT);
        page.textCentre("BOX #",   colX[0] + colW[0] / 2, y + 8 - 2);
        page.textCentre("SPLAY °", colX[1] + colW[1] / 2, y + 8 - 2);
        page.textCentre("TRIM",    colX[2] + colW[2] / 2, y + 8 - 2);
        page.hRule(y + 8, x, x + w);
        y += 8;

        // Rows are listed by box number; the trim and bottom callouts go on the first and
        // last of the 24 fixed rows that hold poses.
        List<RiggingPose> byBox = new ArrayList<>(poses);
        // The sort is done on a copy, so the caller's pose order is not changed.
        byBox.sort((a, b) -> Integer.compare(a.boxNumber(), b.boxNumber()));
        int trimIdx   = 0;
        // For a single pose, trimIdx and bottomIdx are both 0. Because the trim branch is tested
        // first, only the trim height is shown in that case.
        int bottomIdx = poses.size() - 1;
        // Exactly ROWS rows are always drawn; poses beyond that count are not listed.
        for (int row = 0; row < RiggingPdfStyle.ROWS; row++) {
            if (row % 2 == 1) page.fillRect(x, y, w, rowH, RiggingPdfStyle.ALT_ROW_BG);
            double ry = y + rowH - 1.5;
            if (row < byBox.size()) {
                RiggingPose p = byBox.get(row);
                // The first box of a flown array shows a dash instead of a splay.
                String splay = !stack && row == 0 ? "\u2014" : displaySplay(p, stack);
                page.font(7, false, RiggingPdfStyle.BODY_TXT);
                page.textCentre(String.valueOf(p.boxNumber()), colX[0] + colW[0] / 2, ry);
                page.textCentre(splay, colX[1] + colW[1] / 2, ry);
                if (row == trimIdx && section != null) {
                    page.font(7, true, RiggingPdfStyle.TRIM_TXT);
                    page.textCentre(formatLength(section.trimHeight(), units) + " " + len,
                            colX[2] + colW[2] / 2, ry);
                } else if (row == bottomIdx && section != null) {
                    page.font(7, true, RiggingPdfStyle.BOTTOM_TXT);
                    page.textCentre(formatLength(section.bottomHeight(), units) + " " + len,
                            colX[2] + colW[2] / 2, ry);
                }
            } else {
                page.font(7, false, RiggingPdfStyle.MUTED_TXT);
                // Empty rows still show their row number, in the muted colour.
                page.textCentre(String.valueOf(row + 1), colX[0] + colW[0] / 2, ry);
            }
            y += rowH;
        }

        // Outer border and dashed column dividers.
        page.strokeRect(x, RiggingPdfStyle.BODY_Y, w, y - RiggingPdfStyle.BODY_Y,
                RiggingPdfStyle.DIVIDER, 0.3);
        // The dash setting stays on the shared renderer; the column dividers below use it.
        page.renderer().setStroke(RiggingPdfStyle.DIVIDER, 0.15);
        page.renderer().setDash();
        // Dividers start at c = 1, because the outer rectangle already draws the left edge.
        for (int c = 1; c < TC_COLS; c++) {
            page.renderer().line(colX[c], RiggingPdfStyle.BODY_Y, colX[c], y);
        }
    }

    /** The box resolution of the symmetry master's EQ optimiser, or a dash if none was
     *  produced. */
    private String resolution(SpeakerSetup setup) {
        // The resolution is read from the symmetry master, not from the setup itself, so setups
        // that share a master report the same value.
        SpeakerSetup owner = symmetryService.getMaster(setup);
        if (owner.getPersistedD4SliceModel() != null
                && owner.getPersistedD4SliceModel().getEqOptimiser() != null) {
            int boxes = owner.getPersistedD4SliceModel().getEqOptimiser().getBoxResolution();
            // A zero or negative box resolution is shown as a dash; for example, 3 becomes
            // "3-box".
            return boxes > 0 ? boxes + "-box" : "\u2014";
        }
        return "\u2014";
    }

    private SectionData sectionOf(SpeakerSetup setup, Project project) {
        // Only arrays have section geometry; every other type gets null without calling the
        // service.
        if (SpeakerType.ARRAY != setup.getType()) return null;
        try {
            // The venue shell is passed when the project has a venue, and null otherwise.
            return sectionService.computeSection(setup,
                    project != null && project.getVenue() != null ? project.getVenue().getShell() : null);
        } catch (RuntimeException e) {
            log.debug("No section for '{}': {}", setup.getName(), e.getMessage());
            return null;
        }
    }

    private Double massOf(SpeakerSetup setup) {
        try {
            // A runtime exception from the service becomes null, and every caller shows a dash for
            // null.
            return riggingService.getTotalMass(setup);
        } catch (RuntimeException e) {
            log.debug("No mass for '{}': {}", setup.getName(), e.getMessage());
            return null;
        }
    }

    // -- Formatting ---------------------------------------------------------------

    private static String formatLength(double metres, DistanceUnits units) {
        // Lengths are given in metres and formatted to two decimals in the selected unit system.
        return UnitsUtils.formatLength(metres, units, 2);
    }

    private static String formatMass(double kg, DistanceUnits units) {
        // Imperial units convert kilograms to pounds before formatting to one decimal; for metric,
        // 250 kg gives "250.0".
        double v = units == DistanceUnits.IMPERIAL
                ? UnitsUtils.kilosToPounds(kg) : kg;
        return String.format(Locale.ROOT, "%.1f", v);
    }

    /**
     * Opens one A4 page and closes its content stream when the scope ends, also when an
     * exception propagates.
     */
    private static final class PageScope implements AutoCloseable {
        private final PDPageContentStream cs;
        private final RiggingPdfPage page;

        /**
         * The page is added to the document before its content stream is opened, so an exception
         * here leaves a blank page in the document.
         */
        PageScope(PDDocument doc) throws IOException {
            PDPage pdPage = new PDPage(PDRectangle.A4);
            doc.addPage(pdPage);
            cs = new PDPageContentStream(doc, pdPage);
            page = new RiggingPdfPage(new PdfRenderer2D(cs, doc, RiggingPdfStyle.PW,
                    RiggingPdfStyle.PH));
        }

        RiggingPdfPage page() {
            return page;
        }

        @Override
        public void close() throws IOException {
            // Only the page's content stream is closed; the document remains owned and closed by
            // export.
            cs.close();
        }
    }

    private static String formatAngle(double degrees) {
        // Angles are formatted to one decimal with Locale.ROOT, so the decimal separator is always
        // a point; for example, 5 gives "5.0".
        return String.format(Locale.ROOT, "%.1f", degrees);
    }

    private static String orDash(String value) {
        // Null and blank values both become an em dash.
        return value != null && !value.isBlank() ? value : "\u2014";
    }
}
