/*
 * Finds speaker system folders under a repository root and serves files inside them by system id
 * and relative path. init chooses the root from the production flag, then fills speakerFolderMap,
 * first from the prod folder and then from the dev folder. Every lookup method reads that map, so
 * init must run before them. resolve joins a system folder with a relative path; the open, read
 * and balloon methods then check that the file exists and load it as a buffered stream, a byte
 * array or MatlabAPI balloon data.
 */
package com.evberen.common.speaker.library;

import com.evberen.common.config.AppConfig;
import com.evberen.common.config.UserConfig;
import com.evberen.common.speaker.library.matlab.BalloonData;
import com.evberen.common.speaker.library.matlab.MatlabAPI;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves speaker resources from filesystem folders.
 */
@Singleton
public class FilesystemSpeakerDataSource implements SpeakerDataSource {

    private static final Logger LOGGER =
            LoggerFactory.getLogger(FilesystemSpeakerDataSource.class);

    @Inject
    private AppConfig appConfig;

    @Inject
    private UserConfig userConfig;

    private String repoPath;

    private Map<String, File> speakerFolderMap = new HashMap<>();

    @Override
    public boolean init() {
        // Starts a new map so that calling init again drops folders found by an earlier call.
        speakerFolderMap = new HashMap<>();
        // repoPath is kept in a field because openRootResource resolves paths against it later.
        if (appConfig.isProduction()) {
            repoPath = appConfig.speakerLibraryProdPath();
        } else {
            repoPath = userConfig.speakerLibraryDevPath();
        }

        // With repoPath "/lib" this gives "/lib/D3/Outputs/Speaker-Data/prod". A relative repoPath
        // is resolved against the working directory.
        String repoProdPath = Path.of(
                        repoPath,
                        "D3",
                        "Outputs",
                        "Speaker-Data",
                        "prod")
                .toAbsolutePath()
                .normalize()
                .toString();
        String repoDevPath = Path.of(
                        repoPath,
                        "D3",
                        "Outputs",
                        "Speaker-Data",
                        "dev")
                .toAbsolutePath()
                .normalize()
                .toString();

        // The prod folders are added first and the dev scan runs after them, so a dev folder with
        // the same name replaces the prod entry in the map.
        scanAndAddSpeakerFolders(repoProdPath);

        if (!appConfig.isProduction()) {
            scanAndAddDevSpeakerFolders(repoDevPath);
        } else {
            scanAndAddDevSpeakerFolders(repoDevPath);
        }

        // Returns false when neither scan added a folder, so a wrong root shows up as a failed
        // init.
        return speakerFolderMap.size() > 0;
    }

    @Override
    public List<String> getSystemIds() {
        // Returns a copy so callers cannot change the map. The order is whatever HashMap gives.
        return new ArrayList<>(speakerFolderMap.keySet());
    }

    @Override
    public boolean hasSystem(String systemId) {
        return speakerFolderMap.containsKey(systemId);
    }

    @Override
    public InputStream openResource(String systemId, String relativePath) throws IOException {
        // For an unknown system id, resolve throws IllegalArgumentException before the existence
        // check. The caller must close the returned stream.
        File file = resolve(systemId, relativePath);
        if (!file.exists()) {
            throw new IOException("Speaker resource does not exist: " + file.getAbsolutePath());
        }
        return new BufferedInputStream(new FileInputStream(file));
    }

    @Override
    public boolean resourceExists(String systemId, String relativePath) {
        // Checks the map first so that an unknown system gives false instead of the exception
        // thrown by resolve.
        File folder = speakerFolderMap.get(systemId);
        if (folder == null) {
            return false;
        }
        return resolve(systemId, relativePath).exists();
    }

    @Override
    public byte[] readResource(String systemId, String relativePath) throws IOException {
        File file = resolve(systemId, relativePath);
        if (!file.exists()) {
            throw new IOException("Speaker resource does not exist: " + file.getAbsolutePath());
        }
        // Reads the whole file into memory at once.
        return Files.readAllBytes(file.toPath());
    }

    @Override
    public InputStream openRootResource(String relativePath) throws IOException {
        // Resolves against the repository root, not a system folder, so it depends on init having
        // set repoPath.
        File file = Path.of(repoPath, normalise(relativePath)).toFile();
        if (!file.exists()) {
            throw new IOException("Repository resource does not exist: " + file.getAbsolutePath());
        }
        return new BufferedInputStream(new FileInputStream(file));
    }

    @Override
    public BalloonData readBalloon(String systemId, String relativePath,
                                   ISpeakerLibrary.BalloonFormat format) {
        // A missing balloon file throws IllegalArgumentException here, while the other read
        // methods throw IOException.
        File file = resolve(systemId, relativePath);
        if (!file.exists()) {
            throw new IllegalArgumentException("Balloon file does not exist: "
                    + file.getAbsolutePath());
        }
        return MatlabAPI.loadBalloonDataJava(file, format);
    }

    /**
     * Does not check that the file exists. Example: system "X" in folder ".../prod/X" with path
     * "a\\b.xml" gives ".../prod/X/a/b.xml" on Unix.
     */
    private File resolve(String systemId, String relativePath) {
        File folder = speakerFolderMap.get(systemId);
        if (folder == null) {
            throw new IllegalArgumentException("Unknown speaker system: " + systemId);
        }
        return Path.of(folder.getAbsolutePath(), normalise(relativePath)).toFile();
    }

    /**
     * Each direct subfolder is keyed by its own name. A missing base folder only logs a warning,
     * and a null result from listFiles adds nothing.
     */
    private void scanAndAddSpeakerFolders(String basePath) {
        File baseDir = new File(basePath);
        if (baseDir.exists() && baseDir.isDirectory()) {
            File[] folders = baseDir.listFiles(File::isDirectory);
            if (folders != null) {
                for (File folder : folders) {
                    speakerFolderMap.put(folder.getName(), folder);
                    LOGGER.debug("Added speaker library: {}", folder.getName());
                }
            }
        } else {
            LOGGER.warn("Speaker library path does not exist: {}", basePath);
        }
    }

    /**
     * Unlike the prod scan, this adds only folders named by a SystemId library id and skips
     * missing ones without logging.
     */
    private void scanAndAddDevSpeakerFolders(String devPath) {
        for (SystemId systemId : SystemId.values()) {
            File folder = new File(devPath, systemId.getLibraryId());
            if (folder.exists() && folder.isDirectory()) {
                speakerFolderMap.put(folder.getName(), folder);
                LOGGER.debug("Added speaker library: {}", folder.getName());
            }
        }
    }

    /**
     * Both separator styles become the platform separator, so "a/b\\c" becomes "a\\b\\c" on
     * Windows and "a/b/c" on Unix.
     */
    private String normalise(String relativePath) {
        return relativePath.replace("\\", File.separator)
                .replace("/", File.separator);
    }
}
