// Stand-in for com.mathworks.toolbox.javabuilder.MWComplexity of the MATLAB Runtime Java API, which
// can't be had here. Whether a numeric array has an imaginary part.
package com.mathworks.toolbox.javabuilder;

public enum MWComplexity {
    REAL,
    COMPLEX
}
