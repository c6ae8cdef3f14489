/*
 * Loads speaker library files with the "bin" extension from one folder and answers queries about
 * their contents by library ID. Most queries go through loadSpeaker, which parses a file with
 * Importer.load once and caches the resulting Speaker in speakerMap, so later calls for the same
 * ID reuse that object. ID-listing methods return either internal names or positional indexes as
 * strings, and the find and connector methods take those strings back to locate an element.
 * Images, meshes, balloons and filter data are not taken from the cached Speaker but read again
 * from the file, walking its leading sections in order: images, meshes, balloons, then filter
 * files, each starting with an int count of named entries.
 */
package com.evberen.d3.speakerlibrary.api;

import com.evberen.d3.speakerlibrary.model.BalloonData;
import com.evberen.d3.speakerlibrary.model.Blob;
import com.evberen.d3.speakerlibrary.model.FileHeader;
import com.evberen.d3.speakerlibrary.model.SourceBlock;
import com.evberen.d3.speakerlibrary.model.Speaker;
import com.evberen.d3.speakerlibrary.model.SystemHeader;
import com.evberen.d3.speakerlibrary.model.boxes.BoxBlock;
import com.evberen.d3.speakerlibrary.model.boxes.BoxType;
import com.evberen.d3.speakerlibrary.model.boxes.InputConfiguration;
import com.evberen.d3.speakerlibrary.model.boxes.Source;
import com.evberen.d3.speakerlibrary.model.clusters.Cluster;
import com.evberen.d3.speakerlibrary.model.clusters.ClusterBlock;
import com.evberen.d3.speakerlibrary.model.connectors.AccConnBlock;
import com.evberen.d3.speakerlibrary.model.connectors.Connector;
import com.evberen.d3.speakerlibrary.model.connectors.ConnectorBlock;
import com.evberen.d3.speakerlibrary.model.deployment.DeployBlock;
import com.evberen.d3.speakerlibrary.model.filters.FilterData;
import com.evberen.d3.speakerlibrary.model.filters.FilterGroup;
import com.evberen.d3.speakerlibrary.model.frames.Frame;
import com.evberen.d3.speakerlibrary.model.frames.FrameBlock;
import com.evberen.d3.speakerlibrary.model.geometry.GeometryBlock;
import com.evberen.d3.speakerlibrary.model.limits.LimitBlock;
import com.evberen.d3.speakerlibrary.model.meshes.Mesh;
import com.evberen.d3.speakerlibrary.model.setups.Setup;
import com.evberen.d3.speakerlibrary.model.setups.SetupBlock;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds no open streams between calls; each direct file read opens and closes its own stream,
 * while parsed speakers stay in the cache for the object's lifetime.
 */
public class SpeakerAPI {

	/**
	 * Stored without a leading dot; the dot is added when paths are built, and getFileExtension
	 * returns the text after the dot for comparison.
	 */
	public final static String LIBRARY_FILES_EXTENSION = "bin";
	
	/**
	 * Joined with File.separator, the library ID and "." plus the extension to form each speaker
	 * file path, so IDs are bare file names without extension.
	 */
	private String absoluteLibraryPath;
	/**
	 * Cache keyed by library ID and filled only by loadSpeaker; entries are never removed, so a
	 * file changed on disk after its first load is not re-parsed.
	 */
	private HashMap<String, Speaker> speakerMap;
	
	/**
	 * Creates a new SpeakerAPI with the path to the library, containing the speaker files *.bin
	 * 
	 * @param absoluteLibraryPath Path to the library
	 */
	public SpeakerAPI(String absoluteLibraryPath) {
		this.absoluteLibraryPath = absoluteLibraryPath;
		this.speakerMap = new HashMap<String, Speaker>();
	}
	
	/**
	 * Returns the path which was given to the constructor
	 * 
	 * @return Path to the library or <tt>null</tt> if there is none
	 */
	public String getLibraryPath(){
		return absoluteLibraryPath;
	}

