/*
 * Builds the summary the user sees after an export, with wording chosen by shell mode and an
 * optional note appended at the end.
 */
package com.evberen.d3.ui.base.services.slice;

import java.io.File;
import java.util.Optional;

/**
 * What an EASE TF-matrix export wrote, as a message for the user.
 */
public record EaseXglcExportResult(File outputFile, EaseShellMode mode, boolean shellIncluded,
        Optional<File> shellFile, Optional<String> note) {

    public String toUserMessage() {
        StringBuilder message = new StringBuilder();
        switch (mode) {
            case BESIDE -> {
                message.append("Exported EASE XGLC to:\n").append(outputFile.getAbsolutePath());
                // In BESIDE mode, the shell path and the loading step are added only when
                // shellFile is present; shellIncluded is not checked here.
                shellFile.ifPresent(shell -> message.append("\n\nMatching GLL shell written"
                        + " beside it:\n").append(shell.getAbsolutePath())
                        .append("\n\nLoad the GLL into EASE, then apply the XGLC to it."));
            }
            case ZIP -> {
                message.append("Exported EASE XGLC")
                        .append(shellIncluded ? " with its GLL shell" : "")
                        .append(" into:\n").append(outputFile.getAbsolutePath());
                // ZIP mode uses shellIncluded rather than shellFile to decide the shell wording
                // and the unpack instruction.
                if (shellIncluded) {
                    message.append("\n\nUnpack it, load the GLL into EASE, then apply the XGLC"
                            + " to it.");
                }
            }
            case NONE -> message.append("Exported EASE XGLC to:\n")
                    .append(outputFile.getAbsolutePath());
        }
        // The note comes after the text of any mode, separated by a blank line.
        note.ifPresent(text -> message.append("\n\n").append(text));
        return message.toString();
    }
}
