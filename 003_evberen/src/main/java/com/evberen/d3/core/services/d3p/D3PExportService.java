/*
 * Builds a password-protected .d3p archive from speaker setups by writing XML preset and info
 * files into a temporary directory and zipping them. writeD3PFile dispatches each setup to the
 * Torus or Sub Array writer; each writer first maps boxes to filter sets, then writes one XML
 * channel file per filter set into a per-array subfolder, then writes an .info file describing the
 * box routing and deployment. Every writer returns the subfolder followed by the .info file, and
 * the collected list is zipped only if it is not empty. The injected fields are set after
 * construction, so no method that uses them may be called before injection.
 */
package com.evberen.d3.core.services.d3p;

import com.evberen.common.model.filters.base.Filter;
import com.evberen.common.model.filters.base.FilterParameter;
import com.evberen.common.model.filters.base.FilterSet;
import com.evberen.common.model.filters.matlab.base.MatlabFilterParameter;
import com.evberen.common.model.filters.matlab.base.MatlabFilterType;
import com.evberen.common.speaker.library.SystemId;
import com.evberen.d3.core.config.D3AppConfig;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.SubArraySetupService;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.base.SpeakerType;
import com.evberen.d3.model.project.soundsystem.devices.Source;
import com.evberen.d3.model.project.soundsystem.devices.SubGroup;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractSpeaker;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.model.project.utils.wrappers.SpeakerWrapper;
import com.evberen.d3.model.services.filter.D3FilterService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.collections.FXCollections;

