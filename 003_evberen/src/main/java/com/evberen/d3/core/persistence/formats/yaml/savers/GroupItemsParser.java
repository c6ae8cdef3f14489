/*
 * Converts a sound system's group model (input, elemental and output groups, speaker layout
 * positions, favourites and a line break position) to and from lists of DataMap entries stored
 * under fixed keys, and also builds input groups from an older nested "groups" format. Saving
 * splits the model's groups by runtime type and writes each kind by id, with links between objects
 * stored as ids. Loading reads the same keys back in dependency order, because later steps resolve
 * ids against objects that earlier steps added to the model: speakers before input groups,
 * elemental groups before output groups, and every group before favourites. The legacy loader
 * shares one id counter across all calls to this singleton.
 */
package com.evberen.d3.core.persistence.formats.yaml.savers;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;
import com.evberen.common.core.components.group.model.BaseGroup;
import com.evberen.common.core.components.group.model.BaseSpeaker;
import com.evberen.common.core.components.group.model.ElementalGroup;
import com.evberen.common.core.components.group.model.GroupItemsModel;
import com.evberen.common.core.components.group.model.SpeakerElement;
import com.evberen.common.core.concurency.TaskContext;
import com.evberen.d3.core.services.model.soundsystem.SoundSystemService;
import com.evberen.d3.model.persistance.utils.DataMap;
import com.evberen.d3.model.project.group.D3ElementalGroup;
import com.evberen.d3.model.project.group.D3InputGroup;
import com.evberen.d3.model.project.group.D3OutputGroup;
import com.evberen.d3.model.project.group.D3SpeakerElement;
import com.evberen.d3.model.project.soundsystem.SoundSystem;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractSpeaker;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class GroupItemsParser {
	private final static Logger LOGGER = LoggerFactory.getLogger(GroupItemsParser.class);

	@Inject
	private Injector injector;
	/**
	 * Used by createSpeaker to turn a SpeakerSetup into a BaseSpeaker for the group model.
	 */
	@Inject
	private SoundSystemService soundSystemService;

	/**
	 * Each legacy group takes the next value, so the first gets 65535. The field only increases
	 * here and lives in a singleton, so later legacy loads continue from where earlier ones
	 * stopped.
	 */
	private long legacyGroupIdCounter = 65535;

	/**
	 * The work is queued with Platform.runLater, so this returns before any group is loaded.
	 * Callers must not expect the model to be filled when it returns.
	 */
	void loadGroupItemsModel(final SoundSystem dataTarget, final DataMap inputSettingsData,
			final Map<Long, SpeakerSetup> speakerIdMap) {
		Platform.runLater(() -> {
			// Order matters: layouts create the speakers that input groups look up, elemental
			// groups must exist before output groups refer to them by id, and favourites resolve
			// ids among all groups loaded before them.
			loadSpeakerGroupsLayouts(dataTarget, inputSettingsData, speakerIdMap);
			loadInputGroups(dataTarget, inputSettingsData, speakerIdMap);
			loadElementalGroups(dataTarget, inputSettingsData, speakerIdMap);
			loadOutputGroups(dataTarget, inputSettingsData, speakerIdMap);
			loadFavouriteGroups(dataTarget, inputSettingsData);
			// The value is cast to Integer, and lineBreakPos is set only when the key is present,
			// so a missing key keeps the model's current value.
			final Integer val = (Integer) inputSettingsData.loadProperty("lineBreakPos");
			if (val != null) {
				dataTarget.getGroupItemsModel().lineBreakPos.set(val);
			}
		});
	}

	void saveGroupItemsModel(final SoundSystem dataTarget, final DataMap dataMap) {
		final GroupItemsModel groupItemsModel = dataTarget.getGroupItemsModel();
		// Each group kind is picked from getAllGroups by its runtime type. Groups of any other
		// type are not written.
		saveElementalGroups(dataTarget, dataMap, groupItemsModel.getAllGroups().stream()
				.filter(g -> g instanceof D3ElementalGroup).map(D3ElementalGroup.class::cast).toList());
		saveInputGroups(dataTarget, dataMap, groupItemsModel.getAllGroups().stream().filter(g -> g instanceof D3InputGroup)
				.map(D3InputGroup.class::cast).toList());
		saveOutputGroups(dataMap, groupItemsModel.getAllGroups().stream().filter(g -> g instanceof D3OutputGroup)
				.map(D3OutputGroup.class::cast).toList());
		saveSpeakerGroupsLayouts(dataTarget, dataMap, groupItemsModel.getAllSpeakers().stream()
				.filter(g -> g instanceof BaseSpeaker).map(BaseSpeaker.class::cast).toList());
		saveFavouriteGroups(dataMap, groupItemsModel.getFavouriteGroups());
		dataMap.saveProperty("lineBreakPos", dataTarget.getGroupItemsModel().lineBreakPos.get());
	}

	/**
	 * Top-level entry for the legacy format: the recursion starts with no inherited gain or delay.
	 */
	void loadLegacyGroups(final TaskContext taskContext, final SoundSystem dataTarget, final DataMap inputSettingsData,
			final Map<Long, SpeakerSetup> speakerIdMap) throws ExecutionException {
		loadLegacyGroups(taskContext, dataTarget, inputSettingsData, speakerIdMap, 0, 0);
	}

	// Nested legacy groups inherit the accumulated gain and delay of their parent groups.
	private void loadLegacyGroups(final TaskContext taskContext, final SoundSystem dataTarget, final DataMap dataMap,
			final Map<Long, SpeakerSetup> speakerIdMap, double parentGroupInputGain, double parentGroupDelay)
			throws ExecutionException {
		// At the top level this reads "groups" from the settings map itself. In recursive calls it
		// reads the nested "groups" of the current group's own map.
		final List<DataMap> inputGroupDataList = (List<DataMap>) dataMap.loadProperty("groups");
		if (inputGroupDataList != null) {
			for (final DataMap inputGroupData : inputGroupDataList) {
				final String groupName = (String) inputGroupData.loadProperty("name");
				Double inputGain = (Double) inputGroupData.loadProperty("inputGain");
				// A legacy group without "inputGain" or "delay" adds nothing to the parent's
				// value, so the null checks further down can never see null.
				inputGain = (inputGain != null ? inputGain : 0) + parentGroupInputGain;
				Double delay = (Double) inputGroupData.loadProperty("delay");
				delay = (delay != null ? delay : 0) + parentGroupDelay;
				final D3InputGroup inputGroup = new D3InputGroup(groupName, legacyGroupIdCounter++, injector);
				int speakerCount = 0;
				final List<Long> speakersIds = (List<Long>) inputGroupData.loadProperty("speakers");
				for (final Long spid : speakersIds) {
					final SpeakerSetup speakerSetup = speakerIdMap.get(spid);
					if (speakerSetup != null) {
						BaseSpeaker speaker = null;
						// findSpeaker throws IllegalStateException when no speaker has that id.
						// The catch creates the speaker and adds it to allSpeakers, so a later
						// legacy group listing the same id reuses that object instead of making a
						// second one.
						try {
							speaker = findSpeaker(dataTarget.getGroupItemsModel(), speakerSetup.getId());
						} catch (IllegalStateException e) {
							speaker = createSpeaker(spid, speakerIdMap);
							dataTarget.getGroupItemsModel().getAllSpeakers().add(speaker);
						}
						LOGGER.debug("Added speaker {} to InputGroup {}", speaker.getSpeakerName().get(),
								inputGroup.getGroupName().get());
						inputGroup.getSpeakers().add(speaker);
						speakerCount++;
					} else {
						LOGGER.error("Speaker setup of metadata id " + spid + " does not exist.");
					}
				}
				// A group with no resolvable speakers is not added at all. Only its children are
				// loaded, and they inherit the accumulated values. For example, a parent with gain
				// 2.0 and no speakers and a child with gain 1.5 gives the child gain 3.5.
				if (speakerCount == 0) {
					loadLegacyGroups(taskContext, dataTarget, inputGroupData, speakerIdMap, inputGain, delay);
				} else {
					if (inputGain != null) {
						inputGroup.setGain(inputGain);
					}
					if (delay != null) {
						inputGroup.setDelay(delay);
					}
					// Children are loaded before this group is added, so nested groups end up in
					// allGroups ahead of their parent.
					loadLegacyGroups(taskContext, dataTarget, inputGroupData, speakerIdMap, inputGain, delay);
					// The model lists are changed through the task context on the FX thread. This
					// call is where the method's ExecutionException can come from. Legacy groups
					// also become favourites.
					taskContext.callSyncOnFxThread(() -> {
						dataTarget.getGroupItemsModel().getAllGroups().add(inputGroup);
						dataTarget.getGroupItemsModel().getFavouriteGroups().add(inputGroup);
					});
					LOGGER.debug("Added InputGroup {} with {} speakers (delay={}, gain={})",
							inputGroup.getGroupName().get(), inputGroup.getSpeakers().size(), inputGroup.getDelay(),
							inputGroup.getGain());
				}
			}
		}
	}

	/**
	 * Returns true when the id matches a speaker setup itself or any speaker in that setup's flat
	 * list. It does a linear scan and builds a wrapper for each setup it checks. The save methods
	 * use it to leave out speakers whose ids no longer exist in the sound system.
	 */
	public boolean isValidSpeakerId(final SoundSystem dataTarget, long id) {
		for (SpeakerSetup ss : dataTarget.getSpeakerSetups()) {
			if (ss.getId() == id) {
				return true;
			}
			SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(ss);
			for (AbstractSpeaker as : wrapper.getSpeakerFlatList()) {
				if (as.getId() == id) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Writes each group's elements as two parallel lists, "speakerIds" and "indexes", whose
	 * entries at the same position form a pair. The element's own id is checked for validity, but
	 * the setup's id is what gets saved. For example, an element at index 2 of setup 7 is stored
	 * as speakerIds [7] and indexes [2]. Elements that are not D3SpeakerElement are skipped.
	 */
	private void saveElementalGroups(final SoundSystem dataTarget, final DataMap dataMap,
			final List<D3ElementalGroup> elementalGroups) {
		List<DataMap> groupDataList = new ArrayList<>();
		for (D3ElementalGroup group : elementalGroups) {
			DataMap groupDataMap = new DataMap();
			groupDataMap.put("name", group.getGroupName().get());
			groupDataMap.put("id", group.getId());
			groupDataMap.put("layoutX", group.getX().get());
			groupDataMap.put("layoutY", group.getY().get());
			groupDataMap.put("gain", group.getGain());
			groupDataMap.put("delay", group.getDelay());
			List<Long> speakersIds = new ArrayList<>();
			List<Long> speakersIndexes = new ArrayList<>();
			for (SpeakerElement element : group.getSpeakerElements()) {
				if (isValidSpeakerId(dataTarget, element.getId())) {
					if(element instanceof D3SpeakerElement d3SpeakerElement) {
						speakersIds.add(d3SpeakerElement.getSpeakerSetup().getId());
						speakersIndexes.add(Long.valueOf(d3SpeakerElement.getIndex()));
					}
				}
			}
			groupDataMap.saveProperty("speakerIds", speakersIds);
			groupDataMap.saveProperty("indexes", speakersIndexes);
			groupDataList.add(groupDataMap);
		}
		dataMap.saveProperty("elementalGroups", groupDataList);
	}

	/**
	 * Only the ids of speakers that pass isValidSpeakerId are written under "speakers".
	 */
	private void saveInputGroups(final SoundSystem dataTarget, final DataMap dataMap, final List<D3InputGroup> inputGroups) {
		List<DataMap> groupDataList = new ArrayList<>();
		for (D3InputGroup group : inputGroups) {
			DataMap groupDataMap = new DataMap();
			groupDataMap.put("name", group.getGroupName().get());
			groupDataMap.put("id", group.getId());
			groupDataMap.put("layoutX", group.getX().get());
			groupDataMap.put("layoutY", group.getY().get());
			groupDataMap.put("gain", group.getGain());
			groupDataMap.put("delay", group.getDelay());
			List<Long> speakersIds = new ArrayList<>();
			for (BaseSpeaker speaker : group.getSpeakers()) {
				if (isValidSpeakerId(dataTarget, speaker.getId())) {
					speakersIds.add(speaker.getId());
				}
			}
			groupDataMap.saveProperty("speakers", speakersIds);
			groupDataList.add(groupDataMap);
		}
		dataMap.saveProperty("inputGroups", groupDataList);
	}

	/**
	 * Elemental groups are stored only by id. loadOutputGroups resolves these ids against groups
	 * that were already loaded.
	 */
	private void saveOutputGroups(final DataMap dataMap, final List<D3OutputGroup> outputGroups) {
		List<DataMap> groupDataList = new ArrayList<>();
		for (D3OutputGroup group : outputGroups) {
			DataMap groupDataMap = new DataMap();
			groupDataMap.put("name", group.getGroupName().get());
			groupDataMap.put("id", group.getId());
			groupDataMap.put("layoutX", group.getX().get());
			groupDataMap.put("layoutY", group.getY().get());
			groupDataMap.put("gain", group.getGain());
			groupDataMap.put("delay", group.getDelay());
			List<Long> elementalGroups = new ArrayList<>();
			for (ElementalGroup elementalGroup : group.getElementalGroups()) {
				if (elementalGroup instanceof D3ElementalGroup  d3ElementalGroup) {
					elementalGroups.add(d3ElementalGroup.getId());
				}
			}
			groupDataMap.saveProperty("elementalGroups", elementalGroups);
			groupDataList.add(groupDataMap);
		}
		dataMap.saveProperty("outputGroups", groupDataList);
	}

	/**
	 * Stores only the id and position of each valid speaker. Loading recreates every speaker from
	 * its setup using these ids.
	 */
	private void saveSpeakerGroupsLayouts(final SoundSystem dataTarget, final DataMap dataMap, final List<BaseSpeaker> speakers) {
		List<DataMap> list = new ArrayList<>();
		for (BaseSpeaker speaker : speakers) {
			if (isValidSpeakerId(dataTarget, speaker.getId())) {
				DataMap groupDataMap = new DataMap();
				groupDataMap.put("id", speaker.getId());
				groupDataMap.put("layoutX", speaker.getX().get());
				groupDataMap.put("layoutY", speaker.getY().get());
				list.add(groupDataMap);
			}
		}
		dataMap.saveProperty("speakerGroupLayouts", list);
	}

	/**
	 * Favourites are stored as bare ids. On load they are resolved against all groups.
	 */
	private void saveFavouriteGroups(final DataMap dataMap, final List<BaseGroup> favourites) {
		List<DataMap> groupDataList = new ArrayList<>();
		for (BaseGroup group : favourites) {
			DataMap groupDataMap = new DataMap();
			groupDataMap.put("id", group.getId());
			groupDataList.add(groupDataMap);
		}
		dataMap.saveProperty("favouriteGroups", groupDataList);
	}

	/**
	 * Each id is resolved with findGroup, which throws IllegalStateException when no group has
	 * that id. Duplicate ids are added only once. Results go to loadedFavouriteGroups, not
	 * favouriteGroups.
	 */
	private void loadFavouriteGroups(final SoundSystem dataTarget, final DataMap dataMap) {
		final List<DataMap> inputGroupDataList = (List<DataMap>) dataMap.loadProperty("favouriteGroups");
		if (inputGroupDataList != null) {
			for (final DataMap groupData : inputGroupDataList) {
				// The unboxing cast needs the stored value to be a Long.
				final long id = (long) groupData.loadProperty("id");
				BaseGroup group = findGroup(dataTarget.getGroupItemsModel(), id);
				if (!dataTarget.getGroupItemsModel().getLoadedFavouriteGroups().contains(group)) {
					dataTarget.getGroupItemsModel().getLoadedFavouriteGroups().add(group);
				}
			}
		}
	}

	/**
	 * Creates a new speaker for every entry whose id maps to a setup and places it at the saved
	 * position. These are the speakers that loadInputGroups later finds in allSpeakers.
	 */
	private void loadSpeakerGroupsLayouts(final SoundSystem dataTarget, final DataMap dataMap,
			final Map<Long, SpeakerSetup> speakerIdMap) {
		final List<DataMap> speakerList = (List<DataMap>) dataMap.loadProperty("speakerGroupLayouts");
		if (speakerList != null) {
			for (final DataMap inputGroupData : speakerList) {
				final long id = (long) inputGroupData.loadProperty("id");
				final double layoutX = (double) inputGroupData.loadProperty("layoutX");
				final double layoutY = (double) inputGroupData.loadProperty("layoutY");
				final SpeakerSetup speakerSetup = speakerIdMap.get(id);
				if (speakerSetup != null) {
					BaseSpeaker speaker = createSpeaker(id, speakerIdMap);
					speaker.getX().set(layoutX);
					speaker.getY().set(layoutY);
					dataTarget.getGroupItemsModel().getAllSpeakers().add(speaker);
				} else {
					LOGGER.error("Speaker setup of metadata id " + id + " does not exist.");
				}
			}
		}
	}

	/**
	 * Each saved speaker id is mapped to a setup, and the speaker is then looked up by that
	 * setup's id. It must already be in allSpeakers from the layout step, or findSpeaker throws.
	 */
	private void loadInputGroups(final SoundSystem dataTarget, final DataMap dataMap, final Map<Long, SpeakerSetup> speakerIdMap) {
		final List<DataMap> inputGroupDataList = (List<DataMap>) dataMap.loadProperty("inputGroups");
		if (inputGroupDataList != null) {
			for (final DataMap inputGroupData : inputGroupDataList) {
				final String groupName = (String) inputGroupData.loadProperty("name");
				final long id = (long) inputGroupData.loadProperty("id");
				final double layoutX = (double) inputGroupData.loadProperty("layoutX");
				final double layoutY = (double) inputGroupData.loadProperty("layoutY");
				final D3InputGroup inputGroup = new D3InputGroup(groupName, id, injector);
				inputGroup.getX().set(layoutX);
				inputGroup.getY().set(layoutY);
				Double gain = (Double) inputGroupData.loadProperty("gain");
				Double delay = (Double) inputGroupData.loadProperty("delay");
				if (gain != null) {
					inputGroup.setGain(gain);
				}
				if (delay != null) {
					inputGroup.setDelay(delay);
				}
				// Iterated directly, so the "speakers" key must hold a list.
				List<Long> speakersIds = (List<Long>) inputGroupData.loadProperty("speakers");
				for (final Long spid : speakersIds) {
					final SpeakerSetup speakerSetup = speakerIdMap.get(spid);
					if (speakerSetup != null) {
						inputGroup.getSpeakers().add(findSpeaker(dataTarget.getGroupItemsModel(), speakerSetup.getId()));
					} else {
						LOGGER.error("Speaker setup of metadata id " + spid + " does not exist.");
					}
				}
				dataTarget.getGroupItemsModel().getAllGroups().add(inputGroup);
			}
		}
	}

	/**
	 * Rebuilds each elemental group from its parallel "speakerIds" and "indexes" lists, which must
	 * be the same length or indexes.get(i) goes out of range.
	 */
	private void loadElementalGroups(final SoundSystem dataTarget, final DataMap dataMap, final Map<Long, SpeakerSetup> speakerIdMap) {
		final List<DataMap> elementalGroupDataList = (List<DataMap>) dataMap.loadProperty("elementalGroups");
		if (elementalGroupDataList != null) {
			for (final DataMap groupData : elementalGroupDataList) {
				final String groupName = (String) groupData.loadProperty("name");
				final long id = (long) groupData.loadProperty("id");
				final double layoutX = (double) groupData.loadProperty("layoutX");
				final double layoutY = (double) groupData.loadProperty("layoutY");
				final D3ElementalGroup elementalGroup = new D3ElementalGroup(groupName, id, injector);
				elementalGroup.getX().set(layoutX);
				elementalGroup.getY().set(layoutY);
				Double gain = (Double) groupData.loadProperty("gain");
				Double delay = (Double) groupData.loadProperty("delay");
				if (gain != null) {
					elementalGroup.setGain(gain);
				}
				if (delay != null) {
					elementalGroup.setDelay(delay);
				}
				List<Long> elementIds = (List<Long>) groupData.loadProperty("speakerIds");
				List<Long> indexes = (List<Long>) groupData.loadProperty("indexes");
				int i = 0;
				// The counter i advances on every pass, including when an element is not added, so
				// each id stays paired with the index saved next to it.
				for (final Long spid : elementIds) {
					int index = indexes.get(i).intValue();
					// The element is built new from the setup's flat list at the saved index;
					// nothing in the model is searched.
					D3SpeakerElement element = findSpeakerElement(dataTarget.getGroupItemsModel(),
							speakerIdMap.get(spid), index);
					if (element != null) {
						elementalGroup.getSpeakerElements().add(element);
					} else {
						LOGGER.error("Speaker setup of metadata id " + spid + " does not exist.");
					}
					i++;
				}
				dataTarget.getGroupItemsModel().getAllGroups().add(elementalGroup);
			}
		}
	}

	/**
	 * Output groups point to elemental groups by id, so this must run after loadElementalGroups.
	 */
	private void loadOutputGroups(final SoundSystem dataTarget, final DataMap dataMap, final Map<Long, SpeakerSetup> speakerIdMap) {
		final List<DataMap> inputGroupDataList = (List<DataMap>) dataMap.loadProperty("outputGroups");
		if (inputGroupDataList != null) {
			for (final DataMap groupData : inputGroupDataList) {
				final String groupName = (String) groupData.loadProperty("name");
				final long id = (long) groupData.loadProperty("id");
				final double layoutX = (double) groupData.loadProperty("layoutX");
				final double layoutY = (double) groupData.loadProperty("layoutY");
				final D3OutputGroup outputGroup = new D3OutputGroup(groupName, id, injector);
				outputGroup.getX().set(layoutX);
				outputGroup.getY().set(layoutY);
				Double gain = (Double) groupData.loadProperty("gain");
				Double delay = (Double) groupData.loadProperty("delay");
				if (gain != null) {
					outputGroup.setGain(gain);
				}
				if (delay != null) {
					outputGroup.setDelay(delay);
				}
				List<Long> ids = (List<Long>) groupData.loadProperty("elementalGroups");
				for (final Long eid : ids) {
					// findElementalGroup throws rather than returning null, so a missing id stops
					// the load instead of reaching the error log below.
					D3ElementalGroup elementalGroup = findElementalGroup(dataTarget.getGroupItemsModel(), eid);
					if (elementalGroup != null) {
						outputGroup.getElementalGroups().add(elementalGroup);
					} else {
						LOGGER.error("Speaker setup of metadata id " + eid + " does not exist.");
					}
				}
				dataTarget.getGroupItemsModel().getAllGroups().add(outputGroup);
			}
		}
	}

	/**
	 * Looks up the setup by the given id and hands it to the service. The id must be a key of
	 * speakerIdMap.
	 */
	public BaseSpeaker createSpeaker(final long id, final Map<Long, SpeakerSetup> speakerIdMap) {
		final SpeakerSetup setup = speakerIdMap.get(id);
		return soundSystemService.createBaseSpeaker(setup);
	}

	/**
	 * Linear search of allSpeakers by id. It throws IllegalStateException when nothing matches,
	 * and the legacy loader catches this to create the speaker.
	 */
	private BaseSpeaker findSpeaker(final GroupItemsModel model, long id) {
		for (final BaseSpeaker bs : model.getAllSpeakers()) {
			if (bs.getId() == id) {
				return bs;
			}
		}
		throw new IllegalStateException("Not found" + id);
	}

	/**
	 * The index must be within the setup's flat speaker list, or get throws.
	 */
	private D3SpeakerElement findSpeakerElement(final GroupItemsModel model, final SpeakerSetup ss, final int index) {
		return new D3SpeakerElement(ss,
				new SpeakerSetupWrapper(ss).getSpeakerFlatList().get(index), index);
	}

	/**
	 * Returns the first group with a matching id, cast to D3ElementalGroup. A group of another
	 * type with that id causes a ClassCastException, and no match throws IllegalStateException.
	 */
	private D3ElementalGroup findElementalGroup(final GroupItemsModel model, long id) {
		for (final BaseGroup bs : model.getAllGroups()) {
			if (bs.getId() == id) {
				return (D3ElementalGroup) bs;
			}
		}
		throw new IllegalStateException("Not found" + id);
	}

	/**
	 * Returns the first group in allGroups with the id, so with duplicate ids the earlier one
	 * wins. It throws IllegalStateException when none matches.
	 */
	private BaseGroup findGroup(final GroupItemsModel model, long id) {
		for (final BaseGroup bs : model.getAllGroups()) {
			if (bs.getId() == id) {
				return bs;
			}
		}
		throw new IllegalStateException("Not found" + id);
	}
}
