// Stand-in for com.mathworks.toolbox.javabuilder.MWClassID of the MATLAB Runtime Java API, which can't
// be had here. The MATLAB numeric classes the program creates arrays of.
package com.mathworks.toolbox.javabuilder;

public enum MWClassID {
    DOUBLE("double"),
    SINGLE("single"),
    INT16("int16"),
    UINT8("uint8");

    private final String matlabName;

    MWClassID(String matlabName) {
        this.matlabName = matlabName;
    }

    /**
     * Rounds a value to what this class can hold: single precision, or a saturated integer as
     * MATLAB does for integer classes (e.g. int16(40000) = 32767, uint8(-3) = 0).
     */
    double coerce(double value) {
        switch (this) {
            case SINGLE:
                return (float) value;
            // Halves round to even here (2.5 gives 2); MATLAB gives 3.
            case INT16:
                return Double.isNaN(value) ? 0 : Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.rint(value)));
            case UINT8:
                return Double.isNaN(value) ? 0 : Math.max(0, Math.min(255, Math.rint(value)));
            default:
                return value;
        }
    }

    @Override
    public String toString() {
        return matlabName;
    }
}
