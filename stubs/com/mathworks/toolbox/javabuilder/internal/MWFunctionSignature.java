// Stand-in for com.mathworks.toolbox.javabuilder.internal.MWFunctionSignature of the MATLAB Runtime
// Java API, which can't be had here. Describes a MATLAB function for MWMCR.invoke: its name and how
// many outputs and inputs it takes (a vararg flag allows any number).
package com.mathworks.toolbox.javabuilder.internal;

public class MWFunctionSignature {

    final int numOutputs;
    final boolean varargout;
    final String name;
    final int numInputs;
    final boolean varargin;

    public MWFunctionSignature(int numOutputs, boolean varargout, String name, int numInputs, boolean varargin) {
        this.numOutputs = numOutputs;
        this.varargout = varargout;
        this.name = name;
        this.numInputs = numInputs;
        this.varargin = varargin;
    }
}
