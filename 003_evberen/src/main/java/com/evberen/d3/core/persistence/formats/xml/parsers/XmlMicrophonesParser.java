package com.evberen.d3.core.persistence.formats.xml.parsers;

import com.evberen.common.javafx.utils.ColorFxUtils;
import com.evberen.d3.core.persistence.formats.xml.utils.CoordinateFormatUtil;
import com.evberen.d3.core.persistence.formats.xml.utils.CoordinateParsingUtil;
import com.evberen.d3.model.persistence.base.PersistenceException;
import com.evberen.d3.model.persistence.dto.MicrophoneType;
import com.evberen.d3.model.persistence.dto.MicrophonesType;
import com.evberen.d3.model.persistence.dto.Point3DType;
import com.evberen.d3.model.project.microphones.Microphone;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.model.project.venue.shell.Group;
import com.evberen.d3.model.project.venue.shell.base.AbstractVenueEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.paint.Color;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mediator for microphones between the domain microphones and the {@link MicrophonesType} DTO.
 *
 * <p>The loaded microphones are put into the {@code Map<Long, Microphone>} keyed by their id. Each
 * microphone's {@link Face} is resolved here from {@code venueFaceId} via the venue entity id map; a
 * microphone whose face no longer exists is dropped.
 */
public class XmlMicrophonesParser extends AbstractXmlParser implements XmlParser<Map<Long, Microphone>, MicrophonesType> {

	private static final Logger LOGGER = LoggerFactory.getLogger(XmlMicrophonesParser.class);

	/** Progress allocated to microphones loading */
	private static final double PROGRESS_RANGE = 0.02;

	/** Map of entity IDs to entities for resolving each microphone's face */
	private Map<Long, AbstractVenueEntity> entitiesIdsMap = new HashMap<>();

	/** Venue root — used to verify a microphone's face still belongs to the venue on save. */
    private Group venueRoot;

	/**
	 * Sets the venue root group for ownership checks on save.
	 */
    public void setVenueRoot(Group venueRoot) {
        this.venueRoot = venueRoot;
    }

    /**
	 * Sets the map of entity IDs to entities for resolving each microphone's face.
	 *
	 * @param entitiesIdsMap the map of entity IDs to entities
	 */
	public void setEntitiesIdsMap(Map<Long, AbstractVenueEntity> entitiesIdsMap) {
		this.entitiesIdsMap = entitiesIdsMap;
	}

	public String load(Map<Long, Microphone> dataTarget, MicrophonesType microphonesDto)
            throws PersistenceException {
		if (microphonesDto == null) { return null; }

		try {
			List<MicrophoneType> microphoneList = microphonesDto.getMicrophone();
			if (microphoneList == null || microphoneList.isEmpty()) {
				LOGGER.debug("No microphones to load");
				return null;
			}

			// The empty branch cannot be reached after the check above; with 4 microphones each
			// one advances progress by 0.02 / 4 = 0.005.
			double stepPerMic = microphoneList.isEmpty() ? PROGRESS_RANGE : PROGRESS_RANGE / microphoneList.size();

			for (MicrophoneType microphoneDto : microphoneList) {
				// A null result means the microphone's face was not found; progress still
				// advances, so the full range is used up either way.
				Microphone microphone = convertMicrophoneToDomain(microphoneDto);
				if (microphone != null) {
					// A later microphone with the same id replaces an earlier one in the target
					// map.
					dataTarget.put(microphone.getId(), microphone);
				}
				getContext().incrementProgress(stepPerMic);
			}
		} catch (Exception e) {
			// Any failure, including a face id that maps to an entity that is not a Face, aborts
			// the whole section rather than dropping a single microphone.
			throw PersistenceException.wrap("Microphones loading failed", e, "corrupted.microphone.data");
		}

		return null;
	}

