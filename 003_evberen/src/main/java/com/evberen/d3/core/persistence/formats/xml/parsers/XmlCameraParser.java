/*
 * Converts camera presets between the domain CameraPreset list and the CameraPresetsType DTO used
 * for XML, in both directions. load appends one domain preset per DTO entry to the caller's list
 * and advances the inherited task context's progress by an equal share of a fixed range, so the
 * context must be set before a non-empty list is loaded. save builds a fresh DTO from the list.
 * Coordinates travel as strings and the projection is mapped by enum name; any exception in either
 * direction is rethrown as a PersistenceException keyed "corrupted.data".
 */
package com.evberen.d3.core.persistence.formats.xml.parsers;

import com.evberen.common.javafx.components.fxviewer.CameraPreset;
import com.evberen.common.javafx.components.fxviewer.ViewerModel;
import com.evberen.d3.core.persistence.formats.xml.utils.CoordinateFormatUtil;
import com.evberen.d3.core.persistence.formats.xml.utils.CoordinateParsingUtil;
import com.evberen.d3.model.persistence.base.PersistenceException;
import com.evberen.d3.model.persistence.dto.CameraPresetType;
import com.evberen.d3.model.persistence.dto.CameraPresetsType;
import com.evberen.d3.model.persistence.dto.Point3DType;
import com.evberen.d3.model.persistence.dto.ProjectionEnum;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides project to XML elements mapping for the camera presets.
 */
public class XmlCameraParser extends AbstractXmlParser
		implements XmlParser<List<CameraPreset>, CameraPresetsType> {

	private static final Logger LOGGER = LoggerFactory.getLogger(XmlCameraParser.class);
	/**
	 * Total progress one load reports across all presets, split evenly between them.
	 */
	private static final double PROGRESS_RANGE = 0.02;

	/*
	 * API
	 */

	public String load(List<CameraPreset> dataTarget, CameraPresetsType cameraPresetsDto) throws PersistenceException {

		// Handle null camera presets gracefully
		if (cameraPresetsDto == null) {
			// A missing presets element is not an error: the target list is left untouched and
			// null is returned, as on every successful path.
			return null;
		}

		try {
			List<CameraPresetType> presetList = cameraPresetsDto.getCameraPreset();
			if (presetList == null || presetList.isEmpty()) {
				LOGGER.debug("No camera presets to load");
				return null;
			}

			// Calculate progress step per camera preset
			double stepPerPreset = presetList.isEmpty() ? PROGRESS_RANGE : PROGRESS_RANGE / presetList.size();

			// Convert DTOs to domain objects
			for (CameraPresetType presetDto : presetList) {
				CameraPreset preset = convertPresetToDomain(presetDto);
				if (preset != null) {
					dataTarget.add(preset);
				}
				// With four presets each step is 0.02 / 4 = 0.005, so the full range has been
				// reported when the loop ends.
				getContext().incrementProgress(stepPerPreset);
			}

			return null;

		} catch (Exception e) {
			// Catching Exception also turns runtime failures, such as an unknown projection name
			// or an unset task context, into a PersistenceException.
			throw PersistenceException.wrap("Failed to load camera presets", e, "corrupted.data");
		}
	}

	/**
	 * Converts DTO to domain object.
	 */
	private CameraPreset convertPresetToDomain(CameraPresetType presetDto) {
		CameraPreset preset = new CameraPreset();
		preset.setName(presetDto.getName());
		preset.setHorAngle(presetDto.getHorAngle());
		preset.setVerAngle(presetDto.getVerAngle());

		// Handle camera position
		if (presetDto.getPosition() != null && presetDto.getPosition().getValue() != null) {
			// A null result leaves the position fields at CameraPreset's initial values; a
			// non-null array is read at indices 0 to 2 as x, y, z.
			double[] coords = CoordinateParsingUtil.parseCoordinates(presetDto.getPosition().getValue(),
					"camera position");
			if (coords != null) {
				preset.setXPos(coords[0]);
				preset.setYPos(coords[1]);
				preset.setZPos(coords[2]);
			}
		}

		// Handle rotation center
		if (presetDto.getRotCenter() != null && presetDto.getRotCenter().getValue() != null) {
			double[] coords = CoordinateParsingUtil.parseCoordinates(presetDto.getRotCenter().getValue(),
					"camera rotation center");
			if (coords != null) {
				preset.setxRotCenter(coords[0]);
				preset.setyRotCenter(coords[1]);
				preset.setzRotCenter(coords[2]);
			}
		}

		// Handle projection
		if (presetDto.getProjection() != null) {
			// Enum valueOf throws IllegalArgumentException when the DTO string names no Projection
			// constant, and load wraps that.
			preset.setProjection(ViewerModel.Projection.valueOf(presetDto.getProjection().value()));
		}

		LOGGER.debug("Loaded camera preset from XML: {}", preset.getName());
		return preset;
	}

	/**
	 * Returns a new DTO with one entry per preset in list order; an empty list gives a DTO with no
	 * entries.
	 */
	public CameraPresetsType save(List<CameraPreset> dataSource) throws PersistenceException {

		try {
			CameraPresetsType cameraPresetsDto = new CameraPresetsType();

			// Convert each camera preset to DTO
			for (CameraPreset preset : dataSource) {
				CameraPresetType presetDto = convertPresetToDto(preset);
				cameraPresetsDto.getCameraPreset().add(presetDto);
				LOGGER.trace("Saved camera preset to XML: {}", preset.getName());
			}

			return cameraPresetsDto;

		} catch (Exception e) {
			throw PersistenceException.wrap("Failed to save camera presets", e, "corrupted.data");
		}
	}

	/**
	 * Converts domain object to DTO.
	 */
	private CameraPresetType convertPresetToDto(CameraPreset preset) {
		CameraPresetType presetDto = new CameraPresetType();
		presetDto.setName(preset.getName());
		presetDto.setHorAngle(preset.getHorAngle());
		presetDto.setVerAngle(preset.getVerAngle());

		// Create and set camera position
		Point3DType position = new Point3DType();
		// Position and rotation center are always written, unlike projection, so a reloaded preset
		// gets explicit coordinates.
		String positionCoords = CoordinateFormatUtil.formatCoordinates(preset.getXPos(), preset.getYPos(),
				preset.getZPos());
		position.setValue(positionCoords);
		presetDto.setPosition(position);

		// Create and set rotation center
		Point3DType rotCenter = new Point3DType();
		String rotCenterCoords = CoordinateFormatUtil.formatCoordinates(preset.getxRotCenter(), preset.getyRotCenter(),
				preset.getzRotCenter());
		rotCenter.setValue(rotCenterCoords);
		presetDto.setRotCenter(rotCenter);

		// Set projection
		if (preset.getProjection() != null) {
			// Maps by constant name, so ProjectionEnum needs a constant spelled like each
			// Projection value; load reads the DTO's value() string instead.
			presetDto.setProjection(ProjectionEnum.valueOf(preset.getProjection().name()));
		}

		return presetDto;
	}

}
