package com.evberen.d3.core.persistence.formats.xml.parsers;

import com.google.inject.Inject;
import com.evberen.d3.core.persistence.formats.xml.ProjectVersion;
import com.evberen.d3.core.persistence.formats.xml.mappers.SoundSystemDtoMapper;
import com.evberen.d3.core.persistence.formats.xml.migration.SpeakerSetupDtoMigrator;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.ArraySetupService;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.SubArraySetupService;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.base.ConfigurationService;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.utils.SpeakerSetupServiceFactory;
import com.evberen.d3.model.persistence.base.PersistenceException;
import com.evberen.d3.model.persistence.base.PersistenceParams;
import com.evberen.d3.model.persistence.dto.GroupItemsModelType;
import com.evberen.d3.model.persistence.dto.SetupsType;
import com.evberen.d3.model.persistence.dto.SoundSystemType;
import com.evberen.d3.model.persistence.dto.SpeakerSetupType;
import com.evberen.d3.model.persistence.dto.SymmetryConfigurationType;
import com.evberen.d3.model.project.soundsystem.SoundSystem;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.SubArraySetup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mediator for sound system between Domain {@link SoundSystem} and {@link SoundSystemType} DTO.
 * <p>
 * Handles speaker setups, input settings, group items and symmetry planes.
 *
 */
public class XmlSoundSystemParser extends AbstractXmlParser implements XmlParser<SoundSystem, SoundSystemType> {

	private static final Logger LOGGER = LoggerFactory.getLogger(XmlSoundSystemParser.class);

	@Inject
	private SoundSystemDtoMapper soundSystemMapper;
	@Inject
	private SpeakerSetupServiceFactory setupServiceFactory;
	@Inject
	private XmlGroupItemsParser groupItemsParser;
	@Inject
	private XmlSymmetryPlaneParser symmetryPlaneParser;
	@Inject
	private SpeakerSetupDtoMigrator speakerSetupDtoMigrator;

	/**
	 * Filled by the mapper during setup conversion and shared with the group items and symmetry
	 * parsers, so they must run after step 1 and before any other load reuses this parser.
	 */
	private Map<Long, SpeakerSetup> speakerIdMap = new HashMap<>();

	/**
	 * Returns the speaker ID map built during {@link #load(SoundSystem, SoundSystemType, PersistenceParams)}.
	 * Empty (never null) before load is called.
	 *
	 * @return the speaker ID map
	 */
	public Map<Long, SpeakerSetup> getSpeakerIdMap() {
		return speakerIdMap;
	}

	/**
	 * Returns this parser's {@link SoundSystemDtoMapper}.
	 *
	 * @return the sound system DTO mapper
	 */
	public SoundSystemDtoMapper getMapper() {
		return soundSystemMapper;
	}

