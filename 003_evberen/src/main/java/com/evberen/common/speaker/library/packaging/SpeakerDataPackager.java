package com.evberen.common.speaker.library.packaging;

import com.evberen.common.speaker.library.ISpeakerLibrary;
import com.evberen.common.speaker.library.SystemId;
import com.evberen.common.speaker.library.matlab.BalloonBinary;
import com.evberen.common.speaker.library.matlab.BalloonData;
import com.evberen.common.speaker.library.matlab.MatlabAPI;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Offline packager for the speaker library.
 *
 * <p>Each speaker folder is collapsed into a single deflate-compressed
 * {@code <id>.dat} zip. Balloon {@code .mat} files found directly in an
 * {@code AcousticData/} directory are converted to {@link BalloonBinary}
 * ({@code .bin}) entries; every other file is stored as-is under its
 * speaker-relative path.
 *
 * <h2>What goes into {@code <id>.dat}</h2>
 * <ul>
 *   <li>The speaker folder contents, except the excluded subdirs
 *       ({@code buildLog/}, {@code Legacy/}, {@code Reference/}) and the
 *       speaker's top-level {@code <id>.mat}.</li>
 *   <li>Balloons are converted in {@link #CANONICAL_FORMAT} and keep their
 *       relative path with {@code .mat} replaced by {@code .bin}.</li>
 * </ul>
 *
 * <p>The top-level {@code <id>.mat} is never packed into the {@code .dat}; the
 * {@code dev} release ships it loose next to the {@code .dat}, {@code prod}
 * does not ship it.
 *
 * <h2>Source vs output layout</h2>
 *
 * <pre>
 * SOURCE                                   OUTPUT
 * D3/Outputs/Speaker-Data/prod/&lt;id&gt;/      D3/Outputs/Speaker-Data/prod/&lt;id&gt;/&lt;id&gt;.dat
 * D3/Outputs/Speaker-Data/dev/&lt;id&gt;/       D3/Outputs/Speaker-Data/dev/&lt;id&gt;/&lt;id&gt;.dat   (+ loose &lt;id&gt;.mat)
 * D3/Outputs/Speaker-Data/legacy/  → verbatim → D3/Outputs/Speaker-Data/legacy/
 * Constants/Frequency/frq*.txt     → verbatim → Constants/Frequency/
 * </pre>
 *
 * <p>The speaker folder name is the library id and the {@code .dat}/{@code .mat}
 * file prefix.
 */
@SuppressWarnings({"java:S1192", "java:S3776"})
public final class SpeakerDataPackager {

    private static final Logger LOGGER = LoggerFactory.getLogger(SpeakerDataPackager.class);

    /** Root (under the library root) of the per-release speaker data. */
    private static final String SPEAKER_DATA_BASE = "D3/Outputs/Speaker-Data";

    /** Sub-directory of a speaker folder that holds the balloon frames. */
    private static final String ACOUSTIC_DATA_DIR = "AcousticData";

    /** Speaker data-bundle filename suffix. */
    private static final String DAT_SUFFIX = ".dat";

    /** Converted balloon filename suffix ({@link BalloonBinary}). */
    static final String BALLOON_BINARY_SUFFIX = ".bin";

    /**
     * {@code true} if the given release ships its top-level {@code <id>.mat} loose
     * next to the {@code <id>.dat}. Only the {@code dev} release does; {@code prod}
     * stays a {@code <id>.dat}-only bundle.
     */
    static boolean shipsLooseSystemMat(String release) {
        // The match is exact and case-sensitive. Any release other than "dev", "prod" included,
        // ships no loose .mat.
        return "dev".equals(release);
    }

    /** Subdirs dropped from source speaker folders, matched against any path segment. */
    private static final Set<String> EXCLUDED_DIRS = Set.of("buildLog", "Legacy", "Reference");

    /** The two cross-speaker frequency-vector files, relative to the source root. */
    private static final String[] FREQ_VECTOR_FILES = {
            "Constants/Frequency/frqVectD3.txt",
            "Constants/Frequency/frqVectThirdD3.txt",
    };

    /** Balloon format every converted balloon in the library is written in. */
    private static final ISpeakerLibrary.BalloonFormat CANONICAL_FORMAT =
            ISpeakerLibrary.BalloonFormat.UNREFERENCED;

    private SpeakerDataPackager() {
    }

    /**
     * Packaging results, so callers can check real progress rather than log lines.
     *
     * @param speakersPackaged number of speaker folders packaged into {@code <id>.dat}
     * @param balloonsConverted number of balloon {@code .mat} files converted to {@code .bin}
     * @param filesCopied number of files copied verbatim (loose system {@code .mat},
     *                    frequency vectors, legacy files)
     */
    public record Stats(int speakersPackaged, int balloonsConverted, int filesCopied) {
        Stats plus(Stats o) {
            // Each field is summed on its own. Adding Stats(1,3,0) and Stats(0,0,2) gives
            // Stats(1,3,2).
            return new Stats(speakersPackaged + o.speakersPackaged,
                    balloonsConverted + o.balloonsConverted,
                    filesCopied + o.filesCopied);
        }
    }

    /**
     * Command-line entry. Two modes:
     * <ul>
     *   <li>{@code <sourceRoot> <outputRoot>} — read the source library and write the
     *       packaged library to {@code outputRoot}.</li>
     *   <li>{@code --in-place <libraryRoot>} — package a library in place: compress each
     *       speaker's loose data into {@code <id>.dat} and delete the loose tree.</li>
     * </ul>
     * Progress is printed to stdout and also logged.
     */
    public static void main(String[] args) throws IOException {
        // The in-place check comes first and needs exactly two arguments. With any other count,
        // "--in-place" would be taken as the source root.
        if (args.length == 2 && "--in-place".equals(args[0])) {
            Path libraryRoot = Path.of(args[1]);
            Stats stats = packageInPlace(libraryRoot);
            report("Speaker library packaged in place: " + stats.speakersPackaged() + " speakers, "
                    + stats.balloonsConverted() + " balloons converted. Root: "
                    + libraryRoot.toAbsolutePath());
            return;
        }
        // Extra arguments beyond two are ignored in copy mode.
        if (args.length < 2) {
            System.err.println("Usage: SpeakerDataPackager <sourceRoot> <outputRoot>");
            System.err.println("   or: SpeakerDataPackager --in-place <libraryRoot>");
            System.exit(2);
        }
        Path sourceRoot = Path.of(args[0]);
        Path outputRoot = Path.of(args[1]);
        Stats stats = packageLibrary(sourceRoot, outputRoot);
        report("Speaker data packaged: " + stats.speakersPackaged() + " speakers, "
                + stats.balloonsConverted() + " balloons converted, "
                + stats.filesCopied() + " files copied. Output: " + outputRoot.toAbsolutePath());
    }

    /** Emit progress to both stdout and the log stream. */
    private static void report(String message) {
        System.out.println(message);
        LOGGER.info(message);
    }

    /**
     * Package a library in place: every speaker directory of the {@code prod} and
     * {@code dev} releases is compressed into {@code <id>.dat}, then its loose content
     * is deleted (in {@code dev} the top-level {@code <id>.mat} is kept). A speaker that
     * already has its {@code <id>.dat} is skipped, so it is safe to re-run.
     *
     * @param libraryRoot root of the speaker library to compress in place
     */
    public static Stats packageInPlace(Path libraryRoot) throws IOException {
        Path base = libraryRoot.resolve(SPEAKER_DATA_BASE);
        Stats total = new Stats(0, 0, 0);
        for (String release : new String[]{"prod", "dev"}) {
            Path releaseDir = base.resolve(release);
            if (!Files.isDirectory(releaseDir)) {
                continue;
            }
            List<Path> speakerDirs = new ArrayList<>();
            try (Stream<Path> entries = Files.list(releaseDir)) {
                // Only directories count as speakers, and loose files in a release dir are
                // ignored. Files.list order depends on the filesystem, so speakers are processed
                // in no fixed order.
                entries.filter(Files::isDirectory).forEach(speakerDirs::add);
            }
            for (Path speakerDir : speakerDirs) {
                // If one speaker throws, the run aborts. Speakers already done keep their .dat,
                // and a re-run skips them.
                total = total.plus(compressSpeakerInPlace(speakerDir, shipsLooseSystemMat(release)));
            }
            LOGGER.info("Packaged release '{}' in place: {} speakers", release, speakerDirs.size());
        }
        return total;
    }

    /**
     * Compress one speaker's loose content into {@code <id>.dat} and delete that
     * content. Returns empty {@link Stats} if the speaker already has its
     * {@code <id>.dat} or has nothing to package.
     *
     * @param keepSystemMat {@code true} for the {@code dev} release, whose top-level
     *                      {@code <id>.mat} ships loose and is NOT deleted; {@code prod}
     *                      passes {@code false}
     */
    private static Stats compressSpeakerInPlace(Path speakerDir, boolean keepSystemMat) throws IOException {
        String id = speakerDir.getFileName().toString();
        Path dat = speakerDir.resolve(id + DAT_SUFFIX);
        // Already packaged → skip for idempotency.
        if (Files.exists(dat)) {
            return new Stats(0, 0, 0);
        }
        // This can be empty when only excluded subdirs or the top-level <id>.mat exist. In that
        // case no .dat is written and nothing is deleted.
        List<Path> files = collectPackagableFiles(speakerDir, id); // excluded subdirs and top-level <id>.mat already out
        if (files.isEmpty()) {
            return new Stats(0, 0, 0);
        }
        int balloons = 0;
        // Files.newOutputStream creates or truncates the .dat, which lands inside speakerDir. The
        // walk that builds the file list has already finished, so the new .dat is not in the list.
        try {
            try (ZipOutputStream zip = newDeflatedZip(Files.newOutputStream(dat))) {
                for (Path file : files) {
                    String entryName = toEntryName(speakerDir.relativize(file));
                    if (isBalloon(speakerDir.relativize(file), file)) {
                        writeEntry(zip, toBalloonEntryName(entryName), convertBalloon(file));
                        balloons++;
                    } else {
                        writeEntry(zip, entryName, Files.readAllBytes(file));
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // An incomplete .dat would make a re-run skip this speaker, so it is removed.
            Files.deleteIfExists(dat);
            throw e;
        }
        deleteLooseContent(speakerDir, id, keepSystemMat);
        LOGGER.debug("Compressed speaker {} in place: {} entries ({} balloons)",
                id, files.size(), balloons);
        return new Stats(1, balloons, 0);
    }

    /**
     * Delete a speaker's loose content, keeping only {@code <id>.dat} (and, when
     * {@code keepSystemMat}, the loose top-level {@code <id>.mat}).
     */
    private static void deleteLooseContent(Path speakerDir, String id, boolean keepSystemMat) throws IOException {
        List<Path> entries = new ArrayList<>();
        try (Stream<Path> s = Files.list(speakerDir)) {
            s.forEach(entries::add);
        }
        for (Path p : entries) {
            String name = p.getFileName().toString();
            // Names are compared exactly and are case-sensitive. A top-level file such as
            // "<id>.MAT" is deleted even when keepSystemMat is set.
            if (name.equals(id + DAT_SUFFIX) || (keepSystemMat && name.equals(id + ".mat"))) {
                continue;
            }
            deleteRecursively(p);
        }
    }

    /** Recursively delete {@code path} and everything beneath it. */
    private static void deleteRecursively(Path path) throws IOException {
        if (!Files.exists(path)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(path)) {
            // Reverse lexicographic order puts children before their parent directory, so each
            // directory is already empty when Files.delete reaches it.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                try {
                    Files.delete(p);
                } catch (IOException e) {
                    // Files.delete throws a checked exception that cannot leave the lambda. It is
                    // wrapped here, and the first failure stops the walk with earlier entries
                    // already gone.
                    throw new java.io.UncheckedIOException(e);
                }
            });
        }
    }

    /**
     * Package the whole speaker library — the {@code prod} and {@code dev} release
     * speaker folders (see {@link #packageSpeaker}), the legacy files, and the two
     * frequency vector files — into {@code outputRoot}.
     *
     * <p>The {@code prod} release ships only each speaker's {@code .dat}; the {@code dev}
     * release also ships each speaker's top-level {@code <id>.mat} loose.
     *
     * @param sourceRoot root of the library source
     * @param outputRoot root of the packaged output
     * @return cumulative {@link Stats} (speakers packaged, balloons converted, files copied)
     */
    public static Stats packageLibrary(Path sourceRoot, Path outputRoot) throws IOException {
        if (!Files.isDirectory(sourceRoot)) {
            throw new IOException("Source root is not a directory: " + sourceRoot.toAbsolutePath());
        }
        Stats total = new Stats(0, 0, 0);
        // prod passes null and so packs every speaker directory. dev is limited to SystemId
        // library ids.
        total = total.plus(packageRelease(sourceRoot, outputRoot, "prod", null));
        // dev: pack only the speakers whose ids belong to a known SystemId.
        List<String> devIds = new ArrayList<>();
        // Ids are resolved as child paths of the release dir. An id with no folder is skipped
        // without a warning.
        for (SystemId id : SystemId.values()) {
            devIds.add(id.getLibraryId());
        }
        total = total.plus(packageRelease(sourceRoot, outputRoot, "dev", devIds));
        total = total.plus(copyFreqVectors(sourceRoot, outputRoot));
        total = total.plus(copyLegacy(sourceRoot, outputRoot));
        return total;
    }

    /**
     * Package one release directory. With a {@code null} {@code onlyIds} every
     * speaker dir of the release is packaged; otherwise packaging is restricted to
     * that id list (ids that have no matching source dir are skipped, not errors).
     */
    private static Stats packageRelease(Path sourceRoot, Path outputRoot, String release,
            List<String> onlyIds) throws IOException {
        Path srcReleaseDir = sourceRoot.resolve(SPEAKER_DATA_BASE).resolve(release);
        if (!Files.isDirectory(srcReleaseDir)) {
            LOGGER.warn("Release directory not found, skipping: {}", srcReleaseDir.toAbsolutePath());
            return new Stats(0, 0, 0);
        }
        Path outReleaseDir = outputRoot.resolve(SPEAKER_DATA_BASE).resolve(release);
        List<Path> speakerDirs = new ArrayList<>();
        // The null check tells the two cases apart. An empty list means no speakers at all, not
        // all of them.
        if (onlyIds == null) {
            try (Stream<Path> entries = Files.list(srcReleaseDir)) {
                entries.filter(Files::isDirectory).forEach(speakerDirs::add);
            }
        } else {
            for (String id : onlyIds) {
                Path dir = srcReleaseDir.resolve(id);
                if (Files.isDirectory(dir)) {
                    speakerDirs.add(dir);
                }
            }
        }
        Stats stats = new Stats(0, 0, 0);
        for (Path speakerDir : speakerDirs) {
            // prod stays a pure <id>.dat bundle; dev also ships its system .mat loose.
            stats = stats.plus(packageSpeaker(speakerDir,
                    outReleaseDir.resolve(speakerDir.getFileName().toString()),
                    shipsLooseSystemMat(release)));
        }
        LOGGER.info("Packaged release '{}': {} speakers", release, speakerDirs.size());
        return stats;
    }

    /**
     * Build one speaker: collect every file in the speaker folder (excluding the
     * top-level {@code <id>.mat} and the {@code buildLog/} / {@code Legacy/} /
     * {@code Reference/} subdirs), convert balloon {@code .mat} files to
     * {@link BalloonBinary} {@code .bin} entries, and deflate-compress everything into
     * {@code <id>.dat} under {@code outSpeakerDir}.
     *
     * @param speakerDir source folder, named by the speaker id
     * @param outSpeakerDir destination folder (created if absent)
     * @return {@link Stats} for this speaker (1 speaker, its balloon count, 0 files copied)
     */
    public static Stats packageSpeaker(Path speakerDir, Path outSpeakerDir) throws IOException {
        return packageSpeaker(speakerDir, outSpeakerDir, false);
    }

    /**
     * Build one speaker (see {@link #packageSpeaker(Path, Path)}), optionally also
     * copying the loose top-level {@code <id>.mat} into {@code outSpeakerDir}. The
     * {@code .dat} is built identically either way.
     *
     * @param copySystemMat {@code true} to ship {@code <id>.mat} loose alongside the {@code .dat}
     */
    public static Stats packageSpeaker(Path speakerDir, Path outSpeakerDir, boolean copySystemMat)
            throws IOException {
        String id = speakerDir.getFileName().toString();
        // The output folder is created before the .dat is opened, since newOutputStream does not
        // create parent directories.
        Files.createDirectories(outSpeakerDir);
        int filesCopied = 0;
        if (copySystemMat) {
            Path systemMat = speakerDir.resolve(id + ".mat");
            if (Files.isRegularFile(systemMat)) {
                // REPLACE_EXISTING allows a re-run into the same output root. Without it,
                // Files.copy fails on the existing target.
                Files.copy(systemMat, outSpeakerDir.resolve(id + ".mat"), StandardCopyOption.REPLACE_EXISTING);
                filesCopied++;
            } else {
                LOGGER.warn("No top-level {}.mat in {}", id, speakerDir.toAbsolutePath());
            }
        }
        int balloons = 0;
        Path datFile = outSpeakerDir.resolve(id + DAT_SUFFIX);
        List<Path> files = collectPackagableFiles(speakerDir, id);
        // Unlike the in-place path, an existing .dat is overwritten. An empty file list still
        // yields a valid zip with no entries.
        try (ZipOutputStream zip = newDeflatedZip(Files.newOutputStream(datFile))) {
            for (Path file : files) {
                String entryName = toEntryName(speakerDir.relativize(file));
                if (isBalloon(speakerDir.relativize(file), file)) {
                    byte[] bytes = convertBalloon(file);
                    writeEntry(zip, toBalloonEntryName(entryName), bytes);
                    balloons++;
                } else {
                    writeEntry(zip, entryName, Files.readAllBytes(file));
                }
            }
        }
        LOGGER.debug("Packaged speaker {}: {} entries ({} balloons) -> {}",
                id, files.size(), balloons, datFile.getFileName());
        // The speaker counts as 1 even when no entries were written.
        return new Stats(1, balloons, filesCopied);
    }

    // ---- enumeration / classification ------------------------------------------------

    /** All files under {@code speakerDir} that belong in the {@code .dat}. */
    private static List<Path> collectPackagableFiles(Path speakerDir, String id) throws IOException {
        List<Path> result = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(speakerDir)) {
            walk.filter(Files::isRegularFile).forEach(p -> {
                Path rel = speakerDir.relativize(p);
                if (isExcluded(rel)) {
                    return;
                }
                // The top-level <id>.mat is never packed into the .dat.
                if (rel.getNameCount() == 1 && rel.getFileName().toString().equals(id + ".mat")) {
                    return;
                }
                result.add(p);
            });
        }
        return result;
    }

    /** {@code true} if any path segment is a dropped subdir ({@code buildLog}/{@code Legacy}/{@code Reference}). */
    private static boolean isExcluded(Path relativePath) {
        // Each segment is checked, file name included, so a file named "Legacy" anywhere is also
        // dropped. The match is case-sensitive.
        for (Path segment : relativePath) {
            if (EXCLUDED_DIRS.contains(segment.toString())) {
                return true;
            }
        }
        return false;
    }

    /** {@code true} for a balloon frame: a {@code *.mat} directly in an {@code AcousticData/} directory. */
    private static boolean isBalloon(Path relativePath, Path file) {
        Path parent = relativePath.getParent();
        // Only the immediate parent counts. "AcousticData/x.mat" is a balloon, but
        // "AcousticData/sub/x.mat" is stored verbatim.
        return parent != null
                && parent.getFileName().toString().equals(ACOUSTIC_DATA_DIR)
                && file.getFileName().toString().toLowerCase().endsWith(".mat");
    }

    /** Convert a balloon {@code .mat} to {@link BalloonBinary} bytes in {@link #CANONICAL_FORMAT}. */
    private static byte[] convertBalloon(Path matFile) throws IOException {
        // All balloons are loaded in CANONICAL_FORMAT, so every .bin in a library shares one
        // format whatever the source held.
        BalloonData balloon = MatlabAPI.loadBalloonDataJava(matFile.toFile(), CANONICAL_FORMAT);
        return BalloonBinary.toBytes(balloon);
    }

    // ---- shared files ----------------------------------------------------------------

    /**
     * Copy the two shared frequency vector files into {@code outputRoot} verbatim.
     * Missing files are skipped with a warning rather than failing the run.
     */
    private static Stats copyFreqVectors(Path sourceRoot, Path outputRoot) throws IOException {
        int copied = 0;
        for (String rel : FREQ_VECTOR_FILES) {
            Path src = sourceRoot.resolve(rel);
            if (Files.isRegularFile(src)) {
                Path dst = outputRoot.resolve(rel);
                // The frequency files sit outside the speaker tree, so their parent folders may
                // not exist in a fresh output root.
                Files.createDirectories(dst.getParent());
                Files.copy(src, dst, StandardCopyOption.REPLACE_EXISTING);
                copied++;
            } else {
                LOGGER.warn("Frequency vector not found, skipping: {}", src.toAbsolutePath());
            }
        }
        return new Stats(0, 0, copied);
    }

    /** Copy the regular files of the {@code legacy/} dir verbatim. */
    private static Stats copyLegacy(Path sourceRoot, Path outputRoot) throws IOException {
        Path srcLegacy = sourceRoot.resolve(SPEAKER_DATA_BASE).resolve("legacy");
        if (!Files.isDirectory(srcLegacy)) {
            return new Stats(0, 0, 0);
        }
        Path outLegacy = outputRoot.resolve(SPEAKER_DATA_BASE).resolve("legacy");
        Files.createDirectories(outLegacy);
        // A one-element array lets the lambda change the count, since captured locals must be
        // effectively final.
        int[] copied = {0};
        try (Stream<Path> entries = Files.list(srcLegacy)) {
            // Only direct regular files are copied. Subdirectories of legacy are skipped, not
            // recursed into.
            entries.filter(Files::isRegularFile).forEach(src -> {
                try {
                    Files.copy(src, outLegacy.resolve(src.getFileName().toString()),
                            StandardCopyOption.REPLACE_EXISTING);
                    copied[0]++;
                } catch (IOException e) {
                    // Wrapping lets an I/O error escape the lambda. It then leaves the method
                    // unchecked, not as the declared IOException.
                    throw new java.io.UncheckedIOException(e);
                }
            });
        }
        return new Stats(0, 0, copied[0]);
    }

    // ---- zip plumbing ----------------------------------------------------------------

    private static ZipOutputStream newDeflatedZip(OutputStream out) {
        // The buffer sits under the zip stream, so closing the zip flushes the buffer and closes
        // the file stream in turn.
        ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(out));
        // DEFLATED lets the stream compute sizes and CRC itself. STORED would need both set on
        // every ZipEntry before writing it.
        zip.setMethod(ZipOutputStream.DEFLATED);
        zip.setLevel(Deflater.BEST_COMPRESSION);
        return zip;
    }

    private static void writeEntry(ZipOutputStream zip, String name, byte[] bytes) throws IOException {
        // Entries are written in walk order. Names are relative paths, so they cannot repeat
        // within one speaker.
        zip.putNextEntry(new ZipEntry(name));
        zip.write(bytes);
        zip.closeEntry();
    }

    /** Entry name: speaker-relative path with forward slashes (e.g. {@code AcousticData/mfFrq0125.mat}). */
    private static String toEntryName(Path relativePath) {
        // Zip entry names need '/' separators. On Windows, Path.toString uses '\', which readers
        // would not treat as a directory separator.
        return relativePath.toString().replace('\\', '/');
    }

    /**
     * Entry name for a packaged balloon: the source entry name with a trailing
     * {@code .mat} swapped to {@code .bin} (e.g. {@code AcousticData/mfFrq0125.mat}
     * → {@code AcousticData/mfFrq0125.bin}); any other name gets {@code .bin} appended.
     */
    static String toBalloonEntryName(String entryName) {
        // Example: "AcousticData/mfFrq0125.MAT" has 28 characters. Dropping the last 4 gives
        // "AcousticData/mfFrq0125", which becomes "AcousticData/mfFrq0125.bin".
        if (entryName.toLowerCase().endsWith(".mat")) {
            return entryName.substring(0, entryName.length() - ".mat".length())
                    + BALLOON_BINARY_SUFFIX;
        }
        return entryName + BALLOON_BINARY_SUFFIX;
    }
}
