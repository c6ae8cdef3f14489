package com.evberen.d3.core.optcore;

import com.evberen.d3.core.optcore.exceptions.D2SliceFileUnreadableException;
import com.evberen.d3.core.optcore.exceptions.D2SliceFileUnreadableException.Reason;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Optional;
import java.util.Set;

/**
 * Checks a Display 2 slice file before it is handed to the optimiser core, so a missing, empty,
 * unreadable or foreign file fails on the Java side with a precise message. The file must exist,
 * carry a MAT-file text header and, when its root variable names can be determined, hold the
 * slice variable "tmp". Files are read, never written.
 *
 * <p>This is a pure static check with no MATLAB/Octave dependency.
 */
public final class D2SliceFilePreflight
{
    /** Length of the text header at the start of every real MAT-file. */
    static final int TEXT_HEADER_LENGTH = 116;

    /** The variable D3 needs from a slice file. */
    static final String D2_SLICE_VARIABLE = "tmp";

    private static final String MAT_HEADER_PREFIX = "MATLAB ";
    /**
     * The header must contain this marker somewhere after the "MATLAB " prefix.
     */
    private static final String MAT_HEADER_MARKER = "MAT-file";

    private D2SliceFilePreflight()
    {
    }

    /**
     * Verifies that {@code file} exists as a regular file, is not empty, carries a MAT-file text
     * header and - when its root variable names can be determined - contains the slice variable.
     * A file whose variable names cannot be determined passes and is left to the native read.
     *
     * @throws D2SliceFileUnreadableException with a reason and the offending file when the file
     *         cannot be read or is unsupported
     */
    public static void check(File file) throws D2SliceFileUnreadableException
    {
        // A directory or a null file is reported as missing.
        if (file == null || !file.isFile())
            throw new D2SliceFileUnreadableException(Reason.MISSING, file,
                    "Display 2 slice file does not exist: " + file);

        byte[] header = new byte[TEXT_HEADER_LENGTH];
        int read;
        try (InputStream in = Files.newInputStream(file.toPath()))
        {
            // readNBytes keeps reading until the buffer is full or end of file, so a short count
            // means a short file.
            read = in.readNBytes(header, 0, header.length);
        }
        catch (IOException e)
        {
            throw new D2SliceFileUnreadableException(Reason.UNREADABLE, file,
                    "Display 2 slice file cannot be read: " + file + " - " + e.getMessage(), e);
        }

        if (read == 0)
            throw new D2SliceFileUnreadableException(Reason.EMPTY, file,
                    "Display 2 slice file is empty: " + file);

        // A file shorter than the full text header fails here, even when it starts with the right
        // text.
        if (!isMatFileHeader(header, read))
            throw new D2SliceFileUnreadableException(Reason.NOT_MAT_FILE, file,
                    "Display 2 slice file is not a MATLAB MAT-file (no MAT-file header): " + file);

        // Only a file whose variable names could be read and that lacks the slice variable is
        // rejected; when the names cannot be determined the file is left for the native runtime.
        Optional<Set<String>> variables = MatFileVariables.rootVariableNames(file);
        // Only an empty Optional means "undetermined". An empty set of names is a real result and
        // is rejected.
        if (variables.isPresent() && !variables.get().contains(D2_SLICE_VARIABLE))
            throw new D2SliceFileUnreadableException(Reason.NOT_D2_SLICE_FILE, file,
                    "Display 2 slice file has no '" + D2_SLICE_VARIABLE + "' variable (it holds "
                            + variables.get() + ") - a MATLAB file of another kind: " + file);
    }

    /**
     * Whether a MATLAB/Octave failure message says the slice variable {@value D2_SLICE_VARIABLE}
     * is missing: it names {@code 'tmp'} together with "non-existent field" or "not found".
     * Deliberately narrow, so an unrelated failure is not misreported as a Display 2 problem.
     */
    public static boolean isMissingD2SliceVariable(String matlabMessage)
    {
        if (matlabMessage == null)
            return false;

        // Both parts must match. An unrelated error that merely mentions 'tmp' is not reported as
        // a missing slice variable.
        return matlabMessage.contains("'" + D2_SLICE_VARIABLE + "'")
                && (matlabMessage.contains("non-existent field") || matlabMessage.contains("not found"));
    }

    /**
     * True if the first bytes hold a full text header that starts with "MATLAB " and contains
     * "MAT-file". Any MAT-file level is accepted here.
     */
    static boolean isMatFileHeader(byte[] header, int length)
    {
        // Fewer than 116 bytes cannot hold a complete text header.
        if (length < TEXT_HEADER_LENGTH)
            return false;

        String text = new String(header, 0, length, StandardCharsets.US_ASCII);
        return text.startsWith(MAT_HEADER_PREFIX)
                && text.contains(MAT_HEADER_MARKER);
    }
}