	private Microphone convertMicrophoneToDomain(MicrophoneType microphoneDto) {
		// Microphones are pinned to a venue face; a microphone whose face is gone is dropped.
		Face venueFace = (Face) entitiesIdsMap.get(microphoneDto.getVenueFaceId());
		if (venueFace == null) {
			LOGGER.warn("Venue face {} is not in the project; dropping microphone {}", microphoneDto.getVenueFaceId(), microphoneDto.getName());
			return null;
		}

		Long id = microphoneDto.getId();
		String name = microphoneDto.getName();
		Boolean on = microphoneDto.isOn();
		Boolean relativeMode = microphoneDto.isRelativeMode();

		// Missing or unparsable coordinates default to the origin.
		String posValue = microphoneDto.getPosition() != null ? microphoneDto.getPosition().getValue() : null;
		double[] coords = CoordinateParsingUtil.parseCoordinatesWithDefaults(posValue, "microphone position",
				0.0, 0.0, 0.0);
		Double x = coords[0];
		Double y = coords[1];
		Double z = coords[2];

		// Colour is parsed without a null check, so a missing colour fails the whole load through
		// the catch in load.
		Color colour = Color.valueOf(microphoneDto.getColor());
		Double strokeWidth = microphoneDto.getStrokeWidth();

		// Position values come from the parsed coordinates, so x, y and z are never null here even
		// when the file omits them.
		Microphone microphone = new Microphone(id, name, venueFace, on, relativeMode, x, y, z, colour, strokeWidth);

		LOGGER.debug("Loaded microphone from XML: {}", microphone);
		return microphone;
	}

	public MicrophonesType save(Map<Long, Microphone> dataSource) throws PersistenceException {
		try {
			MicrophonesType microphonesDto = new MicrophonesType();

			// Entries are written in the map's iteration order, so the order in the file follows
			// the map implementation.
			for (Microphone microphone : dataSource.values()) {
				// A microphone without a venue face is skipped quietly.
				if (microphone.getVenueFace() == null) { continue; }
				// Its face must still belong to the venue being saved.
				if (!isInVenue(microphone.getVenueFace())) {
					LOGGER.warn("Not saving microphone {}: its venue face {} is no longer in the venue", microphone.getName(), microphone.getVenueFace().getId());
					continue;
				}
				// Reached only when the face is non-null, which convertMicrophoneToDto relies on
				// for the face id.
				MicrophoneType microphoneDto = convertMicrophoneToDto(microphone);
				microphonesDto.getMicrophone().add(microphoneDto);
				LOGGER.trace("Saved microphone to XML: {}", microphone);
			}

			return microphonesDto;
		} catch (Exception e) {
			throw PersistenceException.wrap("Microphones saving failed", e, "corrupted.microphone.data");
		}
	}

	/**
	 * True if the given face is still a descendant of the venue root being saved.
	 */
	private boolean isInVenue(Face face) {
		if (venueRoot == null) {
			// No venue root set: treat every face as in the venue.
			return true;
		}
		AbstractVenueEntity entity = face;
		// Walks parent links up to the top; a face detached from the venue ends at a null parent
		// and is rejected.
		while (entity != null) {
			// Identity comparison: only the exact root instance set for this save counts.
			if (entity == venueRoot) {
				return true;
			}
			entity = entity.getParent();
		}
		return false;
	}

	private MicrophoneType convertMicrophoneToDto(Microphone microphone) {
		MicrophoneType microphoneDto = new MicrophoneType();

		microphoneDto.setId(microphone.getId());
		microphoneDto.setName(microphone.getName());
		microphoneDto.setVenueFaceId(microphone.getVenueFace().getId());
		microphoneDto.setOn(microphone.isOn());
		microphoneDto.setRelativeMode(microphone.isRelativeMode());

		Point3DType position = new Point3DType();
		String coordinates = CoordinateFormatUtil.formatCoordinates(microphone.getX(), microphone.getY(), microphone.getZ());
		position.setValue(coordinates);
		microphoneDto.setPosition(position);

		// Stroke width is written here, as load reads it.
		microphoneDto.setColor(ColorFxUtils.toRGB(microphone.getColour()));
		if (microphone.getStrokewidth() != null) {
			microphoneDto.setStrokeWidth(microphone.getStrokewidth());
		}

		return microphoneDto;
	}
}
