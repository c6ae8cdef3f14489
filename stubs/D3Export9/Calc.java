// Stand-in for D3Export9.Calc, the sound-pressure component of the compiled MATLAB package D3Export9
// (MATLAB Compiler SDK output, which can't be had here), computed from the inputs with the far-field
// balloon model:
//  calc3DFullSparse(dump, srcT, recPts, balloons, balIdx, env) -> complex pressure R x F x S (single)
//    srcT(:,:,s) is the source's 4x4 matrix in row-vector convention: position = row 4, local
//    axes ex, ey, ez = rows 1..3 (normalised). For receiver r, d = rec - pos, dist = |d| (at least
//    1 mm), direction in the source frame u = (d.ex, d.ey, d.ez) / dist.
//    Balloon grid (the stand-in's own choice, 2664 = 72 x 37 vertices on a 5 degree grid): polar
//    angle theta = acos(u_x) from the forward axis (0..180 deg, 37 steps), azimuth
//    phi = atan2(u_z, u_y) round the forward axis (0..355 deg, 72 steps); vertex row
//    v = iPhi * 37 + iTheta + 1, the nearest grid point. Balloons with other row counts use the
//    first row (omnidirectional).
//    For the balloon's column k (frequency f = fullFrqVec(iFrqRange(k))):
//      H = balMag(v,k) * exp(i * balPhs(v,k))                   (measured at radius rad, phase in rad)
//      p = H * (rad / dist)                                      1/r spreading: -6 dB per distance doubling
//            * exp(-i * 2 pi f (dist - rad) / c)                 propagation phase (delay (dist-rad)/c)
//            * 10^(-alpha(f) * (dist - rad) / 20)                air absorption, alpha in dB/m
//      c = 331.3 * sqrt(1 + T / 273.15) m/s
//      alpha(f): ISO 9613-1 from temperature (deg C), pressure (Pa) and relative humidity (%).
//    Frequencies outside the balloon's range, and sources with balloon index 0, give 0.
//    hornLength is not used.
//  calc3DTotalPressureBand(dump, sumP, specType, freq, iStart, iStop) -> R x 1 RMS pressure (Pa)
//    Ptot(r) = sqrt( trapz_{f in bins iStart..iStop (0-based)} |sumP(r,f)|^2 * ASD(f)^2 )
//    with ASD the unit-RMS spectral density of the spectrum type (see Spectra). A band of one bin
//    uses |sumP| * ASD * sqrt(0.2315 f) (one third-octave band). Results are at least 1e-12 Pa.
package D3Export9;

import com.mathworks.toolbox.javabuilder.MWArray;
import com.mathworks.toolbox.javabuilder.MWCellArray;
import com.mathworks.toolbox.javabuilder.MWClassID;
import com.mathworks.toolbox.javabuilder.MWComplexity;
import com.mathworks.toolbox.javabuilder.MWException;
import com.mathworks.toolbox.javabuilder.MWNumericArray;
import com.mathworks.toolbox.javabuilder.MWStructArray;
import com.mathworks.toolbox.javabuilder.internal.MWComponentInstance;
import com.mathworks.toolbox.javabuilder.internal.MWMCR;

import java.util.HashMap;
import java.util.Map;

public class Calc extends MWComponentInstance {

    static final int POLAR_STEPS = 37;
    static final int AZIMUTH_STEPS = 72;
    static final double GRID_DEG = 5;
    private static final double MIN_PRESSURE = 1e-12;
    private static final double LN10_OVER_20 = Math.log(10) / 20;

    public Calc() throws MWException {
        super(new MWMCR("Calc", Map.of(
                "calc3DFullSparse", Calc::fullSparse,
                "calc3DTotalPressureBand", Calc::totalPressureBand)));
    }

    public Object[] calc3DFullSparse(int nargout, Object... rhs) throws MWException {
        return invoke(nargout, "calc3DFullSparse", rhs);
    }

    public Object[] calc3DTotalPressureBand(int nargout, Object... rhs) throws MWException {
        return invoke(nargout, "calc3DTotalPressureBand", rhs);
    }

    /** One balloon, read once from its struct. */
    private static final class Balloon {
        final double[] mag;
        final double[] phs;
        final int rows;
        final int[] bins;
        final double rad;

        Balloon(MWStructArray struct, int numFreq) throws MWException {
            MWNumericArray magArray = (MWNumericArray) Args.field(struct, "balMag");
            MWNumericArray phsArray = (MWNumericArray) Args.field(struct, "balPhs");
            rows = magArray.getDimensions()[0];
            mag = magArray.getDoubleData();
            phs = phsArray.getDoubleData();
            if (phs.length != mag.length) {
                throw new MWException("calc3DFullSparse: balMag and balPhs differ in size.");
            }
            double[] range = Args.vector(Args.field(struct, "iFrqRange"));
            bins = new int[range.length];
            for (int k = 0; k < range.length; k++) {
                bins[k] = (int) range[k] - 1;
                if (bins[k] < 0 || bins[k] >= numFreq) {
                    throw new MWException("calc3DFullSparse: iFrqRange index " + (int) range[k] + " is outside the frequency vector (1.." + numFreq + ").");
                }
            }
            if (rows == 0 || mag.length != (long) rows * bins.length) {
                throw new MWException("calc3DFullSparse: balMag has " + mag.length + " values, expected rows x " + bins.length + " frequencies.");
            }
            rad = Args.scalar(Args.field(struct, "rad"));
            magArray.dispose();
            phsArray.dispose();
        }
    }