import javax.inject.Inject;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Serializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class D3PExportService {

	/**
	 * Library ids compared with setup.getLibraryId() to tell the two Torus sizes apart; getVunetID
	 * maps them to the controller ids used in channel file names.
	 */
	public final static String TORUS_8_ID = "Torus T8";
	public final static String TORUS_12_ID = "Torus T12";
	
	//D3p archive password
	private static final String D3P_PASS = "D3P_PASSWORD_PLACEHOLDER";

    private static final Logger LOGGER = LoggerFactory.getLogger(D3PExportService.class);
	
    /**
     * Supplies the column groups (SubGroup) that getSubArrayD3PFilterSets walks to number the
     * boxes.
     */
    @Inject
    private SubArraySetupService subArrayService;
    /**
     * Clones each source's filter set with the sub array settings applied, so the exported presets
     * differ from the live ones without changing them.
     */
    @Inject
    private D3FilterService filterService;
    /**
     * Only the production flag is read, in isExportable.
     */
    @Inject
    private D3AppConfig d3Config;
    
	public D3PExportService() {
		
	}
	
	/**
	 * Rejects plain loudspeaker setups and any library id in the WP family; every other setup
	 * counts as a candidate, even one that isExportable later turns down.
	 */
	public boolean isExportCandidate(SpeakerSetup setup) {
		if (setup.getType() == SpeakerType.LOUDSPEAKER)
			return false;
		else if (SystemId.SystemFamilyId.WP.getLibraryIds()
				.contains(setup.getLibraryId()))
			return false;
		return true;
	}
	
	/**
	 * Sub arrays count only when the config is not production; in production, and for every other
	 * type, only the two Torus library ids pass. writeD3PFile does not call this and dispatches on
	 * isTorus and isSubArray alone.
	 */
	public boolean isExportable(SpeakerSetup setup) {
		if (isSubArray(setup) && !d3Config.isProduction())
			return true;
		else 
			return isTorus(setup);
	}
	
	public boolean isTorus(SpeakerSetup setup) {
		return isTorus8(setup) ||
			isTorus12(setup);
	}
	
	public boolean isTorus8(SpeakerSetup setup) {
		return setup.getLibraryId().equals(TORUS_8_ID);
	}
	
	public boolean isTorus12(SpeakerSetup setup) {
		return setup.getLibraryId().equals(TORUS_12_ID);
	}
	
	public boolean isSubArray(SpeakerSetup setup) {
		return setup.getType() == SpeakerType.SUB_ARRAY;
	}
	
	/**
	 * @return The VUNET controller ID ("T12" or "T8"), or null for non-Torus setups.
	 */
	public String getVunetID(SpeakerSetup setup) {
		// Non-Torus setups get null here, which would appear as "controller=null" in a file name,
		// so only Torus setups reach the filename code that calls this.
		if (setup.getLibraryId().equals(TORUS_12_ID))
			return "T12";
		if (setup.getLibraryId().equals(TORUS_8_ID))
			return "T8";
		return null;
	}
	
    /**
     * Setups that are neither Torus nor Sub Array are logged and skipped rather than failing the
     * whole export.
     */
    public void writeD3PFile(List<SpeakerSetup> setupList, String exportPath) throws IOException {
		
        List<File> filesToPack = new ArrayList<File>();
		try {
	        // A fresh directory per export keeps file names from different calls apart; both the
	        // directory and each file written into it are marked for deletion on JVM exit.
	        Path tempPath = Files.createTempDirectory("d3_");
	        File tempDir = tempPath.toFile();
	        tempDir.deleteOnExit();
	
	        for (SpeakerSetup setup : setupList) {
	        	List<File> exportedFiles;
	        	if (isTorus(setup)) {
	        		exportedFiles = writeTorusD3PChannelFiles(setup, tempDir);
	        	}
	        	else if (isSubArray(setup)) {
	        		exportedFiles = writeSubArrayD3PChannelFiles(setup, tempDir);
	        	} else {
	        		LOGGER.error("{} is not a VU-NET exportable system. Skipped from d3p write!", setup.getName());
	        		exportedFiles = null;
	        	}
	        	// A null list comes from a writer that rejected the setup type; it adds nothing to
	        	// the archive.
	        	if (exportedFiles != null) {
	        		filesToPack.addAll(exportedFiles);
	        	}
	        }
	
	    	//Pack into the .d3p file if data has been actually exported
	        if (!filesToPack.isEmpty()) {
	        	// exportPath is only touched when at least one setup produced files, so an export
	        	// with nothing to pack leaves any existing file in place.
	        	File d3pFile = new File(exportPath);
	        	zipD3PFile(d3pFile, filesToPack);
	        }
		} catch (IOException e) {
			// Every IOException from the writers or the zip step is logged here with the target
			// path and then rethrown to the caller.
			LOGGER.error("Error writing *.d3p file " + exportPath, e);
			throw e;
		}
	}
	
	private File writeD3PInfoFile(String name, Map<String, String> paramMap, File exportDir) throws IOException {
		
    	// Each section is added only when its key is in paramMap, so the output contains only the
    	// keys the caller supplied; neither writer in this class supplies num_box or numBoxClones,
    	// so array_def and controller_def never appear for them.
    	Element rootElement = new Element("d2p");
    	
    	String version = paramMap.get("version");
    	if (version != null) {
    		Element verElement = new Element("version");
    		verElement.appendChild(version);
    		rootElement.appendChild(verElement);
    	}
    	String inputEqVersion = paramMap.get("InputEQVersion");
    	if (inputEqVersion != null) {
    		Element verElement = new Element("InputEQVersion");
    		verElement.appendChild(inputEqVersion);
    		rootElement.appendChild(verElement);
    	}
    	
    	String numBox = paramMap.get("num_box");
    	if (numBox != null) {
	    	Element arrayDefElement = new Element("array_def");
	    	rootElement.appendChild(arrayDefElement);
	    	Element numBoxElement = new Element("num_box");
	    	numBoxElement.appendChild(numBox);
	    	arrayDefElement.appendChild(numBoxElement);
    	}
    	
    	String numBoxClones = paramMap.get("numBoxClones");
    	if (numBoxClones != null) {
	    	Element contrDefElement = new Element("controller_def");
	    	rootElement.appendChild(contrDefElement);
	    	Element clonesElement = new Element("numBoxClones");
	    	clonesElement.appendChild(numBoxClones);
	    	contrDefElement.appendChild(clonesElement);
    	}
    	
    	// routing_def and deployment are built first and appended only if they got at least one
    	// child, so an empty wrapper element is never written.
    	Element routingDefElement = new Element("routing_def");
    	String routingBoxMap = paramMap.get("routing_def/box_map");
    	if (routingBoxMap != null) {
    		Element mapElement = new Element("box_map");
    		mapElement.appendChild(routingBoxMap);
    		routingDefElement.appendChild(mapElement);
    	}
    	if (routingDefElement.getChildCount() > 0)
    		rootElement.appendChild(routingDefElement);
    	
    	Element deploymentElement = new Element("deployment");
    	String deplType = paramMap.get("deployment/type");
    	if (deplType != null) {
	    	Element typeElement = new Element("type");
	    	typeElement.appendChild(deplType);
	    	deploymentElement.appendChild(typeElement);
    	}
    	String deplOrientation = paramMap.get("deployment/orientation");
    	if (deplOrientation != null) {
	    	Element orientElement = new Element("orientation");
	    	orientElement.appendChild(deplOrientation);
	    	deploymentElement.appendChild(orientElement);
    	}
    	if (deploymentElement.getChildCount() > 0)
    		rootElement.appendChild(deploymentElement);
    	
		// The info file lands directly in exportDir, beside the per-array subfolder, named after
		// the array.
		String filename = name+".info";
		return writeXmlTempFile(rootElement, exportDir, filename);
	}
	
	
	/**
	 * Filters of type MEASURED are left out, so the item count can be lower than the filter count
	 * of the set.
	 */
	private Element processFilterSet(FilterSet filterSet) {
		Element result = new Element("Filters");
		for (Filter filter : filterSet.getFilters()) {
			//D3Map: Skip measured filters
			if (filter.getType() == MatlabFilterType.MEASURED)
				continue;
			Element item = new Element("item");
			processFilter(filter, item);
			result.appendChild(item);
		}
		return result;
	}
	
	private void processFilter(Filter filter, Element root) {
		Element type = new Element("type");
		// Each item holds the filter's type name followed by one param item per parameter, in the
		// order getParameters returns them.
		type.appendChild(filter.getType().getTypeName());
		root.appendChild(type);
		Element param = new Element("param");
		root.appendChild(param);
		for (FilterParameter filterParam : filter.getParameters()) {
			Element item = new Element("item");
			processFilterParameter(filter, filterParam, item);
			param.appendChild(item);
		}
	}
	
	private void processFilterParameter(
			Filter filter, FilterParameter filterParam, Element root) {
		Element name = new Element("name");
		name.appendChild(filterParam.getName());
		root.appendChild(name);
		Element value = new Element("value");
		// BYPASS maps true to "1", while POLARITY is written the other way round, true to "0" and
		// false to "1".
		if (filterParam == MatlabFilterParameter.BYPASS) {
			boolean curValue = (boolean)filter.getValue(filterParam);
			value.appendChild(curValue ? "1" : "0");
		} else if (filterParam == MatlabFilterParameter.POLARITY) {
			boolean curValue = (boolean)filter.getValue(filterParam);
			value.appendChild(curValue ? "0" : "1");
		} else {
			Object curValue = filter.getValue(filterParam);
			// Adding 0d turns a negative zero into positive zero before formatting, so {1.5, -0.0}
			// is written as "1.5 0.0".
			if (curValue instanceof double[]) { //Convert each element to a string and separate them with spaces
				double[] doubleArray = (double[])curValue;
				String valueStr = Arrays.stream(doubleArray)
			    	.mapToObj(v -> String.valueOf(v + 0d))
			    	.collect(Collectors.joining(" "));
				value.appendChild(valueStr);
			} else if (curValue instanceof int[]) { //Convert each element to a string and separate them with spaces
				int[] intArray = (int[])curValue;
				String valueStr = Arrays.stream(intArray)
			    	.mapToObj(String::valueOf)
			    	.collect(Collectors.joining(" "));
				value.appendChild(valueStr);
			} else if (curValue.getClass().isArray()) {
				Object[] objArray = (Object[])curValue;
				String valueStr = Arrays.stream(objArray)
					.map(obj -> obj.toString())
			    	.collect(Collectors.joining(" "));
				value.appendChild(valueStr);
			} else {
				value.appendChild(curValue.toString());
			}
 		}
		// The value element is appended even when one of the branches above threw, which never
		// happens, since any exception leaves this method before reaching here.
		root.appendChild(value);
	}
	
	
	/**
	 * @param setup The target setup
	 * @param exportDir The exporting temp directory
	 * @return A list of exported File objects.
	 * This list MUST have the *.info file as the last one! 
	 */
    private List<File> writeTorusD3PChannelFiles(SpeakerSetup setup, File exportDir) throws IOException {
    	
    	// Callers already dispatch on isTorus, so this branch only guards direct calls and returns
    	// null like the other writer.
    	if (!isTorus(setup)) {
    		LOGGER.error("Not a Torus speaker setup. Skipped from d3p write!");
    		return null;
    	}
    	
    	String arrayName = setup.getName();
		File presetSubDir = null;
		File infoFile = null;
		
		// A null mapping (bad box count or a channel without any filter set) becomes an
		// IOException, which writeD3PFile logs and rethrows.
		TorusFiltersets mappedFilterSets = getTorusSymmetricalD3PFilterSets(setup);
    	if (mappedFilterSets == null)
    		throw new IOException("Error mapping Torus presets for '" + setup.getName() + "'!");

    	try {
    		// sub-folder with d3map files
    		presetSubDir = new File(exportDir, arrayName);
    		// The subfolder is named after the array, so two setups with the same name in one
    		// export write into the same folder.
    		presetSubDir.mkdir();
    		presetSubDir.deleteOnExit();

    		//WRITE PRESET FILES
    		int channelNo = 1;
    		// Channel numbers follow preset order: the first filter set is channel 1, so an array
    		// named A on T12 gives "Array=A-controller=T12-box=001-ch=001". Box is always "001"
    		// here.
    		for (FilterSet filterSet : mappedFilterSets.filterSets) {
				StringBuilder filename = new StringBuilder("Array="+arrayName+"-");
				filename.append("controller="+getVunetID(setup)+"-");
				filename.append("box="+"001"+"-");
				filename.append("ch="+String.format(Locale.ROOT, "%03d", channelNo));
				Element rootElement = processFilterSet(filterSet);
				writeXmlTempFile(rootElement, presetSubDir, filename.toString());
				
				channelNo++;
    		}

    		//WRITE INFO FILE
    		HashMap<String, String> infoParamMap = new HashMap<String, String>();
    		infoParamMap.put("version", "2.0.2");
    		infoParamMap.put("InputEQVersion", "3");
    		// The box map tells which channel each box uses, matching the channel numbers in the
    		// file names above.
    		infoParamMap.put("routing_def/box_map", mappedFilterSets.boxToFiltersetMap);
    		infoParamMap.put("deployment/type", setup.getDeployment().getType().name());
    		infoParamMap.put("deployment/orientation", setup.getDeployment().getOrientation().name());
    		infoFile = writeD3PInfoFile(arrayName, infoParamMap, exportDir);

    	} catch (IOException e) {
    		LOGGER.error("Error writing Torus D3P channel files for " + setup.getName(), e);
    		// The original exception is wrapped, so callers see this writer's IOException with the
    		// cause inside.
    		throw new IOException(e);
    	}

    	//The *.info file as last
    	return FXCollections.observableArrayList(
    			presetSubDir,
    			infoFile);
	}
	
	//Maps the symmetrical neighbor speakers to shared presets
    private class TorusFiltersets {
    	/**
    	 * One preset number per box, space-separated, in the order of the setup's flat speaker
    	 * list; filterSets holds preset n at index n-1.
    	 */
    	public String boxToFiltersetMap; //"1 1 2"
		public List<FilterSet> filterSets;
    }
    
    /**
     * Takes the first non-null filter set among the speaker's sources; a speaker whose sources all
     * lack one yields null.
     */
    private FilterSet getBoxFilterSet(AbstractSpeaker speaker) {
    	return speaker.getSourceList()
			.stream()
			.map(Source::getFilterSet)
			.filter(filterSet -> filterSet != null) //Skip null filterset on unassigned single sources
			.findFirst()
			.orElse(null);
    }
    
    /**
     * Symmetric boxes share a preset, so the outermost pair shares the highest number and the
     * centre box or boxes use preset 1.
     */
    private TorusFiltersets getTorusSymmetricalD3PFilterSets(SpeakerSetup setup) {
		String boxMap;

		if (!isTorus(setup)) {
    		LOGGER.error("Not a Torus speaker setup!");
    		return null;
    	}
		
    	//Torus
    	SpeakerSetupWrapper setupWrapper = new SpeakerSetupWrapper(setup);
    	List<AbstractSpeaker> devices = setupWrapper.getSpeakerFlatList();
    	// Only 1 to 6 boxes have a box map below; any other count returns null.
    	if (devices.size() < 1 || devices.size() > 6) { //Not supported
    		LOGGER.error("Invalid number of Torus boxes: {}!", devices.size());
    		return null;
    	}
    	
    	//Preset ID of each box
    	switch (devices.size()) {
    	case 1:
    		boxMap = "1";
    		break;
    	case 2:
    		boxMap = "1 1";
    		break;
    	case 3:
    		boxMap = "2 1 2";
    		break;
    	case 4:
    		boxMap = "2 1 1 2";
    		break;
    	case 5:
    		boxMap = "3 2 1 2 3";
    		break;
    	case 6:
    		boxMap = "3 2 1 1 2 3";
    		break;
		default:
			boxMap = "";
    	}
    	
    	// For 3 boxes, "2 1 2" gives boxPresets {2, 1, 2} and noPresets 2, the count of distinct
    	// values.
    	int[] boxPresets = Stream.of(boxMap.trim().split(" "))
			.mapToInt(Integer::parseInt).toArray();
		int noPresets = Stream.of(boxMap.trim().split(" "))
			.map(i->Integer.parseInt(i))
			.collect(Collectors.toSet())
			.size();
		
		List<FilterSet> filterSetList = new ArrayList<>();
		
	    // Preset 1 takes box index 1's filter set; preset 2 takes box 0's and then compares box
	    // 2's by name.
	    for (int preset=1; preset <= noPresets; preset++) {
	    	FilterSet presetFilterSet = null;
	        for (int box=0; box < boxPresets.length; box++) {
	            if (boxPresets[box] == preset) {
	            	FilterSet boxFilterSet = getBoxFilterSet(devices.get(box));
	            	if (presetFilterSet == null) {
	            		presetFilterSet = boxFilterSet;
	            	} else if (boxFilterSet == null ||
	            				!presetFilterSet.getName().equals(boxFilterSet.getName())) {
	            		LOGGER.warn("Torus '{}': box {} shares channel {} but has preset '{}' instead of '{}'. "
	            				+ "Only '{}' is exported.",
	            				setup.getName(), box+1, preset, 
	            				boxFilterSet != null ? boxFilterSet.getName() : null,
	           					presetFilterSet.getName(), presetFilterSet.getName());
	            	}
	            }
	        }
	        // A preset for which no box had a filter set makes the whole mapping fail, since a
	        // channel file cannot be written without one.
	        if (presetFilterSet == null) {
	        	LOGGER.error("Torus '{}': no filter set for channel {}. "
	        			+ "Check the boxes' input configuration.", 
	        			setup.getName(), preset);
        		return null;
	        } else {
	        	filterSetList.add(presetFilterSet);
	        }
        }
		
		TorusFiltersets result = new TorusFiltersets();
		result.boxToFiltersetMap = boxMap;
		result.filterSets = filterSetList;
		return result;
    }
    
	/**
	 * @param setup The target setup
	 * @param exportDir The exporting temp directory
	 * @return A list of exported File objects.
	 * This list MUST have the *.info file as the last one! 
	 */
    private List<File> writeSubArrayD3PChannelFiles(SpeakerSetup setup, File exportDir) throws IOException {
    	
    	if (!isSubArray(setup)) {
    		LOGGER.error("Not a Sub Array setup. Skipped from d3p write!");
    		return null;
    	}
    	
    	String arrayName = setup.getName();
		File presetSubDir = null;
		File infoFile = null;
		
		// Unlike the Torus path, this mapping only returns null for a non-Sub-Array setup, which
		// callers have already ruled out.
		SubArrayFiltersets mappedFilterSets = getSubArrayD3PFilterSets(setup);
    	if (mappedFilterSets == null)
    		throw new IOException("Error mapping Sub Array presets!");

    	try {
    		// sub-folder with d3map files
    		presetSubDir = new File(exportDir, arrayName);
    		presetSubDir.mkdir();
    		presetSubDir.deleteOnExit();

    		//WRITE PRESET BOX FILES
    		for (Map.Entry<Integer, List<FilterSet>> entry : mappedFilterSets.boxToFilterSetsMap.entrySet()) {

    			// Box numbers run on across columns, and the LinkedHashMap keeps them in that
    			// order, so files are written box by box.
    			int boxNo = entry.getKey();
    			List<FilterSet> filtersetList = entry.getValue();
    			// Channel numbers restart at 1 for each box and count its filter sets, one per
    			// active source.
    			int channelNo = 1;

    			for (FilterSet filterset : filtersetList) {

    				StringBuilder filename = new StringBuilder("Array="+arrayName+"-");
    				// The controller part of the name is the raw library id here, not a VUNET id;
    				// box and channel are zero-padded to three digits, e.g. "box=003-ch=002".
    				filename.append("controller="+setup.getLibraryId()+"-");
    				filename.append(String.format(Locale.ROOT, "box=%03d-",boxNo));
    				filename.append(String.format(Locale.ROOT, "ch=%03d", channelNo++));

    				Element rootElement = processFilterSet(filterset);
    				writeXmlTempFile(rootElement, presetSubDir, filename.toString());
    			}
    		}
    		
    		//WRITE INFO FILE
    		HashMap<String, String> infoParamMap = new HashMap<String, String>();
    		infoParamMap.put("version", "2.0.2");
    		infoParamMap.put("InputEQVersion", "3");
    		// The box map here separates columns with " ; ", unlike the flat Torus map.
    		infoParamMap.put("routing_def/box_map", mappedFilterSets.boxMap);
    		infoParamMap.put("deployment/type", setup.getDeployment().getType().name());
    		infoParamMap.put("deployment/orientation", setup.getDeployment().getOrientation().name());
    		infoFile = writeD3PInfoFile(arrayName, infoParamMap, exportDir);

    	} catch (IOException e) {
    		LOGGER.error("Error writing Sub Array D3P channel files for " + setup.getName(), e);
    		throw new IOException(e);
    	}

    	//The *.info file as last
    	return FXCollections.observableArrayList(
    			presetSubDir,
    			infoFile);
	}
	
    /**
     * Holds the routing string written to the .info file and the filter sets per box number.
     */
    private class SubArrayFiltersets {
    	// e.g.: "1 2 ; 3 4" for a Sub Array with 2 columns of 2 subs each
    	public String boxMap; 
    	public Map<Integer, List<FilterSet>> boxToFilterSetsMap;
    }
    
    private SubArrayFiltersets getSubArrayD3PFilterSets(SpeakerSetup setup) {
    	if (!isSubArray(setup)) {
    		LOGGER.error("Not a Sub Array speaker setup!");
    		return null;
    	}
    	
    	// Keys are the running box numbers, so they match the numbers written into boxMap.
    	Map<Integer, List<FilterSet>> boxToFiltersetMap = new LinkedHashMap<>();
    	int subCounter = 1;
    	StringBuilder boxMap = new StringBuilder();
    	List<SubGroup> subGroups = subArrayService.getSubGroups(setup);
    	for (int c=0; c < subGroups.size(); c++) {
        	SubGroup subGroup = subGroups.get(c);
    		int colSubCount = subGroup.getSpeakers().size();
    		// Two columns of two subs give "1 2", then " ; ", then "3 4", which is the "1 2 ; 3 4"
    		// shown on the field above.
    		for (int i=0; i < colSubCount; i++) {
    			boxMap.append(subCounter);
    			if (i < colSubCount-1) {
    				boxMap.append(" ");
    			}
    			AbstractSpeaker speaker = subGroup.getSpeakers().get(i);
    			SpeakerWrapper speakerWrapper = new SpeakerWrapper(speaker);
    			
    			List<FilterSet> filterSetList = new ArrayList<>(2);
    			
    			// A speaker with no active sources still gets a number in boxMap but no map entry,
    			// so no channel files are written for that box.
    			for (Source source : speakerWrapper.getActiveSources()) {
					FilterSet filterSet = filterService
						.cloneFiltersetApplyingSubArraySettings(
							source.getFilterSet(), setup, speaker);
					filterSetList.add(filterSet);
					boxToFiltersetMap.put(subCounter, filterSetList);
				}
    			
    			subCounter++;
    		}
    		if (c < subGroups.size()-1)
    			boxMap.append(" ; ");
    	}
		
		SubArrayFiltersets result = new SubArrayFiltersets();
		result.boxMap = boxMap.toString();
		result.boxToFilterSetsMap = boxToFiltersetMap;
		return result;
    }
    
	/**
	 * The stream is closed by try-with-resources even when serializing fails; the file is marked
	 * for deletion on exit before it is written.
	 */
	private File writeXmlTempFile(Element element, File parentDir, String filename) throws IOException {
		Document doc = new Document(element);
		File file = new File(parentDir, filename.toString());
		file.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Output is UTF-8 with a three-space indent.
			Serializer serializer = new Serializer(out, "utf-8");
			int indent = 3;
			serializer.setIndent(indent);
			serializer.write(doc);
		} catch (IOException e) {
			LOGGER.warn("Error writing XML file " + filename, e);
			throw e;
		}
		return file;
	}
	
	private void zipD3PFile(File file, List<File> dirsAndFiles) throws IOException {

        // An existing archive is deleted first, so the zip is built from scratch and does not keep
        // entries from a previous export.
        if (file.exists()) {
        	file.delete();
        }
		try {
			// The archive is opened with D3P_PASS; folders are added with their contents and plain
			// files on their own.
			ZipFile zipFile = new ZipFile(file, D3P_PASS.toCharArray());
	        //add files and folders
	        for (File f : dirsAndFiles) {
	        	if (f.isDirectory())
	        		zipFile.addFolder(f);
	        	else
	        		zipFile.addFile(f);
	        }
		} catch (ZipException e) {
			LOGGER.warn("Zip failed: " + file.getAbsolutePath(), e);
			// ZipException is turned into an IOException so writeD3PFile's single catch handles
			// zip failures as well.
			throw new IOException("Zip failed: " + file.getAbsolutePath(), e);
		}
	}
}
