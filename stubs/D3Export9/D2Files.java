// Part of the stand-in for D3Export9.Helpers of the compiled MATLAB package D3Export9 (MATLAB
// Compiler SDK output, which can't be had here): Display 2 slice .mat files. The real layout of the
// D2 slice variable 'tmp' is not known here, so this stand-in reads only the layout it writes itself:
// D3Link_Wrapper copies the template .mat and adds 'tmp', a 1x1 struct built from the slice CSV
// (rows "Name", "Array Type", "Array Pos" x,y, "Array Aim", "Num Boxes", "Pin Positions" (0-based,
// NA), "<zone> Segments" start,end index pairs, "Audience Offset" (one per audience segment),
// "Shell Vertices" x,y rows) with fields name, arrayType, arrayPos (1x2), arrayAim, numBoxes,
// pins (1-based, 0 for NA), shell (N x 2), audience / avoid / hardAvoid (K x 2 segment index pairs,
// 0-based) and audienceOffset (1 x K). extractD2DataFromFile turns that into one slice.
package D3Export9;

import com.mathworks.toolbox.javabuilder.MWCellArray;
import com.mathworks.toolbox.javabuilder.MWCharArray;
import com.mathworks.toolbox.javabuilder.MWClassID;
import com.mathworks.toolbox.javabuilder.MWException;
import com.mathworks.toolbox.javabuilder.MWLogicalArray;
import com.mathworks.toolbox.javabuilder.MWNumericArray;
import com.mathworks.toolbox.javabuilder.MWStructArray;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import us.hebi.matlab.mat.format.Mat5;
import us.hebi.matlab.mat.format.Mat5File;
import us.hebi.matlab.mat.types.Array;
import us.hebi.matlab.mat.types.MatFile;
import us.hebi.matlab.mat.types.Matrix;
import us.hebi.matlab.mat.types.Struct;

final class D2Files {

    static final String VARIABLE = "tmp";
    private static final String[] ZONES = {"audience", "avoid", "hardAvoid"};
    private static final String[] COVERAGE_FIELDS = {"audience", "dontCare", "avoid", "hardAvoid", "anyZone", "stage", "specialAvoid"};
    private static final String[] ARRAY_FIELDS = {"name", "type", "angleX", "angleY", "angleZ", "posX", "posY", "posZ", "boxTypeIds", "pinPositions"};

    private D2Files() {
    }

    // ------------------------------------------------------------------ D3Link_Wrapper

