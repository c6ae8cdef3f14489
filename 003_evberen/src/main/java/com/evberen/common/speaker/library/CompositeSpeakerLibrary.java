/*
 * Routes every ISpeakerLibrary call for a speaker system to one of two injected libraries, named
 * "repo" and "legacy", chosen through a system-ID map that initSpeakerLibrary builds. When both
 * libraries list the same ID, the repo library wins. Geometry and balloon results are cached in
 * concurrent maps that live beside the routing map and outlast re-initialization.
 * initSpeakerLibrary must run before any per-system call; until then the map is empty and every
 * lookup throws IllegalArgumentException.
 */
package com.evberen.common.speaker.library;

import com.google.inject.name.Named;
import com.evberen.common.model.filters.base.FilterSet;
import com.evberen.common.model.spl.FreqVector;
import com.evberen.common.speaker.library.legacy.LegacySpeakerLibrary;
import com.evberen.common.speaker.library.matlab.BalloonData;
import com.evberen.common.speaker.library.xsd.filter.FilterContainer;
import com.evberen.common.speaker.library.xsd.speaker.AccConnBlockType;
import com.evberen.common.speaker.library.xsd.speaker.AccConnectorType;
import com.evberen.common.speaker.library.xsd.speaker.BoxConfigurationsType;
import com.evberen.common.speaker.library.xsd.speaker.BoxType;
import com.evberen.common.speaker.library.xsd.speaker.ConBlockType;
import com.evberen.common.speaker.library.xsd.speaker.DeployBlockType;
import com.evberen.common.speaker.library.xsd.speaker.DeploymentType;
import com.evberen.common.speaker.library.xsd.speaker.FileHeaderType;
import com.evberen.common.speaker.library.xsd.speaker.FrameBlockType;
import com.evberen.common.speaker.library.xsd.speaker.FrameType;
import com.evberen.common.speaker.library.xsd.speaker.Geometry;
import com.evberen.common.speaker.library.xsd.speaker.InputConfigurationsType;
import com.evberen.common.speaker.library.xsd.speaker.LimBlockType;
import com.evberen.common.speaker.library.xsd.speaker.LimitType;
import com.evberen.common.speaker.library.xsd.speaker.LinksType;
import com.evberen.common.speaker.library.xsd.speaker.SetupBlockType;
import com.evberen.common.speaker.library.xsd.speaker.SetupType;
import com.evberen.common.speaker.library.xsd.speaker.SourceBlockType;
import com.evberen.common.speaker.library.xsd.speaker.SourcesType;
import com.evberen.common.speaker.library.xsd.speaker.SystemHeaderType;
import com.evberen.common.utils.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Composite speaker library that delegates to RepoSpeakerLibrary (priority) and LegacySpeakerLibrary (fallback).
 *
 * <p>Key Features:
 * <ul>
 *   <li>Provides unified access to speakers from both repo and legacy sources</li>
 *   <li>Prioritizes repo speakers over legacy speakers when conflicts occur</li>
 *   <li>Includes geometry caching to improve performance for repeated requests</li>
 * </ul>
 *
 * <p>Delegation Strategy:
 * <ul>
 *   <li>System discovery: Repo speakers first, then legacy speakers (no duplicates)</li>
 *   <li>System-specific operations: Route to appropriate library based on speaker source</li>
 *   <li>Geometry operations: Cached to avoid redundant library queries</li>
 * </ul>
 */
@Singleton
public class CompositeSpeakerLibrary implements ISpeakerLibrary {
    private static final Logger LOGGER = LoggerFactory.getLogger(CompositeSpeakerLibrary.class);

    /**
     * Besides the systems it owns, this library is the only source of getFreqVector, whatever
     * system the request is for.
     */
    @Inject
    @Named("repo")
    private ISpeakerLibrary repoSpeakerLibrary;

    /**
     * Consulted only for IDs the repo library did not claim; getBalloonData also calls it through
     * its concrete LegacySpeakerLibrary type.
     */
    @Inject
    @Named("legacy")
    private ISpeakerLibrary legacySpeakerLibrary;