	public String load(SoundSystem targetSystem, SoundSystemType soundSystemDto, PersistenceParams params)
			throws PersistenceException {
		try {

			if (soundSystemDto == null) {
				LOGGER.debug("No sound system data to load");
				return null;
			}

			List<String> failedSpeakers = new ArrayList<>();
			List<SpeakerSetup> importedSetups = new ArrayList<>();

			// Step 1: Load speaker setups.
			if (soundSystemDto.getSetups() != null && soundSystemDto.getSetups().getSetup() != null) {
				List<SpeakerSetupType> speakerSetupDtos = soundSystemDto.getSetups().getSetup();
				// Speaker IDs are only migrated for files older than 1.2.
				boolean migrateIds = ProjectVersion.isOlderThan(params.getFileVersion(), "1.2");

				// Migrate each setup DTO and collect those whose library references cannot be repaired.
				Set<SpeakerSetupType> unloadableSetups = new HashSet<>();
				// Migration runs over all setups before any conversion, so unloadable setups are
				// known before progress steps begin.
				for (SpeakerSetupType speakerSetupDto : speakerSetupDtos) {
					if (migrateIds) {
						speakerSetupDtoMigrator.migrate(speakerSetupDto, params.getLibraryRepairs());
					} else {
						speakerSetupDtoMigrator.migrateDeployment(speakerSetupDto, params.getLibraryRepairs());
						speakerSetupDtoMigrator.migrateLimit(speakerSetupDto, params.getLibraryRepairs());
					}
					// A setup with a library reference that cannot be repaired is skipped below.
					if (!speakerSetupDtoMigrator.migrateLibraryReferences(speakerSetupDto, params.getLibraryRepairs())) {
						unloadableSetups.add(speakerSetupDto);
					}
				}

				double progressRange = 0.3;
				// With 10 setups each one takes 0.3 / 10 = 0.03 of progress; skipped and failed
				// setups still take their step.
				double stepPerSpeaker = !speakerSetupDtos.isEmpty() ? progressRange / speakerSetupDtos.size() : 0;

				for (SpeakerSetupType speakerSetupDto : speakerSetupDtos) {
					// Skip setups whose library references could not be repaired.
					if (unloadableSetups.contains(speakerSetupDto)) {
						String speakerName = speakerSetupDto.getName();
						LOGGER.warn("Skipping speaker whose box type is no longer in the speaker library: {}", speakerName);
						failedSpeakers.add(speakerName != null ? speakerName.trim() : "Unknown");
						getContext().incrementProgress(stepPerSpeaker);
						continue;
					}
					try {
						// Convert DTO to domain model
						SpeakerSetup setup = soundSystemMapper.speakerSetupToDomain(speakerSetupDto, speakerIdMap);

						if (setup != null) {
							// Arrange and attach the setup
							ConfigurationService configService = setupServiceFactory.createConfigService(setup.getType());

							// Validate the stored cabinet angles of array setups before arranging.
							if (configService instanceof ArraySetupService arraySetupService) {
								// Only array setups have their stored angles checked, and this
								// happens before arrange so arranging uses the checked angles.
								arraySetupService.validateCabinetAngles(setup);
							}
							configService.updateSpeakerSetupFilters(setup);

							// Filters are updated before arranging; subarray gains and delays are
							// recalculated only after arranging.
							configService.arrange(setup);

							// Recalculate derived subarray fields from loaded properties
							if (setup instanceof SubArraySetup) {
								SubArraySetupService subService = (SubArraySetupService) configService;
								subService.updateSubGains(setup);
								subService.updateSubDelays(setup);
							}

							// Restore the active snapshot name.
							String activeSnapshotName = speakerSetupDto.getActiveSnapshotName();
							if (activeSnapshotName != null && !activeSnapshotName.isEmpty()) {
								setup.setActiveSnapshotName(activeSnapshotName);
							}

							// Restore the splay rolloff and lock flag.
							Double splayRolloff = speakerSetupDto.getSplayRolloff();
							if (splayRolloff != null) {
								setup.setSplayRolloff(splayRolloff);
							}
							Boolean splayLocked = speakerSetupDto.isSplayLocked();
							if (splayLocked != null) {
								setup.setSplayLocked(splayLocked);
								// A locked splay is not marked for re-solving.
								if (splayLocked) {
									// Clearing the stale flag only when the lock is true leaves an
									// unlocked setup's stale state as the mapper left it.
									setup.setSplaySolveStale(false);
								}
							}

							importedSetups.add(setup);
						} else {
							String speakerName = speakerSetupDto.getName();
							LOGGER.warn("Skipping speaker that could not be loaded: {}", speakerName);
							failedSpeakers.add(speakerName != null ? speakerName.trim() : "Unknown");
						}
					} catch (Exception e) {
						String speakerName = speakerSetupDto.getName();
						LOGGER.error("Failed to convert speaker DTO to domain: {}", speakerName, e);
						if (failedSpeakers != null) {
							failedSpeakers.add(speakerName != null ? speakerName.trim() : "Unknown");
						}
					}
					if (failedSpeakers != null) {
						getContext().incrementProgress(stepPerSpeaker);
					}
				}
			}

			// Setups are not yet added to the model here, so this count reflects only what the
			// target held before this load.
			LOGGER.debug("Converted SoundSystem DTO to domain with {} speakers", targetSystem.getSpeakerSetups().size());

		// Step 2: Convert input settings (on the FX thread)
		convertInputSettings(soundSystemDto, targetSystem);

		// Step 3: Load group items (on the FX thread)
		try {
			loadGroupItems(targetSystem, soundSystemDto.getGroupItemsModel());
		} catch (PersistenceException e) {
			LOGGER.error("Failed to load group items", e);
			throw e;
		}

		// Step 4: Load symmetry planes
			try {
				// Called directly rather than in its own task because it blocks on the FX thread
				// and unwraps a PersistenceException raised there.
				loadSymmetryPlanes(targetSystem, soundSystemDto.getSymmetryPlanes(), params);
			} catch (PersistenceException e) {
				LOGGER.error("Failed to load symmetry planes", e);
				throw e;
			}

		// Step 5: Add speaker setups to the model on the FX thread.
		// Uses callSyncOnFxThread so that a failure is thrown back to the caller.
		getContext().callSyncOnFxThread(() -> {
			for (SpeakerSetup setup : importedSetups) {
				targetSystem.addSpeakerSetup(setup);
			}
		});

		// Mark the imported setups as initialised.
		getContext().callAsyncOnFxThread(() -> {
				for (SpeakerSetup setup : importedSetups) {
					setup.setInitialised(true);
				}
			});

			// Return failed speakers message
			return failedSpeakers.isEmpty() ? null : String.join("\n", failedSpeakers);

		} catch (Exception e) {
			throw PersistenceException.wrap("Sound system loading failed", e, "corrupted.loudspeaker.data");
		}
	}

