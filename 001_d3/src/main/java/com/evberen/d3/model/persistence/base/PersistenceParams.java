/*
 * Carries the options and results for one persistence call. PersistenceService.load and save both
 * take an instance, so the caller and the loaders share one object. Boolean flags choose which
 * parts of the data are processed and whether a new project is created. Loaders may record an
 * invalid-speaker-names string and a file version. They append library repairs to a list that the
 * caller reads afterwards.
 */
package com.evberen.d3.model.persistence.base;

import java.util.ArrayList;
import java.util.List;

public final class PersistenceParams
{
    /**
     * Every process flag and createNewProject start as true, so a new instance handles all data
     * and creates a new project until a caller turns parts off.
     */
    private boolean processVenueData = true;
    private boolean processLoudspeakerData = true;
    private boolean processSymmetryData = true;
    private boolean processSliceSnapshotFiles = true;
    private boolean compressedFile = false;
    private boolean createNewProject = true;
    /**
     * Both stay null until their setter runs, so readers must allow for null.
     */
    private String invalidSpeakerNames = null;
    private String fileVersion = null;
    /**
     * One human-readable line per library reference repaired while loading.
     */
    private final List<String> libraryRepairs = new ArrayList<>();

    public boolean isProcessVenueData() { return processVenueData; }

    public void setProcessVenueData( boolean processVenueData )
    {
      this.processVenueData = processVenueData;
    }

    public boolean isProcessLoudspeakerData() { return processLoudspeakerData; }

    public void setProcessLoudspeakerData( boolean processLoudspeakerData )
    {
      this.processLoudspeakerData = processLoudspeakerData;
    }

    public boolean isProcessSymmetryData() { return processSymmetryData; }

    public void setProcessSymmetryData( boolean processSymmetryData )
    {
      this.processSymmetryData = processSymmetryData;
    }
    
    public boolean isProcessSliceSnapshotFiles() { return processSliceSnapshotFiles; }

    public void setProcessSliceSnapshotFiles( boolean processSliceSnapshotFiles )
    {
      this.processSliceSnapshotFiles = processSliceSnapshotFiles;
    }

    public boolean isCompressedFile() { return compressedFile; }

    public void setCompressedFile( boolean compressedFile )
    {
      this.compressedFile = compressedFile;
    }

    public boolean isCreateNewProject() { return createNewProject; }

    public void setCreateNewProject( boolean createNewProject )
    {
      this.createNewProject = createNewProject;
    }

    public void setInvalidSpeakerNames( String invalidSpeakerNames ) { this.invalidSpeakerNames = invalidSpeakerNames; }

    public String getInvalidSpeakerNames() { return invalidSpeakerNames; }

    public String getFileVersion() { return fileVersion; }
    
    public void setFileVersion( String fileVersion ) { this.fileVersion = fileVersion; }

    /** The live list; loaders add their repairs to it. */
    public List<String> getLibraryRepairs() { return libraryRepairs; }

    /**
     * Appends to the same list that getLibraryRepairs returns, with no check for duplicates or
     * null.
     */
    public void addLibraryRepair( String repair ) { libraryRepairs.add( repair ); }
}