	/**
	 * Returns the {@link #LIBRARY_FILES_EXTENSION} files they find in the given path.
	 * 
	 * @return List of unique libraryIDs in the given library folder
	 */
	public List<String> getSpeakerIDs() {
		List<String> libraryIDs;
		if (speakerMap == null) {
			libraryIDs = null;
		} else {
			libraryIDs = new ArrayList<String>();
			File folder = new File(absoluteLibraryPath);
			// A missing path or a plain file yields an empty list rather than null.
			if (folder.exists() && folder.isDirectory()) {
				for (File libFile : folder.listFiles()) {
					// The match is case-sensitive, so "Top.BIN" is skipped, and a name such as
					// ".bin" gives an empty extension and is skipped too.
					if (getFileExtension(libFile).equals(LIBRARY_FILES_EXTENSION)) {
						// Strips from the last dot, so "Line.Array.bin" gives the ID "Line.Array",
						// which loadSpeaker turns back into the same file name.
						libraryIDs.add(libFile.getName().substring(0, libFile.getName().lastIndexOf(".")));
					}
				}
			}
		}
		return libraryIDs;
	}

	/**
	 * Returns the speaker IDs of all {@link BoxType}s in the <strong>box block</strong><br>
	 * <br>
	 * <strong>Comments:</strong><br>
	 * <br>
	 * <ul>
	 * <li>If the {@link BoxBlock} is null, the <tt>BoxID</tt> list will be empty</li>
	 * </ul>
	 * 
	 * @see BoxBlock
	 * @see BoxType
	 * 
	 * @param libraryID
	 *          Loads the Speaker from the given libraryID
	 * 
	 * @return List of BoxIDs or <tt>null</tt> if the speaker could not be loaded
	 */
	public List<String> getAllBoxIDs(String libraryID) {
		
		// Returns an empty list when the speaker loads but has no box block, and null only when it
		// cannot be loaded, so callers can tell the two apart.
		Speaker speaker = loadSpeaker(libraryID);
		if (speaker != null) {
			List<String> internalNames = new ArrayList<String>();
			if (speaker.getBoxBlock() != null) {
				for (BoxType boxType : speaker.getBoxBlock().getBoxType()) {
					internalNames.add(boxType.getSpeakerId());
				}
			}
			return internalNames;
		} else {
			return null;
		}
	}

