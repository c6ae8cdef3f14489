package com.evberen.d3.ui.base.services.slice;

import com.evberen.common.speaker.library.EaseShellLibrary;
import com.evberen.common.speaker.library.EaseShells;

import java.util.Optional;

/** Derivations for the EASE TF-matrix export dialog. */
public final class EaseExportOptions {

    private EaseExportOptions() {
    }

    /** The mode to offer on open: the remembered choice, or none when no shell is bundled. */
    public static EaseShellMode initialSelection(String rememberedMode, boolean shellAvailable) {
        // Without a shell the remembered mode is ignored; an unknown or null remembered value
        // falls back to BESIDE.
        return shellAvailable ? EaseShellMode.fromConfig(rememberedMode) : EaseShellMode.NONE;
    }

    /** Shell warning for the dialog, if any -- missing shell first, then version mismatch. */
    public static Optional<String> shellWarning(EaseShellLibrary.ShellInfo shell) {
        // A missing shell wins over a version warning, so at most one message is returned.
        if (!shell.available()) {
            return Optional.of(missingShellNote(shell.systemId()));
        }
        return versionMismatch(shell);
    }

    /** The hint shown when no shell is bundled for the system. */
    public static String missingShellNote(String systemId) {
        return "No GLL shell for " + systemId + " is bundled with this Display 3. The XGLC can "
                + "still be exported; use the current Martin Audio GLL for " + systemId
                + " in EASE.";
    }

    /**
     * The warning shown when the bundled shell's version differs from the version this
     * Display 3 writes into the XGLC.
     */
    public static Optional<String> versionMismatch(EaseShellLibrary.ShellInfo shell) {
        // No warning when the shell is missing, carries no version, or matches the written version
        // "1.00".
        if (!shell.available() || shell.version().isEmpty()
                || shell.version().get().equals("1.00")) {
            return Optional.empty();
        }
        return Optional.of("The bundled shell " + EaseShells.shellFileName(shell.systemId())
                + " is version " + shell.version().orElse("?") + " but this Display 3 writes version "
                + "1.00" + " into the XGLC; EASE may reject the "
                + "pair. A Display 3 update with matching shells is needed.");
    }
}
