/*
 * Translates a Coverage between its domain form and the CoverageType DTO, with one DTO element per
 * zone. Each zone is stored as space-separated face ids: load resolves them through
 * entitiesIdsMap, which must be set before loading, while save reads ids from the Coverage and
 * heights from the injected CoverageService. The audience zone also carries height settings and a
 * list of per-face heights that lines up with its ids. Failures are rethrown as
 * PersistenceException keyed "corrupted.venue.data".
 */
package com.evberen.d3.core.persistence.formats.xml.parsers;

import com.google.inject.Inject;
import com.evberen.d3.core.services.model.CoverageService;
import com.evberen.d3.model.persistence.base.PersistenceException;
import com.evberen.d3.model.persistence.dto.AudienceHeightTypeEnum;
import com.evberen.d3.model.persistence.dto.CoverageType;
import com.evberen.d3.model.persistence.dto.CoverageZoneType;
import com.evberen.d3.model.project.coverage.AudienceHeightSettings;
import com.evberen.d3.model.project.coverage.Coverage;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.model.project.venue.shell.base.AbstractVenueEntity;
import com.evberen.d3.model.project.venue.shell.base.Composite;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmlCoverageParser extends AbstractXmlParser implements XmlParser<Coverage, CoverageType> {

    private static final Logger LOGGER = LoggerFactory.getLogger(XmlCoverageParser.class);

    @Inject private CoverageService coverageService;
    /**
     * Maps a persisted entity id to the loaded venue entity; every id listed in a zone is looked
     * up here and cast to Face.
     */
    private Map<Long, AbstractVenueEntity> entitiesIdsMap;

    public void setEntitiesIdsMap(Map<Long, AbstractVenueEntity> entitiesIdsMap) {
	this.entitiesIdsMap = entitiesIdsMap;
    }

    /**
     * Zones absent from the DTO are skipped, leaving dataTarget's existing content for them
     * unchanged.
     */
    public String load(Coverage dataTarget, CoverageType coverageDto) throws PersistenceException {

	try {

	    if (coverageDto == null) {
		LOGGER.debug("No coverage data to load");
		return null;
	    }

	    // Load each coverage zone
	    if (coverageDto.getAudience() != null) {
		loadCoverageZone(dataTarget, Coverage.Zone.AUDIENCE, coverageDto.getAudience());
	    }
	    if (coverageDto.getAvoid() != null) {
		loadCoverageZone(dataTarget, Coverage.Zone.AVOID, coverageDto.getAvoid());
	    }
	    if (coverageDto.getHardAvoid() != null) {
		loadCoverageZone(dataTarget, Coverage.Zone.HARD_AVOID, coverageDto.getHardAvoid());
	    }
	    if (coverageDto.getDontCare() != null) {
		loadCoverageZone(dataTarget, Coverage.Zone.DONT_CARE, coverageDto.getDontCare());
	    }

	    return null;

	} catch (Exception e) {
	    throw PersistenceException.wrap("Coverage loading failed.", e, "corrupted.venue.data");
	}

    }

    private void loadCoverageZone(Coverage dataTarget, Coverage.Zone zone, CoverageZoneType zoneDto)
	    throws ExecutionException {

	// A zone with no face ids returns before anything else, so audience height settings in that
	// element are not applied either.
	if (zoneDto.getFaces() == null || zoneDto.getFaces().trim().isEmpty()) {
	    return;
	}

	// Handle audience height settings for AUDIENCE zone
	if (zone.equals(Coverage.Zone.AUDIENCE)) {
	    // Settings are written into the coverage held by coverageService rather than into
	    // dataTarget, and each one changes only when its DTO attribute is present.
	    AudienceHeightSettings audienceHeightSettings = coverageService.getCoverage().getAudienceHeightSettings();

	    if (zoneDto.isUniformHeight() != null) {
		audienceHeightSettings.setUniform(zoneDto.isUniformHeight());
	    }

	    if (zoneDto.getUniformHeightType() != null) {
		// valueOf throws IllegalArgumentException for a value with no matching AudienceHeightType
		// constant, which load wraps.
		audienceHeightSettings.setUniformType(
			AudienceHeightSettings.AudienceHeightType.valueOf(zoneDto.getUniformHeightType().value()));
	    }

	    if (zoneDto.getCustomHeight() != null) {
		audienceHeightSettings.setCustomHeight(zoneDto.getCustomHeight());
	    }
	}

	// For "12 x 15" this yields ids 12 and 15; the unparsable token is logged and dropped rather
	// than failing the load.
	String[] faceIdStrings = zoneDto.getFaces().trim().split("\\s+");

	List<Long> faceIds = new ArrayList<>();
	for (String idString : faceIdStrings) {
	    try {
		faceIds.add(Long.parseLong(idString));
	    } catch (NumberFormatException e) {
		LOGGER.warn("Failed to parse face ID: {}", idString, e);
	    }
	}

	// Parse audience heights only for AUDIENCE zone if provided
	List<Double> audienceHeights = null;
	if (zone.equals(Coverage.Zone.AUDIENCE) && zoneDto.getAudienceHeights() != null
		&& !zoneDto.getAudienceHeights().trim().isEmpty()) {
	    String[] heightStrings = zoneDto.getAudienceHeights().trim().split("\\s+");
	    audienceHeights = new ArrayList<>();

	    for (String heightString : heightStrings) {
		try {
		    audienceHeights.add(Double.parseDouble(heightString));
		} catch (NumberFormatException e) {
		    LOGGER.warn("Failed to parse audience height: {}", heightString, e);
		}
	    }
	}

	// Apply faces with heights if available, otherwise just add to zone
	if (audienceHeights != null) {
	    // The i-th id is paired with the i-th height and the loop stops at the shorter list, so
	    // with three ids and two heights the third face is not added; ids missing from the map are
	    // skipped here without a warning.
	    for (int i = 0; i < faceIds.size() && i < audienceHeights.size(); i++) {
		// An entity that is not a Face throws ClassCastException, which load turns into a
		// PersistenceException.
		Face face = (Face) entitiesIdsMap.get(faceIds.get(i));
		Double audienceHeight = audienceHeights.get(i);
		if (face != null) {
		    dataTarget.extendZone(zone, face, audienceHeight);
		}
	    }
	} else {
	    for (Long faceId : faceIds) {
		Face face = (Face) entitiesIdsMap.get(faceId);
		if (face != null) {
		    dataTarget.extendZone(zone, face);
		} else {
		    LOGGER.warn("Missing face for id {}", faceId);
		}
	    }
	}
    }

    /**
     * Only zones returned by coverageService.getZones() are written; any of the four DTO slots
     * they do not cover stays null.
     */
    @Override
    public CoverageType save(Coverage dataSource) throws PersistenceException {

	try {
	    CoverageType coverageDto = new CoverageType();

	    // Save each coverage zone
	    for (Coverage.Zone zone : coverageService.getZones()) {
		CoverageZoneType zoneDto = createCoverageZoneDto(dataSource, zone);

		switch (zone) {
		case AUDIENCE:
		    coverageDto.setAudience(zoneDto);
		    break;
		case AVOID:
		    coverageDto.setAvoid(zoneDto);
		    break;
		case HARD_AVOID:
		    coverageDto.setHardAvoid(zoneDto);
		    break;
		case DONT_CARE:
		    coverageDto.setDontCare(zoneDto);
		    break;
		}
	    }

	    return coverageDto;

	} catch (Exception e) {
	    throw PersistenceException.wrap("Coverage saving failed.", e, "corrupted.venue.data");
	}
    }

    private CoverageZoneType createCoverageZoneDto(Coverage dataSource, Coverage.Zone zone) {
	CoverageZoneType zoneDto = new CoverageZoneType();

	// Build space-delimited string of face IDs
	StringBuilder faceIds = new StringBuilder();
	// Ids are joined in list order, so faces 5, 9 and 12 become "5 9 12", and an empty zone
	// becomes an empty string, which load skips.
	List<Composite<?>> facesInZone = dataSource.getFacesInZone(zone);
	for (Composite<?> composite : facesInZone) {
	    if (faceIds.length() > 0) {
		faceIds.append(" ");
	    }
	    faceIds.append(composite.getId());
	}
	zoneDto.setFaces(faceIds.toString());

	// For AUDIENCE zone, add audience height settings
	if (zone.equals(Coverage.Zone.AUDIENCE)) {
	    AudienceHeightSettings settings = dataSource.getAudienceHeightSettings();

	    // Set individual audience height settings
	    zoneDto.setUniformHeight(settings.isUniform());
	    // A null uniform type throws here and is wrapped by save; the constant names must match
	    // between AudienceHeightType and AudienceHeightTypeEnum.
	    zoneDto.setUniformHeightType(AudienceHeightTypeEnum.valueOf(settings.getUniformType().name()));
	    zoneDto.setCustomHeight(settings.getCustomHeight());

	    // Build audience heights string for all faces in the zone
	    StringBuilder audienceHeights = new StringBuilder();
	    // Heights are appended in the same order as the ids above, so the two strings line up by
	    // position as load expects.
	    for (Composite<?> composite : facesInZone) {
		if (audienceHeights.length() > 0) {
		    audienceHeights.append(" ");
		}
		audienceHeights.append(coverageService.getAudienceHeight((Face) composite));
	    }
	    zoneDto.setAudienceHeights(audienceHeights.toString());
	}

	return zoneDto;
    }
}