	/**
	 * Returns all source <strong>internal names</strong> of the {@link BoxType} with the given <strong>speaker-id</strong>.<br>
	 * 
	 * @see BoxType
	 * @see BoxBlock
	 * 
	 * @param libraryID
	 *          Loads the Speaker from the given libraryID
	 * 
	 * @param speakerID
	 * 	        Speaker ID to find the correct {@link BoxType}
	 * 
	 * @return Array of Source-IDs
	 */
	public String[] getBoxSourceIDs(String libraryID, String speakerID) {

		Speaker speaker = loadSpeaker(libraryID);
		if (speaker != null) {
			// Only the first box type whose speaker ID matches is used; null is returned when none
			// matches as well as when the speaker fails to load.
			for(BoxType boxType : speaker.getBoxBlock().getBoxType()){
				if(boxType.getSpeakerId().equals(speakerID)){
					List<String> internalNames = new ArrayList<String>();
					for (Source src : boxType.getSource()) {
						internalNames.add(src.getInternalName());
					}
					// Passing an array of exact size lets toArray fill and return it directly.
					return internalNames.toArray(new String[internalNames.size()]);
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns the input indexes of the {@link InputConfiguration} with the given internal name
	 * in the {@link BoxType} with the given <strong>speaker-id</strong>.<br>
	 * 
	 * @see BoxType
	 * @see BoxBlock
	 * 
	 * @param libraryID
	 *          Loads the Speaker from the given libraryID
	 * 
	 * @param speakerID
	 * 	        Speaker ID to find the correct {@link BoxType}
	 * 
	 * @param inputConfigID
	 *          Internal name of the input configuration
	 * 
	 * @return Array of input indexes
	 */
	public String[] getBoxInputConfigIDs(String libraryID, String speakerID, String inputConfigID) {

		Speaker speaker = loadSpeaker(libraryID);
		if (speaker != null) {
			for(BoxType boxType : speaker.getBoxBlock().getBoxType()){
				if(boxType.getSpeakerId().equals(speakerID)){
					List<String> internalNames = new ArrayList<String>();
					// Collects indexes from every input configuration with the given name, so two
					// matches with 2 and 3 inputs give "0","1","0","1","2"; no match gives an
					// empty array, not null.
					for (InputConfiguration ic : boxType.getInputConfiguration()) {
						if(ic.getInternalName().equals(inputConfigID)){
							// The IDs are positions in the inputs list, not names, because only
							// the count of inputs is used.
							for(int i = 0 ; i < ic.getInputs().size() ; i++){
								internalNames.add(String.valueOf(i));
							}
						}
					}
					return internalNames.toArray(new String[internalNames.size()]);
				}
			}
		}
		return null;
	}
	
	/**
	 * 
	 * Returns all Frames <strong>internal names</strong> in a {@link Frame}.
	 * 
	 * @see Frame
	 * 
	 * @param libraryID
	 *          Loads the Speaker from the given libraryID
	 * 
	 * @return List of Frames-IDs
	 */
	public List<String> getFrameIDs(String libraryID) {
		Speaker speaker = loadSpeaker(libraryID);
		if (speaker  != null) {
			List<String> internalNames = new ArrayList<String>();
			// Frame names come back in block order; a missing frame block gives an empty list.
			if (speaker.getFrameBlock() != null) {
				for (Frame frame : speaker.getFrameBlock().getFrame()) {
					internalNames.add(frame.getInternalName());
				}
			}
			return internalNames;
		} else {
			return null;
		}
	}
	
	/**
	 * Returns all available ClusterIDs<br>
	 * 
	 * @see ClusterBlock
	 * @see Cluster
	 * 
	 * 
	 * @param libraryID
	 *          Loads the Speaker from the given libraryID
	 *          
	 * @return List of ClusterIDs
	 */
	public String[] getClusterIDs(String libraryID) {
		Speaker speaker = loadSpeaker(libraryID);
		if (speaker != null) {
			List<String> internalNames = new ArrayList<String>();
			// Same pattern as the list methods but returned as an array; an empty array means no
			// cluster block or no clusters.
			if (speaker.getClusterBlock() != null) {
				for (Cluster cluster : speaker.getClusterBlock().getCluster()) {
					internalNames.add(cluster.getInternalName());
				}
			}
			return internalNames.toArray(new String[internalNames.size()]);
		} else {
			return  null; 
		}
	}
	
	/**
	 * Returns all ClusterBox IDs in the given <strong>clusterID</strong><br>
	 * 
	 * @see ClusterBlock
	 * @see Cluster
	 * 
	 * @param libraryID
	 *          Loads the Speaker from the given libraryID
	 *          
	 * @return Array of ClusterBox indexes
	 */
	public String[] getClusterBoxIDs(String libraryID, String clusterID) {
		Speaker speaker = loadSpeaker(libraryID);
		if (speaker != null) {
			for(Cluster cluster : speaker.getClusterBlock().getCluster()){
				if(cluster.getInternalName().equals(clusterID)){
					List<String> internalNames = new ArrayList<String>();
					// A cluster with three cluster boxes yields "0","1","2"; the names of the
					// boxes are not used.
					for(int i = 0 ; i < cluster.getClusterBox().size() ; i++){
							internalNames.add(String.valueOf(i));
					}
					return internalNames.toArray(new String[internalNames.size()]);
				}
			}
		} else {
			return  null; 
		}
		// Reached when the speaker loads but no cluster has the requested internal name.
		return null;
	}
	
	/**
	 * Returns all connector IDs in this speaker file.
	 * 
	 * @return List of indexes (Integer) in the Connector ArrayList from the ConnectorBlock.
	 */
	public List<String> getConnectorIDs(String libraryID) {
		Speaker speaker = loadSpeaker(libraryID);
		if (speaker != null) {
			List<String> internalNames = new ArrayList<String>();
			if (speaker.getConBlock() != null) {
				// These index strings are what getConnectorAngleIDs, getConnectorUpper and
				// getConnectorLower parse back with Integer.valueOf to pick a connector by
				// position.
				for(int i = 0 ; i < speaker.getConBlock().getConnector().size() ; i++){
					internalNames.add(String.valueOf(i));
				}
			}
			return internalNames;
		} else {
			return null;
		}
	}

	/**
	 * connectorID must be a decimal index from getConnectorIDs; a non-numeric value throws
	 * NumberFormatException and an out-of-range one throws IndexOutOfBoundsException, and neither
	 * is caught here.
	 */
	public List<String> getConnectorAngleIDs(String libraryID, String connectorID) {
		Speaker speaker = loadSpeaker(libraryID);
		if (speaker != null) {
			List<String> internalNames = new ArrayList<String>();
			Connector connector = speaker.getConBlock().getConnector().get(Integer.valueOf(connectorID));
			for(int i = 0 ; i < connector.getAngle().size() ; i++){
				internalNames.add(String.valueOf(i));
			}
			return internalNames;
		} else {
			return null;
		}	
	}
	
	/**
	 * Returns all Limit IDs<br>
	 * <br>
	 * Limits have <strong>no human readable names</strong>, the user<br>
	 * only gets the positional IDs.<br>
	 * <br>
	 * If the speaker file has no {@link LimitBlock}, the list will be empty.<br>
	 * 
	 * @see LimitBlock
	 * 
	 * @param libraryID
	 *          Loads the Speaker from the libraryID
	 * 
	 * @return List of Limit indexes
	 */
	public List<String> getLimitIDs(String libraryID) {
		Speaker speaker = loadSpeaker(libraryID);
		if (speaker != null) {
			List<String> internalNames = new ArrayList<String>();
			if (speaker.getLimBlock() != null) {
				// Limits are addressed only by position, so a block with four limits yields "0" to
				// "3".
				for(int i = 0 ; i < speaker.getLimBlock().getLimit().size() ; i++){
					internalNames.add(String.valueOf(i));
				}
			}
			return internalNames;
		}
		return null;
	}
	
	/**
	 * Returns all FilterGroup IDs<br>
	 * 
	 * @see FilterGroup
	 * 
	 * @param libraryID
	 *          Loads the Speaker from the given libraryID
	 *          
	 * @return List of FilterGroups
	 */
	public List<String> getFilterGroupIDs(String libraryID) {
		Speaker speaker = loadSpeaker(libraryID);
		if (speaker != null) {
			List<String> internalNames = new ArrayList<String>();
			if (speaker.getFilterBlock() != null) {
				// Filter group names come back in block order; these are the names
				// findBoxFilterGroup matches against.
				for (FilterGroup fg : speaker.getFilterBlock().getFilterGroups()) {
					internalNames.add(fg.getInternalName());
				}
				
			}
			return internalNames;
		} else {
			return null;
		}
	}
	
	/**
	 * Each block getter returns the block held by the cached Speaker itself, or null when the
	 * speaker cannot be loaded; the same object is returned on every call for that ID.
	 */
	public FileHeader getFileHeader(String libraryID){ 
		Speaker speaker = loadSpeaker(libraryID);
		return (speaker != null) ? speaker.getFileHeader() : null;
	}
	
	public SystemHeader getSystemHeader(String libraryID){ 
		Speaker speaker = loadSpeaker(libraryID);
		return (speaker != null) ? speaker.getSystemHeader() : null;
	}
	
	public BoxBlock getBoxBlock(String libraryID){ 
		Speaker speaker = loadSpeaker(libraryID);
		return (speaker != null) ? speaker.getBoxBlock() : null;
	}
	
	public ConnectorBlock getConnectorBlock(String libraryID){ 
		Speaker speaker = loadSpeaker(libraryID);
		return (speaker != null) ? speaker.getConBlock() : null;
	}
	
	public LimitBlock getLimitBlock(String libraryID){
		Speaker speaker = loadSpeaker(libraryID);
		return (speaker != null) ? speaker.getLimBlock() : null;
	}
	
	public FrameBlock getFrameBlock(String libraryID){ 
		Speaker speaker = loadSpeaker(libraryID);
		return (speaker != null) ? speaker.getFrameBlock() : null;
	}
	
	public ClusterBlock getClusterBlock(String libraryID){ 
		Speaker speaker = loadSpeaker(libraryID);
		return (speaker != null) ? speaker.getClusterBlock() : null;
	}

	public SourceBlock getSourceBlock(String libraryID){ 
		Speaker speaker = loadSpeaker(libraryID);
		return (speaker != null) ? speaker.getSourceBlock() : null;
	}
	
	public DeployBlock getDeploymentBlock(String libraryID){ 
		Speaker speaker = loadSpeaker(libraryID);
		return (speaker != null) ? speaker.getDeployBlock() : null;
	}
	
	public SetupBlock getSetupBlock(String libraryID){ 
		Speaker speaker = loadSpeaker(libraryID);
		return (speaker != null) ? speaker.getSetupBlock() : null;
	}
	
	public AccConnBlock getAccConnBlock(String libraryID){ 
		Speaker speaker = loadSpeaker(libraryID);
		return (speaker != null) ? speaker.getAccConnBlock() : null;
	}
	
	public GeometryBlock getGeometryBlock(String libraryID){ 
		Speaker speaker = loadSpeaker(libraryID);
		return (speaker != null) ? speaker.getGeometryBlock() : null;
	}

	
	/**
	 * Linear search returning the first frame with an equal internal name, or null when none
	 * matches.
	 */
	public Frame findFrame(String libraryID, String frameInternalName){
		Speaker speaker = loadSpeaker(libraryID);
		if(speaker != null){
			for(Frame frame : speaker.getFrameBlock().getFrame()){
				if(frame.getInternalName().equals(frameInternalName)){
					return frame;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns the first box type whose speaker ID equals the argument; the comparison is exact and
	 * case-sensitive.
	 */
	public BoxType findBoxType(String libraryID, String speakerID){
		Speaker speaker = loadSpeaker(libraryID);
		if(speaker != null){
			for(BoxType boxType : speaker.getBoxBlock().getBoxType()){
				if(boxType.getSpeakerId().equals(speakerID)){
					return boxType;
				}
			}
		}
		return null;
	}
	
	/**
	 * Unlike getBoxSourceIDs, this searches the sources of every box type with a matching speaker
	 * ID and returns the first source found across them.
	 */
	public Source findBoxSource(String libraryID, String speakerID, String sourceInternalID){
		Speaker speaker = loadSpeaker(libraryID);
		if(speaker != null){
			for(BoxType boxType : speaker.getBoxBlock().getBoxType()){
				if(boxType.getSpeakerId().equals(speakerID)){
					for(Source src : boxType.getSource()){
						if(src.getInternalName().equals(sourceInternalID)){
							return src;
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Matches on the input configuration's internal name within every box type whose speaker ID
	 * matches, returning the first hit or null.
	 */
	public InputConfiguration findBoxInputConfig(String libraryID, String speakerID, String inputId){
		Speaker speaker = loadSpeaker(libraryID);
		if(speaker != null){
			for(BoxType boxType : speaker.getBoxBlock().getBoxType()){
				if(boxType.getSpeakerId().equals(speakerID)){
					for(InputConfiguration ic : boxType.getInputConfiguration()){
						if(ic.getInternalName().equals(inputId)){
							return ic;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Searches the filter groups of the whole speaker, not of one box type, returning the first
	 * with an equal internal name.
	 */
	public FilterGroup findBoxFilterGroup(String libraryID, String filterGroupInternalName) {
		Speaker speaker = loadSpeaker(libraryID);
		if(speaker != null){
			for(FilterGroup group : speaker.getFilterBlock().getFilterGroups()){
				if(group.getInternalName().equals(filterGroupInternalName)){
					return group;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns the first setup with an equal internal name, or null when none matches or the
	 * speaker fails to load.
	 */
	public Setup findSetup(String libraryID, String setupInternalName){
		Speaker speaker = loadSpeaker(libraryID);
		if(speaker != null){
			for(Setup setup : speaker.getSetupBlock().getSetups()){
				if(setup.getInternalName().equals(setupInternalName)){
					return setup;
				}
			}
		}
		return null;
	}
	
	/**
	 * index is the positional string from getConnectorIDs; "2" selects the third connector in the
	 * connector block.
	 */
	public String getConnectorUpper(String libraryID, String index){
		Speaker speaker = loadSpeaker(libraryID);
		if(speaker != null){
			Connector connector = speaker.getConBlock().getConnector().get(Integer.valueOf(index));
			return connector.getUpper();
		}
		return null;
	}
	
	/**
	 * Same lookup as getConnectorUpper, returning the lower value of the connector at that
	 * position.
	 */
	public String getConnectorLower(String libraryID, String index){
		Speaker speaker = loadSpeaker(libraryID);
		if(speaker != null){
			Connector connector = speaker.getConBlock().getConnector().get(Integer.valueOf(index));
			return connector.getLower();
		}
		return null;
	}

	/**
	 * Returns an empty list rather than null when the speaker cannot be loaded; entries follow box
	 * type order and may repeat when box types share an image file.
	 */
	public List<String> getBoxImageIDs(String libraryID) {
		Speaker speaker = loadSpeaker(libraryID);
		List<String> result = new ArrayList<String>();
		if(speaker != null){
			for(BoxType boxType : speaker.getBoxBlock().getBoxType()){
				result.add(boxType.getImageFile());
			}
		}
		return result;
	}

	/**
	 * Loading the speaker first means only a file that parses as a library is reopened here, after
	 * which the image section is read straight from the file start.
	 */
	public byte[] getImage(String libraryID, String imageID){

		try {
			Speaker speaker = loadSpeaker(libraryID);
			if(speaker != null){
				File f = new File(absoluteLibraryPath + File.separator + libraryID + "." + LIBRARY_FILES_EXTENSION);

				if(f.exists()) {
					DataInputStream in = new DataInputStream(new FileInputStream(f.getPath()));
					try {

					// The image section begins at offset 0: an int count, then for each image a
					// UTF name followed by a Blob.
					int imageCount = in.readInt();
					for(int i = 0 ; i < imageCount ; i++){
						String internalName = in.readUTF();
						Blob image = new Blob();
						// Every Blob is read in full even when its name does not match, because
						// that is what moves the stream to the next entry's name.
						image.read(in);
						if(internalName.equals(imageID)){
							return image.getData();
						}
					}
					} finally {
						// The finally block closes the file also on the early return of a matching
						// image.
						in.close();
					}
				}
			}
		} catch(Exception e) {
			// Any read failure is printed and the method falls through to return null, the same
			// result as an unknown image ID.
			e.printStackTrace();
		}
		return null;
	}
	
	public byte[] resizeImage(byte[] image, int w, int h){
		return ImageUtils.getImage(image, 256, 256);
	}
	
	/**
	 * Walks the mesh section directly: it skips the image section, then reads a count and, for
	 * each mesh, its name followed by length-prefixed data.
	 */
	@Deprecated
	public List<String> getMesh_IDs(String libraryID) {
		List<String> speaker_MeshIDs = new ArrayList<String>();

		try {
			Speaker speaker = loadSpeaker(libraryID);
			if(speaker != null){
				File f = new File(absoluteLibraryPath + File.separator + libraryID + "." + LIBRARY_FILES_EXTENSION);
				if(f.exists()) {
					DataInputStream in = new DataInputStream(new FileInputStream(f.getPath()));
					try {

					Importer.skipImageLookups(in);
					
					int meshCount = in.readInt();
					for(int i = 0 ; i < meshCount ; i++){
						speaker_MeshIDs.add(in.readUTF()); //UTF
						// The int read first is the byte length of the mesh data, which skipBytes
						// then passes over to reach the next name.
						in.skipBytes(in.readInt()); // data
					}
					} finally {
						in.close();
					}
				}
			}
		} catch(Exception e) {
			// IDs added before a failure stay in the returned list, so an exception can yield a
			// partial list rather than null.
			e.printStackTrace();
		}
		return speaker_MeshIDs;
	}

	/**
	 * Scans the mesh section like getMesh_IDs but parses the entry whose name matches.
	 */
	public Mesh getMesh(String libraryID, String meshID){

		try {
			Speaker speaker = loadSpeaker(libraryID);
			if(speaker != null){
				File f = new File(absoluteLibraryPath + File.separator + libraryID + "." + LIBRARY_FILES_EXTENSION);

				if(f.exists()) {
					DataInputStream in = new DataInputStream(new FileInputStream(f.getPath()));
					try {

					Importer.skipImageLookups(in);
					
					int meshCount = in.readInt();
					for(int i = 0 ; i < meshCount ; i++){
						String internalName = in.readUTF();
						if(internalName.equals(meshID)){
							Mesh mesh = new Mesh();
							// Mesh.read starts at the same position where the skip branch would
							// read the length prefix.
							mesh.read(in);
							return mesh;
						} else {							
							in.skipBytes(in.readInt()); // data
						}
					}
					} finally {
						in.close();
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Flattens the named mesh into the caller's lists instead of returning it; the lists are
	 * appended to, not cleared.
	 */
	public void getMesh(String libraryID, String internalName, ArrayList<Short> triangleList, ArrayList<Double> vertexList){

		try {
			Speaker speaker = loadSpeaker(libraryID);
			if(speaker != null){
				File f = new File(absoluteLibraryPath + File.separator + libraryID + "." + LIBRARY_FILES_EXTENSION);

				if(f.exists()) {
					DataInputStream in = new DataInputStream(new FileInputStream(f.getPath()));
					try {

					Importer.skipImageLookups(in);
					
					int meshCount = in.readInt();
					// The loop does not stop at a match, so every mesh with the requested name is
					// appended in turn; when none matches, the lists are left as they were.
					for(int i = 0 ; i < meshCount ; i++){
						String meshID = in.readUTF();
						if(meshID.equals(internalName)){
							Mesh mesh = new Mesh();
							mesh.read(in);
							// Each triangle adds three shorts, so two triangles add six entries in
							// index1, index2, index3 order.
							for (int listTriangleIndex = 0; listTriangleIndex < mesh.triangles.size(); listTriangleIndex++) {
								triangleList.add(mesh.triangles.get(listTriangleIndex).getIndex1());
								triangleList.add(mesh.triangles.get(listTriangleIndex).getIndex2());
								triangleList.add(mesh.triangles.get(listTriangleIndex).getIndex3());
							}

							// Each vertex adds x, y and z, so four vertices add twelve doubles.
							for (int listVertexIndex = 0; listVertexIndex < mesh.vertices.size(); listVertexIndex++) {
								vertexList.add(mesh.vertices.get(listVertexIndex).getX());
								vertexList.add(mesh.vertices.get(listVertexIndex).getY());
								vertexList.add(mesh.vertices.get(listVertexIndex).getZ());
							}
							
						} else {							
							in.skipBytes(in.readInt()); // data
						}
					}
					} finally {
						in.close();
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Balloon names sit after both the image and the mesh sections, so both are skipped before the
	 * balloon count is read.
	 */
	public List<String> getBalloonIDs(String libraryID) {
		
		List<String> balloonIDs = new ArrayList<String>();
		
		try {
			Speaker speaker = loadSpeaker(libraryID);
			if(speaker != null){
				File f = new File(absoluteLibraryPath + File.separator + libraryID + "." + LIBRARY_FILES_EXTENSION);
				if(f.exists()) {
					DataInputStream in = new DataInputStream(new FileInputStream(f.getPath()));
					try {

					Importer.skipImageLookups(in);
					Importer.skipMeshLookups(in);
					
					int balloonCount = in.readInt();
					for(int i = 0 ; i < balloonCount ; i++){
						balloonIDs.add(in.readUTF()); //UTF
						// Each balloon's data is length-prefixed, so it is skipped by that length
						// without being parsed.
						in.skipBytes(in.readInt()); // data
					}
					} finally {
						in.close();
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return balloonIDs;
	}
	
	/**
	 * Returns the first balloon whose name matches, parsed by BalloonData.read from the position
	 * of its length prefix; null when no name matches or reading fails.
	 */
	public BalloonData getBalloonData(String libraryID, String balloonID){
		
		try {
			Speaker speaker = loadSpeaker(libraryID);
			if(speaker != null){
				File f = new File(absoluteLibraryPath + File.separator + libraryID + "." + LIBRARY_FILES_EXTENSION);
				if(f.exists()) {
					DataInputStream in = new DataInputStream(new FileInputStream(f.getPath()));
					try {

					Importer.skipImageLookups(in);
					Importer.skipMeshLookups(in);
					
					int balloonCount = in.readInt();
					for(int i = 0 ; i < balloonCount ; i++){
						
						String internalName = in.readUTF();
						if(internalName.equals(balloonID)){
							BalloonData balloon = new BalloonData();
							balloon.read(in);
							return balloon;
						} else {
							in.skipBytes(in.readInt()); // data
						}
					}
					} finally {
						in.close();
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		return null;
	}
	
	
	/**
	 * Filter files follow the image, mesh and balloon sections, so all three are skipped before
	 * the filter-file count is read.
	 */
	public List<FilterData> getFilterData(String libraryID, String filterID) {
		try {
			Speaker speaker = loadSpeaker(libraryID);
			if(speaker != null){
				File f = new File(absoluteLibraryPath + File.separator + libraryID + "." + LIBRARY_FILES_EXTENSION);
				if(f.exists()) {
					DataInputStream in = new DataInputStream(new FileInputStream(f.getPath()));
					try {

					Importer.skipImageLookups(in);
					Importer.skipMeshLookups(in);
					Importer.skipBalloonLookups(in);
					
					int filterFilesCount = in.readInt();
					for(int i = 0 ; i < filterFilesCount ; i++){
						
						String internalName = in.readUTF();
						if(internalName.equals(filterID)){
							// A matching entry is an int size followed by that many bytes, which
							// hold an int filter count and then the filter records.
							int dataSize = in.readInt();
							byte[] balData = new byte[dataSize];
							in.read(balData, 0, balData.length);
							// Parsing from a copy of the entry's bytes keeps the reads of the
							// FilterData records inside that entry, away from the file stream.
							DataInputStream balIn = new DataInputStream(new ByteArrayInputStream(balData));
							int filtersCount = balIn.readInt();
							List<FilterData> result = new ArrayList<FilterData>();
							for(int j = 0 ; j < filtersCount ; j++){
								FilterData filter = new FilterData();
								filter.read(balIn);
								result.add(filter);
							}
							balIn.close();
							// An entry with a count of zero yields an empty list, while a name
							// that matches nothing falls through to null.
							return result;
						} else {
							in.skipBytes(in.readInt()); // data
						}
					}
					} finally {
						in.close();
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns the cached Speaker when present; otherwise parses the file and caches it, returning
	 * null when the file is missing or parsing throws.
	 */
	private Speaker loadSpeaker(String libraryID){
		if (speakerMap == null) {
			return null;
		} else {
			if(speakerMap.containsKey(libraryID)){
				return speakerMap.get(libraryID);
			}
			String filePath = absoluteLibraryPath + File.separator + libraryID + "." + LIBRARY_FILES_EXTENSION;
			File libraryFile = new File(filePath);
			// A missing file is not recorded, so a file added to the folder later is found on a
			// following call.
			if (libraryFile.exists()) {
				Speaker speaker = null;
				try {
					speaker = Importer.load(libraryFile.getPath());
					// The speaker is cached only when Importer.load returns without throwing; a
					// null result would be stored and returned by later calls without re-reading
					// the file.
					speakerMap.put(libraryID, speaker);
				} catch (Exception e) {
					e.printStackTrace();
					// Failed parses are not cached, so each later query for that ID tries to load
					// the file again.
					return null;
				}
			}
			return speakerMap.get(libraryID);
		}
	}
	
	/**
	 * Returns the text after the last dot, so "spk.v2.bin" gives "bin".
	 */
	private String getFileExtension(File file) {
		String ext;
		
		if(file == null) {
			ext = "";
		} else {
			String name = file.getName();
			int i = name.lastIndexOf('.');
			// Requiring the dot past position zero makes names without a dot and names such as
			// ".bin" give an empty extension.
			ext = (i > 0) ? name.substring(i + 1) : "";
		}
		
		return ext;
	}
}
