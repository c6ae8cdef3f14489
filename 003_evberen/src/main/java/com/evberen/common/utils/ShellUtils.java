package com.evberen.common.utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Operating system checks and shell commands.
 */
public final class ShellUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(ShellUtils.class);

    /** Cache folder name of the MATLAB Runtime version used (9.9, R2020b). */
    private static final String MCR_CACHE_NAME = "mcrCache9.9";

    private ShellUtils() {
    }

    public static boolean isMacOS() {
        return System.getProperty("os.name", "").toLowerCase().contains("mac");
    }

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }

    /**
     * The MATLAB Runtime's own cache folder: {@code $MCR_CACHE_ROOT/mcrCache9.9} when that variable
     * is set, otherwise {@code ~/.mcrCache9.9} (macOS, Linux) or
     * {@code %TEMP%\<user>\mcrCache9.9} (Windows).
     */
    public static String getMatlabCacheDirectory() {
        String cacheRoot = System.getenv("MCR_CACHE_ROOT");
        // A blank variable counts as unset.
        if (cacheRoot != null && !cacheRoot.isBlank()) {
            return new File(cacheRoot, MCR_CACHE_NAME).getAbsolutePath();
        }
        if (isWindows()) {
            // On Windows the folder is named after user.name under java.io.tmpdir.
            File userTemp = new File(System.getProperty("java.io.tmpdir"), System.getProperty("user.name"));
            return new File(userTemp, MCR_CACHE_NAME).getAbsolutePath();
        }
        return new File(System.getProperty("user.home"), "." + MCR_CACHE_NAME).getAbsolutePath();
    }

    /**
     * The shell command that deletes the folder and everything in it, with the path quoted.
     */
    public static String getRecursiveDeleteCommand(String directory) {
        if (isWindows()) {
            // The quotes keep a path with blanks as one word for splitCommand. A path containing a
            // double quote breaks this grouping.
            return "cmd /c rd /s /q \"" + directory + "\"";
        }
        return "rm -rf \"" + directory + "\"";
    }

    /**
     * Runs the command (words split at blanks, double quotes group words) and waits for it. The
     * outcome is only logged.
     */
    public static void execute(String command) {
        List<String> words = splitCommand(command);
        if (words.isEmpty()) {
            LOGGER.warn("Empty shell command ignored.");
            return;
        }
        try {
            // Merging the error stream means only one pipe has to be read, so the process cannot
            // block on a full error pipe.
            Process process = new ProcessBuilder(words).redirectErrorStream(true).start();
            // Output is read to its end before waitFor, so a process that fills its pipe does not
            // hang the wait. It is decoded with the default charset.
            String output = new String(process.getInputStream().readAllBytes());
            int exitCode = process.waitFor();
            LOGGER.info("Command {} exited with {}{}", words, exitCode, output.isBlank() ? "" : ": " + output.trim());
        } catch (IOException e) {
            LOGGER.error("Could not run command {}", words, e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored for the caller's code to see.
            Thread.currentThread().interrupt();
            LOGGER.warn("Interrupted while waiting for command {}", words);
        }
    }

    private static List<String> splitCommand(String command) {
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        boolean quoted = false;
        boolean inWord = false;
        for (char c : command.toCharArray()) {
            // Quotes only toggle grouping and are dropped. A pair of quotes with nothing inside
            // still makes an empty argument. An unclosed quote runs to the end.
            if (c == '"') {
                quoted = !quoted;
                inWord = true;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (inWord) {
                    words.add(word.toString());
                    word.setLength(0);
                    inWord = false;
                }
            } else {
                word.append(c);
                inWord = true;
            }
        }
        if (inWord) {
            words.add(word.toString());
        }
        return words;
    }

}