    // Mapping from speaker system ID to the library that provides it
    private final Map<String, ISpeakerLibrary> systemToLibraryMap = new ConcurrentHashMap<>();

    // Geometry cache keyed by systemId + connectableId + geometryFilename
    private final Map<GeometryCacheKey, Geometry> geometryCache = new ConcurrentHashMap<>();

    /**
     * Balloon caches keyed by the (systemId, balloonFilename) pair, one map per BalloonFormat, so
     * the same file fetched in both formats keeps two separate entries. They are filled only by
     * getBalloonData and emptied only by clearBalloonCaches.
     */
    private Map<Pair<String, String>, BalloonData> refBalloonCache = new ConcurrentHashMap<>();
    private Map<Pair<String, String>, BalloonData> unrefBalloonCache = new ConcurrentHashMap<>();

    /**
     * Cache key for geometry data.
     */
    private static class GeometryCacheKey {
        private final String systemId;
        private final String connectableId;
        private final String geometryFilename;
        /**
         * The hash is computed once in the constructor, which holds because none of the three
         * fields can change after construction.
         */
        private final int hashCode;

        public GeometryCacheKey(String systemId, String connectableId, String geometryFilename) {
            this.systemId = systemId;
            this.connectableId = connectableId;
            this.geometryFilename = geometryFilename;
            // Objects.hash accepts null parts, so a key with a null connectableId or filename
            // still hashes without error.
            this.hashCode = Objects.hash(systemId, connectableId, geometryFilename);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            // Requires an exact class match, so only another GeometryCacheKey can be equal.
            if (obj == null || getClass() != obj.getClass()) return false;
            GeometryCacheKey that = (GeometryCacheKey) obj;
            // Objects.equals treats two nulls as equal, so two keys with the same null component
            // match each other.
            return Objects.equals(systemId, that.systemId) &&
                    Objects.equals(connectableId, that.connectableId) &&
                    Objects.equals(geometryFilename, that.geometryFilename);
        }

        @Override
        public int hashCode() {
            return hashCode;
        }

        @Override
        public String toString() {
            // Used only in the cache trace and debug log lines.
            return String.format("GeometryCacheKey{systemId='%s', connectableId='%s', geometryFilename='%s'}",
                    systemId, connectableId, geometryFilename);
        }
    }

    @Override
    public boolean initSpeakerLibrary() {
        LOGGER.info("Initializing composite speaker library...");

        // Both flags start false, so a library whose init throws counts as uninitialized and
        // contributes no IDs.
        boolean repoInitialized = false;
        boolean legacyInitialized = false;

        // Initialize repo speaker library first (higher priority)
        try {
            // The exception is caught so a repo failure still lets the legacy library initialize
            // and serve its systems.
            repoInitialized = repoSpeakerLibrary.initSpeakerLibrary();
            LOGGER.info("RepoSpeakerLibrary initialized: {}", repoInitialized);
        } catch (Exception e) {
            LOGGER.warn("Failed to initialize RepoSpeakerLibrary", e);
        }

        // Initialize legacy speaker library (fallback)
        try {
            legacyInitialized = legacySpeakerLibrary.initSpeakerLibrary();
            LOGGER.info("LegacySpeakerLibrary initialized: {}", legacyInitialized);
        } catch (Exception e) {
            LOGGER.warn("Failed to initialize LegacySpeakerLibrary", e);
        }

        // Build the speaker-to-library mapping
        buildSpeakerMapping(repoInitialized, legacyInitialized);

        // Success only means at least one system ID was mapped. For example, if repo init throws
        // and legacy returns three IDs, the result is true with 3 speakers. If both libraries
        // initialize but list no IDs, the result is false.
        boolean success = !systemToLibraryMap.isEmpty();
        LOGGER.info("Composite speaker library initialization: {} ({} speakers total)",
                success ? "SUCCESS" : "FAILED", systemToLibraryMap.size());

        return success;
    }

