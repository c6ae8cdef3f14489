/*
 * Converts symmetry planes and symmetry groups between a sound system and its DTO, in both
 * directions. Load first builds a plane for each plane entry in the file, then builds groups that
 * point at those planes and at speaker setups found in the speaker id map, which must be set
 * beforehand through setSpeakersIdMap. Save writes the planes first, then each group with its
 * plane's id and its speakers' ids, so that a later load can link them again. Any exception in
 * either direction is wrapped in a PersistenceException.
 */
package com.evberen.d3.core.persistence.formats.xml.parsers;

import com.google.inject.Inject;
import com.evberen.d3.core.services.model.soundsystem.SymmetryService;
import com.evberen.d3.model.persistence.base.PersistenceException;
import com.evberen.d3.model.persistence.dto.LongListType;
import com.evberen.d3.model.persistence.dto.SymmetryConfigurationType;
import com.evberen.d3.model.persistence.dto.SymmetryGroupListType;
import com.evberen.d3.model.persistence.dto.SymmetryGroupType;
import com.evberen.d3.model.persistence.dto.SymmetryPlaneListType;
import com.evberen.d3.model.persistence.dto.SymmetryPlaneType;
import com.evberen.d3.model.project.soundsystem.SoundSystem;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.symmetry.SymmetryGroup;
import com.evberen.d3.model.project.soundsystem.symmetry.SymmetryPlane;

import java.util.HashMap;
import java.util.Map;

public class XmlSymmetryPlaneParser extends AbstractXmlParser implements XmlParser<SoundSystem, SymmetryConfigurationType> {

	@Inject
	private SymmetryService symmetryService;

	/** Map of speaker setup IDs to speaker setups for resolving symmetry group relationships */
	private Map<Long, SpeakerSetup> speakerIdMap = new HashMap<>();

	/**
	 * Sets the map of speaker setup IDs to speaker setups.
	 * This must be called before {@link #load(SoundSystem, SymmetryConfigurationType)} so the mediator can resolve symmetry group relationships.
	 *
	 * @param speakerIdMap the map of speaker IDs to speaker setups
	 */
	public void setSpeakersIdMap(Map<Long, SpeakerSetup> speakerIdMap) {
		// Keeps the caller's map object itself, so setups added to that map after this call are
		// still found by load.
		this.speakerIdMap = speakerIdMap;
	}

	public String load(SoundSystem dataTarget, SymmetryConfigurationType symmetryDto) throws PersistenceException {
		if (symmetryDto == null) { return null; }

		try {
			// Keys are the plane ids read from the file; they serve only within this load to link
			// each group to its plane.
			Map<Long, SymmetryPlane> planesIdMap = new HashMap<>();

			if (symmetryDto.getSymmetryPlanes() != null) {
				for (SymmetryPlaneType planeDto : symmetryDto.getSymmetryPlanes().getSymmetryPlane()) {
					// Create the plane via SymmetryService
					SymmetryPlane plane = symmetryService.createNewSymmetryPlane();
					plane.setName(planeDto.getName());
					plane.setVisible(planeDto.isVisible());
					plane.setStartPointX(planeDto.getStartPointX());
					plane.setStartPointY(planeDto.getStartPointY());
					plane.setDirection(planeDto.getDirection());
					// If two planes share an id, the later one replaces the earlier in this map,
					// so groups can link only to the last plane with that id.
					planesIdMap.put(planeDto.getId(), plane);
				}
			}

			if (symmetryDto.getSymmetryGroups() != null) {
				for (SymmetryGroupType groupDto : symmetryDto.getSymmetryGroups().getSymmetryGroup()) {
					Long planeId = groupDto.getSymmetryPlaneId();
					SymmetryPlane plane = planesIdMap.get(planeId);
					// A group whose plane id matches no plane in the file is dropped without a
					// warning.
					if (plane != null) {
						SymmetryGroup group = new SymmetryGroup(plane);
						group.setEnabled(groupDto.isIsEnabled());

						// Add speakers to group
						if (groupDto.getSpeakerIds() != null) {
							for (Long speakerId : groupDto.getSpeakerIds().getValue()) {
								SpeakerSetup setup = speakerIdMap.get(speakerId);
								// Speaker ids that are not in the map are skipped, so a group can
								// end up with fewer speakers than the file lists.
								if (setup != null) {
									group.getRelatedSpeakerList().add(setup);
								}
							}
						}

						// A group is kept only if it has at least two resolved speakers; for
						// example, a group listing ids 4 and 9, where 9 is not in the map, ends
						// with one speaker and is dropped.
						if (group.getRelatedSpeakerList().size() > 1) {
							dataTarget.getSymmetryList().add(group);
						}
					}
				}
			}
		} catch (Exception e) {
			throw PersistenceException.wrap("Symmetry planes loading failed", e, "corrupted.venue.data");
		}

		return null;
	}

	public SymmetryConfigurationType save(SoundSystem dataSource) throws PersistenceException {
		try {
			SymmetryConfigurationType symmetryDto = new SymmetryConfigurationType();

			// Symmetry planes
			SymmetryPlaneListType planesDto = new SymmetryPlaneListType();
			for (SymmetryPlane plane : dataSource.getSymmetryPlanes()) {
				SymmetryPlaneType planeDto = new SymmetryPlaneType();
				planeDto.setId(plane.getId());
				planeDto.setName(plane.getName());
				planeDto.setVisible(plane.isVisible());
				planeDto.setStartPointX(plane.getStartPointX());
				planeDto.setStartPointY(plane.getStartPointY());
				planeDto.setDirection(plane.getDirection());
				planesDto.getSymmetryPlane().add(planeDto);
			}
			symmetryDto.setSymmetryPlanes(planesDto);

			// Symmetry groups
			SymmetryGroupListType groupsDto = new SymmetryGroupListType();
			for (SymmetryGroup group : dataSource.getSymmetryList()) {
				SymmetryGroupType groupDto = new SymmetryGroupType();
				// Load resolves this id against the plane ids written above, so a group whose
				// plane is not in getSymmetryPlanes will not link to a plane on the next load.
				groupDto.setSymmetryPlaneId(group.getSymmetryPlane().getId());
				groupDto.setIsEnabled(group.isEnabled());

				LongListType speakerIds = new LongListType();
				for (SpeakerSetup setup : group.getRelatedSpeakerList()) {
					speakerIds.getValue().add(setup.getId());
				}
				groupDto.setSpeakerIds(speakerIds);
				groupsDto.getSymmetryGroup().add(groupDto);
			}
			symmetryDto.setSymmetryGroups(groupsDto);

			return symmetryDto;
		} catch (Exception e) {
			throw PersistenceException.wrap("Symmetry planes saving failed", e, "corrupted.loudspeaker.data");
		}
	}
}