	public SoundSystemType save(SoundSystem sourceSystem) throws PersistenceException {
		try {
			SoundSystemType soundSystemDto = new SoundSystemType();

			// Speaker setups
			SetupsType speakerSetupsDto = new SetupsType();
			for (SpeakerSetup setup : sourceSystem.getSpeakerSetups()) {
				SpeakerSetupType speakerSetupDto = soundSystemMapper.speakerSetupToDto(setup);
				// Setups the mapper cannot convert are left out of the file.
				if (speakerSetupDto != null) {
					speakerSetupsDto.getSetup().add(speakerSetupDto);
				}
			}
			soundSystemDto.setSetups(speakerSetupsDto);

			// Input settings
			soundSystemMapper.convertInputSettings(sourceSystem, soundSystemDto);

			// Group items model
			soundSystemDto.setGroupItemsModel(groupItemsParser.save(sourceSystem));

			// Symmetry planes
			soundSystemDto.setSymmetryPlanes(saveSymmetryPlanes(sourceSystem));

			return soundSystemDto;
		} catch (Exception e) {
			throw PersistenceException.wrap("Sound system saving failed", e, "corrupted.loudspeaker.data");
		}
	}

	/**
	 * Load symmetry planes into the model.
	 *
	 * @param targetSystem The target sound system
	 * @param symmetryPlanesDto The DTO containing symmetry data
	 * @param params the persistence parameters
	 * @throws PersistenceException if loading fails
	 */
	public void loadSymmetryPlanes(SoundSystem targetSystem, SymmetryConfigurationType symmetryPlanesDto, PersistenceParams params) throws PersistenceException {
		// When symmetry processing is off in params, planes in the file are ignored.
		if (params.isProcessSymmetryData() && symmetryPlanesDto != null) {
			symmetryPlaneParser.setContext(getContext());
			symmetryPlaneParser.setSpeakersIdMap(speakerIdMap);
			try {
				// Perform symmetry plane loading on FX thread using synchronous execution
				// callSyncOnFxThread waits for completion and propagates exceptions
				loadSymmetryPlanesOnFxThread(targetSystem, symmetryPlanesDto);
			} catch (ExecutionException e) {
				// The lambdas wrap a PersistenceException in a RuntimeException, so the original
				// is two causes deep inside the ExecutionException; it is rethrown unchanged.
				if (e.getCause() instanceof RuntimeException && e.getCause().getCause() instanceof PersistenceException) {
					throw (PersistenceException) e.getCause().getCause();
				}
				throw PersistenceException.wrap("Failed to load symmetry planes on JavaFX thread", e, "corrupted.loudspeaker.data");
			}
		}
	}