    /**
     * Builds the mapping from speaker system IDs to their providing libraries.
     * Repo speakers have priority over legacy speakers with the same ID.
     */
    private void buildSpeakerMapping(boolean repoInitialized, boolean legacyInitialized) {
        // Clearing first means a repeated initSpeakerLibrary drops IDs that a library no longer
        // lists. The geometry and balloon caches are left untouched.
        systemToLibraryMap.clear();

        // Add repo speakers first (higher priority)
        if (repoInitialized) {
            try {
                // A null list is skipped. If getSystemIDs throws, nothing from this library is
                // mapped.
                List<String> repoSystems = repoSpeakerLibrary.getSystemIDs();
                if (repoSystems != null) {
                    for (String systemId : repoSystems) {
                        // A plain put, so an ID listed twice by the repo library still maps once.
                        // The logged count below is the list size, including such repeats.
                        systemToLibraryMap.put(systemId, repoSpeakerLibrary);
                        LOGGER.debug("Mapped speaker '{}' to RepoSpeakerLibrary", systemId);
                    }
                    LOGGER.info("Added {} speakers from RepoSpeakerLibrary", repoSystems.size());
                }
            } catch (Exception e) {
                LOGGER.warn("Error getting speaker IDs from RepoSpeakerLibrary", e);
            }
        }

        // Add legacy speakers (lower priority, never override repo)
        if (legacyInitialized) {
            try {
                List<String> legacySystems = legacySpeakerLibrary.getSystemIDs();
                if (legacySystems != null) {
                    int addedCount = 0;
                    for (String systemId : legacySystems) {
                        // putIfAbsent returns null only when the ID was new, so the repo mapping
                        // is never replaced. Example: repo {A,B} and legacy {B,C} map C to legacy,
                        // skip B, and log 1 added and 1 already existing. An ID repeated inside
                        // the legacy list also counts as already existing the second time.
                        if (systemToLibraryMap.putIfAbsent(systemId, legacySpeakerLibrary) == null) {
                            addedCount++;
                            LOGGER.debug("Mapped speaker '{}' to LegacySpeakerLibrary", systemId);
                        } else {
                            LOGGER.debug("Speaker '{}' already mapped to RepoSpeakerLibrary, skipping", systemId);
                        }
                    }
                    LOGGER.info("Added {} speakers from LegacySpeakerLibrary ({} already existed)", addedCount,
                            legacySystems.size() - addedCount);
                }
            } catch (Exception e) {
                LOGGER.warn("Error getting speaker IDs from LegacySpeakerLibrary", e);
            }
        }
    }

    @Override
    public List<String> getSystemIDs() {
        // Returns a fresh copy, so callers can change it without touching the routing map. Order
        // follows ConcurrentHashMap iteration, not the repo-then-legacy insertion order.
        return new ArrayList<>(systemToLibraryMap.keySet());
    }

    /**
     * Gets the library that provides the specified speaker system.
     */
    private ISpeakerLibrary getLibraryForSystem(String systemId) {
        // ConcurrentHashMap.get throws NullPointerException on a null key, so a null systemId
        // fails with that instead of the IllegalArgumentException below.
        ISpeakerLibrary library = systemToLibraryMap.get(systemId);
        if (library == null) {
            // The message lists every mapped ID. Before initialization, or after a failed one,
            // that list is empty.
            throw new IllegalArgumentException(String.format(
                    "Speaker system '%s' not found. Available systems: [%s]",
                    systemId, String.join(", ", systemToLibraryMap.keySet())));
        }
        return library;
    }

    @Override
    public List<String> getAllBoxIDs(String systemId) {
        // Like every single-system method below, this resolves the owning library and passes the
        // arguments through unchanged, so unknown IDs throw before any library is queried.
        return getLibraryForSystem(systemId).getAllBoxIDs(systemId);
    }

    @Override
    public List<String> getConnectorIDs(String systemId) {
        return getLibraryForSystem(systemId).getConnectorIDs(systemId);
    }

