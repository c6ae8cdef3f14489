package com.evberen.d3.core.persistence.formats.xml;

import com.google.inject.Inject;
import com.evberen.common.core.concurency.TaskContext;
import com.evberen.common.javafx.components.fxviewer.CameraPreset;
import com.evberen.d3.core.concurrency.BackgroundService;
import com.evberen.d3.core.persistence.compatibility.xml.ProjectXmlUpgrader;
import com.evberen.d3.core.persistence.formats.xml.parsers.XmlCameraParser;
import com.evberen.d3.core.persistence.formats.xml.parsers.XmlCoverageParser;
import com.evberen.d3.core.persistence.formats.xml.parsers.XmlMicrophonesParser;
import com.evberen.d3.core.persistence.formats.xml.parsers.XmlSoundSystemParser;
import com.evberen.d3.core.persistence.formats.xml.parsers.XmlVenueShellParser;
import com.evberen.d3.model.persistence.base.PersistenceException;
import com.evberen.d3.model.persistence.base.PersistenceParams;
import com.evberen.d3.model.persistence.base.PersistenceService;
import com.evberen.d3.model.persistence.dto.D3ProjectType;
import com.evberen.d3.model.persistence.dto.HeaderType;
import com.evberen.d3.model.persistence.dto.ObjectFactory;
import com.evberen.d3.model.persistence.dto.SoundSystemType;
import com.evberen.d3.model.persistence.dto.VenueType;
import com.evberen.d3.model.project.Project;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes projects as XML through JAXB, upgrading older file versions first and tracking
 * progress on the task context.
 */
public class XmlPersistenceService implements PersistenceService, BackgroundService {

	private static final Logger LOGGER = LoggerFactory.getLogger(XmlPersistenceService.class);

	/**
	 * Written into every saved header, so even a project loaded from v1 or v1.1 is saved back as
	 * this version.
	 */
	public static final String CURRENT_FORMAT_VERSION = "1.2";	

	//////////////////////////////////////////////////////////////////////////////
	private TaskContext taskContext;

	//////////////////////////////////////////////////////////////////////////////
	@Inject
	private ProjectXmlUpgrader projectXmlUpgrader;

	//////////////////////////////////////////////////////////////////////////////

	@Inject
	private XmlVenueShellParser venueShellParser;

	@Inject
	private XmlSoundSystemParser soundSystemParser;

	@Inject
	private XmlCoverageParser coverageParser;

	@Inject
	private XmlMicrophonesParser microphonesParser;

	@Inject
	private XmlCameraParser cameraParser;

	//////////////////////////////////////////////////////////////////////////////
	private JAXBContext jaxbContext;
	/**
	 * One unmarshaller and marshaller are shared by all calls; JAXB instances of these are not
	 * thread-safe, so concurrent load or save on one service is not supported.
	 */
	private Unmarshaller unmarshaller;
	private Marshaller marshaller;

	//////////////////////////////////////////////////////////////////////////////
	public XmlPersistenceService() {
		try {
			jaxbContext = JAXBContext.newInstance(D3ProjectType.class);
			unmarshaller = jaxbContext.createUnmarshaller();
			marshaller = jaxbContext.createMarshaller();
			// Pretty-printed UTF-8 output; load reads streams back as UTF-8 to match.
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
		} catch (JAXBException e) {
			LOGGER.error("Failed to initialize JAXB context", e);
			throw new RuntimeException("JAXB initialization failed", e);
		}
	}

	//////////////////////////////////////////////////////////////////////////////
	public TaskContext getTaskContext() {
		return taskContext;
	}

	@Override
	public void setTaskContext(TaskContext context) {
		// Must be called before load or save, since both dereference taskContext and the parsers
		// get theirs only here.
		this.taskContext = context;
		venueShellParser.setContext(context);
		soundSystemParser.setContext(context);
		coverageParser.setContext(context);
		microphonesParser.setContext(context);
		cameraParser.setContext(context);
	}