    private static Object[] fullSparse(int nargout, Object[] rhs) throws MWException {
        String fn = "calc3DFullSparse";
        MWNumericArray transforms = (MWNumericArray) Args.at(rhs, 1, fn);
        double[][] receivers = Args.matrix(Args.at(rhs, 2, fn));
        MWCellArray balloonCells = Args.cell(Args.at(rhs, 3, fn), "the balloons");
        double[] balloonIndex = Args.vector(Args.at(rhs, 4, fn));
        MWStructArray env = Args.struct(Args.at(rhs, 5, fn), "the environment");
        double temp = Args.scalar(Args.field(env, "Temp"));
        double pressure = Args.scalar(Args.field(env, "AtmPress"));
        double humidity = Args.scalar(Args.field(env, "RelHum"));

        int[] tDims = transforms.getDimensions();
        if (tDims[0] != 4 || tDims[1] != 4) {
            throw new MWException(fn + ": source transforms must be 4x4xS.");
        }
        int numSrc = tDims.length > 2 ? tDims[2] : 1;
        if (balloonIndex.length != numSrc) {
            throw new MWException(fn + ": " + balloonIndex.length + " balloon indexes for " + numSrc + " sources.");
        }
        double[] t = transforms.getDoubleData();
        double[] freq = frequencyVector(balloonCells);
        int numFreq = freq.length;
        int numRec = receivers.length;

        double c = 331.3 * Math.sqrt(1 + temp / 273.15);
        double[] alpha = airAbsorption(temp, pressure, humidity, freq);
        Map<Integer, Balloon> balloons = new HashMap<>();

        float[] re = new float[numRec * numFreq * numSrc];
        float[] im = new float[re.length];
        for (int s = 0; s < numSrc; s++) {
            int b = (int) balloonIndex[s];
            if (b == 0) {
                continue;
            }
            if (b < 1 || b > balloonCells.numberOfElements()) {
                throw new MWException(fn + ": balloon index " + b + " of source " + (s + 1) + " is outside 1.." + balloonCells.numberOfElements() + ".");
            }
            Balloon balloon = balloons.get(b);
            if (balloon == null) {
                MWArray cell = balloonCells.getCell(b);
                balloon = new Balloon(Args.struct(cell, "balloon " + b), numFreq);
                cell.dispose();
                balloons.put(b, balloon);
            }
            // 4x4 block of source s, column-major: M(row, col) = t[row + 4 * col + 16 * s]
            int o = 16 * s;
            double[] pos = {t[o + 3], t[o + 7], t[o + 11]};
            double[] ex = Venue.unit(new double[]{t[o], t[o + 4], t[o + 8]});
            double[] ey = Venue.unit(new double[]{t[o + 1], t[o + 5], t[o + 9]});
            double[] ez = Venue.unit(new double[]{t[o + 2], t[o + 6], t[o + 10]});
            for (int r = 0; r < numRec; r++) {
                double[] d = Venue.sub(receivers[r], pos);
                double dist = Math.max(1e-3, Venue.norm(d));
                int v = vertex(Venue.dot(d, ex) / dist, Venue.dot(d, ey) / dist, Venue.dot(d, ez) / dist, balloon.rows);
                double spreading = balloon.rad / dist;
                double extra = dist - balloon.rad;
                for (int k = 0; k < balloon.bins.length; k++) {
                    int f = balloon.bins[k];
                    // 10^(-alpha * extra / 20) = exp(-alpha * extra * ln(10) / 20)
                    double magnitude = balloon.mag[v + balloon.rows * k] * spreading * Math.exp(-alpha[f] * extra * LN10_OVER_20);
                    double phase = balloon.phs[v + balloon.rows * k] - 2 * Math.PI * freq[f] * extra / c;
                    int out = r + numRec * (f + numFreq * s);
                    re[out] = (float) (magnitude * Math.cos(phase));
                    im[out] = (float) (magnitude * Math.sin(phase));
                }
            }
        }
        InterfaceCore.log(InterfaceCore.DEBUG, fn + ": " + numRec + " receivers x " + numFreq + " frequencies x " + numSrc + " sources");
        return new Object[]{MWNumericArray.newInstance(new int[]{numRec, numFreq, numSrc}, re, im, MWClassID.SINGLE)};
    }

