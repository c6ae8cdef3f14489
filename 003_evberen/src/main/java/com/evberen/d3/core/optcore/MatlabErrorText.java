package com.evberen.d3.core.optcore;

import java.nio.charset.Charset;
import java.util.Optional;

/**
 * Recovery of intact MATLAB/Octave error text.
 *
 * Error messages from the native library pass through the JNI string conversion, which can damage
 * non-ASCII characters. The last error message text still carries the intact characters; replaying
 * the conversion over it and locating the damaged message there restores the original text. When
 * no match is found, no recovery is made.
 */
public final class MatlabErrorText
{
    /** An error identifier with its message. */
    public record MatlabError(String identifier, String message) { }

    private MatlabErrorText()
    {
    }

    /**
     * True when a message string shows signs it was damaged by the JNI string conversion: any char
     * in the 0x80-0xFF range, or a control char other than newline, carriage return and tab.
     */
    public static boolean looksMangled(String message)
    {
        if (message == null)
            return false;

        for (int i = 0; i < message.length(); i++)
        {
            char c = message.charAt(i);
            // A UTF-8 byte decoded one-to-one shows up in the range 0x80 to 0xFF.
            if (c >= 0x80 && c <= 0xFF)
                return true; // UTF-8 bytes read as Latin-1
            if (c < 0x20 && c != '\n' && c != '\r' && c != '\t')
                return true; // control characters other than line breaks and tab
        }

        return false;
    }

    /**
     * Replays the JNI conversion of the given bytes: valid 2- and 3-byte UTF-8 sequences are
     * decoded, every other byte (ASCII, bytes of 4-byte sequences, truncated sequences, bare
     * continuation bytes) becomes the char of the same value.
     */
    static String jniMangle(byte[] bytes)
    {
        StringBuilder out = new StringBuilder(bytes.length);
        int i = 0;

        while (i < bytes.length)
        {
            int b = bytes[i] & 0xFF;
            int top = b >> 4;

            // Lead bytes 0xC0 to 0xDF followed by a continuation byte form one 2-byte char. For
            // example, C3 A9 gives U+00E9.
            if ((top == 0xC || top == 0xD) && i + 1 < bytes.length && isContinuation(bytes[i + 1]))
            {
                out.append((char) (((b & 0x1F) << 6) | (bytes[i + 1] & 0x3F)));
                i += 2;
            }
            else if (top == 0xE && i + 2 < bytes.length
                    && isContinuation(bytes[i + 1]) && isContinuation(bytes[i + 2]))
            {
                out.append((char) (((b & 0x0F) << 12)
                        | ((bytes[i + 1] & 0x3F) << 6) | (bytes[i + 2] & 0x3F)));
                i += 3;
            }
            else
            {
                out.append((char) b); // ASCII, truncated sequences, bare continuation bytes pass through
                i++;
            }
        }

        return out.toString();
    }

    private static boolean isContinuation(byte b)
    {
        return (b & 0xC0) == 0x80;
    }

    /**
     * Restores the intact error text from the last error message.
     *
     * @param mangled          the damaged error message, from the JNI exception
     * @param lastErrorMessage the last error message text, holding the intact characters
     * @param nativeCharset    the charset used to encode {@code lastErrorMessage} (see {@link #nativeCharset})
     * @return the intact message, or empty when no recovery was possible
     */
    public static Optional<String> recover(String mangled, String lastErrorMessage, Charset nativeCharset)
    {
        // An empty mangled string is rejected because it would match any candidate as a prefix.
        if (mangled == null || mangled.isEmpty() || lastErrorMessage == null)
            return Optional.empty();

        // Try each line start as the start of the message; the first match wins.
        int from = 0;
        while (true)
        {
            String candidate = lastErrorMessage.substring(from);
            // The comparison uses startsWith, so the recovered text may run past the damaged
            // message to the end of lastErrorMessage.
            if (jniMangle(candidate.getBytes(nativeCharset)).startsWith(mangled))
                return Optional.of(candidate);

            // Only line starts are tried, so a message that begins mid-line is never found.
            int newline = lastErrorMessage.indexOf('\n', from);
            if (newline < 0)
                return Optional.empty();
            from = newline + 1;
        }
    }

    /**
     * The platform's native charset, from {@code native.encoding} or {@code sun.jnu.encoding},
     * falling back to the default charset.
     */
    public static Charset nativeCharset()
    {
        // native.encoding is preferred; sun.jnu.encoding covers runtimes that do not set it.
        for (String key : new String[] { "native.encoding", "sun.jnu.encoding" })
        {
            String name = System.getProperty(key);
            if (name != null && Charset.isSupported(name))
                return Charset.forName(name);
        }
        return Charset.defaultCharset();
    }
}
