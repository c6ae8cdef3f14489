// Stand-in for com.mathworks.toolbox.javabuilder.MWMCROption of the MATLAB Runtime Java API, which
// can't be had here. A start-up option of the runtime, given by its command-line text.
package com.mathworks.toolbox.javabuilder;

public final class MWMCROption {

    /** Starts the runtime without a graphics display. */
    public static final MWMCROption NODISPLAY = new MWMCROption("-nodisplay");

    private final String option;

    private MWMCROption(String option) {
        this.option = option;
    }

    @Override
    public String toString() {
        return option;
    }
}
