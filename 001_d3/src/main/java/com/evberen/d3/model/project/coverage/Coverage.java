/*
 * Tracks which faces (Composites) and which layers belong to each coverage zone, keeps audience
 * heights for faces in the AUDIENCE zone, and reports each face that joins or leaves a zone to
 * CoverageChangedListeners. The constructor gives every zone an empty list in both maps, so a
 * lookup by zone never returns null. Putting a layer into a zone copies its current composites
 * into that zone and attaches a list listener, so composites later added to or removed from the
 * layer follow it into or out of the zone. Faces join a zone only through extendZone, which first
 * takes them out of every other zone, so each face is in at most one zone.
 */
package com.evberen.d3.model.project.coverage;

import com.evberen.d3.model.base.AbstractEntity;
import com.evberen.d3.model.project.coverage.events.CoverageChangedListener;
import com.evberen.d3.model.project.venue.layers.Layer;
import com.evberen.d3.model.project.venue.shell.base.Composite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableMap;

import org.apache.commons.math3.util.Precision;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Coverage {
	private static final Logger LOGGER = LoggerFactory.getLogger(Coverage.class);

	/**
	 * The display name from getName and toString can differ from the constant name; HARD_AVOID's
	 * includes a registered sign.
	 */
	public enum Zone {
		AUDIENCE("Audience"),
		AVOID("Avoid"),
		HARD_AVOID("Hard Avoid\u00AE"),
		DONT_CARE("Don't Care");

		private String name;

		Zone(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		@Override
		public String toString() {
			return name;
		}

	}

	//coverage zone to regional composites mapping
	private final Map<Zone, List<Composite<?>>> zone2CompositeMap;
	//coverage zone to layer mapping
	private final ObservableMap<Zone, List<Layer>> zone2LayerMap;

	/**
	 * Processes each change batch by finding the zone whose layer list holds this layer; changes
	 * to a layer that is in no zone are ignored. Removals are applied before additions, so a
	 * replaced composite ends up in the zone. Example: with the layer in AUDIENCE, adding a
	 * composite to it calls extendZone(AUDIENCE, cmp) with the initial height.
	 */
	private class LayerCompositeListListener implements ListChangeListener<Composite<?>> {
		private Layer layer;

		public LayerCompositeListListener(Layer layer) {
			this.layer = layer;
		}

		@Override
		public void onChanged(ListChangeListener.Change<? extends Composite<?>> change) {
			while (change.next()) {
				// determine which zone contains 'layer'
				List<Zone> zones = zone2LayerMap.entrySet().stream().filter(entry -> entry.getValue().contains(layer)).map(Map.Entry::getKey).collect(Collectors.toList());

				if (zones.size() > 1) {
					LOGGER.warn("Layer {} is mapped to {} zones {}; zone membership is ambiguous.", layer.getName(), zones.size(), zones);
				}

				// When several zones hold the layer, the first entry found is used, and that order
				// comes from the hash map's iteration.
				Zone zone = zones.isEmpty() ? null : zones.get(0);

				if (zone != null) {
					if (change.wasRemoved()) {
						for (Composite<?> cmp : change.getRemoved()) {
							shrinkZone(zone, cmp);
						}
					}

					if (change.wasAdded()) {
						for (Composite<?> cmp : change.getAddedSubList()) {
							extendZone(zone, cmp);
						}
					}
				}
			}

		}
	}

	//layer to composite-list-listener mapping
	private final Map<Layer, LayerCompositeListListener> layer2ListenerMap;

	/**
	 * Final and handed out by its getter, so callers change the same height settings that this
	 * class updates.
	 */
	private final AudienceHeightSettings audienceHeightSettings = new AudienceHeightSettings();

	private final List<CoverageChangedListener> listeners;

	public Coverage() {
		this.zone2CompositeMap = new HashMap<>();
		this.zone2LayerMap = FXCollections.observableHashMap();
		this.layer2ListenerMap = new HashMap<>();

		//pre-populate zones
		for (Zone zone : Zone.values()) {
			zone2CompositeMap.put(zone, new ArrayList<>());
			zone2LayerMap.put(zone, new ArrayList<>());
		}

		this.listeners = new ArrayList<>();
	}

	public AudienceHeightSettings getAudienceHeightSettings() {
		return audienceHeightSettings;
	}

	/**
	 * Returns a copy, so callers can iterate it while zones are extended or shrunk.
	 */
	public List<Composite<?>> getFacesInZone(Zone zone) {
		return new ArrayList<>(zone2CompositeMap.get(zone));
	}

	/**
	 * Drops disposed layers from every zone's list, not just the requested one; the returned
	 * unmodifiable view still shows later changes to that zone's list.
	 */
	public List<Layer> getLayersInZone(Zone zone) {
		//clean up layer lists; remove layers that have already been disposed
		for (List<Layer> list : zone2LayerMap.values()) {
			list.removeIf(layer -> layer.isDisposed());
		}

		return Collections.unmodifiableList(zone2LayerMap.get(zone));
	}

	public boolean isFaceInZone(Composite<?> face, Zone zone) {
		return this.zone2CompositeMap.get(zone).contains(face);
	}

	public void extendZone(Zone zone, Composite<?> composite) {
		extendZone(zone, composite, audienceHeightSettings.getInitialHeight());
	}

	/**
	 * Removing the face from its old zone comes first, so listeners get the shrunk event for the
	 * old zone before the extended event for the new one. Calling this again for a face already in
	 * the zone adds no duplicate, but it still resets the AUDIENCE height to audienceHeight and
	 * fires the extended event again.
	 */
	public void extendZone(Zone zone, Composite<?> composite, double audienceHeight) {
		List<Composite<?>> list = this.zone2CompositeMap.get(zone);
		leaveOtherZones(zone, composite);

		if (!list.contains(composite)) {
			list.add(composite);
		}

		if (zone == Zone.AUDIENCE) {
			audienceHeightSettings.addFace(composite, audienceHeight);
		}

		invokeZoneExtendedEvent(zone, composite);
	}

	/** A face is in one zone at a time: it leaves any other zone before joining this one. */
	private void leaveOtherZones(Zone zone, Composite<?> composite) {
		for (Zone other : Zone.values()) {
			if (other != zone && isFaceInZone(composite, other)) {
				shrinkZone(other, composite);
			}
		}
	}

	/**
	 * Moves the layer into this zone and adds only those of its composites that are not already
	 * there. Example: a layer with faces f1 and f2, where f1 is already in AUDIENCE, adds only f2,
	 * gives it the initial height and fires one extended event. Events fire last, after all state
	 * is updated and the layer listener is attached.
	 */
	public void extendZone(Zone zone, Layer layer) {
		List<Layer> layerList = this.zone2LayerMap.get(zone);

		// A layer belongs to one zone at a time.
		for (Zone other : Zone.values()) {
			if (other != zone) {
				zone2LayerMap.get(other).remove(layer);
			}
		}

		if (!layerList.contains(layer)) {
			layerList.add(layer);
		}

        List<Composite<?>> existingCmps = zone2CompositeMap.get(zone);

		List<Composite<?>> newCmps = new ArrayList<>(layer.getComposites());
		newCmps.removeAll(existingCmps);
		newCmps.forEach(cmp -> leaveOtherZones(zone, cmp));
		existingCmps.addAll(newCmps);

		if (zone == Zone.AUDIENCE) {
			newCmps.forEach(cmp -> audienceHeightSettings.addFace(cmp, audienceHeightSettings.getInitialHeight()));
		}

		registerLayerListener(layer);

		newCmps.forEach(cmp -> invokeZoneExtendedEvent(zone, cmp));
	}

	/**
	 * removeIf removes every equal entry; the shrunk event fires whether or not the face was in
	 * the zone.
	 */
	public void shrinkZone(Zone zone, Composite<?> composite) {
		List<Composite<?>> list = this.zone2CompositeMap.get(zone);

		list.removeIf(composite::equals);

		if (zone == Zone.AUDIENCE && !isFaceInZone(composite, Zone.AUDIENCE)) {
			audienceHeightSettings.removeFace(composite);
		}

		invokeZoneShrunkEvent(zone, composite);
	}

	/**
	 * Removes every composite of the layer that is currently in this zone, including faces that
	 * joined the zone on their own, then detaches the listener so later changes to the layer no
	 * longer affect any zone.
	 */
	public void shrinkZone(Zone zone, Layer layer) {
		List<Layer> list = this.zone2LayerMap.get(zone);

		list.remove(layer);

		List<Composite<?>> existingCmps = zone2CompositeMap.get(zone);

		List<Composite<?>> oldCmps = new ArrayList<>(layer.getComposites());
		oldCmps.retainAll(existingCmps);
		existingCmps.removeAll(oldCmps);

		if (zone == Zone.AUDIENCE) {
			oldCmps.forEach(cmp -> audienceHeightSettings.removeFace(cmp));
		}

		unregisterLayerListener(layer);

		oldCmps.forEach(cmp -> invokeZoneShrunkEvent(zone, cmp));
	}

	/**
	 * One listener is kept for each layer and is removed before it is added again, so a change to
	 * the layer is handled once and not once per registration.
	 */
	private void registerLayerListener(Layer layer) {
		LayerCompositeListListener listener = layer2ListenerMap.get(layer);

		if (listener == null) {
			listener = new LayerCompositeListListener(layer);
			layer2ListenerMap.put(layer, listener);
		} else {
			layer.getComposites().removeListener(listener);  //just in case it's been added more than once
		}

		layer.getComposites().addListener(listener);
	}

	private void unregisterLayerListener(Layer layer) {
		LayerCompositeListListener listener = layer2ListenerMap.remove(layer);

		if (listener != null) {
			layer.getComposites().removeListener(listener);
		}
	}

	/**
	 * Detaches the layer's listener and removes the layer from all zones, but leaves its
	 * composites in their zones and fires no events.
	 */
	public void removeLayer(Layer layer) {
		unregisterLayerListener(layer);

		for (List<Layer> layers : zone2LayerMap.values()) {
			layers.remove(layer);
		}
	}

	public Double getAudienceHeight(Composite<?> composite) {
		return audienceHeightSettings.getFaceHeight(composite);
	}

	/**
	 * An oldHeight of -1 tells listeners the face had no height before. A change within 0.001 m is
	 * ignored: with an old height of 1.6, a new height of 1.6004 returns early, while 1.65 is
	 * stored and reported as (1.6, 1.65). A height is stored even for a face that is not in the
	 * AUDIENCE zone.
	 */
	public void setAudienceHeight(Composite<?> composite, double height) {
		double oldHeight = -1d;

		if (audienceHeightSettings.containsFace(composite)) {
			oldHeight = getAudienceHeight(composite);

			if (Precision.equals(oldHeight, height, 0.001)) {
				return;
			}
		}

		audienceHeightSettings.addFace(composite, height);

		invokeAudienceHeightChanged(composite, oldHeight, height);
	}

	/**
	 * Layers are dropped from their zones without events, while each face gets its own shrunk
	 * event through shrinkZone.
	 */
	public void clear() {
		for (List<Layer> layers : zone2LayerMap.values()) {
			layers.forEach(this::unregisterLayerListener);
			layers.clear();
		}

		for (Zone zone : zone2CompositeMap.keySet()) {

			//Buffering the faces to prevent comodification exception
			List<Composite<?>> faces = new ArrayList<>(getFacesInZone(zone));

			for (Composite<?> composite : faces) {
				shrinkZone(zone, composite);
			}

		}
	}

	/**
	 * A shrunk event fires only for zones that held the face, but its audience height is removed
	 * in every case.
	 */
	public void removeFace(Composite<?> face) {
		for (Zone zone : zone2CompositeMap.keySet()) {
			if (zone2CompositeMap.get(zone).removeIf(face::equals)) {
				invokeZoneShrunkEvent(zone, face);
			}
		}

		audienceHeightSettings.removeFace(face);
	}

	/**
	 * Unlike clear, this detaches layers and drops them from their zones but keeps every face in
	 * its zone.
	 */
	public void forgetLayer2ZoneMapping() {
		for (List<Layer> layers : zone2LayerMap.values()) {
			layers.forEach(this::unregisterLayerListener);
			layers.clear();
		}
	}

	//======================== LISTENERS ========================
	public void addListener(CoverageChangedListener listener) {
		listeners.add(listener);
	}

	public void removeListener(CoverageChangedListener listener) {
		listeners.remove(listener);
	}

	//======================== INVOCATIONS ======================
	private void invokeZoneExtendedEvent(Zone zone, AbstractEntity entity) {
		// Listeners run in registration order over the live list, so adding or removing listeners
		// inside a callback causes a ConcurrentModificationException.
		for (CoverageChangedListener listener : listeners) {
			listener.handleCoverageExtended(zone, entity);
		}
	}

	private void invokeZoneShrunkEvent(Zone zone, AbstractEntity entity) {
		for (CoverageChangedListener listener : listeners) {
			listener.handleCoverageShrunk(zone, entity);
		}
	}

	private void invokeAudienceHeightChanged(Composite<?> composite, double oldHeight, double newHeight) {
		for (CoverageChangedListener listener : listeners) {
			listener.handleAudienceHeightChanged(composite, oldHeight, newHeight);
		}
	}
}