	//////////////////////////////////////////////////////////////////////////////
	/**
	 * Loads project data from an XML string and returns the deconstructed configuration.
	 * Applies backward compatibility conversion for older XML formats before parsing.
	 * @param target The project to load data into
	 * @param source The XML file string
	 * @param params Persistence parameters for controlling what data is loaded
	 * @return Deconstructed configuration data (may be null)
	 * @throws PersistenceException if loading fails
	 */
	public Map<String, Object> load(Project target, String source, PersistenceParams params) throws PersistenceException {
		try {
			// The two 0.05 steps on load leave the remaining share of progress to the individual
			// section loaders.
			taskContext.incrementProgress(0.05);
			taskContext.publishMessage("Parsing XML...");

			// Apply backward compatibility to the XML content before parsing
			String compatibleXml = applyBackwardCompatibility(source);

			// Parse the XML into JAXB object
			// The unmarshaller may return D3ProjectType or JAXBElement<D3ProjectType>
			Object unmarshalledObject = unmarshaller.unmarshal(new StringReader(compatibleXml));

			taskContext.incrementProgress(0.05);

			// Load from JAXB object
			return loadFromUnmarshalledObject(target, unmarshalledObject, params);

		} catch (JAXBException e) {
			// A JAXBException is caught before the general handler so parse failures keep their
			// own message; both map to the same error key.
			throw PersistenceException.wrap("Failed to parse XML", e, "corrupted.data");
		} catch (Exception e) {
			throw PersistenceException.wrap("Failed to load project", e, "corrupted.data");
		}
	}

	/**
	 * Loads project data from an {@link InputStream} and returns the deconstructed configuration.
	 * The stream is read fully as UTF-8 text before backward compatibility conversion and parsing.
	 * @param target The project to load data into
	 * @param source The input stream containing the XML file
	 * @param params Persistence parameters for controlling what data is loaded
	 * @return Deconstructed configuration data (may be null)
	 * @throws PersistenceException if loading fails
	 */
	@Override
	public Map<String, Object> load(Project target, InputStream source, PersistenceParams params) throws PersistenceException {
		try {
			taskContext.incrementProgress(0.05);
			taskContext.publishMessage("Parsing XML...");

			// The whole stream is buffered as text because the upgrader works on a complete
			// string, not a stream.
			String sourceString = new String(source.readAllBytes(), StandardCharsets.UTF_8);
			
			// Apply backward compatibility to the XML content before parsing
			String compatibleXml = applyBackwardCompatibility(sourceString);

			// Parse the XML into JAXB object
			Object unmarshalledObject = unmarshaller.unmarshal(new StringReader(compatibleXml));

			taskContext.incrementProgress(0.05);

			return loadFromUnmarshalledObject(target, unmarshalledObject, params);
			
		} catch (EOFException | ZipException e) {
			throw PersistenceException.truncatedProjectData(e);
		} catch (IOException e) {
			throw PersistenceException.wrap("Cannot read project data from stream", e, "corrupted.data");
		} catch (JAXBException e) {
			throw PersistenceException.wrap("Failed to parse XML", e, "corrupted.data");
		} catch (Exception e) {
			throw PersistenceException.wrap("Failed to load project", e, "corrupted.data");
		}
	}

