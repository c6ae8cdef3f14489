// Stand-in for com.mathworks.toolbox.javabuilder.internal.MWComponentInstance of the MATLAB Runtime
// Java API, which can't be had here. Base of the compiled component classes: holds the component's
// runtime handle in the field fMCR (read by name, reflectively, by the program) and calls the
// component's functions through it.
package com.mathworks.toolbox.javabuilder.internal;

import com.mathworks.toolbox.javabuilder.MWException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MWComponentInstance {

    private final MWMCR fMCR;

    protected MWComponentInstance(MWMCR mcr) {
        this.fMCR = mcr;
    }

    /** Releases the component. Idempotent. */
    public void dispose() {
        fMCR.dispose();
    }

    /** Calls a function of this component with nargout outputs and any number of inputs. */
    protected Object[] invoke(int nargout, String functionName, Object[] rhs) throws MWException {
        List<Object> lhs = new ArrayList<>(Arrays.asList(new Object[nargout]));
        List<Object> inputs = rhs == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(rhs));
        fMCR.invoke(lhs, inputs, new MWFunctionSignature(nargout, false, functionName, inputs.size(), true));
        return lhs.toArray();
    }
}
