package com.evberen.common.speaker.library;

import com.evberen.common.config.AppConfig;
import com.evberen.common.config.UserConfig;
import com.evberen.common.speaker.library.matlab.BalloonBinary;
import com.evberen.common.speaker.library.matlab.BalloonData;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Archive speaker data source.
 *
 * <p>Each speaker library ID is backed by a read-only {@code .dat} ZIP archive:
 *
 * <pre>
 * {repoRoot}/D3/Outputs/Speaker-Data/prod/{id}/{id}.dat   (PROD)
 * {repoRoot}/D3/Outputs/Speaker-Data/dev/{id}/{id}.dat    (DEV)
 * </pre>
 *
 * <p>Every folder under the prod directory is scanned; in the dev directory only the folders
 * named by {@link SystemId} are checked. Only systems with a {@code .dat} present are exposed.
 *
 * <p>Balloons are read from the {@code .bin} entry matching the requested path and decoded by
 * {@link BalloonBinary}.
 */
@Singleton
public class ArchiveSpeakerDataSource implements SpeakerDataSource {

    private static final Logger LOGGER = LoggerFactory.getLogger(ArchiveSpeakerDataSource.class);

    private static final String DAT_SUFFIX = ".dat";
    /**
     * Reciprocal of the divisor is 50000, so a raw magnitude of 1.0 becomes 50000.0 after
     * REFERENCED scaling.
     */
    private static final float REFERENCED_DIVISOR = 2.0e-5f;

    @Inject private AppConfig appConfig;
    @Inject private UserConfig userConfig;

    private String repoPath;

    /** Systems that have a {@code .dat} archive on disk, keyed by system Id. */
    private Map<String, Path> datFileMap = new HashMap<>();

    /** Scan the configured directory, populating {@link #getSystemIds()}. */
    @Override
    public boolean init() {
        String root = appConfig.isProduction()
                ? appConfig.speakerLibraryProdPath()
                : userConfig.speakerLibraryDevPath();

        return initFromRoot(root);
    }

    public boolean initFromRoot(String repoRoot) {
        this.repoPath = repoRoot;
        // A fresh map on every call means a second init drops systems found by an earlier root
        // instead of merging them.
        this.datFileMap = new HashMap<>();

        String prodDir = Path.of(repoRoot, "D3", "Outputs", "Speaker-Data", "prod")
                .toAbsolutePath().normalize().toString();
        String devDir = Path.of(repoRoot, "D3", "Outputs", "Speaker-Data", "dev")
                .toAbsolutePath().normalize().toString();

        scanAllSpeakerArchives(prodDir);
        // Dev is scanned after prod, so a dev archive with the same Id replaces the prod entry in
        // the map.
        scanDevSpeakerArchives(devDir);

        // False when neither directory yields any archive, including when both directories are
        // absent.
        return !datFileMap.isEmpty();
    }

    /** Returns the system Ids of every library whose {@code .dat} archive was found. */
    @Override
    public List<String> getSystemIds() {
        // Copy of the key set, so callers cannot alter the map; order follows the HashMap and is
        // not stable.
        return new ArrayList<>(datFileMap.keySet());
    }

    @Override
    public boolean hasSystem(String systemId) {
        return datFileMap.containsKey(systemId);
    }

    @Override
    public InputStream openResource(String systemId, String relativePath) throws IOException {
        return new ByteArrayInputStream(readResource(systemId, relativePath));
    }

    @Override
    public boolean resourceExists(String systemId, String relativePath) {
        Path dat = datFileMap.get(systemId);
        if (dat == null) return false;
        // The archive is reopened on every check; any failure to open or read it counts as the
        // resource being absent.
        try (ZipFile zip = new ZipFile(dat.toFile())) {
            return zip.getEntry(toEntryName(relativePath)) != null;
        } catch (IOException e) {
            // Swallowing the error keeps this a plain yes/no query; readEntry reports the same
            // failure as an exception.
            return false;
        }
    }

    @Override
    public byte[] readResource(String systemId, String relativePath) throws IOException {
        return readEntry(systemId, toEntryName(relativePath));
    }

    private byte[] readEntry(String systemId, String entryName) throws IOException {
        Path dat = datFileMap.get(systemId);
        if (dat == null) {
            throw new IOException("Unknown speaker system: " + systemId);
        }
        // The ZipFile is closed before returning, so the entry is read fully into memory first;
        // openResource wraps that byte array.
        try (ZipFile zip = new ZipFile(dat.toFile())) {
            ZipEntry entry = zip.getEntry(entryName);
            if (entry == null) {
                throw new IOException("Resource not found in " + dat.getFileName() + ": " + entryName);
            }
            try (InputStream in = zip.getInputStream(entry)) {
                return in.readAllBytes();
            }
        }
    }

