// Stand-in for D3Export9.Slice, the 2-D slice component of the compiled MATLAB package D3Export9
// (MATLAB Compiler SDK output, which can't be had here). XML in and out uses the element names of
// the program's slice documents (sliceRecPoints, pointData, sliceResults, d3LineArray,
// FilterContainer, splayResults).
//  - sliceGetPoints(recPoints): samples every line segment from start to end in steps of at most
//    its resolution (a point shared by consecutive segments once), each point flagged with its
//    segment's coverage type. [0] the input document, [1] pointData.
//  - The line-array optimisation is a plain stand-in, computed simply from the inputs:
//    sliceSolveFilt / sliceSolveFiltElem(recPoints, array, dumpPath): the cabinets (sum of
//    numBoxes) form elemental groups of boxResolution cabinets, one filter set per group, named
//    <prodName>_EG<g>, each a GAIN. Levels on the third-octave grid (Spectra) at the sampled
//    points, r = distance to the source (at least 0.1 m):
//      base = 94 - 20 log10(r) dB   (1 Pa at 1 m, spherical spreading)
//      ideal = audience: mean audience base + audTargetGain; other points: base - nonAudReduction
//    The points, farthest first, are shared out in equal numbers over the cabinets top down; a
//    group's gain is the mean of ideal - base over its cabinets' points (0 dB without points), and
//      actual = base + the gain of the point's group
//    Outputs: sliceResults (also written to dumpPath), FilterContainer, amp stack, source map
//    (one entry per source: its cabinet's group's set; the sources of a cabinet come from the
//    system model in the speaker library set by setD3SpeakerDataRoot, else 1 per cabinet),
//    elemGroupMap (1-based group per source), D3Optim export, EQ FIR (nGroups x nTaps, each row
//    an impulse of the group's gain, 10^(gain/20)).
//  - composeSliceOptimWithCurrentPreset(array, eqFir, ""): the same groups, each GAIN set to the
//    DC gain of its FIR row, 20 log10(|sum of taps|).
//  - sliceSplaySolve(recPoints, array, rolloff, "", "", "", boxHeight, pinAnglesReal, pinAnglesDisplay):
//    spreads the audience over the N cabinets (top down) by equal lengths of the audience line (its
//    segments lifted by heightOffsetValue; else covStart..covStop), from the end farthest from the
//    source: cabinet k aims at the point P(s_k), s_k = L k/(N-1), at elevation
//      e_k = atan2(z_k - z_src, |x_k - x_src|)                     (degrees, up positive)
//    and wants the cumulative splay D_k = e_0 - e_k below the top cabinet. Joint k (k = 1..N-1) takes,
//    from the angles its connector allows, the one nearest D_k - (sum of the joints above), so every
//    angle stays within its connector and the sum follows D_k. The base connector (frame) takes its
//    angle nearest 0. The connector angles are the real angles of the system model's ConBlock
//    (speaker library set by setD3SpeakerDataRoot; flown: cabinet under the element above, stacked:
//    over the element below with stackAngles), or pinAnglesReal for every slot when given; a slot
//    without any keeps its current pin (0 -> 1). splayResults: those 1-based pins per slot, gain 0,
//    covErr = rms over the joints of (D_k - achieved sum) in degrees, rollHi = rolloff, escapeState
//    none, aimDeg = the setup tilt putting the top cabinet on e_0 (flown e_0 + base angle, stacked
//    e_0 - base angle - sum of the joints). [1] the array with the new pins and tilt, [2] debug values.
//  - writeXGLCFromOptim: a configuration document of the array, its per-source filter sets and
//    the meta values.
//  - setD3SpeakerDataRoot: remembers the speaker-library folder (read for the sources per cabinet and
//    the connector angles).
package D3Export9;