    private static Object[] totalPressureBand(int nargout, Object[] rhs) throws MWException {
        String fn = "calc3DTotalPressureBand";
        MWNumericArray sum = (MWNumericArray) Args.at(rhs, 1, fn);
        String type = Args.text(Args.at(rhs, 2, fn));
        double[] freq = Args.vector(Args.at(rhs, 3, fn));
        int start = (int) Args.scalar(Args.at(rhs, 4, fn));
        int stop = (int) Args.scalar(Args.at(rhs, 5, fn));
        int[] dims = sum.getDimensions();
        int numRec = dims[0];
        int numFreq = dims[1];
        if (numFreq != freq.length) {
            throw new MWException(fn + ": the pressure has " + numFreq + " frequencies, the frequency vector " + freq.length + ".");
        }
        if (start < 0 || stop >= numFreq || start > stop) {
            throw new MWException(fn + ": band " + start + ".." + stop + " is outside 0.." + (numFreq - 1) + ".");
        }
        double[] re = sum.getDoubleData();
        double[] im = sum.complexity() == MWComplexity.COMPLEX ? sum.getImagDoubleData() : new double[re.length];
        double[] asd = Spectra.asd(type, freq);
        double[] total = new double[numRec];
        for (int r = 0; r < numRec; r++) {
            double power;
            if (start == stop) {
                power = squared(re, im, r + numRec * start) * asd[start] * asd[start] * 0.2315 * freq[start];
            } else {
                power = 0;
                for (int f = start; f < stop; f++) {
                    double a = squared(re, im, r + numRec * f) * asd[f] * asd[f];
                    double b = squared(re, im, r + numRec * (f + 1)) * asd[f + 1] * asd[f + 1];
                    power += (a + b) * (freq[f + 1] - freq[f]) / 2;
                }
            }
            total[r] = Math.max(MIN_PRESSURE, Math.sqrt(Math.max(0, power)));
        }
        InterfaceCore.log(InterfaceCore.DEBUG, fn + ": " + numRec + " receivers, bins " + start + ".." + stop + ", spectrum " + type);
        return new Object[]{MWNumericArray.newInstance(new int[]{numRec, 1}, total, MWClassID.DOUBLE)};
    }

    private static double squared(double[] re, double[] im, int i) {
        return re[i] * re[i] + im[i] * im[i];
    }

    /** The library frequency vector (fullFrqVec) of the first balloon; none gives no frequencies. */
    private static double[] frequencyVector(MWCellArray balloons) throws MWException {
        for (int b = 1; b <= balloons.numberOfElements(); b++) {
            MWArray cell = balloons.getCell(b);
            if (cell != null) {
                try {
                    return Args.vector(Args.field(Args.struct(cell, "balloon " + b), "fullFrqVec"));
                } finally {
                    cell.dispose();
                }
            }
        }
        return new double[0];
    }

    /** Nearest 5-degree grid vertex (0-based row) of a unit direction in the source frame. */
    static int vertex(double ux, double uy, double uz, int rows) {
        if (rows != POLAR_STEPS * AZIMUTH_STEPS) {
            return 0;
        }
        double theta = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, ux))));
        double phi = Math.toDegrees(Math.atan2(uz, uy));
        if (phi < 0) {
            phi += 360;
        }
        int iTheta = (int) Math.round(theta / GRID_DEG);
        int iPhi = (int) Math.round(phi / GRID_DEG) % AZIMUTH_STEPS;
        return iPhi * POLAR_STEPS + iTheta;
    }

    /** ISO 9613-1 air absorption (dB/m) at each frequency. */
    static double[] airAbsorption(double tempCelsius, double pressurePa, double relativeHumidity, double[] freq) {
        double T = tempCelsius + 273.15;
        double ps = pressurePa / 101325;
        double psat = Math.pow(10, 10.79586 * (1 - 273.16 / T) - 5.02808 * Math.log10(T / 273.16)
                + 1.50474e-4 * (1 - Math.pow(10, -8.29692 * (T / 273.16 - 1)))
                + 0.42873e-3 * (Math.pow(10, 4.76955 * (1 - 273.16 / T)) - 1) - 2.2195983);
        double h = relativeHumidity * psat / ps;
        double frO = ps * (24 + 4.04e4 * h * (0.02 + h) / (0.391 + h));
        double frN = ps * Math.pow(T / 293.15, -0.5) * (9 + 280 * h * Math.exp(-4.170 * (Math.pow(T / 293.15, -1.0 / 3) - 1)));
        double[] alpha = new double[freq.length];
        for (int i = 0; i < freq.length; i++) {
            double f2 = freq[i] * freq[i];
            alpha[i] = 8.686 * f2 * (1.84e-11 / ps * Math.sqrt(T / 293.15)
                    + Math.pow(T / 293.15, -2.5) * (0.01275 * Math.exp(-2239.1 / T) / (frO + f2 / frO)
                    + 0.1068 * Math.exp(-3352.0 / T) / (frN + f2 / frN)));
        }
        return alpha;
    }
}
