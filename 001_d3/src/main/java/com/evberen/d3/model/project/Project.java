/*
 * Holds one open project: its venue, an SPLModel, the file version it was loaded from, the last UI
 * context, its project file and the matFileMap. The shell, sound system, coverage and microphone
 * getters pass straight through to the Venue created with the project; nothing in this class
 * replaces that Venue. Of the setters, only setProjectFile tells anyone about a change, through a
 * PropertyListeners helper built around this instance, which also keeps the entity listeners that
 * callers add and remove.
 */
package com.evberen.d3.model.project;

import com.evberen.common.model.project.ProjectBase;
import com.evberen.d3.model.base.MutableEntity;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.base.events.utils.PropertyListeners;
import com.evberen.d3.model.project.coverage.Coverage;
import com.evberen.d3.model.project.microphones.Microphone;
import com.evberen.d3.model.project.soundsystem.SoundSystem;
import com.evberen.d3.model.project.spl.SPLModel;
import com.evberen.d3.model.project.venue.Venue;
import com.evberen.d3.model.project.venue.VenueShell;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class Project extends ProjectBase implements MutableEntity {

	//file version of loaded project
	private String loadedFileVersion;

	//last active ui context
	private String currentUIContext;

	//project file, if a project with this name was saved and reloaded
	private File projectFile;

	//filename to matfile mapping
	private Map<String, File> matFileMap = new HashMap<>();

	public static final String DEFAULT_PROJECT_NAME = "Unsaved project";

	//venue
	private Venue venue = new Venue();

	/**
	 * Created once in the constructor and never replaced, so every caller of getSPLModel shares
	 * the same model for this project's lifetime.
	 */
	private final SPLModel splModel;

	private final PropertyListeners propertyListeners;

	public Project() {
		splModel = new SPLModel();
		propertyListeners = new PropertyListeners(this);
	}

	public Venue getVenue() {
		return venue;
	}

	public VenueShell getVenueShell() {
		return venue.getShell();
	}

	public SoundSystem getSoundSystem() {
		return venue.getSoundSystem();
	}

	public Coverage getCoverage() {
		return venue.getCoverage();
	}

	public SPLModel getSPLModel() {
		return splModel;
	}

	public Map<Long, Microphone> getMicrophones() {
		return venue.getMicrophones();
	}

	public String getCurrentUIContext() {
		return currentUIContext;
	}

	public void setCurrentUIContext(String currentUIContext) {
		this.currentUIContext = currentUIContext;
	}

	public String getLoadedFileVersion() {
		return loadedFileVersion;
	}

	public void setLoadedFileVersion(String loadedFileVersion) {
		this.loadedFileVersion = loadedFileVersion;
	}

	public File getProjectFile() {
		return projectFile;
	}

	public void setProjectFile(File projectFile) {
		// The previous file is read before the assignment so the event can carry both the old and
		// the new value, for example null then the chosen file on the first save.
		File oldValue = this.projectFile;
		this.projectFile = projectFile;
		propertyListeners.invokePropertyChangedEvent("projectFile", oldValue, projectFile);
	}

	/**
	 * Returns the live map rather than a copy, so callers that add or remove entries change the
	 * project's own state directly.
	 */
	public Map<String, File> getMatFileMap() {
		return matFileMap;
	}

	@Override
	public void addEntityChangedListener(PropertyChangedListener listener) {
		propertyListeners.addEntityChangedListener(listener);
	}

	@Override
	public void removeEntityChangedListener(PropertyChangedListener listener) {
		propertyListeners.removeEntityChangedListener(listener);
	}
}