	/** Loads from an already-unmarshalled JAXB object */
	private Map<String, Object> loadFromUnmarshalledObject(Project target, Object unmarshalledObject, PersistenceParams params)
			throws Exception {
		// Extract the D3ProjectType - the unmarshaller may return either D3ProjectType or JAXBElement<D3ProjectType>
		D3ProjectType projectDto;
		// Depending on the root's mapping, JAXB gives either the bare type or a wrapping element,
		// so both forms are accepted.
		if (unmarshalledObject instanceof JAXBElement) {
			@SuppressWarnings("unchecked")
			JAXBElement<D3ProjectType> jaxbElement = (JAXBElement<D3ProjectType>) unmarshalledObject;
			projectDto = jaxbElement.getValue();
		} else {
			projectDto = (D3ProjectType) unmarshalledObject;
		}

		/////////////////////////////////////////////////////////////////////////////////////
		// header
		HeaderType headerDto = projectDto.getHeader();
		if (headerDto != null && headerDto.getCurrentUIContext() != null) {
			target.setCurrentUIContext(headerDto.getCurrentUIContext());
		}

		////////////////////////////////////////////////////////////////////////////////////
		// record the project's file format version
		String fileVersion = headerDto != null ? headerDto.getFileVersion() : null;
		// Recorded on both the project and params so later steps can tell which format the file
		// came from; null when the header is missing.
		target.setLoadedFileVersion(fileVersion);
		params.setFileVersion(fileVersion);

		// venue
		VenueType venueDto = projectDto.getVenue();

		////////////////////////////////////////////////////////////////////////////////////
		Map<String, Object> extraData = null;

		////////////////////////////////////////////////////////////////////////////////////
		// Process venue shell
		if (params.isProcessVenueData()) {
			
			taskContext.publishMessage("Loading venue...");

			// Air settings are taken only when a venue element exists, but the shell parser is
			// still called with a null venue.
			if (venueDto != null) {
				target.getVenue().setAirTemperature(venueDto.getAirTemperature());
				target.getVenue().setAirHumidity(venueDto.getAirHumidity());
			}
			
			venueShellParser.load(target, venueDto);

			taskContext.incrementProgress(0.01);
		}

		////////////////////////////////////////////////////////////////////////////////////
		// Process camera presets only if venue data is required
		if (params.isProcessVenueData() && venueDto != null && venueDto.getCameraPresets() != null) {
			taskContext.publishMessage("Loading camera presets...");

			List<CameraPreset> cameraPresets = new ArrayList<>();
			cameraParser.load(cameraPresets, venueDto.getCameraPresets());
			// The map is created even when no presets are parsed, so a null return means venue
			// data was skipped or had no camera presets.
			if (extraData == null) {
				extraData = new HashMap<>();
			}
			if (!cameraPresets.isEmpty()) {
				extraData.put("camera-presets", cameraPresets);
			}

			taskContext.incrementProgress(0.01);
		}

		////////////////////////////////////////////////////////////////////////////////////
		// Process microphones only if venue data is required (need IDs map)
		if (params.isProcessVenueData() && venueDto != null && venueDto.getMicrophones() != null) {	
			taskContext.publishMessage("Loading microphones...");
			
			// Depends on the shell parser having run first in this same call, as it builds the id
			// map that links microphones to venue entities.
			microphonesParser.setEntitiesIdsMap(venueShellParser.getEntitiesIdsMap());
			microphonesParser.load(target.getMicrophones(), venueDto.getMicrophones());
			
			taskContext.incrementProgress(0.01);
		}
		
		////////////////////////////////////////////////////////////////////////////////////
		// Process coverage only if venue data is required (need IDs map)
		if (params.isProcessVenueData() && venueDto != null) {	
			taskContext.publishMessage("Loading coverage...");
			
			coverageParser.setEntitiesIdsMap(venueShellParser.getEntitiesIdsMap());

			// Coverage loading runs synchronously on the JavaFX thread; a PersistenceException
			// there is only logged, so the rest of the project still loads without its coverage.
			getTaskContext().callSyncOnFxThread(() -> {
				try {
					coverageParser.load(target.getCoverage(), venueDto.getCoverage()); 
				} catch (PersistenceException e) {
					LOGGER.error("Failed to load coverage data", e);
				}
			});
			
			taskContext.incrementProgress(0.02);
		}
		
		////////////////////////////////////////////////////////////////////////////////////
		// Process loudspeakers only if speaker data is required and venueDto is available
		if (params.isProcessLoudspeakerData() && venueDto != null && venueDto.getSoundSystem() != null) {
			taskContext.publishMessage("Loading loudspeakers...");
		
			// Names of speakers that could not be loaded travel back through params instead of
			// failing the load.
			String invalidSpeakerNames = soundSystemParser.load(target.getSoundSystem(), venueDto.getSoundSystem(), params);
			params.setInvalidSpeakerNames(invalidSpeakerNames);
		}
		
		// Null unless venue data was processed and camera presets were present; callers must
		// handle null.
		return extraData;
	}