    /** Repo root is still read from disk (not from any {@code .dat}). */
    @Override
    public InputStream openRootResource(String relativePath) throws IOException {
        // Resolved against the raw repo root, not any archive, so a call before init fails on the
        // null repoPath.
        File file = Path.of(repoPath, normalise(relativePath)).toFile();
        if (!file.exists()) {
            throw new IOException("Repository resource does not exist: " + file.getAbsolutePath());
        }
        return new BufferedInputStream(new FileInputStream(file));
    }

    @Override
    public BalloonData readBalloon(String systemId, String relativePath,
                                    ISpeakerLibrary.BalloonFormat format) throws IOException {
        // The path is normalised before the suffix swap, so "a\\b\\X.mat" is looked up as
        // "a/b/X.bin".
        byte[] bytes = readEntry(systemId, toBalloonEntryName(toEntryName(relativePath)));
        BalloonData balloon = BalloonBinary.read(new ByteArrayInputStream(bytes));
        // The archive data is read fresh each call, so scaling in place never compounds across
        // calls.
        if (format == ISpeakerLibrary.BalloonFormat.REFERENCED) {
            applyReferencedScaling(balloon);
        }
        return balloon;
    }

    /**
     * Apply the REFERENCED-format amplitude normalisation: {@code magnitude / 2 * 10⁻⁵}.
     * This divides each {@code balMag} value in-place.
     */
    private static void applyReferencedScaling(BalloonData balloon) {
        float[][] balMag = balloon.getBalMag();
        // Null rows and a null array are skipped rather than treated as errors.
        if (balMag == null) return;
        for (float[] row : balMag) {
            if (row == null) continue;
            for (int i = 0; i < row.length; i++) {
                row[i] /= REFERENCED_DIVISOR;
            }
        }
    }

    /** Scan all speaker archives. */
    private void scanAllSpeakerArchives(String basePath) {
        File baseDir = new File(basePath);
        if (!baseDir.isDirectory()) {
            LOGGER.warn("Speaker archive path does not exist: {}", basePath);
            return;
        }

        File[] folders = baseDir.listFiles(File::isDirectory);
        // listFiles returns null on an I/O error even when the path is a directory.
        if (folders == null) return;

        for (File folder : folders) {
            addIfArchivePresent(folder);
        }
    }

    /** Scan the dev speaker archive directory and add valid archives to {@code datFileMap}. */
    private void scanDevSpeakerArchives(String devPath) {
        for (SystemId systemId : SystemId.values()) {
            // Only Ids listed in SystemId are checked here; other dev folders are ignored.
            addIfArchivePresent(new File(devPath, systemId.getLibraryId()));
        }
    }

    /** Adds an entry to {@code datFileMap} if {@code folder} contains {@code <folder>/<folder>.dat}. */
    private void addIfArchivePresent(File folder) {
        if (!folder.isDirectory()) return;

        String id = folder.getName();
        // The archive must share its folder's name exactly, e.g. folder "X" needs "X/X.dat".
        File dat = new File(folder, id + DAT_SUFFIX);
        if (dat.isFile()) {
            datFileMap.put(id, dat.toPath());
            LOGGER.debug("Added speaker archive: {}", id);
        }
    }

    /**
     * Convert a relative path into a normalised ZIP entry name: backslashes become forward
     * slashes and redundant segments are collapsed by {@link Path#normalize()}.
     */
    private static String toEntryName(String relativePath) {
        String slashed = relativePath.replace('\\', '/');
        // Path uses the platform separator, so backslashes are turned back into slashes after
        // normalising to keep ZIP entry names the same on every OS.
        return Path.of(slashed).normalize().toString().replace('\\', '/');
    }

    /**
     * Maps a (possibly .mat-suffixed) directivity path to the binary entry name.
     * E.g. {@code .../balloons/Directional3D.mat} → {@code .../balloons/Directional3D.bin}.
     */
    private static String toBalloonEntryName(String entryName) {
        // The suffix match ignores case, so "A.MAT" becomes "A.bin"; a path without .mat simply
        // gains ".bin".
        if (entryName.toLowerCase().endsWith(".mat")) {
            return entryName.substring(0, entryName.length() - ".mat".length()) + ".bin";
        }
        return entryName + ".bin";
    }

    private static String normalise(String relativePath) {
        // Both separator styles map to the local one so the same relative path works on any OS.
        return relativePath.replace("\\", File.separator).replace("/", File.separator);
    }
}
