package com.evberen.common.speaker.library;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves & delivers the EASE GLL shell carried per loudspeaker system.
 *
 * <p>A loudspeaker system that has a shell ships a {@code .gll} file under {@code
 * EASE/<systemId>/<systemId>.gll} alongside its manifest. Systems without such a
 * folder resolve to {@link ShellInfo#available()} {@code false}.
 */
@Singleton
public class EaseShellLibrary {

    private static final Logger LOGGER = LoggerFactory.getLogger(EaseShellLibrary.class);

    /** Captures the {@code "systemVersion": "..."} value from a manifest file. */
    private static final Pattern MANIFEST_VERSION =
            Pattern.compile("\"" + EaseShells.MANIFEST_VERSION_FIELD + "\"\\s*:\\s*\"([^\"]*)\"");

    @Inject
    private SpeakerDataSource dataSource;

    /** No-arg constructor for Guice. */
    public EaseShellLibrary() { }

    /** Package-private constructor taking an explicit data source. */
    EaseShellLibrary(SpeakerDataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Describes one loudspeaker system's EASE GLL shell. {@code systemId} echoes the
     * (base) loudspeaker system, {@code available} is whether a {@code .gll} shell exists for
     * it, and {@code version} is parsed from its bundled manifest
     * (empty when {@code available} is false, or when the manifest is missing or
     * declares no version).
     */
    public record ShellInfo(String systemId, boolean available, Optional<String> version) { }

    /**
     * Computes the "system folder" key used to look up shell files: the family
     * base id for family variants, otherwise the id itself.
     */
    public String shellSystemId(String libraryId) {
        return WpFamilyIds.baseOrSelf(libraryId);
    }

    /**
     * Reports whether a loudspeaker system ships a GLL shell and its version, without
     * loading the binary
     * payload.
     */
    public ShellInfo describe(String libraryId) {
        final String id = shellSystemId(libraryId);
        boolean available;
        // Availability is decided purely by whether the shell resource opens; the bytes are never
        // read, and the stream is closed by try-with-resources.
        try (InputStream in = dataSource.openRootResource(EaseShells.shellPath(id))) {
            available = true;
        } catch (IOException e) {
            available = false;
        }
        // The manifest is only consulted when the shell exists, so a manifest without a shell
        // still reports an empty version.
        return new ShellInfo(id, available, available ? shellVersion(id) : Optional.empty());
    }

    /**
     * Loads the {@code .gll} shell bytes for a loudspeaker system if one ships under
     * {@code EASE/<systemId>/}, otherwise empty.
     */
    public Optional<byte[]> shell(String libraryId) {
        final String id = shellSystemId(libraryId);
        final String path = EaseShells.shellPath(id);
        try (InputStream in = dataSource.openRootResource(path)) {
            // readAllBytes loads the entire shell into memory; any IOException, including one
            // during the read, is reported as no shell.
            return Optional.of(in.readAllBytes());
        } catch (IOException e) {
            LOGGER.debug("No EASE shell at {}: {}", path, e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Reads the shell's version out of the bundled manifest, if the shell ships
     * one and it declares a {@code systemVersion}, otherwise empty.
     */
    public Optional<String> shellVersion(String libraryId) {
        final String id = shellSystemId(libraryId);
        final String path = EaseShells.manifestPath(id);
        try (InputStream in = dataSource.openRootResource(path)) {
            final String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return versionFromManifest(json);
        } catch (IOException e) {
            LOGGER.debug("No EASE shell manifest at {}: {}", path, e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Extracts the trimmed {@code "systemVersion"} value from a manifest JSON document,
     * or empty when the document is null or has no such field.
     */
    public static Optional<String> versionFromManifest(String manifestJson) {
        if (manifestJson == null) {
            return Optional.empty();
        }
        final Matcher matcher = MANIFEST_VERSION.matcher(manifestJson);
        // Only the first match is used and its value is trimmed, e.g. "systemVersion": " 2.1 "
        // yields "2.1". Escaped quotes inside the value end the match early.
        return matcher.find() ? Optional.of(matcher.group(1).trim()) : Optional.empty();
    }
}
