/*
 * Persists float arrays as files with the .cache extension in a fixed directory below the user
 * home, through a FloatArraysWriter, and tracks the ids stored since construction in a
 * synchronized set. contains and getAllIds consult only that set, never the directory, so files
 * left on disk before this instance existed are not reported. The cache name argument is used only
 * in log messages.
 */
package com.evberen.d3.core.soundpressure;

import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.core.soundpressure.cache.persisters.FloatArraysWriter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple temporary file cache for float arrays, stored in a directory below the user home.
 */
@Singleton
class FileCacheHelper {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(FileCacheHelper.class);

    public static final String TEMPORARY_FILES_DIR = "/display3/cache";
    public static final String TEMP_FILES_EXTENSION = ".cache";
    
    public static enum CacheNames {COMPLEX_PRESSURE}
    
    @Inject private D3UserConfig userConfig;
    private Set<String> lookupSet;
    
    private final FloatArraysWriter filteredCmplxStore;
    
    public FileCacheHelper() {
        // The directory is created before the writer is built on it.
        File temporaryDir = getTemporaryDir();  // NotNull
        if (!temporaryDir.exists()) {
            temporaryDir.mkdirs();
        }

        // Synchronized so that concurrent store and delete calls can share it.
        lookupSet = Collections.synchronizedSet(new HashSet<>());
        
        filteredCmplxStore = new FloatArraysWriter(getTemporaryDir(), TEMP_FILES_EXTENSION);
    }
    
    public boolean contains(CacheNames cacheName, long id) {
        return contains(cacheName, String.valueOf(id));
    }

    public boolean contains(CacheNames cacheName, String id) {
        return lookupSet.contains(id);
    }

    /**
     * A read-only view over the live set, so it changes as entries are stored or deleted; callers
     * that delete while iterating copy it first.
     */
    public Set<String> getAllIds() {
        return Collections.unmodifiableSet(lookupSet);
    }

    public <T> T load(CacheNames cacheName, long id) {
        return load(cacheName, String.valueOf(id));
    }

    /**
     * Returns null after logging on any failure; the cast to T is unchecked, so a wrong expected
     * type fails at the caller.
     */
    public <T> T load(CacheNames cacheName, String id) {
        try {
            return (T) filteredCmplxStore.load(id);
        } catch (Exception e) {
            String message = String.format("Cannot load data from %s with id %s!!!", cacheName, id);
            LOGGER.error(message, e);
        }
        return null;
    }

    public <T> void store(CacheNames cacheName, long id, T data) {
        store(cacheName, String.valueOf(id), data);
    }

    public <T> void store(CacheNames cacheName, String id, T data) {
        try {
            // Writes only while free space stays above the reserve, otherwise nothing happens and
            // nothing is logged; on failure the id is deleted again so a partial file is not
            // listed.
            if (checkRemainingDiskSpace()) {
                filteredCmplxStore.write(id, (float[])data);
                // The id is recorded only after the write has returned.
                lookupSet.add(id);
            }
        } catch (Exception e) {
            delete(cacheName, id);
            String message = String.format("Cannot store data into %s with id %s!!!", cacheName, id);
            LOGGER.error(message, e);
        }
    }

    private void delete(CacheNames cacheName, long id) {
        delete(cacheName, String.valueOf(id));
    }

    public void delete(CacheNames cacheName, String id) {
        try {
            filteredCmplxStore.delete(id);
            lookupSet.remove(id);
        } catch (Exception e) {
            String message = String.format("Cannot delete data from %s with id %s!!!", cacheName, id);
            LOGGER.error(message, e);
        }
    }

    /**
     * Removes every plain file in the directory whatever its extension, leaves subdirectories, and
     * empties the lookup set even if some deletions failed.
     */
    public void deleteAll() {
        File[] files = getTemporaryDir().listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            if (!file.isDirectory()) {
                try {
                    Files.delete(file.toPath());
                } catch (IOException e) {
                    LOGGER.error("Cannot delete temporary file '" + file.getAbsolutePath() + "'!!!", e);
                }
            }
        }

        lookupSet.clear();
    }

    private boolean checkRemainingDiskSpace() {
        // Bytes are divided by 1,000,000, so the check is in decimal megabytes: 2,500,000,000 free
        // bytes give 2500, which passes only if the reserve is below 2500.
        long freeSpace = getTemporaryDir().getFreeSpace() / 1000000L;
        return freeSpace > userConfig.getMinimalDiskSpaceReserve();
    }

    private File getTemporaryDir() {
        File userHome = SystemUtils.getUserHome();
        // The child path is resolved under the user home, giving the display3/cache directory
        // there.
        return new File(userHome, TEMPORARY_FILES_DIR);
    }
}