    @Override
    public Geometry getGeometry(String systemId, String connectableId, String geometryFilename) {
        // Check cache first
        GeometryCacheKey cacheKey = new GeometryCacheKey(systemId, connectableId, geometryFilename);
        // The cache is checked before the system is resolved, so a hit is returned even if a later
        // re-initialization no longer maps this systemId.
        Geometry cachedGeometry = geometryCache.get(cacheKey);

        if (cachedGeometry != null) {
            LOGGER.trace("Geometry cache hit for key: {}", cacheKey);
            return cachedGeometry;
        }

        // Cache miss - get from appropriate library
        LOGGER.debug("Geometry cache miss for key: {}", cacheKey);
        // A miss resolves the library here, so an unknown system throws and nothing is cached.
        ISpeakerLibrary library = getLibraryForSystem(systemId);
        Geometry geometry = library.getGeometry(systemId, connectableId, geometryFilename);

        // Cache only non-null results
        if (geometry != null) {
            // Two threads that miss on the same key may both query the library; the second put
            // replaces the first value.
            geometryCache.put(cacheKey, geometry);
            LOGGER.debug("Cached geometry for key: {} (cache size: {})", cacheKey, geometryCache.size());
        }

        return geometry;
    }

    @Override
    public BalloonData getBalloonData(String systemId, String balloonFilename, BalloonFormat format) {
        Pair<String, String> key = new Pair<>(systemId, balloonFilename);

        // Exhaustive switch over BalloonFormat picks the cache for the requested format. A null
        // format throws NullPointerException when the switch runs.
        BalloonData balloon = switch (format) {
            case REFERENCED -> refBalloonCache.get(key);
            case UNREFERENCED -> unrefBalloonCache.get(key);
        };

        if (balloon == null) {
            ISpeakerLibrary library = getLibraryForSystem(systemId);
            // The legacy library needs the frequency axis passed in explicitly; every other
            // library uses the three-argument call.
            if (library instanceof LegacySpeakerLibrary legacySpeakerLibrary) {
                // The vector comes from the repo library via getFreqVector, so legacy balloons are
                // produced on the repo library's frequency axis even for legacy-only systems.
                float[] freqVector = getFreqVector().toFloatArray();
                balloon = legacySpeakerLibrary.getBalloonData(systemId, balloonFilename, freqVector, format);
            } else {
                balloon = library.getBalloonData(systemId, balloonFilename, format);
            }

            // As with geometry, a null balloon is not cached and is fetched again next time.
            if (balloon != null) {
                switch (format) {
                    // The value is stored under the same format-specific map that was read above,
                    // keeping the two formats apart.
                    case REFERENCED -> refBalloonCache.put(key, balloon);
                    case UNREFERENCED -> unrefBalloonCache.put(key, balloon);
                }
            }
        }

        return balloon;
    }

    @Override
    public FreqVector getFreqVector() {
        // Delegates to the repo library whether or not its initialization succeeded.
        return repoSpeakerLibrary.getFreqVector();
    }

    @Override
    public FileHeaderType getFileHeader(String systemId) {
        return getLibraryForSystem(systemId).getFileHeader(systemId);
    }

    @Override
    public SystemHeaderType getSystemHeader(String systemId) {
        return getLibraryForSystem(systemId).getSystemHeader(systemId);
    }

    @Override
    public ConBlockType getConnectorBlock(String systemId) {
        return getLibraryForSystem(systemId).getConnectorBlock(systemId);
    }

    @Override
    public LimBlockType getLimitBlock(String systemId) {
        return getLibraryForSystem(systemId).getLimitBlock(systemId);
    }

    @Override
    public FrameBlockType getFrameBlock(String systemId) {
        return getLibraryForSystem(systemId).getFrameBlock(systemId);
    }

    @Override
    public SourceBlockType getSourceBlock(String systemId) {
        return getLibraryForSystem(systemId).getSourceBlock(systemId);
    }

    @Override
    public DeployBlockType getDeploymentBlock(String systemId) {
        return getLibraryForSystem(systemId).getDeploymentBlock(systemId);
    }

    @Override
    public BoxConfigurationsType.BoxConfiguration getBoxConfig(String systemId, String boxId, String boxConfigId) {
        return getLibraryForSystem(systemId).getBoxConfig(systemId, boxId, boxConfigId);
    }

    @Override
    public SourcesType.Source findBoxSource(String systemId, String boxId, String sourceId) {
        return getLibraryForSystem(systemId).findBoxSource(systemId, boxId, sourceId);
    }

