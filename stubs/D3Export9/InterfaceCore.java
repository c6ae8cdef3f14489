// Stand-in for D3Export9.InterfaceCore, the start-up/shutdown component of the compiled MATLAB
// package D3Export9 (MATLAB Compiler SDK output, which can't be had here). coreInitLogging opens the
// OptCore log (<dir>/optcore.log) at a level 0 (off) .. 5 (trace); the other stand-in functions of
// the package write to it. coreStartup / coreShutdown mark the core as running or stopped.
package D3Export9;

import com.mathworks.toolbox.javabuilder.MWException;
import com.mathworks.toolbox.javabuilder.internal.MWComponentInstance;
import com.mathworks.toolbox.javabuilder.internal.MWMCR;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.Map;

public class InterfaceCore extends MWComponentInstance {

    static final int ERROR = 1;
    static final int INFO = 3;
    static final int DEBUG = 4;

    private static final String[] LEVEL_NAMES = {"OFF", "ERROR", "WARN", "INFO", "DEBUG", "TRACE"};

    private static volatile Path logFile;
    private static volatile int logLevel;
    private static volatile boolean running;

    public InterfaceCore() throws MWException {
        super(new MWMCR("InterfaceCore", Map.of(
                "coreInitLogging", InterfaceCore::initLogging,
                "coreStartup", InterfaceCore::startup,
                "coreShutdown", InterfaceCore::shutdown)));
    }

    public void coreInitLogging(Object... rhs) throws MWException {
        invoke(0, "coreInitLogging", rhs);
    }

    public void coreStartup(Object... rhs) throws MWException {
        invoke(0, "coreStartup", rhs);
    }

    public void coreShutdown(Object... rhs) throws MWException {
        invoke(0, "coreShutdown", rhs);
    }

    /** Appends a line to the OptCore log when logging is set up at this level or a more verbose one. */
    static void log(int level, String message) {
        Path file = logFile;
        if (file == null || level > logLevel) {
            return;
        }
        String line = LocalDateTime.now() + " " + LEVEL_NAMES[level] + " " + message + System.lineSeparator();
        synchronized (InterfaceCore.class) {
            try {
                Files.writeString(file, line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                // A log that can no longer be written stops logging; the computation goes on.
                logFile = null;
            }
        }
    }

    private static Object[] initLogging(int nargout, Object[] rhs) throws MWException {
        String dir = Args.text(Args.at(rhs, 0, "coreInitLogging"));
        int level = (int) Args.scalar(Args.at(rhs, 1, "coreInitLogging"));
        if (level < 0 || level >= LEVEL_NAMES.length) {
            throw new MWException("coreInitLogging: log level " + level + " is outside 0.." + (LEVEL_NAMES.length - 1) + ".");
        }
        Path file = Path.of(dir).resolve("optcore.log");
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, "", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException | RuntimeException e) {
            throw new MWException("coreInitLogging: cannot open the OptCore log " + file + ": " + e.getMessage(), e);
        }
        logLevel = level;
        logFile = file;
        log(INFO, "OptCore logging started at level " + LEVEL_NAMES[level] + " (Java stand-in of the MATLAB core)");
        return new Object[0];
    }

    private static Object[] startup(int nargout, Object[] rhs) {
        running = true;
        log(INFO, "OptCore started");
        return new Object[0];
    }

    private static Object[] shutdown(int nargout, Object[] rhs) throws MWException {
        if (!running) {
            throw new MWException("coreShutdown: OptCore is not running.");
        }
        running = false;
        log(INFO, "OptCore shut down");
        return new Object[0];
    }
}