import com.mathworks.toolbox.javabuilder.MWCellArray;
import com.mathworks.toolbox.javabuilder.MWCharArray;
import com.mathworks.toolbox.javabuilder.MWClassID;
import com.mathworks.toolbox.javabuilder.MWException;
import com.mathworks.toolbox.javabuilder.MWNumericArray;
import com.mathworks.toolbox.javabuilder.MWStructArray;
import com.mathworks.toolbox.javabuilder.internal.MWComponentInstance;
import com.mathworks.toolbox.javabuilder.internal.MWMCR;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Slice extends MWComponentInstance {

    private static final double DEFAULT_RESOLUTION = 0.5;
    private static final int DEFAULT_TAPS = 256;
    private static final double REFERENCE_LEVEL = 94;

    private static volatile String speakerDataRoot = "";

    public Slice() throws MWException {
        super(new MWMCR("Slice", Map.of(
                "sliceGetPoints", Slice::getPoints,
                "sliceSolveFilt", (nargout, rhs) -> solve("sliceSolveFilt", rhs),
                "sliceSolveFiltElem", (nargout, rhs) -> solve("sliceSolveFiltElem", rhs),
                "sliceSplaySolve", Slice::splaySolve,
                "writeXGLCFromOptim", Slice::writeXglc,
                "composeSliceOptimWithCurrentPreset", Slice::compose,
                "setD3SpeakerDataRoot", Slice::setRoot)));
    }

    public Object[] sliceGetPoints(int nargout, Object... rhs) throws MWException {
        return invoke(nargout, "sliceGetPoints", rhs);
    }

    public Object[] sliceSolveFilt(int nargout, Object... rhs) throws MWException {
        return invoke(nargout, "sliceSolveFilt", rhs);
    }

    public Object[] sliceSolveFiltElem(int nargout, Object... rhs) throws MWException {
        return invoke(nargout, "sliceSolveFiltElem", rhs);
    }

    public Object[] sliceSplaySolve(int nargout, Object... rhs) throws MWException {
        return invoke(nargout, "sliceSplaySolve", rhs);
    }

    public Object[] writeXGLCFromOptim(int nargout, Object... rhs) throws MWException {
        return invoke(nargout, "writeXGLCFromOptim", rhs);
    }

    public Object[] composeSliceOptimWithCurrentPreset(int nargout, Object... rhs) throws MWException {
        return invoke(nargout, "composeSliceOptimWithCurrentPreset", rhs);
    }

    public void setD3SpeakerDataRoot(Object... rhs) throws MWException {
        invoke(0, "setD3SpeakerDataRoot", rhs);
    }

    // ------------------------------------------------------------------ receiver points

    /** Sampled slice points (x, z) and their coverage type names. */
    private static final class Points {
        final List<double[]> xz = new ArrayList<>();
        final List<String> coverage = new ArrayList<>();
    }

    private static Points sample(Document recPoints) throws MWException {
        Points points = new Points();
        for (Element segment : Xml.all(recPoints, "segment")) {
            double[] start = Xml.numbers(Xml.text(segment, "startPoint"));
            double[] end = Xml.numbers(Xml.text(segment, "endPoint"));
            if (start.length < 2 || end.length < 2) {
                throw new MWException("sliceGetPoints: a line segment lacks its startPoint or endPoint.");
            }
            String coverage = coverageName(Xml.text(segment, "coverageType"));
            double resolution = Xml.number(segment, "resolution", DEFAULT_RESOLUTION);
            if (!(resolution > 0)) {
                resolution = DEFAULT_RESOLUTION;
            }
            double length = Math.hypot(end[0] - start[0], end[1] - start[1]);
            int steps = Math.max(1, (int) Math.ceil(length / resolution - 1e-9));
            for (int k = 0; k <= steps; k++) {
                double[] p = {start[0] + (end[0] - start[0]) * k / steps, start[1] + (end[1] - start[1]) * k / steps};
                int last = points.xz.size() - 1;
                if (k == 0 && last >= 0 && Math.hypot(p[0] - points.xz.get(last)[0], p[1] - points.xz.get(last)[1]) < 1e-9) {
                    continue;
                }
                points.xz.add(p);
                points.coverage.add(coverage);
            }
        }
        return points;
    }

    private static String coverageName(String type) {
        String t = type == null ? "" : type.replace("_", "").toLowerCase();
        switch (t) {
            case "avoid":
                return "avoid";
            case "hardavoid":
                return "hardAvoid";
            case "dontcare":
                return "dontCare";
            default:
                return "audience";
        }
    }

    private static String pointDataXml(Points points) {
        StringBuilder xml = new StringBuilder("<pointData><metadata><numPoints>").append(points.xz.size())
                .append("</numPoints></metadata><points2D>[");
        for (int i = 0; i < points.xz.size(); i++) {
            xml.append(i > 0 ? "; " : "").append(Xml.format(points.xz.get(i)[0])).append(' ').append(Xml.format(points.xz.get(i)[1]));
        }
        xml.append("]</points2D><coverage>");
        for (String type : new String[]{"audience", "avoid", "hardAvoid", "dontCare"}) {
            xml.append('<').append(type).append('>');
            for (int i = 0; i < points.coverage.size(); i++) {
                xml.append(i > 0 ? " " : "").append(type.equals(points.coverage.get(i)) ? '1' : '0');
            }
            xml.append("</").append(type).append('>');
        }
        return xml.append("</coverage></pointData>").toString();
    }

    private static Object[] getPoints(int nargout, Object[] rhs) throws MWException {
        String recXml = Args.text(Args.at(rhs, 0, "sliceGetPoints"));
        Points points = sample(Xml.parse(recXml, "slice receiver points"));
        InterfaceCore.log(InterfaceCore.DEBUG, "sliceGetPoints: " + points.xz.size() + " points");
        return new Object[]{new MWCharArray(recXml), new MWCharArray(pointDataXml(points))};
    }

    // ------------------------------------------------------------------ line array

    /** What the stand-ins read from a d3LineArray document. */
    private static final class Array {
        final Document document;
        final String prodName;
        final int cabinets;
        final int groupSize;
        final int taps;
        /** Sources of each cabinet, top down: from the speaker library when it can be read, else 1. */
        final int[] sourcesPerCabinet;

        Array(String xml) throws MWException {
            document = Xml.parse(xml, "line array");
            Element root = document.getDocumentElement();
            List<Element> names = Xml.children(root, "prodName");
            prodName = names.isEmpty() ? "array" : names.get(0).getTextContent().trim();
            int count = 0;
            for (Element n : Xml.children(root, "numBoxes")) {
                count += (int) Math.round(Xml.numbers(n.getTextContent())[0]);
            }
            if (count == 0) {
                List<Element> pins = Xml.children(root, "splayPinIndices");
                count = pins.isEmpty() ? 0 : Xml.numbers(pins.get(0).getTextContent()).length;
            }
            if (count <= 0) {
                throw new MWException("The line array '" + prodName + "' has no cabinets.");
            }
            cabinets = count;
            sourcesPerCabinet = sourcesPerCabinet(root, count);
            List<Element> resolution = Xml.all(document, "boxResolution");
            groupSize = Math.max(1, resolution.isEmpty() ? 1 : (int) Xml.number(resolution.get(0), "numBoxes", 1));
            taps = Math.max(1, (int) Xml.number(document, "nTaps", DEFAULT_TAPS));
        }

        /**
         * The system model of the speaker library (<root>/D3/Outputs/Speaker-Data/prod/<prodName>/XML/<prodName>.xml,
         * the file the program reads too), or null when it can't be read.
         */
        Document systemModel() {
            String dataRoot = speakerDataRoot;
            Path model = dataRoot.isEmpty() ? null
                    : Path.of(dataRoot, "D3", "Outputs", "Speaker-Data", "prod", prodName, "XML", prodName + ".xml");
            if (model == null || !Files.isRegularFile(model)) {
                InterfaceCore.log(InterfaceCore.INFO, "No system model for '" + prodName + "' (" + model + ")");
                return null;
            }
            try {
                return Xml.parse(Files.readString(model, StandardCharsets.UTF_8), "system model");
            } catch (IOException | MWException e) {
                InterfaceCore.log(InterfaceCore.ERROR, "Cannot read the system model " + model + ": " + e.getMessage());
                return null;
            }
        }

        /**
         * Sources of each box type from the system model (BoxBlock/boxTypes/boxType matched by internalName or
         * displayName, count of sources/source). Without a readable model every cabinet counts as one source.
         */
        private int[] sourcesPerCabinet(Element root, int count) {
            int[] sources = new int[count];
            java.util.Arrays.fill(sources, 1);
            Document sm = systemModel();
            if (sm == null) {
                return sources;
            }
            List<Element> types = Xml.children(root, "boxTypeNames");
            List<Element> counts = Xml.children(root, "numBoxes");
            int cabinet = 0;
            for (int t = 0; t < types.size() && t < counts.size(); t++) {
                int perBox = sourcesOf(sm, types.get(t).getTextContent().trim());
                for (int k = 0; k < (int) Math.round(Xml.numbers(counts.get(t).getTextContent())[0]) && cabinet < count; k++) {
                    sources[cabinet++] = perBox;
                }
            }
            return sources;
        }

        /** Whether the array's deployment (DeployBlock, by internalName) stands on the ground (support stack/ground). */
        boolean groundSupported() {
            Document sm = systemModel();
            String name = childText(document.getDocumentElement(), "deploymentName");
            for (Element deployment : sm == null ? List.<Element>of() : Xml.all(sm, "deployment")) {
                String support = childText(deployment, "support");
                if (name.equals(childText(deployment, "internalName")) && !support.isEmpty()) {
                    return support.equalsIgnoreCase("stack") || support.equalsIgnoreCase("ground");
                }
            }
            return false;
        }

        /**
         * The real angles each cabinet slot's connector allows (ConBlock connector upper/lower, angles/angle/real;
         * stackAngles when ground supported and declared), null where none is found. The chain runs frameName,
         * the box types with their transition frame between them; a flown cabinet hangs from the element above,
         * a stacked one stands on the element below (the frame then ends the chain).
         */
        double[][] connectorAngles(boolean stack) {
            Element root = document.getDocumentElement();
            List<String> chain = new ArrayList<>();
            List<Integer> at = new ArrayList<>();
            List<Element> types = Xml.children(root, "boxTypeNames");
            List<Element> counts = Xml.children(root, "numBoxes");
            List<Element> transitions = Xml.children(root, "transitionFrameNames");
            if (!stack) {
                chain.add(childText(root, "frameName"));
            }
            for (int t = 0; t < types.size() && t < counts.size(); t++) {
                if (t > 0 && t - 1 < transitions.size()) {
                    chain.add(transitions.get(t - 1).getTextContent().trim());
                }
                for (int k = 0; k < (int) Math.round(Xml.numbers(counts.get(t).getTextContent())[0]); k++) {
                    at.add(chain.size());
                    chain.add(types.get(t).getTextContent().trim());
                }
            }
            if (stack) {
                chain.add(childText(root, "frameName"));
            }
            double[][] angles = new double[cabinets][];
            Document sm = systemModel();
            for (int j = 0; j < cabinets && j < at.size() && sm != null; j++) {
                int c = at.get(j);
                String upper = stack ? chain.get(c) : chain.get(c - 1);
                String lower = stack ? chain.get(c + 1) : chain.get(c);
                for (Element connector : Xml.all(sm, "connector")) {
                    if (upper.equals(childText(connector, "upper")) && lower.equals(childText(connector, "lower"))) {
                        List<Element> set = Xml.children(connector, stack ? "stackAngles" : "angles");
                        if (set.isEmpty() || Xml.children(set.get(0), "angle").isEmpty()) {
                            set = Xml.children(connector, "angles");
                        }
                        List<Element> list = set.isEmpty() ? List.of() : Xml.children(set.get(0), "angle");
                        angles[j] = new double[list.size()];
                        for (int a = 0; a < list.size(); a++) {
                            angles[j][a] = Xml.number(list.get(a), "real", 0);
                        }
                    }
                }
            }
            return angles;
        }

        private int sourcesOf(Document sm, String boxTypeName) {
            for (Element boxType : Xml.all(sm, "boxType")) {
                List<Element> internal = Xml.children(boxType, "internalName");
                List<Element> display = Xml.children(boxType, "displayName");
                boolean match = (!internal.isEmpty() && internal.get(0).getTextContent().trim().equals(boxTypeName))
                        || (!display.isEmpty() && display.get(0).getTextContent().trim().equals(boxTypeName));
                List<Element> sources = Xml.children(boxType, "sources");
                if (match && !sources.isEmpty()) {
                    return Math.max(1, Xml.children(sources.get(0), "source").size());
                }
            }
            return 1;
        }

        int sources() {
            int total = 0;
            for (int n : sourcesPerCabinet) {
                total += n;
            }
            return total;
        }

        int groups() {
            return (cabinets + groupSize - 1) / groupSize;
        }

        String filterSetName(int group) {
            return prodName + "_EG" + (group + 1);
        }
    }

    private static String filterContainerXml(Array array, double[] gains) {
        StringBuilder xml = new StringBuilder("<FilterContainer>");
        for (int g = 0; g < array.groups(); g++) {
            xml.append("<filterSet name=\"").append(Xml.escape(array.filterSetName(g))).append("\"><item type=\"GAIN\" name=\"Gain\">")
                    .append("<PARAMETER><item name=\"gain\">").append(Xml.format(gains[g])).append("</item></PARAMETER></item></filterSet>");
        }
        return xml.append("</FilterContainer>").toString();
    }

    /** One entry per source (cabinets top down, their sources in order): its group's filter set. */
    private static MWCellArray sourceMap(Array array) {
        MWCellArray map = new MWCellArray(1, array.sources());
        int s = 0;
        for (int c = 0; c < array.cabinets; c++) {
            for (int k = 0; k < array.sourcesPerCabinet[c]; k++) {
                map.set(++s, array.filterSetName(c / array.groupSize));
            }
        }
        return map;
    }

    /** One entry per source: its elemental group, 1-based. */
    private static MWNumericArray groupMap(Array array) {
        double[] groups = new double[array.sources()];
        int s = 0;
        for (int c = 0; c < array.cabinets; c++) {
            for (int k = 0; k < array.sourcesPerCabinet[c]; k++) {
                groups[s++] = c / array.groupSize + 1;
            }
        }
        return new MWNumericArray(groups, MWClassID.DOUBLE);
    }

    // ------------------------------------------------------------------ solve

    private static Object[] solve(String fn, Object[] rhs) throws MWException {
        Document recPoints = Xml.parse(Args.text(Args.at(rhs, 0, fn)), "slice receiver points");
        Array array = new Array(Args.text(Args.at(rhs, 1, fn)));
        String dumpPath = rhs.length > 2 ? Args.text(rhs[2]) : "";
        Points points = sample(recPoints);
        double[] source = Xml.numbers(Xml.text(recPoints, "sourcePos"));
        double sx = source.length >= 2 ? source[0] : 0;
        double sz = source.length >= 2 ? source[1] : 0;
        double[] freq = Spectra.bandCentres();
        double audTargetGain = Xml.number(array.document, "audTargetGain", 0);
        double nonAudReduction = Xml.number(array.document, "nonAudReduction", 0);

        int n = points.xz.size();
        double[][] base = new double[n][freq.length];
        double audienceSum = 0;
        int audienceCount = 0;
        for (int i = 0; i < n; i++) {
            double r = Math.max(0.1, Math.hypot(points.xz.get(i)[0] - sx, points.xz.get(i)[1] - sz));
            java.util.Arrays.fill(base[i], REFERENCE_LEVEL - 20 * Math.log10(r));
            if ("audience".equals(points.coverage.get(i))) {
                audienceSum += base[i][0];
                audienceCount++;
            }
        }
        double target = audienceCount > 0 ? audienceSum / audienceCount + audTargetGain : Double.NaN;
        double[][] ideal = new double[n][freq.length];
        for (int i = 0; i < n; i++) {
            boolean audience = "audience".equals(points.coverage.get(i));
            java.util.Arrays.fill(ideal[i], audience ? target : base[i][0] - nonAudReduction);
        }
        // the points farthest from the source to the top cabinet, the nearest to the bottom one; each group's
        // gain the mean of ideal - base over its points
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        java.util.Arrays.sort(order, (a, b) -> Double.compare(base[a][0], base[b][0]));
        int[] group = new int[n];
        double[] gains = new double[array.groups()];
        int[] counts = new int[array.groups()];
        for (int j = 0; j < n; j++) {
            group[order[j]] = (int) ((long) j * array.cabinets / n) / array.groupSize;
            gains[group[order[j]]] += ideal[order[j]][0] - base[order[j]][0];
            counts[group[order[j]]]++;
        }
        for (int g = 0; g < gains.length; g++) {
            gains[g] = counts[g] > 0 ? gains[g] / counts[g] : 0;
        }
        double[][] actual = new double[n][freq.length];
        for (int i = 0; i < n; i++) {
            java.util.Arrays.fill(actual[i], base[i][0] + gains[group[i]]);
        }
        StringBuilder results = new StringBuilder("<sliceResults><frqVecTFFlat>").append(matrix(new double[][]{freq}))
                .append("</frqVecTFFlat><baseResultMag>").append(matrix(base)).append("</baseResultMag><idealResultMag>")
                .append(matrix(ideal)).append("</idealResultMag><actualResultMag>").append(matrix(actual))
                .append("</actualResultMag></sliceResults>");
        if (!dumpPath.isEmpty()) {
            try {
                Files.writeString(Path.of(dumpPath), results, StandardCharsets.UTF_8);
            } catch (IOException | RuntimeException e) {
                throw new MWException(fn + ": cannot write the results to " + dumpPath + ": " + e.getMessage(), e);
            }
        }
        String filters = filterContainerXml(array, gains);
        StringBuilder ampStack = new StringBuilder("<ampStack><prodName>").append(Xml.escape(array.prodName)).append("</prodName>");
        StringBuilder optim = new StringBuilder("<D3OptimExport><ARRAY_INFO><name>").append(Xml.escape(array.prodName))
                .append("</name><numBoxes>").append(array.cabinets).append("</numBoxes></ARRAY_INFO>");
        for (int g = 0; g < array.groups(); g++) {
            ampStack.append("<channel index=\"").append(g + 1).append("\" filterSet=\"").append(Xml.escape(array.filterSetName(g))).append("\"/>");
            optim.append("<filterSet name=\"").append(Xml.escape(array.filterSetName(g)))
                    .append("\"><item type=\"GAIN\" name=\"Gain\"><PARAMETER name=\"gain\">").append(Xml.format(gains[g]))
                    .append("</PARAMETER></item></filterSet>");
        }
        ampStack.append("</ampStack>");
        optim.append("</D3OptimExport>");
        double[][] fir = new double[array.groups()][array.taps];
        for (int g = 0; g < fir.length; g++) {
            fir[g][0] = Math.pow(10, gains[g] / 20);
        }
        InterfaceCore.log(InterfaceCore.INFO, fn + ": " + n + " points, " + array.cabinets + " cabinets in " + array.groups() + " groups");
        if ("sliceSolveFilt".equals(fn)) {
            return new Object[]{new MWCharArray(results.toString()), new MWCharArray(filters), new MWCharArray(ampStack.toString())};
        }
        return new Object[]{new MWCharArray(results.toString()), new MWCharArray(filters), new MWCharArray(ampStack.toString()),
                sourceMap(array), groupMap(array), new MWCharArray(optim.toString()), new MWNumericArray(fir, MWClassID.DOUBLE)};
    }

    private static String matrix(double[][] rows) {
        StringBuilder text = new StringBuilder("[");
        for (int r = 0; r < rows.length; r++) {
            text.append(r > 0 ? "; " : "");
            for (int c = 0; c < rows[r].length; c++) {
                text.append(c > 0 ? " " : "").append(Xml.format(Math.round(rows[r][c] * 1e4) / 1e4));
            }
        }
        return text.append(']').toString();
    }

    private static Object[] compose(int nargout, Object[] rhs) throws MWException {
        String fn = "composeSliceOptimWithCurrentPreset";
        Array array = new Array(Args.text(Args.at(rhs, 0, fn)));
        double[][] fir = Args.matrix(Args.at(rhs, 1, fn));
        if (fir.length != array.groups()) {
            throw new MWException(fn + ": the EQ has " + fir.length + " rows for " + array.groups() + " elemental groups.");
        }
        double[] gains = new double[fir.length];
        for (int g = 0; g < fir.length; g++) {
            double dc = 0;
            for (double tap : fir[g]) {
                dc += tap;
            }
            gains[g] = 20 * Math.log10(Math.max(1e-6, Math.abs(dc)));
        }
        return new Object[]{new MWCharArray(filterContainerXml(array, gains)), sourceMap(array), groupMap(array)};
    }

    // ------------------------------------------------------------------ splay

    private static Object[] splaySolve(int nargout, Object[] rhs) throws MWException {
        String fn = "sliceSplaySolve";
        Document recPoints = Xml.parse(Args.text(Args.at(rhs, 0, fn)), "slice receiver points");
        Array array = new Array(Args.text(Args.at(rhs, 1, fn)));
        double rolloff = Args.scalar(Args.at(rhs, 2, fn));
        double[] pinAngles = rhs.length > 7 ? Args.vector(rhs[7]) : new double[0];
        double[] source = Xml.numbers(Xml.text(recPoints, "sourcePos"));
        double sx = source.length >= 2 ? source[0] : 0;
        double sz = source.length >= 2 ? source[1] : 0;

        // the audience line, lifted to its listening height, else the coverage extents
        List<double[]> line = new ArrayList<>();
        for (Element segment : Xml.all(recPoints, "segment")) {
            double[] a = Xml.numbers(Xml.text(segment, "startPoint"));
            double[] b = Xml.numbers(Xml.text(segment, "endPoint"));
            if ("audience".equals(coverageName(Xml.text(segment, "coverageType"))) && a.length >= 2 && b.length >= 2) {
                double lift = Xml.number(segment, "heightOffsetValue", 0);
                line.add(new double[]{a[0], a[1] + lift, b[0], b[1] + lift});
            }
        }
        if (line.isEmpty()) {
            double[] a = Xml.numbers(Xml.text(recPoints, "covStart"));
            double[] b = Xml.numbers(Xml.text(recPoints, "covStop"));
            if (a.length >= 2 && b.length >= 2 && Math.hypot(b[0] - a[0], b[1] - a[1]) > 1e-9) {
                line.add(new double[]{a[0], a[1], b[0], b[1]});
            }
        }
        if (line.isEmpty()) {
            throw new MWException(fn + ": the slice has no coverage to splay for.");
        }
        double length = 0;
        for (double[] piece : line) {
            length += Math.hypot(piece[2] - piece[0], piece[3] - piece[1]);
        }
        double[] first = line.get(0);
        double[] last = line.get(line.size() - 1);
        boolean farAtStart = Math.abs(first[0] - sx) >= Math.abs(last[2] - sx);

        // target elevation of each cabinet, top down, and the splay (downwards) wanted below the top one
        int n = array.cabinets;
        double[] elevation = new double[n];
        for (int k = 0; k < n; k++) {
            double s = length * k / Math.max(1, n - 1);
            double[] p = pointAt(line, farAtStart ? s : length - s);
            elevation[k] = Math.toDegrees(Math.atan2(p[1] - sz, Math.abs(p[0] - sx)));
        }

        // pins: the base connector at its angle nearest 0, then each joint at the allowed angle nearest
        // the wanted cumulative splay minus what the joints above already give
        Element root = array.document.getDocumentElement();
        boolean stack = array.groundSupported();
        double[][] allowed = array.connectorAngles(stack);
        List<Element> pinElements = Xml.children(root, "splayPinIndices");
        double[] current = pinElements.isEmpty() ? new double[0] : Xml.numbers(pinElements.get(0).getTextContent());
        int[] pins = new int[n];
        double[] angle = new double[n];
        int base = stack ? n - 1 : 0;
        double splay = 0;
        double error = 0;
        for (int k = 0; k < n; k++) {
            int slot = k == 0 ? base : (stack ? k - 1 : k);
            double[] set = pinAngles.length > 0 ? pinAngles : allowed[slot];
            double want = k == 0 ? 0 : elevation[0] - elevation[k] - splay;
            if (set == null || set.length == 0) {
                pins[slot] = slot < current.length ? Math.max(1, (int) Math.round(current[slot])) : 1;
                InterfaceCore.log(InterfaceCore.ERROR, fn + ": no connector angles for cabinet slot " + (slot + 1) + ", its pin stays");
                continue;
            }
            int best = 0;
            for (int p = 1; p < set.length; p++) {
                if (Math.abs(set[p] - want) < Math.abs(set[best] - want)) {
                    best = p;
                }
            }
            pins[slot] = best + 1;
            angle[slot] = set[best];
            if (k > 0) {
                splay += set[best];
                error += Math.pow(elevation[0] - elevation[k] - splay, 2);
            }
        }
        double coverageError = Math.sqrt(error / Math.max(1, n - 1));
        // the setup tilt (up positive) that puts the top cabinet on the far end
        double aim = stack ? elevation[0] - angle[base] - splay : elevation[0] + angle[base];

        StringBuilder pinText = new StringBuilder();
        for (int pin : pins) {
            pinText.append(pinText.length() > 0 ? " " : "").append(pin);
        }
        if (pinElements.isEmpty()) {
            Element pinElement = array.document.createElement("splayPinIndices");
            root.appendChild(pinElement);
            pinElements = List.of(pinElement);
        }
        pinElements.get(0).setTextContent(pinText.toString());
        double[] rotation = Xml.numbers(childText(root, "rotation"));
        double currentTilt = rotation.length >= 2 ? rotation[1] : Double.NaN;
        if (rotation.length >= 3) {
            Xml.children(root, "rotation").get(0).setTextContent("0 " + Xml.format(aim) + " " + Xml.format(rotation[2]));
        }
        String results = "<splayResults><pinIndices>" + pinText + "</pinIndices><gain>0</gain><covErr>" + Xml.format(coverageError)
                + "</covErr><rollHi>" + Xml.format(rolloff) + "</rollHi><escapeState>none</escapeState><aimDeg>" + Xml.format(aim)
                + "</aimDeg></splayResults>";
        String debug = "<splayDebug><coverageSpanDeg>" + Xml.format(elevation[0] - elevation[n - 1]) + "</coverageSpanDeg><achievedSplayDeg>"
                + Xml.format(splay) + "</achievedSplayDeg><currentTiltDeg>" + Xml.format(currentTilt) + "</currentTiltDeg><pinAngles>"
                + pinAngles.length + "</pinAngles></splayDebug>";
        InterfaceCore.log(InterfaceCore.INFO, fn + ": " + n + " cabinets, span " + (elevation[0] - elevation[n - 1]) + " deg, splay "
                + splay + " deg, aim " + aim + " deg -> pins " + pinText);
        return new Object[]{new MWCharArray(results), new MWCharArray(Xml.write(array.document)), new MWCharArray(debug)};
    }

    /** The point at arc length s along the pieces {x1, z1, x2, z2}, taken in order. */
    private static double[] pointAt(List<double[]> line, double s) {
        for (double[] piece : line) {
            double len = Math.hypot(piece[2] - piece[0], piece[3] - piece[1]);
            if (s <= len || piece == line.get(line.size() - 1)) {
                double t = len > 0 ? Math.max(0, Math.min(1, s / len)) : 0;
                return new double[]{piece[0] + t * (piece[2] - piece[0]), piece[1] + t * (piece[3] - piece[1])};
            }
            s -= len;
        }
        throw new IllegalStateException("empty line");
    }

    // ------------------------------------------------------------------ XGLC, data root

    private static Object[] writeXglc(int nargout, Object[] rhs) throws MWException {
        String fn = "writeXGLCFromOptim";
        Array array = new Array(Args.text(Args.at(rhs, 0, fn)));
        Document filters = Xml.parse(Args.text(Args.at(rhs, 1, fn)), "filter container");
        MWCellArray map = Args.cell(Args.at(rhs, 2, fn), "the filter map");
        MWStructArray meta = Args.struct(Args.at(rhs, 3, fn), "the meta data");
        String label = Args.field(meta, "overrideSettingLabel").toString();
        double gain = Args.scalar(Args.field(meta, "gain"));
        String version = Args.field(meta, "gllVersion").toString();
        Element root = array.document.getDocumentElement();
        StringBuilder xml = new StringBuilder("<GLLConfiguration version=\"").append(Xml.escape(version)).append("\"><label>")
                .append(Xml.escape(label)).append("</label><array name=\"").append(Xml.escape(array.prodName)).append("\" position=\"")
                .append(Xml.escape(childText(root, "position"))).append("\" rotation=\"").append(Xml.escape(childText(root, "rotation")))
                .append("\"><gain>").append(Xml.format(gain)).append("</gain>");
        for (int s = 1; s <= map.numberOfElements(); s++) {
            Object name = map.get(s);
            xml.append("<source index=\"").append(s).append("\" filterSet=\"").append(Xml.escape(String.valueOf(name))).append("\"/>");
        }
        xml.append("</array><filterSets>");
        for (Element set : Xml.all(filters, "filterSet")) {
            xml.append("<filterSet name=\"").append(Xml.escape(set.getAttribute("name"))).append("\">");
            for (Element item : Xml.children(set, "item")) {
                xml.append("<filter type=\"").append(Xml.escape(item.getAttribute("type"))).append("\">");
                for (Element parameters : Xml.children(item, "PARAMETER")) {
                    for (Element param : Xml.children(parameters, "item")) {
                        xml.append("<parameter name=\"").append(Xml.escape(param.getAttribute("name"))).append("\">")
                                .append(Xml.escape(param.getTextContent().trim())).append("</parameter>");
                    }
                }
                xml.append("</filter>");
            }
            xml.append("</filterSet>");
        }
        return new Object[]{new MWCharArray(xml.append("</filterSets></GLLConfiguration>").toString())};
    }

    private static String childText(Element root, String name) {
        List<Element> found = Xml.children(root, name);
        return found.isEmpty() ? "" : found.get(0).getTextContent().trim();
    }

    private static Object[] setRoot(int nargout, Object[] rhs) throws MWException {
        String root = Args.text(Args.at(rhs, 0, "setD3SpeakerDataRoot"));
        if (!root.isEmpty() && !Files.isDirectory(Path.of(root))) {
            throw new MWException("setD3SpeakerDataRoot: speaker data folder not found: " + root);
        }
        speakerDataRoot = root;
        InterfaceCore.log(InterfaceCore.INFO, "Speaker data root: " + (root.isEmpty() ? "(own fallback)" : root));
        return new Object[0];
    }
}