    @Override
    public InputConfigurationsType.InputConfiguration findBoxInputConfig(String systemId, String boxId, String inputConfigId) {
        return getLibraryForSystem(systemId).findBoxInputConfig(systemId, boxId, inputConfigId);
    }

    @Override
    public List<String> getBoxImageFiles(String systemId) {
        return getLibraryForSystem(systemId).getBoxImageFiles(systemId);
    }

    /**
     * The bytes come straight from the owning library. No cache applies to images.
     */
    @Override
    public byte[] getImage(String systemId, String boxImageFile) {
        return getLibraryForSystem(systemId).getImage(systemId, boxImageFile);
    }

    @Override
    public FilterContainer getOutputFilterContainer(String systemId) {
        return getLibraryForSystem(systemId).getOutputFilterContainer(systemId);
    }

    @Override
    public FilterSet getFilterSet(String systemId, String filterSetId) {
        return getLibraryForSystem(systemId).getFilterSet(systemId, filterSetId);
    }

    @Override
    public InputConfigurationsType.InputConfiguration getDefaultCabinetInputConfig(String systemId, String boxId, int cabinetsCount, int cabinetIndex) {
        // Cabinet count and index pass through unchecked; range rules, if any, belong to the
        // owning library.
        return getLibraryForSystem(systemId).getDefaultCabinetInputConfig(systemId,boxId,cabinetsCount,cabinetIndex);
    }

    @Override
    public List<InputConfigurationsType.InputConfiguration> getCabinetConfigMap(String systemId, String boxTypeId, int cabinetsCount, int cabinetIndex) {
        return getLibraryForSystem(systemId).getCabinetConfigMap(systemId,boxTypeId,cabinetsCount,cabinetIndex);
    }

    @Override
    public List<InputConfigurationsType.InputConfiguration> getAllInputConfigs(String systemId, String boxTypeId) {
        return getLibraryForSystem(systemId).getAllInputConfigs(systemId,boxTypeId);
    }

    @Override
    public InputConfigurationsType.InputConfiguration getInputConfiguration(String systemId, String boxTypeId, String inputConfigId) {
        return getLibraryForSystem(systemId).getInputConfiguration(systemId,boxTypeId,inputConfigId);
    }

    @Override
    public List<LinksType.Link> getConfigLinks(String systemId, String boxId, String inputConfigId) {
        return getLibraryForSystem(systemId).getConfigLinks(systemId,boxId,inputConfigId);
    }

    @Override
    public BoxType findBoxType(String systemId, String boxId) {
        return getLibraryForSystem(systemId).findBoxType(systemId,boxId);
    }

    @Override
    public List<LimitType> getAvailableLimitsForDeployment(String systemId, String deploymentId) {
        // Limits are resolved per system, so the deploymentId is only meaningful within the
        // library that owns systemId.
        return getLibraryForSystem(systemId).getAvailableLimitsForDeployment(systemId,deploymentId);
    }

    @Override
    public LimitType getDefaultLimit(String systemId, String deploymentId) {
        return getLibraryForSystem(systemId).getDefaultLimit(systemId,deploymentId);
    }

    @Override
    public DeploymentType findDeployment(String systemId, String deploymentId) {
        return getLibraryForSystem(systemId).findDeployment(systemId,deploymentId);
    }


    @Override
    public double getDefaultAim(String systemId, String deploymentId) {
        // Returns a primitive double, so the owning library must yield a value; an unknown system
        // throws instead.
        return getLibraryForSystem(systemId).getDefaultAim(systemId,deploymentId);
    }

    @Override
    public List<String> getAvailableBoxesForLimit(String systemId, String limitId) {
        return getLibraryForSystem(systemId).getAvailableBoxesForLimit(systemId,limitId);
    }

    @Override
    public FrameType findFrame(String systemId, String frameId) {
        return getLibraryForSystem(systemId).findFrame(systemId,frameId);
    }

