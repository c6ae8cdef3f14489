package com.evberen.d3.core.persistence.formats.xml.migration;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.evberen.common.speaker.library.ISpeakerLibrary;
import com.evberen.common.speaker.library.WpFamilyIds;
import com.evberen.common.speaker.library.xsd.speaker.InputConfigurationsType;
import com.evberen.common.speaker.library.xsd.speaker.LimitType;
import com.evberen.d3.core.persistence.compatibility.FrameIdResolver;
import com.evberen.d3.core.persistence.compatibility.LimitIdResolver;
import com.evberen.d3.model.persistence.dto.ArrayConnectibleType;
import com.evberen.d3.model.persistence.dto.CabinetType;
import com.evberen.d3.model.persistence.dto.CabinetsType;
import com.evberen.d3.model.persistence.dto.ClusterConnectibleType;
import com.evberen.d3.model.persistence.dto.ConnectibleType;
import com.evberen.d3.model.persistence.dto.ConnectiblesType;
import com.evberen.d3.model.persistence.dto.MultiFrameConnectibleType;
import com.evberen.d3.model.persistence.dto.ObjectFactory;
import com.evberen.d3.model.persistence.dto.SpeakerSetupType;
import com.evberen.d3.model.persistence.dto.SpeakerTypeEnum;
import com.evberen.d3.model.persistence.dto.SubGroupConnectibleType;
import com.evberen.d3.model.project.soundsystem.deployment.LiftType;
import com.evberen.d3.model.speakerlibrary.DeviceLibraryService;

