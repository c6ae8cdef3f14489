// Stand-in for SpeakModelUtility.SpeakerModelUtility, the compiled MATLAB package (MATLAB Compiler
// SDK output) that reads speaker-model files, which can't be had here. get3DBalloon(path) reads the
// balloon struct BAL of a MAT-file and returns it as a 1x1 struct with the fields name, type, balMag,
// balPhs, balThirdMag, balThirdPhs, thirdOctFrq, rad, hornLength, frq, fullFrqVec, iFrqRange, as
// stored in the file. When the file has no balThirdMag/balThirdPhs they are taken from balMag/balPhs
// at the balloon frequency (frq) nearest to each third-octave frequency; a missing type is "3D".
package SpeakModelUtility;

import com.mathworks.toolbox.javabuilder.MWClassID;
import com.mathworks.toolbox.javabuilder.MWException;
import com.mathworks.toolbox.javabuilder.MWNumericArray;
import com.mathworks.toolbox.javabuilder.MWStructArray;
import com.mathworks.toolbox.javabuilder.internal.MWComponentInstance;
import com.mathworks.toolbox.javabuilder.internal.MWMCR;

import java.util.List;
import java.util.Map;

import us.hebi.matlab.mat.format.Mat5;
import us.hebi.matlab.mat.types.Matrix;
import us.hebi.matlab.mat.types.Struct;

public class SpeakerModelUtility extends MWComponentInstance {

    private static final String[] FIELDS = {"name", "type", "balMag", "balPhs", "balThirdMag", "balThirdPhs", "thirdOctFrq",
            "rad", "hornLength", "frq", "fullFrqVec", "iFrqRange"};

    public SpeakerModelUtility() throws MWException {
        super(new MWMCR("SpeakerModelUtility", Map.of("get3DBalloon", SpeakerModelUtility::balloon)));
    }

    public Object[] get3DBalloon(int nargout, Object... rhs) throws MWException {
        return invoke(nargout, "get3DBalloon", rhs);
    }

    private static Object[] balloon(int nargout, Object[] rhs) throws MWException {
        if (rhs.length < 1) {
            throw new MWException("get3DBalloon: not enough input arguments.");
        }
        String path = String.valueOf(rhs[0]);
        Struct bal;
        try {
            bal = Mat5.readFromFile(path).getStruct("BAL");
        } catch (Exception e) {
            throw new MWException("get3DBalloon: cannot read the balloon struct BAL of " + path + ": " + e.getMessage(), e);
        }
        List<String> names = bal.getFieldNames();
        double[][] mag = matrix(bal.getMatrix("balMag"));
        double[][] phs = matrix(bal.getMatrix("balPhs"));
        double[][] third = matrix(bal.getMatrix("thirdOctFrq"));
        double[] frq = vector(bal.getMatrix("frq"));
        MWStructArray out = new MWStructArray(1, 1, FIELDS);
        out.set("name", 1, names.contains("name") ? bal.getChar("name").getString() : "");
        out.set("type", 1, names.contains("type") ? bal.getChar("type").getString() : "3D");
        out.set("balMag", 1, new MWNumericArray(mag, MWClassID.DOUBLE));
        out.set("balPhs", 1, new MWNumericArray(phs, MWClassID.DOUBLE));
        double[] thirdFreq = third.length > 0 ? third[0] : new double[0];
        out.set("balThirdMag", 1, new MWNumericArray(names.contains("balThirdMag")
                ? matrix(bal.getMatrix("balThirdMag")) : nearestColumns(mag, frq, thirdFreq), MWClassID.DOUBLE));
        out.set("balThirdPhs", 1, new MWNumericArray(names.contains("balThirdPhs")
                ? matrix(bal.getMatrix("balThirdPhs")) : nearestColumns(phs, frq, thirdFreq), MWClassID.DOUBLE));
        out.set("thirdOctFrq", 1, new MWNumericArray(third, MWClassID.DOUBLE));
        out.set("rad", 1, bal.getMatrix("rad").getDouble(0));
        out.set("hornLength", 1, bal.getMatrix("hornLength").getDouble(0));
        out.set("frq", 1, new MWNumericArray(frq, MWClassID.DOUBLE));
        out.set("fullFrqVec", 1, new MWNumericArray(vector(bal.getMatrix("fullFrqVec")), MWClassID.DOUBLE));
        out.set("iFrqRange", 1, new MWNumericArray(vector(bal.getMatrix("iFrqRange")), MWClassID.DOUBLE));
        return new Object[]{out};
    }

    /** For each target frequency, the column of the balloon frequency nearest to it. */
    private static double[][] nearestColumns(double[][] balloon, double[] frq, double[] targets) {
        double[][] out = new double[balloon.length][targets.length];
        for (int t = 0; t < targets.length; t++) {
            int best = 0;
            for (int k = 1; k < frq.length; k++) {
                if (Math.abs(frq[k] - targets[t]) < Math.abs(frq[best] - targets[t])) {
                    best = k;
                }
            }
            for (int v = 0; v < balloon.length; v++) {
                out[v][t] = best < balloon[v].length ? balloon[v][best] : 0;
            }
        }
        return out;
    }

    private static double[][] matrix(Matrix m) {
        double[][] rows = new double[m.getNumRows()][m.getNumCols()];
        for (int c = 0; c < m.getNumCols(); c++) {
            for (int r = 0; r < rows.length; r++) {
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
}