    @Override
    public boolean hasFrame(String systemId, String frameId) {
        // An unmapped systemId throws from getLibraryForSystem instead of returning false.
        return getLibraryForSystem(systemId).hasFrame(systemId,frameId);
    }

    @Override
    public String getDisplayName(String systemId, String entityId) {
        return getLibraryForSystem(systemId).getDisplayName(systemId,entityId);
    }

    @Override
    public LimitType.BoxTypes.BoxType findLimitBoxType(String systemId, String limitId, String boxId) {
        return getLibraryForSystem(systemId).findLimitBoxType(systemId,limitId,boxId);
    }

    @Override
    public SetupBlockType getSetupBlock(String systemId) {
        return getLibraryForSystem(systemId).getSetupBlock(systemId);
    }

    @Override
    public AccConnBlockType getAccConnBlock(String systemId) {
        return getLibraryForSystem(systemId).getAccConnBlock(systemId);
    }

    @Override
    public SetupType findSetup(String systemId, String setupId) {
        return getLibraryForSystem(systemId).findSetup(systemId, setupId);
    }

    @Override
    public List<SetupType> findSetupsByDeployment(String systemId, String deploymentId) {
        return getLibraryForSystem(systemId).findSetupsByDeployment(systemId, deploymentId);
    }

    @Override
    public List<SetupType> findSetupsByBoxCount(String systemId, String deploymentId, int boxCount) {
        return getLibraryForSystem(systemId).findSetupsByBoxCount(systemId, deploymentId, boxCount);
    }

    @Override
    public SetupType findSetupByAngles(String systemId, String deploymentId, double[] angles) {
        // The angles array is passed to the owning library as the same reference, without a copy.
        return getLibraryForSystem(systemId).findSetupByAngles(systemId, deploymentId, angles);
    }

    @Override
    public AccConnectorType findAccConnector(String systemId, String upperBoxId, String lowerBoxId) {
        // Upper and lower box IDs are both looked up within the one system's library; they are
        // never matched across the two libraries.
        return getLibraryForSystem(systemId).findAccConnector(systemId, upperBoxId, lowerBoxId);
    }

    /**
     * Clears the geometry cache. Useful for memory management or forcing fresh data.
     */
    public void clearGeometryCache() {
        // The size is read before clearing only for the log line. Concurrent puts between the two
        // calls can make it inexact.
        int previousSize = geometryCache.size();
        geometryCache.clear();
        LOGGER.debug("Cleared geometry cache (removed {} entries)", previousSize);
    }

    /**
     * Empties both balloon caches together; the geometry cache is left as is and has its own clear
     * method.
     */
    public void clearBalloonCaches() {
        int refSize = refBalloonCache.size();
        int unrefSize = unrefBalloonCache.size();
        refBalloonCache.clear();
        unrefBalloonCache.clear();
        LOGGER.debug("Cleared balloon caches (removed {} referenced and {} unreferenced entries)", refSize, unrefSize);
    }

    /**
     * Gets the current size of the geometry cache.
     */
    public int getGeometryCacheSize() {
        // Counts only cached non-null geometries, since null results are never stored.
        return geometryCache.size();
    }

    /**
     * Checks if a geometry is in the cache.
     */
    public boolean isGeometryCached(String systemId, String connectableId, String geometryFilename) {
        // Inspects only the cache; it neither queries a library nor checks that systemId is still
        // mapped.
        GeometryCacheKey key = new GeometryCacheKey(systemId, connectableId, geometryFilename);
        return geometryCache.containsKey(key);
    }

    /**
     * Removes a specific geometry from the cache.
     */
    public boolean removeGeometryFromCache(String systemId, String connectableId, String geometryFilename) {
        GeometryCacheKey key = new GeometryCacheKey(systemId, connectableId, geometryFilename);
        // remove returns null when the key is absent, so the method returns false for entries that
        // were never cached.
        Geometry removed = geometryCache.remove(key);
        boolean wasRemoved = removed != null;
        if (wasRemoved) {
            // Logging only on a real removal keeps absent keys quiet.
            LOGGER.debug("Removed geometry from cache for key: {} (cache size: {})", key, geometryCache.size());
        }
        return wasRemoved;
    }
}
