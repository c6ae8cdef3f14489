/*
 * Maps a coverage zone to its display color: the audience zone gets a green at 0.8 opacity whose
 * brightness is scaled by a polynomial of the offset, the two avoid zones use user-configured
 * colors, and any other zone gets null.
 */
package com.evberen.d3.ui.base.services;

import com.google.common.primitives.Doubles;
import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.model.project.coverage.Coverage;

import javafx.scene.paint.Color;

import javax.inject.Inject;

public class CoverageUIService {

	@Inject
	private D3UserConfig userConfig;

	public Color getZoneColor(Coverage.Zone coverageType, double colorOffset) {
		if (coverageType == Coverage.Zone.AUDIENCE) {
			// brightness of the audience green follows a polynomial of the clamped offset
			double offset = Doubles.constrainToRange(colorOffset, 0.1, 1.8);
			double brightnessMult = -0.124008 * Math.pow(offset, 4) + 0.491071 * Math.pow(offset, 3)
					- 0.43254 * Math.pow(offset, 2) + 0.442857 * offset + 0.1;
			return Color.rgb(0, 255, 0, 0.8).deriveColor(0, 1, brightnessMult, 1);
		}
		if (coverageType == Coverage.Zone.AVOID) {
			return userConfig.avoidZoneColor();
		}
		if (coverageType == Coverage.Zone.HARD_AVOID) {
			return userConfig.hardAvoidZoneColor();
		}
		return null;
	}

}
