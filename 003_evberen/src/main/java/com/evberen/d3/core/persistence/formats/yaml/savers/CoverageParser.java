/*
 * Converts a Coverage to and from a DataMap with one entry per zone name. save goes through the
 * coverage service's zones and stores the face ids of each zone; for the audience zone it also
 * stores the height settings and one height per face, in the same order. load reads these back,
 * looks up each face id in entitiesIdsMap and applies every change through the task context's
 * callSyncOnFxThread. entitiesIdsMap and the context must therefore be set before load runs. Any
 * exception in either direction is wrapped in a PersistenceException with the key
 * "corrupted.venue.data".
 */
package com.evberen.d3.core.persistence.formats.yaml.savers;

import com.google.inject.Inject;
import com.evberen.d3.core.services.model.CoverageService;
import com.evberen.d3.model.persistance.utils.DataMap;
import com.evberen.d3.model.persistence.base.PersistenceException;
import com.evberen.d3.model.project.coverage.AudienceHeightSettings;
import com.evberen.d3.model.project.coverage.Coverage;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.model.project.venue.shell.base.AbstractVenueEntity;
import com.evberen.d3.model.project.venue.shell.base.Composite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoverageParser extends AbstractParser<Coverage> {
	private static final Logger LOGGER = LoggerFactory.getLogger(CoverageParser.class); 
	
	@Inject
	private CoverageService coverageService;

	/**
	 * Maps an entity id to its venue entity; load only ever reads it. A missing id is logged and
	 * that face is skipped, and a non-Face entity fails its cast.
	 */
	private Map<Long, AbstractVenueEntity> entitiesIdsMap = new HashMap<>();

	public Map<Long, AbstractVenueEntity> getEntitiesIdsMap() {
		return entitiesIdsMap;
	}

	public void setEntitiesIdsMap(Map<Long, AbstractVenueEntity> entitiesIdsMap) {
		this.entitiesIdsMap = entitiesIdsMap;
	}

	@Override
	public String load(Coverage dataTarget, DataMap data) throws PersistenceException {
		try {

			// A zone with no entry in the data is skipped, so files written before that zone
			// existed still load.
			for (Coverage.Zone zone : coverageService.getZones()) {
				DataMap zoneDataMap = (DataMap) data.loadProperty(zone.getName());
				if(zoneDataMap == null) {
					LOGGER.warn("Zone {} is not defined in venue! (Skipping, forcing backwards-compatibility)", zone);
					continue;
				}
				// If a zone map has no "faces" list, the loops below fail, and the error surfaces
				// as a PersistenceException.
				List<Long> facesIds = (List<Long>) zoneDataMap.loadProperty("faces");
				List<Double> audienceHeights = null;
				
				if(zone.equals(Coverage.Zone.AUDIENCE)) {
					AudienceHeightSettings audienceHeightSettings = coverageService.getCoverage().getAudienceHeightSettings();
					// Each setting is applied only when present, so an absent key leaves the
					// current value unchanged; the final locals let the lambdas capture them.
					final Boolean uniformAudienceHeight = (Boolean)zoneDataMap.loadProperty("uniform-height");
					if(uniformAudienceHeight != null) {
						getContext().callSyncOnFxThread(() -> audienceHeightSettings.setUniform(uniformAudienceHeight));
					}
					
					final AudienceHeightSettings.AudienceHeightType uniformHeightType = (AudienceHeightSettings.AudienceHeightType)zoneDataMap.loadProperty("uniform-height-type");
					if(uniformHeightType != null) {
						getContext().callSyncOnFxThread(() -> audienceHeightSettings.setUniformType(uniformHeightType));
					}
					
					final Double customAudienceHeight = (Double)zoneDataMap.loadProperty("custom-height");
					if(customAudienceHeight != null) {
						getContext().callSyncOnFxThread(() -> audienceHeightSettings.setCustomHeight(customAudienceHeight));
					}
					
					audienceHeights = (List<Double>) zoneDataMap.loadProperty("audience-heights");
				}
				
				
				
				// Heights are matched to faces by index, following the order in which save wrote
				// both lists. For example, faces [7, 9] with heights [1.2, 0.0] give face 7 a
				// height of 1.2. A heights list shorter than the face list throws, and the error
				// is wrapped.
				if(zone.equals(Coverage.Zone.AUDIENCE) && audienceHeights != null) {
					for (int i = 0; i < facesIds.size(); i++) {
						Face face = (Face) entitiesIdsMap.get(facesIds.get(i));
						if (face == null) {
							LOGGER.error("Face with id {} not found in coverage zone {}, skipping", facesIds.get(i),
									zone);
						} else {
							final Double audienceHeight = audienceHeights.get(i);
							getContext().callSyncOnFxThread(() -> dataTarget.extendZone(zone, (Composite<?>) face, audienceHeight));
						}
					}
				} else {
					// Used for every non-audience zone, and for audience data that has no heights,
					// such as older files; faces are added without a height.
					for (Long id : facesIds) {
						Face face = (Face) entitiesIdsMap.get(id);
						if (face == null) {
							LOGGER.error("Face with id {} not found in coverage zone {}, skipping", id, zone);
						} else {
							getContext().callSyncOnFxThread(() -> dataTarget.extendZone(zone, (Composite<?>) face));
						}
					}
				}
			}

			// Returns null because loading produces no message.
			return null;
		} catch (Exception e) {
			throw new PersistenceException("Coverage loading failed!!!", e, "corrupted.venue.data");
		}
	}

	@Override
	public DataMap save(Coverage dataSource) throws PersistenceException {
		DataMap result = new DataMap();
		try {
			for (Coverage.Zone zone : coverageService.getZones()) {
				DataMap zoneDataMap = new DataMap();
				List<Long> facesIds = new ArrayList<>();
				List<Composite<?>> facesInZone = dataSource.getFacesInZone(zone);
				for (Composite<?> composite : facesInZone) {
					facesIds.add(Long.valueOf(composite.getId()));
				}
				
				zoneDataMap.saveProperty("faces", facesIds);
				
				if(zone.equals(Coverage.Zone.AUDIENCE)) {
					List<Double> audienceHeights = new ArrayList<>();
					for (Composite<?> composite : facesInZone) {
						// Heights are collected in the same order as facesIds, which keeps the
						// index pairing that load depends on.
						audienceHeights.add(coverageService.getAudienceHeight((Face)composite));
					}
					
					zoneDataMap.saveProperty("uniform-height", dataSource.getAudienceHeightSettings().isUniform());
					zoneDataMap.saveProperty("uniform-height-type", dataSource.getAudienceHeightSettings().getUniformType());
					zoneDataMap.saveProperty("custom-height", dataSource.getAudienceHeightSettings().getCustomHeight());
					zoneDataMap.saveProperty("audience-heights", audienceHeights);
				}
				
				// Stored under the zone name, which is the key load looks up.
				result.saveProperty(zone.getName(), zoneDataMap);
			}
			return result;
		} catch (Exception e) {
			throw new PersistenceException("Coverage saving failed!!!", e, "corrupted.venue.data");
		}
	}
}
