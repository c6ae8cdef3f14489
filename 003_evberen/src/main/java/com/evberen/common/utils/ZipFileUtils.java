package com.evberen.common.utils;

import java.io.BufferedInputStream;
import java.io.IOException;

/**
 * ZIP archive helpers.
 */
public final class ZipFileUtils {

    /** The local file header signature "PK\3\4" every ZIP archive starts with. */
    private static final byte[] ZIP_SIGNATURE = {0x50, 0x4b, 0x03, 0x04};

    private ZipFileUtils() {
    }

    /**
     * True when the stream starts like a ZIP archive. The stream is reset, so it can be read from
     * the start afterwards.
     */
    public static boolean isZipFile(BufferedInputStream stream) throws IOException {
        // The mark limit equals the bytes read, so reset stays valid after reading exactly four
        // bytes.
        stream.mark(ZIP_SIGNATURE.length);
        try {
            byte[] header = stream.readNBytes(ZIP_SIGNATURE.length);
            // Fewer than four bytes means the stream ended early, e.g. an empty file.
            if (header.length < ZIP_SIGNATURE.length) {
                return false;
            }
            for (int i = 0; i < ZIP_SIGNATURE.length; i++) {
                if (header[i] != ZIP_SIGNATURE[i]) {
                    return false;
                }
            }
            return true;
        } finally {
            // Runs on every return, so the caller always gets the stream back at the mark.
            stream.reset();
        }
    }

}
