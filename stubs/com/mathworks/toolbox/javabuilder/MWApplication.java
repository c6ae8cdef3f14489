// Stand-in for com.mathworks.toolbox.javabuilder.MWApplication of the MATLAB Runtime Java API, which
// can't be had here. The real class starts and stops the native MATLAB Runtime. This stand-in loads no
// native code: it records the options and whether the (Java) runtime is up; components refuse to be
// created or called while it is not.
package com.mathworks.toolbox.javabuilder;

import java.util.Arrays;
import java.util.List;

public final class MWApplication {

    private static final System.Logger LOGGER = System.getLogger(MWApplication.class.getName());

    private static volatile boolean initialized;
    private static volatile List<MWMCROption> options = List.of();

    private MWApplication() {
    }

    public static synchronized void initialize(MWMCROption... startOptions) throws MWException {
        if (initialized) {
            // Already running: the first start-up's options stay in force.
            LOGGER.log(System.Logger.Level.DEBUG, "MATLAB Runtime stand-in already initialised; options {0} ignored", Arrays.toString(startOptions));
            return;
        }
        options = startOptions == null ? List.of() : List.copyOf(Arrays.asList(startOptions));
        initialized = true;
        LOGGER.log(System.Logger.Level.INFO, "Java stand-in for the MATLAB Runtime started (no MATLAB), options {0}", options);
    }

    public static boolean isMCRInitialized() {
        return initialized;
    }

    public static synchronized void terminate() {
        if (initialized) {
            initialized = false;
            LOGGER.log(System.Logger.Level.INFO, "Java stand-in for the MATLAB Runtime terminated");
        }
    }
}