	//////////////////////////////////////////////////////////////////////////////
	/////////             saving
	//////////////////////////////////////////////////////////////////////////////
	/**
	 * Saves project data to an XML string.
	 * The deconstructed data structure from load is passed back for persistence of non-model objects.
	 * @param project The project to save
	 * @param extraDataMap Construction data from load (contains camera presets)
	 * @return XML string representation
	 * @throws PersistenceException if saving fails
	 */
	@Override
	public String save(Project project, Map<String, Object> extraDataMap, PersistenceParams params) throws PersistenceException {		
		try {
			taskContext.publishMessage("Saving project...");

			// Create root project element
			D3ProjectType projectDto = new D3ProjectType();
			
			// Header
			HeaderType header = new HeaderType();
			// The version is always written as the current one, whatever version was loaded.
			header.setFileVersion(CURRENT_FORMAT_VERSION);
			if (project.getCurrentUIContext() != null) {
				header.setCurrentUIContext(project.getCurrentUIContext());
			}
			projectDto.setHeader(header);
			
			taskContext.incrementProgress(0.10);

			// Save venue shell
			VenueType venueDto = venueShellParser.save(project);
			
			// Save progress steps add up to 0.97 of the whole.
			taskContext.incrementProgress(0.35);


			// Update camera presets from extraDataMap
			if (extraDataMap != null && extraDataMap.containsKey("camera-presets")) {
				@SuppressWarnings("unchecked")
				List<CameraPreset> cameraPresets = (List<CameraPreset>) extraDataMap.get("camera-presets");
				venueDto.setCameraPresets(cameraParser.save(cameraPresets));
			}

			taskContext.incrementProgress(0.03);

			// Update microphones
			microphonesParser.setVenueRoot(project.getVenueShell().getRoot());
			venueDto.setMicrophones(microphonesParser.save(project.getMicrophones()));
			
			taskContext.incrementProgress(0.03);
			
			// Update coverage
			venueDto.setCoverage(coverageParser.save(project.getCoverage()));
			
			taskContext.incrementProgress(0.03);

			// Save loudspeakers
			SoundSystemType soundSystemDto = soundSystemParser.save(project.getSoundSystem());
			
			taskContext.incrementProgress(0.40);


			// Update sound system in the main DTO
			venueDto.setSoundSystem(soundSystemDto);

			// Set venue in project
			projectDto.setVenue(venueDto);

			// Create JAXBElement wrapper
			ObjectFactory factory = new ObjectFactory();
			// Wrapping in the factory element supplies the root element name the marshaller needs
			// for this type.
			JAXBElement<D3ProjectType> rootElement = factory.createD3Project(projectDto);

			// Marshal to XML string
			StringWriter writer = new StringWriter();
			marshaller.marshal(rootElement, writer);

			taskContext.incrementProgress(0.03);
			
			return writer.toString();

		} catch (JAXBException e) {
			throw PersistenceException.wrap("Failed to generate XML", e, "corrupted.data");
		} catch (Exception e) {
			throw PersistenceException.wrap("Failed to save project", e, "corrupted.data");
		}
	}
	//////////////////////////////////////////////////////////////////////////////

	/**
	 * Applies backward compatibility conversion to old XML versions before parsing.
	 * The version conversions live in {@link ProjectXmlUpgrader}; this method only delegates to it.
	 *
	 * @param sourceXml The raw XML string as loaded from file
	 * @return XML string with backward compatibility fixes applied
	 */
	private String applyBackwardCompatibility(String sourceXml) {
		return projectXmlUpgrader.upgrade(sourceXml);
	}


}
