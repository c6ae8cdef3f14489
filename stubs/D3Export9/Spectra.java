// Part of the stand-in for the compiled MATLAB package D3Export9 (MATLAB Compiler SDK output, which
// can't be had here): the input spectra. Each type is a third-octave level table over the base-2
// band centres f_n = 1000 * 2^(n/3) Hz, n = -17..13 (about 20 Hz .. 20 kHz, 31 bands), in dB
// relative to the band at 1 kHz:
//   music: pink up to 1 kHz, then falling 3 dB per octave:  L = -3 * max(0, log2(f / 1000))
//   pink:  equal energy per band:                          L = 0
//   white: equal energy per Hz (band width grows with f):  L = 10 * log10(f / 1000)
// asd() turns a table into the unit-RMS amplitude spectral density on a frequency vector.
package D3Export9;

import com.mathworks.toolbox.javabuilder.MWException;

final class Spectra {

    static final String[] TYPES = {"music", "pink", "white"};

    private Spectra() {
    }

    static double[] bandCentres() {
        double[] f = new double[31];
        for (int i = 0; i < f.length; i++) {
            f[i] = 1000 * Math.pow(2, (i - 17) / 3.0);
        }
        return f;
    }

    static double[] bandLevels(String type) throws MWException {
        double[] f = bandCentres();
        double[] level = new double[f.length];
        for (int i = 0; i < f.length; i++) {
            double octavesAbove1k = Math.log(f[i] / 1000) / Math.log(2);
            switch (type) {
                case "music":
                    level[i] = octavesAbove1k > 0 ? -3 * octavesAbove1k : 0;
                    break;
                case "pink":
                    level[i] = 0;
                    break;
                case "white":
                    level[i] = 10 * Math.log10(f[i] / 1000);
                    break;
                default:
                    throw new MWException("Unknown spectrum type '" + type + "' (known: " + String.join(", ", TYPES) + ").");
            }
        }
        return level;
    }

    /**
     * Unit-RMS amplitude spectral density of a spectrum type at the frequencies freq:
     *   L(f)   = table level interpolated linearly over frequency; outside the table the lowest
     *            interpolated level is used
     *   ASD(f) = 10^(L(f)/20) / sqrt(0.2315 f)       (a third-octave band is 0.2315 f wide)
     *   ASD   /= sqrt(trapz(f, ASD^2))               (so the spectrum carries unit power)
     * Frequencies <= 0 get 0.
     */
    static double[] asd(String type, double[] freq) throws MWException {
        double[] tf = bandCentres();
        double[] tl = bandLevels(type);
        double[] level = new double[freq.length];
        double min = Double.POSITIVE_INFINITY;
        for (int i = 0; i < freq.length; i++) {
            double f = freq[i];
            if (f >= tf[0] && f <= tf[tf.length - 1]) {
                int k = 0;
                while (k < tf.length - 2 && f > tf[k + 1]) {
                    k++;
                }
                level[i] = tl[k] + (tl[k + 1] - tl[k]) * (f - tf[k]) / (tf[k + 1] - tf[k]);
                min = Math.min(min, level[i]);
            } else {
                level[i] = Double.NaN;
            }
        }
        if (Double.isInfinite(min)) {
            min = 0;
        }
        double[] asd = new double[freq.length];
        for (int i = 0; i < freq.length; i++) {
            double l = Double.isNaN(level[i]) ? min : level[i];
            asd[i] = freq[i] > 0 ? Math.pow(10, l / 20) / Math.sqrt(0.2315 * freq[i]) : 0;
        }
        double power = 0;
        for (int i = 0; i + 1 < freq.length; i++) {
            power += (asd[i] * asd[i] + asd[i + 1] * asd[i + 1]) * (freq[i + 1] - freq[i]) / 2;
        }
        if (power > 0) {
            double rms = Math.sqrt(power);
            for (int i = 0; i < asd.length; i++) {
                asd[i] /= rms;
            }
        }
        return asd;
    }
}
