// Stand-in for com.mathworks.toolbox.javabuilder.internal.MWMCR of the MATLAB Runtime Java API, which
// can't be had here. The runtime handle of one compiled component: the real one runs the component's
// MATLAB functions in the native runtime. This stand-in dispatches by function name to the Java
// functions the component registers, checks the argument counts of the signature, turns any failure
// into an MWException, and keeps the last error for MATLAB's "lasterror" (a struct with fields
// identifier and message, or null when nothing failed).
package com.mathworks.toolbox.javabuilder.internal;

import com.mathworks.toolbox.javabuilder.MWApplication;
import com.mathworks.toolbox.javabuilder.MWCharArray;
import com.mathworks.toolbox.javabuilder.MWException;
import com.mathworks.toolbox.javabuilder.MWStructArray;

import java.util.List;
import java.util.Map;

public class MWMCR {

    /** A MATLAB function of a component: takes nargout and the inputs, returns at least nargout outputs. */
    @FunctionalInterface
    public interface Function {
        Object[] call(int nargout, Object[] rhs) throws MWException;
    }

    private final String componentName;
    private final Map<String, Function> functions;
    private volatile boolean disposed;
    private volatile MWException lastError;

    public MWMCR(String componentName, Map<String, Function> functions) throws MWException {
        if (!MWApplication.isMCRInitialized()) {
            throw new MWException("Cannot create component " + componentName + ": the MATLAB Runtime is not initialised.");
        }
        this.componentName = componentName;
        this.functions = Map.copyOf(functions);
    }

    public void invoke(List<Object> lhs, List<Object> rhs, MWFunctionSignature signature) throws MWException {
        if ("lasterror".equals(signature.name)) {
            lhs.set(0, lastErrorStruct());
            return;
        }
        try {
            Function function = functions.get(signature.name);
            if (disposed || !MWApplication.isMCRInitialized()) {
                throw new MWException("Component " + componentName + " is not available: it has been disposed or the runtime terminated.");
            }
            if (function == null) {
                throw new MWException("Undefined function '" + signature.name + "' in component " + componentName + ".");
            }
            if (!signature.varargin && rhs.size() > signature.numInputs) {
                throw new MWException("Error using " + signature.name + ": too many input arguments.");
            }
            Object[] outputs = function.call(signature.numOutputs, rhs.toArray());
            if (outputs.length < signature.numOutputs) {
                throw new MWException("Error using " + signature.name + ": too many output arguments.");
            }
            for (int i = 0; i < signature.numOutputs && i < lhs.size(); i++) {
                lhs.set(i, outputs[i]);
            }
            lastError = null;
        } catch (MWException e) {
            lastError = e;
            throw e;
        } catch (RuntimeException e) {
            MWException error = new MWException("Error using " + signature.name + ": " + e.getMessage(), e);
            lastError = error;
            throw error;
        }
    }

    /** Releases the component; later calls fail with an MWException. Repeated calls do nothing. */
    public void dispose() {
        disposed = true;
    }

    /**
     * MATLAB's lasterror gives a struct with message, identifier and stack fields, with empty
     * strings when nothing has failed. This stub leaves out stack, returns null in that case, and
     * gives every error the same identifier.
     */
    private MWStructArray lastErrorStruct() {
        MWException error = lastError;
        if (error == null) {
            return null;
        }
        MWStructArray struct = new MWStructArray(1, 1, new String[]{"identifier", "message"});
        struct.set("identifier", 1, new MWCharArray(componentName + ":error"));
        struct.set("message", 1, new MWCharArray(error.getMessage()));
        return struct;
    }
}