	public void loadGroupItems(SoundSystem targetSystem, GroupItemsModelType groupItemsModelDto) throws PersistenceException {
		if (groupItemsModelDto != null) {
			groupItemsParser.setContext(getContext());
			try {
				// Perform group items loading on FX thread using synchronous execution
				// callSyncOnFxThread waits for completion and propagates exceptions
				loadGroupItemsOnFxThread(targetSystem, groupItemsModelDto);
			} catch (ExecutionException e) {
				if (e.getCause() instanceof RuntimeException && e.getCause().getCause() instanceof PersistenceException) {
					throw (PersistenceException) e.getCause().getCause();
				}
				throw PersistenceException.wrap("Failed to load group items on JavaFX thread", e, "corrupted.loudspeaker.data");
			}
		}
	}

	/**
	 * Save symmetry planes to DTO.
	 *
	 * @param sourceSystem The source sound system
	 * @return The symmetry configuration DTO
	 * @throws PersistenceException if saving fails
	 */
	public SymmetryConfigurationType saveSymmetryPlanes(SoundSystem sourceSystem) throws PersistenceException {
		symmetryPlaneParser.setContext(getContext());
		return symmetryPlaneParser.save(sourceSystem);
	}

	/**
	 * Convert input settings from the DTO to the domain.
	 * For SoundSettings with JavaFX properties, this must be called on the FX thread.
	 *
	 * @param soundSystemDto The DTO containing input settings
	 * @param targetSystem The target sound system
	 * @throws ExecutionException If the FX thread invocation fails
	 */
	private void convertInputSettings(SoundSystemType soundSystemDto, SoundSystem targetSystem) throws ExecutionException {
		getContext().callSyncOnFxThread(() -> soundSystemMapper.convertInputSettingsToDomain(soundSystemDto.getInputSettings(), targetSystem));
	}

	/**
	 * Load symmetry planes on JavaFX thread using synchronous execution.
	 * Uses callSyncOnFxThread to wait for completion and propagate exceptions.
	 */
	private void loadSymmetryPlanesOnFxThread(SoundSystem targetSystem, SymmetryConfigurationType symmetryPlanesDto) throws ExecutionException {
		getContext().callSyncOnFxThread(() -> {
			try {
				symmetryPlaneParser.load(targetSystem, symmetryPlanesDto);
			} catch (PersistenceException e) {
				// The FX-thread task cannot throw checked exceptions; this wrapper is what the
				// unwrapping in loadSymmetryPlanes expects.
				throw new RuntimeException(e);
			}
		});
	}

	/**
	 * Load group items on JavaFX thread using synchronous execution.
	 * Uses callSyncOnFxThread to wait for completion and propagate exceptions.
	 */
	private void loadGroupItemsOnFxThread(SoundSystem targetSystem, GroupItemsModelType groupItemsDto) throws ExecutionException {
		getContext().callSyncOnFxThread(() -> {
			try {
				groupItemsParser.load(targetSystem, groupItemsDto, speakerIdMap);
			} catch (PersistenceException e) {
				// Same wrapping as for symmetry planes, unwrapped in loadGroupItems.
				throw new RuntimeException(e);
			}
		});
	}
}