    static void create(String templatePath, String targetPath, String csvPath) throws MWException {
        List<String> lines;
        try {
            lines = Files.readAllLines(new File(csvPath).toPath(), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            throw new MWException("D3Link_Wrapper: cannot read the slice file " + csvPath + ": " + e.getMessage(), e);
        }
        Struct tmp = Mat5.newStruct();
        List<double[]> shell = new ArrayList<>();
        boolean inShell = false;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.isEmpty()) {
                continue;
            }
            String[] cells = line.split(",", -1);
            String label = cells[0].trim();
            if (inShell) {
                shell.add(new double[]{number(cells[0], csvPath), number(cells.length > 1 ? cells[1] : "", csvPath)});
            } else if (label.equals("Shell Vertices")) {
                inShell = true;
            } else if (label.equals("Name")) {
                tmp.set("name", Mat5.newString(rest(line)));
            } else if (label.equals("Array Type")) {
                tmp.set("arrayType", Mat5.newString(rest(line)));
            } else if (label.equals("Array Pos")) {
                tmp.set("arrayPos", row(new double[]{number(cells[1], csvPath), number(cells[2], csvPath)}));
            } else if (label.equals("Array Aim")) {
                tmp.set("arrayAim", Mat5.newScalar(number(cells[1], csvPath)));
            } else if (label.equals("Num Boxes")) {
                tmp.set("numBoxes", Mat5.newScalar(number(cells[1], csvPath)));
            } else if (label.equals("Pin Positions")) {
                List<Double> pins = new ArrayList<>();
                for (int k = 1; k < cells.length; k++) {
                    String pin = cells[k].trim();
                    if (!pin.isEmpty()) {
                        pins.add(pin.equals("NA") ? 0 : number(pin, csvPath) + 1);
                    }
                }
                tmp.set("pins", row(pins.stream().mapToDouble(Double::doubleValue).toArray()));
            } else if (label.endsWith("Segments") || label.equals("Audience Offset")) {
                String values = i + 1 < lines.size() ? lines.get(++i).trim() : "";
                double[] numbers = numbers(values, csvPath);
                if (label.equals("Audience Offset")) {
                    tmp.set("audienceOffset", row(numbers));
                } else {
                    String zone = label.startsWith("Audience") ? "audience" : label.startsWith("Avoid") ? "avoid" : "hardAvoid";
                    // A single value is the "no segment" marker.
                    int pairs = numbers.length >= 2 ? numbers.length / 2 : 0;
                    Matrix segments = Mat5.newMatrix(pairs, 2);
                    for (int k = 0; k < pairs; k++) {
                        segments.setDouble(k, 0, numbers[2 * k]);
                        segments.setDouble(k, 1, numbers[2 * k + 1]);
                    }
                    tmp.set(zone, segments);
                }
            }
        }
        Matrix shellMatrix = Mat5.newMatrix(shell.size(), 2);
        for (int k = 0; k < shell.size(); k++) {
            shellMatrix.setDouble(k, 0, shell.get(k)[0]);
            shellMatrix.setDouble(k, 1, shell.get(k)[1]);
        }
        tmp.set("shell", shellMatrix);
        for (String required : new String[]{"name", "arrayPos", "arrayAim", "numBoxes"}) {
            if (!tmp.getFieldNames().contains(required)) {
                throw new MWException("D3Link_Wrapper: the slice file " + csvPath + " has no " + required + " row.");
            }
        }
        try (Mat5File template = Mat5.readFromFile(templatePath)) {
            Mat5File out = Mat5.newMatFile();
            for (MatFile.Entry entry : template.getEntries()) {
                if (!entry.getName().equals(VARIABLE)) {
                    out.addEntry(entry);
                }
            }
            out.addArray(VARIABLE, tmp);
            Mat5.writeToFile(out, targetPath);
        } catch (IOException | RuntimeException e) {
            throw new MWException("D3Link_Wrapper: cannot write " + targetPath + " from the template " + templatePath + ": " + e.getMessage(), e);
        }
    }

    // ------------------------------------------------------------------ extractD2DataFromFile

    static Object[] extract(String path) throws MWException {
        Struct tmp = readSlice(path);
        double[][] shell = matrix(tmp.getMatrix("shell"));
        int n = shell.length;
        double[][] vertices = new double[2][n];
        for (int k = 0; k < n; k++) {
            vertices[0][k] = shell[k][0];
            vertices[1][k] = shell[k][1];
        }
        boolean[][] zones = new boolean[ZONES.length][n];
        double[] offsets = new double[n];
        double[] audienceHeights = tmp.getFieldNames().contains("audienceOffset") ? vector(tmp.getMatrix("audienceOffset")) : new double[0];
        for (int z = 0; z < ZONES.length; z++) {
            if (!tmp.getFieldNames().contains(ZONES[z])) {
                continue;
            }
            double[][] segments = matrix(tmp.getMatrix(ZONES[z]));
            for (int s = 0; s < segments.length; s++) {
                for (int k = (int) segments[s][0]; k <= (int) segments[s][1] && k < n; k++) {
                    zones[z][Math.max(0, k)] = true;
                    if (z == 0 && s < audienceHeights.length) {
                        offsets[Math.max(0, k)] = audienceHeights[s];
                    }
                }
            }
        }
        MWStructArray coverage = new MWStructArray(1, 1, COVERAGE_FIELDS);
        boolean[] dontCare = new boolean[n];
        boolean[] anyZone = new boolean[n];
        for (int k = 0; k < n; k++) {
            anyZone[k] = zones[0][k] || zones[1][k] || zones[2][k];
            dontCare[k] = !anyZone[k];
        }
        coverage.set("audience", 1, new MWLogicalArray(zones[0]));
        coverage.set("dontCare", 1, new MWLogicalArray(dontCare));
        coverage.set("avoid", 1, new MWLogicalArray(zones[1]));
        coverage.set("hardAvoid", 1, new MWLogicalArray(zones[2]));
        coverage.set("anyZone", 1, new MWLogicalArray(anyZone));
        coverage.set("stage", 1, new MWLogicalArray(new boolean[n]));
        coverage.set("specialAvoid", 1, new MWLogicalArray(zones[2]));

        String name = tmp.getChar("name").getString();
        MWStructArray array = new MWStructArray(1, 1, ARRAY_FIELDS);
        double[] pos = vector(tmp.getMatrix("arrayPos"));
        int numBoxes = (int) tmp.getMatrix("numBoxes").getDouble(0);
        double[] boxTypes = new double[Math.max(0, numBoxes)];
        java.util.Arrays.fill(boxTypes, 1);
        array.set("name", 1, name);
        array.set("type", 1, tmp.getFieldNames().contains("arrayType") ? tmp.getChar("arrayType").getString() : "");
        array.set("angleX", 1, 0.0);
        array.set("angleY", 1, tmp.getMatrix("arrayAim").getDouble(0));
        array.set("angleZ", 1, 0.0);
        array.set("posX", 1, pos[0]);
        array.set("posY", 1, 0.0);
        array.set("posZ", 1, pos.length > 1 ? pos[1] : 0.0);
        array.set("boxTypeIds", 1, new MWNumericArray(boxTypes, MWClassID.DOUBLE));
        double[] pins = tmp.getFieldNames().contains("pins") ? vector(tmp.getMatrix("pins")) : new double[0];
        for (int k = 0; k < pins.length; k++) {
            pins[k] = Math.max(1, pins[k]);
        }
        array.set("pinPositions", 1, new MWNumericArray(pins, MWClassID.DOUBLE));

        Object[] out = new Object[9];
        out[0] = Args.number(1);
        out[1] = single(new MWNumericArray(vertices, MWClassID.DOUBLE));
        out[2] = single(new MWCharArray(name));
        out[3] = single(new MWNumericArray(new double[][]{offsets}, MWClassID.DOUBLE));
        out[4] = single(coverage);
        out[5] = single(array);
        out[6] = new MWCellArray(1, 0);
        out[7] = new MWCellArray(1, 0);
        out[8] = new MWCellArray(1, 0);
        return out;
    }

    /** Filter sets of a slice: this layout holds none, so empty lists and the slice's info. */
    static Object[] filterSets(String path, int sliceIndex, String arrayName) throws MWException {
        Struct tmp = readSlice(path);
        checkSlice(tmp, path, sliceIndex, arrayName);
        MWStructArray info = new MWStructArray(1, 1, new String[]{"name", "arrayType", "numBoxes"});
        info.set("name", 1, tmp.getChar("name").getString());
        info.set("arrayType", 1, tmp.getFieldNames().contains("arrayType") ? tmp.getChar("arrayType").getString() : "");
        info.set("numBoxes", 1, tmp.getMatrix("numBoxes").getDouble(0));
        return new Object[]{new MWCellArray(1, 0), new MWCellArray(1, 0), info};
    }

    /** Whether the slice's filters can be used: only when it holds filter sets, which this layout never does. */
    static Object[] filterUsability(String path, int sliceIndex, String arrayName) throws MWException {
        Struct tmp = readSlice(path);
        checkSlice(tmp, path, sliceIndex, arrayName);
        return new Object[]{new MWLogicalArray(tmp.getFieldNames().contains("filterSets"))};
    }

    private static void checkSlice(Struct tmp, String path, int sliceIndex, String arrayName) throws MWException {
        if (sliceIndex != 1) {
            throw new MWException("Slice " + sliceIndex + " not found in " + path + " (it holds 1 slice).");
        }
        String name = tmp.getChar("name").getString();
        if (arrayName != null && !arrayName.isEmpty() && !arrayName.equals(name)) {
            throw new MWException("Array '" + arrayName + "' not found in " + path + " (it holds '" + name + "').");
        }
    }

    private static Struct readSlice(String path) throws MWException {
        Set<String> names = new HashSet<>();
        try {
            // Not closed: the returned struct reads from the file's buffers.
            Mat5File file = Mat5.readFromFile(path);
            for (MatFile.Entry entry : file.getEntries()) {
                names.add(entry.getName());
            }
            if (!names.contains(VARIABLE)) {
                throw new MWException("Variable '" + VARIABLE + "' not found in " + path + ".");
            }
            Array value = file.getArray(VARIABLE);
            if (!(value instanceof Struct) || !((Struct) value).getFieldNames().contains("shell")
                    || !((Struct) value).getFieldNames().contains("name")) {
                throw new MWException("The '" + VARIABLE + "' variable of " + path
                        + " is in a Display 2 layout this runtime does not read.");
            }
            return (Struct) value;
        } catch (IOException | RuntimeException e) {
            throw new MWException("Cannot read " + path + ": " + e.getMessage(), e);
        }
    }

    private static MWCellArray single(Object value) {
        MWCellArray cell = new MWCellArray(1, 1);
        cell.set(1, value);
        com.mathworks.toolbox.javabuilder.MWArray.disposeArray(value);
        return cell;
    }

    private static double[][] matrix(Matrix m) {
        double[][] rows = new double[m.getNumRows()][m.getNumCols()];
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < rows[r].length; c++) {
                rows[r][c] = m.getDouble(r, c);
            }
        }
        return rows;
    }

    private static double[] vector(Matrix m) {
        double[] values = new double[m.getNumElements()];
        for (int k = 0; k < values.length; k++) {
            values[k] = m.getDouble(k);
        }
        return values;
    }

    private static Matrix row(double[] values) {
        Matrix m = Mat5.newMatrix(1, values.length);
        for (int k = 0; k < values.length; k++) {
            m.setDouble(k, values[k]);
        }
        return m;
    }

    private static String rest(String line) {
        int comma = line.indexOf(',');
        return comma < 0 ? "" : line.substring(comma + 1).trim();
    }

    private static double[] numbers(String line, String file) throws MWException {
        List<Double> values = new ArrayList<>();
        for (String cell : line.split(",")) {
            if (!cell.isBlank()) {
                values.add(number(cell, file));
            }
        }
        return values.stream().mapToDouble(Double::doubleValue).toArray();
    }

    private static double number(String text, String file) throws MWException {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            throw new MWException("The slice file " + file + " has '" + text + "' where a number belongs.", e);
        }
    }
}
