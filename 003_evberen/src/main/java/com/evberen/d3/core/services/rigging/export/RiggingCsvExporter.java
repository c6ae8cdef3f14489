package com.evberen.d3.core.services.rigging.export;

import com.evberen.common.utils.units.DistanceUnits;
import com.evberen.common.utils.units.UnitsUtils;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.RiggingService;
import com.evberen.d3.core.services.rigging.RiggingPose;
import com.evberen.d3.core.services.rigging.RiggingPoseService;
import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.project.soundsystem.SoundSystem;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;

import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CSV export of the rigging poses: one header row, then one row per
 * speaker setup that has poses.
 *
 * <p>Columns: Setup, Model, Deployment, Cabinets, X, Y, Z, Tilt, Turn,
 * Weight. Units are given in the header so the columns stay numeric.
 * X/Y/Z are the first pose's position in the export frame
 * ({@link ExportCoordinates}); Turn uses the export turn convention.
 */
public class RiggingCsvExporter {

	private static final Logger LOGGER = LoggerFactory.getLogger(RiggingCsvExporter.class);

	/**
	 * CRLF line endings as RFC 4180 specifies for CSV.
	 */
	private static final String EOL = "\r\n";
	/**
	 * An em dash marks missing values, so readers must expect this in numeric columns.
	 */
	private static final String MISSING = "—";

	@Inject
	private RiggingPoseService poseService;
	@Inject
	private RiggingService riggingService;

	/** Render the full list for a sound system in the given display units. */
	public String export(SoundSystem soundSystem, DistanceUnits units) {
		String lenUnit = UnitsUtils.lengthLabel(units);
		String massUnit = UnitsUtils.massLabel(units);

		StringBuilder csv = new StringBuilder();
		csv.append(String.join(",",
						"Setup",
						"Model",
						"Deployment",
						"Cabinets",
						"X (" + lenUnit + ")",
						"Y (" + lenUnit + ")",
						"Z (" + lenUnit + ")",
						"Tilt (°)",
						"Turn (°)",
						"Weight (" + massUnit + ")"))
				.append(EOL);

		if (soundSystem == null) {
			// A null system yields just the header row.
			return csv.toString();
		}
		for (SpeakerSetup setup : soundSystem.getSpeakerSetups()) {
			List<RiggingPose> poses = poseService.computePoses(setup);
			if (poses.isEmpty()) {
				continue;
			}
			// Setups without poses produce no row at all.
			csv.append(row(setup, poses, units)).append(EOL);
		}
		return csv.toString();
	}

	private String row(SpeakerSetup setup, List<RiggingPose> poses, DistanceUnits units) {
		// Position, angles and names come from the first pose only; the other poses are only
		// counted.
		RiggingPose first = poses.get(0);
		// Coordinates are written in the export frame.
		Point position = ExportCoordinates.toExport(first.position());
		return String.join(",",
				csvCell(first.setupName()),
				csvCell(first.systemId()),
				csvCell(first.deploymentId() != null ? first.deploymentId() : MISSING),
				String.valueOf(poses.size()),
				length(position.getX(), units),
				length(position.getY(), units),
				length(position.getZ(), units),
				angle(first.tilt()),
				angle(ExportCoordinates.exportTurn(first.turn())),
				mass(setup, units));
	}

	private static String length(double metres, DistanceUnits units) {
		// Input is metres; imperial output is feet, everything else stays in metres.
		double value = units == DistanceUnits.IMPERIAL ? UnitsUtils.metersToFeet(metres) : metres;
		return String.format(Locale.ROOT, "%.3f", ExportCoordinates.normaliseZero(value));
	}

	private static String angle(double degrees) {
		return String.format(Locale.ROOT, "%.3f", ExportCoordinates.normaliseZero(degrees));
	}

	private String mass(SpeakerSetup setup, DistanceUnits units) {
		// Any runtime failure computing mass becomes the missing marker so one setup cannot abort
		// the whole export.
		try {
			double kg = riggingService.getTotalMass(setup);
			double value = units == DistanceUnits.IMPERIAL ? UnitsUtils.kilosToPounds(kg) : kg;
			return String.format(Locale.ROOT, "%.1f", value);
		} catch (RuntimeException e) {
			LOGGER.debug("No mass for setup '{}': {}", setup.getName(), e.getMessage());
			return MISSING;
		}
	}

	/** Quote a field per RFC 4180 only when it needs it. */
	static String csvCell(String value) {
		if (value == null) {
			return MISSING;
		}
		// Only fields containing a comma, quote, CR or LF are quoted; quotes inside are doubled,
		// e.g. a"b becomes "a""b".
		if (value.indexOf(',') < 0 && value.indexOf('"') < 0
				&& value.indexOf('\n') < 0 && value.indexOf('\r') < 0) {
			return value;
		}
		return "\"" + value.replace("\"", "\"\"") + "\"";
	}
}