import jakarta.xml.bind.JAXBElement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Repairs saved speaker-setup references.
 *
 * <p>The references of a saved system description - the library id, the deployment id, the
 * limit id, the connectibles and the cabinets - are resolved here against the current
 * {@link ISpeakerLibrary} and corrected where possible.</p>
 *
 * <p>The {@code migrate*} methods correct a reference (renamed ids, stale deployments and
 * limits, missing lift types). {@link #migrateLibraryReferences} reports a box type the
 * library no longer declares and repairs frames and input configurations.</p>
 *
 * <p>Skipped for systems that belong to the legacy library: those references are never
 * validated or rewritten against the current library.</p>
 */
public class SpeakerSetupDtoMigrator {

    /**
     * Shared by every setup this instance migrates; log lines carry the setup name and system id
     * so repairs can be traced per setup.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(SpeakerSetupDtoMigrator.class);

    private final DeviceLibraryService deviceLibraryService;
    private final ISpeakerLibrary library;
    /**
     * Consulted only for its system ids, to tell which setups the current library must leave
     * alone.
     */
    private final ISpeakerLibrary legacyLibrary;

    /** Lazily resolved set of system ids belonging to the legacy library. */
    private Set<String> legacySystemIds;

    @Inject
    public SpeakerSetupDtoMigrator(DeviceLibraryService deviceLibraryService,
            ISpeakerLibrary library,
            @Named("legacy") ISpeakerLibrary legacyLibrary) {
        this.deviceLibraryService = deviceLibraryService;
        this.library = library;
        this.legacyLibrary = legacyLibrary;
    }

    /**
     * Migrates all IDs in a SpeakerSetupType from old to new naming.
     *
     * <p>Runs: {@code liftType} backfill · legacy-system check · system id and
     * connectibles/cabinets (boxTypeId, libraryId) · {@link #migrateDeployment}
     * ({@code deploymentId}) · {@link #migrateLimit} ({@code limitId}).</p>
     *
     * @param dto the DTO to migrate
     */
    public void migrate(SpeakerSetupType dto) {
        // The throwaway list lets callers ignore repair reports; only deployment and limit repairs
        // would land in it.
        migrate(dto, new ArrayList<>());
    }

    /**
     * {@link #migrate(SpeakerSetupType)}, collecting one human-readable line per repair into
     * {@code repairs}.
     */
    public void migrate(SpeakerSetupType dto, List<String> repairs) {
        if (dto == null) {
            return;
        }

        // Backfill the lift type from the `snappedToNearestPickPoint` boolean when it is missing.
        if (dto.getLiftType() == null) {
            // Runs before the legacy check, so legacy setups get a lift type too; an existing lift
            // type is never overwritten.
            dto.setLiftType(LiftType.impliedBy(dto.isSnappedToNearestPickPoint()).name());
        }

        // Legacy-library systems describe references against the legacy library; running
        // them through the current library would wrongly flag or rewrite valid legacy ids.
        if (isLegacySystem(dto.getLibraryId())) {
            LOGGER.debug("Skipping migration for legacy-library system '{}' (setup '{}')",
                    dto.getLibraryId(), dto.getName());
            return;
        }

        // Strip renamed WP suffixes from the system id.
        dto.setLibraryId(stripRenamedWpId(dto.getLibraryId()));

        // Migrate connectible IDs (can be nested)
        if (dto.getConnectibles() != null) {
            migrateConnectibles(dto.getConnectibles());
        }

        // Migrate cabinet IDs (for ArrayType)
        if (dto.getCabinets() != null) {
            migrateCabinets(dto.getCabinets());
        }

        // Deployment comes before limit because the limit lookup is keyed by the deployment id,
        // which may have just been replaced.
        migrateDeployment(dto, repairs);
        migrateLimit(dto, repairs);
    }

    /**
     * Migrates the {@code deploymentId} of a speaker setup.
     *
     * <p>If the declared deployment no longer exists in the speaker library for the system,
     * it is replaced by the first deployment the system offers.</p>
     *
     * <p>Skipped for sub-arrays, legacy-library systems, unknown systems, and whenever the
     * deployments cannot be resolved.</p>
     *
     * @param dto the DTO to migrate
     */
    public void migrateDeployment(SpeakerSetupType dto) {
        migrateDeployment(dto, new ArrayList<>());
    }

    /**
     * {@link #migrateDeployment(SpeakerSetupType)}; a replaced deployment is appended to
     * {@code repairs} as one human-readable line.
     */
    public void migrateDeployment(SpeakerSetupType dto, List<String> repairs) {
        if (dto == null) {
            return;
        }

        // Sub-arrays keep their deployment id as saved; only the other setup types are checked
        // against the library.
        if (dto.getType() == SpeakerTypeEnum.SUB_ARRAY) {
            return;
        }

        // Systems resolved against the legacy library keep their deployment ids untouched.
        if (isLegacySystem(dto.getLibraryId())) {
            LOGGER.debug("Skipping deployment check for legacy-library system '{}' (setup '{}')",
                    dto.getLibraryId(), dto.getName());
            return;
        }

        String systemId = dto.getLibraryId();
        String deploymentId = dto.getDeploymentId();
        if (systemId == null || deploymentId == null) {
            return;
        }

        // Unknown systems have no deployment list to check against, and replacing the id would
        // only hide the real mismatch.
        if (!deviceLibraryService.isValidSpeakerId(systemId)) {
            // Unknown system: left as it is.
            return;
        }

        List<String> available;
        try {
            available = deviceLibraryService.getAvailableDeployments(systemId);
        } catch (Exception e) {
            LOGGER.debug("Could not resolve deployments for system '{}': {}", systemId, e.getMessage());
            // A lookup failure leaves the stored deployment as it is rather than guessing a
            // replacement.
            return;
        }

        // An empty list gives no fallback, so the stored id is kept even though it cannot be
        // checked.
        if (available == null || available.isEmpty() || available.contains(deploymentId)) {
            return;
        }

        // The first listed deployment is the fallback; the order comes from the library, so a
        // different order gives a different repair.
        String fallback = available.get(0);
        LOGGER.warn("Repairing deployment for setup '{}' ({}): '{}' no longer exists in the speaker library, "
                + "falling back to '{}' (declared: {})", dto.getName(), systemId, deploymentId, fallback, available);
        dto.setDeploymentId(fallback);
        repairs.add(String.format("%s: deployment '%s' replaced with '%s'", describe(dto), deploymentId, fallback));
    }

    /**
     * Whether the given system id belongs to the legacy speaker library. Legacy systems are
     * skipped by the migration and the reference checks.
     *
     * @param systemId normalized system id, may be {@code null}
     * @return {@code true} if the system belongs to the legacy library
     */
    private boolean isLegacySystem(String systemId) {
        if (systemId == null) {
            return false;
        }
        // Resolved once per instance and cached; the legacy library is not asked again for later
        // setups.
        if (legacySystemIds == null) {
            try {
                List<String> ids = legacyLibrary.getSystemIDs();
                legacySystemIds = ids != null ? new HashSet<>(ids) : new HashSet<>();
            } catch (Exception e) {
                LOGGER.debug("Could not resolve legacy system IDs: {}", e.getMessage());
                // On failure the cache holds an empty set, so no system counts as legacy for the
                // life of this instance, even if the library later responds.
                legacySystemIds = new HashSet<>();
            }
        }
        return legacySystemIds.contains(systemId);
    }

    /**
     * Migrates the limit ID to the current library vocabulary.
     *
     * <p>Delegates to {@link #migrateLimit(SpeakerSetupType, List)} with a throwaway accumulator.</p>
     *
     * @param dto the DTO to migrate
     */
    public void migrateLimit(SpeakerSetupType dto) {
        migrateLimit(dto, new ArrayList<>());
    }

    /**
     * Migrates the limit ID to the current library vocabulary.
     *
     * <p>The limit reference is resolved via {@link LimitIdResolver} against the limits
     * available for the system/deployment. A resolved id that differs from the stored one
     * replaces it without being reported in {@code repairs}; an id that cannot be resolved is
     * reset to the first available limit and reported.</p>
     *
     * <p>Skipped for legacy-library systems, unknown systems, a missing system, deployment or
     * limit id, and whenever the limits cannot be resolved.</p>
     *
     * @param dto     the DTO to migrate
     * @param repairs accumulates one line per repaired limit id
     */
    public void migrateLimit(SpeakerSetupType dto, List<String> repairs) {
        if (dto == null) {
            return;
        }

        // Legacy-library systems keep their limit ids untouched.
        if (isLegacySystem(dto.getLibraryId())) {
            LOGGER.debug("Skipping limit check for legacy-library system '{}' (setup '{}')",
                    dto.getLibraryId(), dto.getName());
            return;
        }

        String systemId = dto.getLibraryId();
        String deploymentId = dto.getDeploymentId();
        String limitId = dto.getLimitId();
        if (systemId == null || deploymentId == null || limitId == null) {
            return;
        }

        if (!deviceLibraryService.isValidSpeakerId(systemId)) {
            return; // unknown system: left as it is
        }

        List<LimitType> available;
        try {
            available = library.getAvailableLimitsForDeployment(systemId, deploymentId);
        } catch (Exception e) {
            LOGGER.debug("Could not resolve limits for system '{}' deployment '{}': {}",
                    systemId, deploymentId, e.getMessage());
            return;
        }

        if (available == null || available.isEmpty()) {
            return;
        }

        // A resolved id may differ only in spelling or naming from the stored one; that counts as
        // a correction and is logged but not added to repairs.
        Optional<String> resolved = LimitIdResolver.resolve(limitId, available);
        if (resolved.isPresent()) {
            if (!resolved.get().equals(limitId)) {
                LOGGER.info("Correcting limit id for setup '{}' ({}, deployment '{}'): '{}' -> '{}'",
                        dto.getName(), systemId, deploymentId, limitId, resolved.get());
                dto.setLimitId(resolved.get());
            }
            return;
        }

        // The stored id does not belong to this deployment: fall back to the first listed limit.
        String defaultLimitId = available.get(0).getInternalName();
        // A null default gives nothing to reset to, and a default equal to the stored id would be
        // a no-op repair, so both are skipped.
        if (defaultLimitId == null || defaultLimitId.equals(limitId)) {
            return;
        }

        LOGGER.warn("Repairing limit for setup '{}' ({}, deployment '{}'): '{}' does not belong to that "
                + "deployment, resetting to '{}'", dto.getName(), systemId, deploymentId, limitId,
                defaultLimitId);
        dto.setLimitId(defaultLimitId);
        repairs.add(String.format("%s: limit '%s' replaced with '%s'", describe(dto), limitId,
                defaultLimitId));
    }

    /**
     * Checks that every speaker reference in the given system still resolves against the
     * current speaker library.
     *
     * <p>A box type the library no longer declares cannot be repaired and makes the setup
     * unloadable. Otherwise stale frames are corrected, replaced or removed, an array missing
     * its external frame gets one fitted, and stale input configurations are replaced.</p>
     *
     * <p>Skipped for legacy-library systems and unknown systems.</p>
     *
     * @param dto     the fully parsed system to validate
     * @param repairs accumulates one line per repair
     * @return {@code false} if the system uses a box type the library no longer declares
     */
    public boolean migrateLibraryReferences(SpeakerSetupType dto, List<String> repairs) {
        if (dto == null || dto.getLibraryId() == null) {
            return true;
        }
        String systemId = dto.getLibraryId();
        // Unknown systems pass, since their box types cannot be looked up; returning true keeps
        // them loadable as they stand.
        if (isLegacySystem(systemId) || !deviceLibraryService.isValidSpeakerId(systemId)) {
            return true;
        }

        Optional<String> unknownBoxType = findUnknownBoxType(dto);
        if (unknownBoxType.isPresent()) {
            LOGGER.warn("Setup '{}' ({}) uses box type '{}', which the speaker library no longer declares - "
                            + "it cannot be loaded", dto.getName(), systemId, unknownBoxType.get());
            // Returns before any frame or input-configuration repair, so an unloadable setup is
            // left unchanged by this method.
            return false;
        }

        // Frames are repaired before the input configurations are checked.
        repairFrames(dto, repairs);
        // Runs after repairFrames so a front frame it fits is never itself put through the frame
        // repair.
        fitMissingExternalFrame(dto, repairs);
        repairInputConfigs(dto, repairs);
        return true;
    }

    // ------------------------------------------------------------------
    // Reference checks against the live library
    // ------------------------------------------------------------------

    /** The first box type the library no longer declares in the setup's system, if any. */
    private Optional<String> findUnknownBoxType(SpeakerSetupType dto) {
        List<String> boxTypeIds = new ArrayList<>();
        collectBoxTypes(dto.getConnectibles(), boxTypeIds);
        collectBoxTypes(dto.getCabinets(), boxTypeIds);
        // Only the first unknown id is reported; a setup with several unknown box types names just
        // one in the log.
        return boxTypeIds.stream().filter(id -> !isDeclaredBoxType(dto.getLibraryId(), id)).findFirst();
    }

    private void collectBoxTypes(ConnectiblesType connectibles, List<String> boxTypeIds) {
        for (JAXBElement<? extends ConnectibleType> element : elementsOf(connectibles)) {
            ConnectibleType connectible = element.getValue();
            // Only these element names carry box types; frames and other elements are skipped.
            switch (element.getName().getLocalPart()) {
                case "loudspeaker":
                    addIfPresent(boxTypeIds, connectible.getLibraryId());
                    break;
                case "array":
                    collectBoxTypes(((ArrayConnectibleType) connectible).getCabinets(), boxTypeIds);
                    break;
                case "cluster":
                    collectBoxTypes(((ClusterConnectibleType) connectible).getCabinets(), boxTypeIds);
                    break;
                case "sub-group":
                    collectBoxTypes(((SubGroupConnectibleType) connectible).getSubs(), boxTypeIds);
                    break;
                default:
                    break;
            }
        }
    }

    private void collectBoxTypes(CabinetsType cabinets, List<String> boxTypeIds) {
        for (CabinetType cabinet : cabinetsOf(cabinets)) {
            addIfPresent(boxTypeIds, cabinet.getBoxTypeId());
        }
    }

    private boolean isDeclaredBoxType(String systemId, String boxTypeId) {
        try {
            return library.findBoxType(systemId, boxTypeId) != null;
        } catch (RuntimeException e) {
            // A lookup that throws counts the box type as undeclared, which makes the whole setup
            // fail to load.
            return false;
        }
    }

    /**
     * Repairs every {@code single-frame} that the library no longer declares: its id is
     * corrected via {@link FrameIdResolver}, else replaced by the first frame offered at its
     * position, else the frame is removed.
     */
    private void repairFrames(SpeakerSetupType dto, List<String> repairs) {
        List<JAXBElement<? extends ConnectibleType>> elements = elementsOf(dto.getConnectibles());
        List<JAXBElement<? extends ConnectibleType>> removed = new ArrayList<>();
        for (int i = 0; i < elements.size(); i++) {
            if (!"single-frame".equals(elements.get(i).getName().getLocalPart())) {
                continue;
            }
            ConnectibleType frame = elements.get(i).getValue();
            String frameId = frame.getLibraryId();
            // A frame without an id, or one the library still knows, is left alone; only unknown
            // ids are repaired.
            if (frameId == null || library.hasFrame(dto.getLibraryId(), frameId)) {
                continue;
            }
            // The frame is matched against the boxes on either side, skipping other frames; a
            // missing neighbour marks an end of the column.
            List<String> offered = framesOffered(dto, adjacentBoxType(elements, i, -1), adjacentBoxType(elements, i, +1));
            // Tries to map the stale id onto one of the offered frames before falling back to the
            // first offered one.
            Optional<String> resolved = FrameIdResolver.resolve(frameId, offered);
            if (resolved.isPresent()) {
                LOGGER.info("Correcting frame id for setup '{}' ({}): '{}' -> '{}'",
                        dto.getName(), dto.getLibraryId(), frameId, resolved.get());
                frame.setLibraryId(resolved.get());
                continue;
            }
            if (offered.isEmpty()) {
                // Nothing to turn the frame into: drop it.
                LOGGER.warn("Removing frame '{}' from setup '{}' ({}): it no longer exists in the speaker library "
                        + "and none is offered in its place", frameId, dto.getName(), dto.getLibraryId());
                removed.add(elements.get(i));
                repairs.add(String.format("%s: frame '%s' is no longer available and was removed",
                        describe(dto), frameId));
                continue;
            }
            String fallback = offered.get(0);
            LOGGER.warn("Replacing frame for setup '{}' ({}): '{}' no longer exists in the speaker library, "
                    + "using '{}' (offered: {})", dto.getName(), dto.getLibraryId(), frameId, fallback, offered);
            frame.setLibraryId(fallback);
            repairs.add(String.format("%s: frame '%s' replaced with '%s'", describe(dto), frameId, fallback));
        }
        // Remove after the loop so the indices stay valid while iterating.
        elements.removeAll(removed);
    }

    /**
     * An array setup whose first element is the array itself has no external frame; the
     * first external frame offered for the array's box type is fitted in front of it.
     */
    private void fitMissingExternalFrame(SpeakerSetupType dto, List<String> repairs) {
        if (dto.getType() != SpeakerTypeEnum.ARRAY) {
            return;
        }
        List<JAXBElement<? extends ConnectibleType>> elements = elementsOf(dto.getConnectibles());
        // Only an array at the very start means no front frame; a frame already in first place
        // leaves the setup as it is.
        if (elements.isEmpty() || !"array".equals(elements.get(0).getName().getLocalPart())) {
            return;
        }
        // A null previous box type marks this as the top end, so framesOffered returns external
        // frames for the array's box type.
        List<String> offered = framesOffered(dto, null, ((ConnectibleType) elements.get(0).getValue()).getLibraryId());
        if (offered.isEmpty()) {
            return;
        }
        String frameId = offered.get(0);
        ConnectibleType frame = new ConnectibleType();
        frame.setLibraryId(frameId);
        // Inserting into the live list works only when the setup already has a connectibles list;
        // elementsOf returns a fresh list for an empty setup, but that case returned above.
        elements.add(0, new ObjectFactory().createConnectiblesTypeSingleFrame(frame));
        LOGGER.warn("Setup '{}' ({}) was saved without an external frame; fitting '{}' (offered: {})",
                dto.getName(), dto.getLibraryId(), frameId, offered);
        repairs.add(String.format("%s: missing frame replaced with '%s'", describe(dto), frameId));
    }

    /** Box type id of the nearest box before ({@code step} -1) or after ({@code +1}) the element at {@code index}. */
    private static String adjacentBoxType(List<JAXBElement<? extends ConnectibleType>> elements, int index, int step) {
        // Walks away from the frame in the given direction until it finds a box or runs off either
        // end of the list.
        for (int j = index + step; j >= 0 && j < elements.size(); j += step) {
            ConnectibleType connectible = elements.get(j).getValue();
            switch (elements.get(j).getName().getLocalPart()) {
                case "loudspeaker":
                case "array":
                case "cluster":
                case "sub-group":
                    return connectible.getLibraryId();
                default:
                    break; // not a box: keep looking
            }
        }
        return null;
    }

    /**
     * The frame ids the library offers at a position: cluster top/bottom frames at a
     * cluster's ends, external frames at an end, and transition frames between two boxes.
     */
    private List<String> framesOffered(SpeakerSetupType dto, String previousBoxType, String nextBoxType) {
        String systemId = dto.getLibraryId();
        String deploymentId = dto.getDeploymentId();
        try {
            // Clusters ask for top and bottom frames at their ends against the default setup;
            // between two boxes they fall through to transition frames like the other types.
            if (dto.getType() == SpeakerTypeEnum.CLUSTER) {
                String setupId = deviceLibraryService.getDefaultSetup(systemId, deploymentId);
                if (previousBoxType == null && nextBoxType != null) {
                    // nothing above: a top frame
                    return nonNull(deviceLibraryService.getAvailableClusterTopFrames(systemId, setupId, nextBoxType));
                }
                if (nextBoxType == null && previousBoxType != null) {
                    // nothing below: a bottom frame
                    return nonNull(deviceLibraryService.getAvailableClusterBottomFrames(systemId, setupId, previousBoxType));
                }
            }
            if (previousBoxType == null && nextBoxType != null) {
                return nonNull(deviceLibraryService.getExternalFrames(systemId, deploymentId, nextBoxType));
            }
            if (nextBoxType == null && previousBoxType != null) {
                return nonNull(deviceLibraryService.getExternalFrames(systemId, deploymentId, previousBoxType));
            }
            // Reached only with both neighbours present, since the one-sided cases returned above;
            // with neither present nothing is offered.
            if (previousBoxType != null) {
                return nonNull(deviceLibraryService.getTransitionFrames(systemId, deploymentId, previousBoxType, nextBoxType));
            }
        } catch (RuntimeException e) {
            LOGGER.debug("Could not resolve the frames offered for setup '{}' ({}, deployment '{}'): {}",
                    dto.getName(), systemId, deploymentId, e.getMessage());
        }
        // An empty list means no frame is offered, which makes repairFrames remove the frame.
        return List.of();
    }

    private void repairInputConfigs(SpeakerSetupType dto, List<String> repairs) {
        repairInputConfigs(dto, dto.getConnectibles(), repairs);
        repairInputConfigs(dto, dto.getCabinets(), repairs);
    }

    private void repairInputConfigs(SpeakerSetupType dto, ConnectiblesType connectibles, List<String> repairs) {
        for (JAXBElement<? extends ConnectibleType> element : elementsOf(connectibles)) {
            ConnectibleType connectible = element.getValue();
            switch (element.getName().getLocalPart()) {
                case "loudspeaker":
                    repairInputConfig(dto, connectible.getLibraryId(), connectible.getInputConfigId(),
                            1, 0, connectible::setInputConfigId, repairs);
                    break;
                case "array":
                    repairInputConfigs(dto, ((ArrayConnectibleType) connectible).getCabinets(), repairs);
                    break;
                case "cluster":
                    repairInputConfigs(dto, ((ClusterConnectibleType) connectible).getCabinets(), repairs);
                    break;
                case "sub-group":
                    repairInputConfigs(dto, ((SubGroupConnectibleType) connectible).getSubs(), repairs);
                    break;
                default:
                    break;
            }
        }
    }

    private void repairInputConfigs(SpeakerSetupType dto, CabinetsType cabinets, List<String> repairs) {
        List<CabinetType> list = cabinetsOf(cabinets);
        for (int i = 0; i < list.size(); i++) {
            CabinetType cabinet = list.get(i);
            // Each cabinet is checked on its own; its default depends on its position in the column.
            repairInputConfig(dto, cabinet.getBoxTypeId(), cabinet.getInputConfigId(),
                    list.size(), i, cabinet::setInputConfigId, repairs);
        }
    }

    /**
     * Validates the input configuration reference of one cabinet against the configurations
     * the library declares for its box type, replacing a stale one by the library's default
     * for the cabinet's position, or else the first declared configuration.
     */
    private void repairInputConfig(SpeakerSetupType dto, String boxTypeId, String storedId, int count, int index,
            Consumer<String> setter, List<String> repairs) {
        if (boxTypeId == null || storedId == null) {
            return;
        }
        String systemId = dto.getLibraryId();
        List<String> declared;
        try {
            declared = nonNull(library.getAllInputConfigs(systemId, boxTypeId)).stream()
                    .map(InputConfigurationsType.InputConfiguration::getInternalName).toList();
        } catch (RuntimeException e) {
            LOGGER.debug("Could not resolve input configurations for {} box '{}': {}", systemId, boxTypeId, e.getMessage());
            return;
        }
        // With no declared configurations nothing can be checked, so any stored id is kept.
        if (declared.isEmpty() || declared.contains(storedId)) {
            return; // no configurations declared, or the reference is valid.
        }

        // Same id under different case or surrounding spacing.
        String wanted = storedId.trim();
        Optional<String> sameIgnoringCase = declared.stream()
                .filter(name -> name != null && name.trim().equalsIgnoreCase(wanted)).findFirst();
        if (sameIgnoringCase.isPresent()) {
            LOGGER.info("Correcting input configuration for setup '{}' ({}, box '{}'): '{}' -> '{}'",
                    dto.getName(), systemId, boxTypeId, storedId, sameIgnoringCase.get());
            setter.accept(sameIgnoringCase.get());
            return;
        }

        // The position default is preferred; the first declared configuration is used only when
        // the library has no default or the lookup throws.
        String fallback = defaultInputConfig(systemId, boxTypeId, count, index).orElse(declared.get(0));
        LOGGER.warn("Replacing input configuration for setup '{}' ({}, box '{}' {}/{}): '{}' no longer exists "
                + "in the speaker library, using '{}'", dto.getName(), systemId, boxTypeId, index + 1, count,
                storedId, fallback);
        setter.accept(fallback);
        // The box number is added only for columns of more than one, where it tells cabinets
        // apart.
        String where = count > 1 ? String.format(", box %d", index + 1) : "";
        repairs.add(String.format("%s%s: input configuration '%s' replaced with '%s'",
                describe(dto), where, storedId, fallback));
    }

    private Optional<String> defaultInputConfig(String systemId, String boxTypeId, int count, int index) {
        try {
            InputConfigurationsType.InputConfiguration config =
                    library.getDefaultCabinetInputConfig(systemId, boxTypeId, count, index);
            return Optional.ofNullable(config)
                    .map(InputConfigurationsType.InputConfiguration::getInternalName);
        } catch (RuntimeException e) {
            return Optional.empty();
        }
    }

    /** The setup as named in a repair report. */
    private static String describe(SpeakerSetupType dto) {
        // Blank or missing names are shown as "Unnamed" so each repair line still names a setup.
        String name = dto.getName() != null && !dto.getName().isBlank() ? dto.getName().trim() : "Unnamed";
        return String.format("'%s' (%s)", name, dto.getLibraryId());
    }

    private static List<JAXBElement<? extends ConnectibleType>> elementsOf(ConnectiblesType connectibles) {
        // The list handed back is the setup's own when present, so changes to it change the setup.
        return connectibles != null && connectibles.getSingleFrameOrMultiFrameOrLoudspeaker() != null
                ? connectibles.getSingleFrameOrMultiFrameOrLoudspeaker() : new ArrayList<>();
    }

    private static List<CabinetType> cabinetsOf(CabinetsType cabinets) {
        return cabinets != null && cabinets.getCabinet() != null ? cabinets.getCabinet() : List.of();
    }

    private static <T> List<T> nonNull(List<T> list) {
        return list != null ? list : List.of();
    }

    private static void addIfPresent(List<String> ids, String id) {
        if (id != null) {
            ids.add(id);
        }
    }

    // ------------------------------------------------------------------
    // Internal migration logic
    // ------------------------------------------------------------------

    /**
     * Migrates all IDs in the given ConnectiblesType (recursively for arrays/clusters/sub-groups).
     */
    private void migrateConnectibles(ConnectiblesType connectibles) {
        if (connectibles.getSingleFrameOrMultiFrameOrLoudspeaker() == null) {
            return;
        }

        for (JAXBElement<? extends ConnectibleType> element : connectibles.getSingleFrameOrMultiFrameOrLoudspeaker()) {
            ConnectibleType connectible = element.getValue();
            String elementName = element.getName().getLocalPart();

            // Migrate based on element type
            switch (elementName) {
                // Element names are matched exactly by local part; any other name falls through to
                // the default case.
                case "loudspeaker", "single-frame" -> 
                    connectible.setLibraryId(stripRenamedWpId(connectible.getLibraryId()));
                case "multi-frame" -> {
                    connectible.setLibraryId(stripRenamedWpId(connectible.getLibraryId()));
                    // Also migrate nested frame.
                    if (connectible instanceof MultiFrameConnectibleType mf && mf.getFrame() != null) {
                        ConnectibleType frame = mf.getFrame();
                        frame.setLibraryId(stripRenamedWpId(frame.getLibraryId()));
                    }
                }
                case "array" -> {
                    connectible.setLibraryId(stripRenamedWpId(connectible.getLibraryId()));
                    // Array has its own cabinets list
                    if (connectible instanceof ArrayConnectibleType array && array.getCabinets() != null) {
                        migrateCabinets(array.getCabinets());
                    }
                }
                case "cluster" -> {
                    connectible.setLibraryId(stripRenamedWpId(connectible.getLibraryId()));
                    // Cluster has its own cabinets list
                    if (connectible instanceof ClusterConnectibleType cluster && cluster.getCabinets() != null) {
                        migrateCabinets(cluster.getCabinets());
                    }
                }
                case "sub-group" -> {
                    connectible.setLibraryId(stripRenamedWpId(connectible.getLibraryId()));
                    // Sub-group has nested connectibles
                    if (connectible instanceof SubGroupConnectibleType subGroup && subGroup.getSubs() != null) {
                        migrateConnectibles(subGroup.getSubs());
                    }
                }
                // Any element not named above still has its own id stripped, but nothing nested
                // inside it is visited.
                default -> 
                    // Unknown element - try to migrate libraryId anyway
                    connectible.setLibraryId(stripRenamedWpId(connectible.getLibraryId()));
            }
        }
    }

    /**
     * Migrates all cabinet boxTypeIds in the given CabinetsType.
     */
    private void migrateCabinets(CabinetsType cabinets) {
        if (cabinets.getCabinet() == null) {
            return;
        }

        for (CabinetType cabinet : cabinets.getCabinet()) {
            cabinet.setBoxTypeId(stripRenamedWpId(cabinet.getBoxTypeId()));
        }
    }

    /**
     * Strips the renamed-WP suffix from a speaker-library id and logs the change, unless the
     * id has no WP family base or is itself a valid speaker id in the current library.
     */
    private String stripRenamedWpId(String id) {
        if (id == null) {
            return null;
        }

        // Ids with no WP family base are never changed.
        Optional<String> family = WpFamilyIds.base(id);
        if (family.isEmpty()) {
            return id;
        }
        // A suffixed id that the current library knows as its own device is kept, so only stale
        // renamed ids lose their suffix.
        if (deviceLibraryService.isValidSpeakerId(id)) {
            // A device of its own in this library: the name is not stale.
            return id;
        }

        String base = family.get();
        LOGGER.info("Migrating renamed WP id (stripping suffix): {} -> {}", id, base);
        return base;
    }
}
