// Stand-in for D3Export9.FilterProcessor, the filter component of the compiled MATLAB package
// D3Export9 (MATLAB Compiler SDK output, which can't be had here). It evaluates the complex response
// of named filter sets on a frequency vector: the product of the set's filters, each at s = j 2 pi f:
//   GAIN  (gain, dB)       10^(gain/20)
//   DELAY (time, ms)       exp(-j 2 pi f time / 1000)
//   PHASE (inverted)       -1 when inverted, else 1
//   MUTE  (muted)          0 unless muted is false
//   any other type         1: this stand-in does not model the shaping filters (PEAK, shelves,
//                          high/low pass, FIR, ...), so such sets come out flat apart from the above.
// processFilterPreset(presetXml, "cmplx", freq): the sets are the channels of a preset document
// (preset/channels/channel with name and item filters); result: 1x1 struct with fields info
// (struct with filterSetNames, a 1xK cell), real and imag (K x F).
// filtGetArrayTFMatrixFromXML(filterContainerXml, filterMap, freq): the sets are the filterSet
// elements (attribute name) of a FilterContainer; result: complex S x F, row i = the set named
// filterMap{i}.
package D3Export9;

import com.mathworks.toolbox.javabuilder.MWCellArray;
import com.mathworks.toolbox.javabuilder.MWClassID;
import com.mathworks.toolbox.javabuilder.MWException;
import com.mathworks.toolbox.javabuilder.MWNumericArray;
import com.mathworks.toolbox.javabuilder.MWStructArray;
import com.mathworks.toolbox.javabuilder.internal.MWComponentInstance;
import com.mathworks.toolbox.javabuilder.internal.MWMCR;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FilterProcessor extends MWComponentInstance {

    public FilterProcessor() throws MWException {
        super(new MWMCR("FilterProcessor", Map.of(
                "processFilterPreset", FilterProcessor::presetResponse,
                "filtGetArrayTFMatrixFromXML", FilterProcessor::tfMatrixFromXml)));
    }

    public Object[] processFilterPreset(int nargout, Object... rhs) throws MWException {
        return invoke(nargout, "processFilterPreset", rhs);
    }

    public Object[] filtGetArrayTFMatrixFromXML(int nargout, Object... rhs) throws MWException {
        return invoke(nargout, "filtGetArrayTFMatrixFromXML", rhs);
    }

    private static Object[] presetResponse(int nargout, Object[] rhs) throws MWException {
        String fn = "processFilterPreset";
        Document preset = Xml.parse(Args.text(Args.at(rhs, 0, fn)), "preset");
        String mode = Args.text(Args.at(rhs, 1, fn));
        if (!"cmplx".equals(mode)) {
            throw new MWException(fn + ": unknown output mode '" + mode + "' (only 'cmplx').");
        }
        double[] freq = Args.vector(Args.at(rhs, 2, fn));
        Map<String, Element> sets = new LinkedHashMap<>();
        for (Element channel : Xml.all(preset, "channel")) {
            List<Element> names = Xml.children(channel, "name");
            String name = names.isEmpty() ? "" : names.get(0).getTextContent().trim();
            sets.putIfAbsent(name, channel);
        }
        int k = 0;
        double[][] re = new double[sets.size()][];
        double[][] im = new double[sets.size()][];
        MWCellArray names = new MWCellArray(1, sets.size());
        for (Map.Entry<String, Element> set : sets.entrySet()) {
            double[][] response = response(set.getValue(), freq);
            re[k] = response[0];
            im[k] = response[1];
            names.set(++k, set.getKey());
        }
        MWStructArray info = new MWStructArray(1, 1, new String[]{"filterSetNames"});
        info.set("filterSetNames", 1, names);
        names.dispose();
        MWStructArray result = new MWStructArray(1, 1, new String[]{"info", "real", "imag"});
        result.set("info", 1, info);
        info.dispose();
        result.set("real", 1, Args.rows(re, freq.length));
        result.set("imag", 1, Args.rows(im, freq.length));
        InterfaceCore.log(InterfaceCore.DEBUG, fn + ": " + sets.size() + " filter sets x " + freq.length + " frequencies");
        return new Object[]{result};
    }

    private static Object[] tfMatrixFromXml(int nargout, Object[] rhs) throws MWException {
        String fn = "filtGetArrayTFMatrixFromXML";
        Document container = Xml.parse(Args.text(Args.at(rhs, 0, fn)), "filter container");
        MWCellArray map = Args.cell(Args.at(rhs, 1, fn), "the filter map");
        double[] freq = Args.vector(Args.at(rhs, 2, fn));
        Map<String, Element> sets = new LinkedHashMap<>();
        for (Element set : Xml.all(container, "filterSet")) {
            sets.putIfAbsent(set.getAttribute("name"), set);
        }
        int numSrc = map.numberOfElements();
        double[] re = new double[numSrc * freq.length];
        double[] im = new double[re.length];
        Map<String, double[][]> computed = new LinkedHashMap<>();
        for (int s = 0; s < numSrc; s++) {
            Object cell = map.get(s + 1);
            String name = cell == null ? "" : cell.toString();
            Element set = sets.get(name);
            if (set == null) {
                throw new MWException(fn + ": filter set '" + name + "' of source " + (s + 1) + " is not in the filter container.");
            }
            double[][] response = computed.get(name);
            if (response == null) {
                response = response(set, freq);
                computed.put(name, response);
            }
            for (int f = 0; f < freq.length; f++) {
                re[s + numSrc * f] = response[0][f];
                im[s + numSrc * f] = response[1][f];
            }
        }
        return new Object[]{MWNumericArray.newInstance(new int[]{numSrc, freq.length}, re, im, MWClassID.DOUBLE)};
    }

    /** Response (real row, imaginary row) of the filter items directly inside a set element. */
    static double[][] response(Element set, double[] freq) {
        double[] re = new double[freq.length];
        double[] im = new double[freq.length];
        java.util.Arrays.fill(re, 1);
        for (Element filter : Xml.children(set, "item")) {
            String type = filter.getAttribute("type");
            Map<String, String> params = new LinkedHashMap<>();
            for (Element parameters : Xml.children(filter, "PARAMETER")) {
                for (Element param : Xml.children(parameters, "item")) {
                    params.put(param.getAttribute("name"), param.getTextContent().trim());
                }
            }
            for (int f = 0; f < freq.length; f++) {
                double[] h = filterAt(type, params, freq[f]);
                double r = re[f] * h[0] - im[f] * h[1];
                im[f] = re[f] * h[1] + im[f] * h[0];
                re[f] = r;
            }
        }
        return new double[][]{re, im};
    }

    private static double[] filterAt(String type, Map<String, String> params, double f) {
        switch (type) {
            case "GAIN":
                return new double[]{Math.pow(10, value(params, "gain", 0) / 20), 0};
            case "DELAY":
                double phase = -2 * Math.PI * f * value(params, "time", 0) / 1000;
                return new double[]{Math.cos(phase), Math.sin(phase)};
            case "PHASE":
                return new double[]{"true".equalsIgnoreCase(params.get("inverted")) ? -1 : 1, 0};
            case "MUTE":
                return new double[]{"false".equalsIgnoreCase(params.get("muted")) ? 1 : 0, 0};
            default:
                return new double[]{1, 0};
        }
    }

    private static double value(Map<String, String> params, String name, double fallback) {
        try {
            return params.containsKey(name) ? Double.parseDouble(params.get(name)) : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
