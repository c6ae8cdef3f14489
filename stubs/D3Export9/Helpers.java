// Stand-in for D3Export9.Helpers, the helper component of the compiled MATLAB package D3Export9
// (MATLAB Compiler SDK output, which can't be had here):
//  - PWR_GetAvailableSpectrumTypes: the names of the input spectra (see Spectra), 1xN cell.
//  - PWR_GetThirdOctPowerSpectrum(type): [0] the third-octave band centres (Hz), [1] the type's
//    band levels (dB), both 1x31.
//  - Display 2 slice files (extractD2DataFromFile, getD2FilterSet, getD2FilterUsability,
//    D3Link_Wrapper): see D2Files.
package D3Export9;

import com.mathworks.toolbox.javabuilder.MWCellArray;
import com.mathworks.toolbox.javabuilder.MWClassID;
import com.mathworks.toolbox.javabuilder.MWException;
import com.mathworks.toolbox.javabuilder.MWNumericArray;
import com.mathworks.toolbox.javabuilder.internal.MWComponentInstance;
import com.mathworks.toolbox.javabuilder.internal.MWMCR;

import java.util.Map;

public class Helpers extends MWComponentInstance {

    public Helpers() throws MWException {
        super(new MWMCR("Helpers", Map.of(
                "PWR_GetAvailableSpectrumTypes", Helpers::spectrumTypes,
                "PWR_GetThirdOctPowerSpectrum", Helpers::thirdOctSpectrum,
                "extractD2DataFromFile", (nargout, rhs) -> D2Files.extract(Args.text(Args.at(rhs, 0, "extractD2DataFromFile"))),
                "getD2FilterSet", (nargout, rhs) -> D2Files.filterSets(Args.text(Args.at(rhs, 0, "getD2FilterSet")),
                        (int) Args.scalar(Args.at(rhs, 1, "getD2FilterSet")), Args.text(Args.at(rhs, 2, "getD2FilterSet"))),
                "getD2FilterUsability", (nargout, rhs) -> D2Files.filterUsability(Args.text(Args.at(rhs, 0, "getD2FilterUsability")),
                        (int) Args.scalar(Args.at(rhs, 1, "getD2FilterUsability")), Args.text(Args.at(rhs, 2, "getD2FilterUsability"))),
                "D3Link_Wrapper", Helpers::createD2File)));
    }

    public Object[] PWR_GetAvailableSpectrumTypes(int nargout, Object... rhs) throws MWException {
        return invoke(nargout, "PWR_GetAvailableSpectrumTypes", rhs);
    }

    public Object[] PWR_GetThirdOctPowerSpectrum(int nargout, Object... rhs) throws MWException {
        return invoke(nargout, "PWR_GetThirdOctPowerSpectrum", rhs);
    }

    public Object[] extractD2DataFromFile(int nargout, Object... rhs) throws MWException {
        return invoke(nargout, "extractD2DataFromFile", rhs);
    }

    public Object[] getD2FilterSet(int nargout, Object... rhs) throws MWException {
        return invoke(nargout, "getD2FilterSet", rhs);
    }

    public Object[] getD2FilterUsability(int nargout, Object... rhs) throws MWException {
        return invoke(nargout, "getD2FilterUsability", rhs);
    }

    public void D3Link_Wrapper(Object... rhs) throws MWException {
        invoke(0, "D3Link_Wrapper", rhs);
    }

    private static Object[] spectrumTypes(int nargout, Object[] rhs) {
        MWCellArray types = new MWCellArray(1, Spectra.TYPES.length);
        for (int i = 0; i < Spectra.TYPES.length; i++) {
            types.set(i + 1, Spectra.TYPES[i]);
        }
        return new Object[]{types};
    }

    private static Object[] thirdOctSpectrum(int nargout, Object[] rhs) throws MWException {
        String type = Args.text(Args.at(rhs, 0, "PWR_GetThirdOctPowerSpectrum"));
        double[] levels = Spectra.bandLevels(type);
        return new Object[]{new MWNumericArray(Spectra.bandCentres(), MWClassID.DOUBLE), new MWNumericArray(levels, MWClassID.DOUBLE)};
    }

    private static Object[] createD2File(int nargout, Object[] rhs) throws MWException {
        D2Files.create(Args.text(Args.at(rhs, 0, "D3Link_Wrapper")), Args.text(Args.at(rhs, 1, "D3Link_Wrapper")),
                Args.text(Args.at(rhs, 2, "D3Link_Wrapper")));
        InterfaceCore.log(InterfaceCore.INFO, "D3Link_Wrapper: wrote " + Args.text(rhs[1]));
        return new Object[0];
    }
}
