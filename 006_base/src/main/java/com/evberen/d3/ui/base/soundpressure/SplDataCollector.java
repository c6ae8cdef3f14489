package com.evberen.d3.ui.base.soundpressure;

import com.google.common.primitives.Doubles;
import com.evberen.common.javafx.utils.Fx3DUtils;
import com.evberen.common.model.spl.FreqVector;
import com.evberen.common.speaker.library.ISpeakerLibrary;
import com.evberen.common.speaker.library.matlab.BalloonData;
import com.evberen.common.speaker.library.xsd.speaker.BoxType;
import com.evberen.common.speaker.library.xsd.speaker.LinksType;
import com.evberen.common.utils.taskprogress.ProgressDelegate;
import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.core.optcore.JOptCoreService;
import com.evberen.d3.core.services.InputEqService;
import com.evberen.d3.core.services.model.CoverageService;
import com.evberen.d3.core.soundpressure.CacheHint;
import com.evberen.d3.core.soundpressure.SPLService;
import com.evberen.d3.core.soundpressure.datastores.SpeakerData;
import com.evberen.d3.core.soundpressure.datastores.SplData;
import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.model.project.coverage.Coverage;
import com.evberen.d3.model.project.soundsystem.SoundSystem;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.base.PhysicalEntity;
import com.evberen.d3.model.project.soundsystem.devices.Source;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractSpeaker;
import com.evberen.d3.model.project.soundsystem.input.InputSettings;
import com.evberen.d3.model.project.utils.wrappers.FaceWrapper;
import com.evberen.d3.model.project.utils.wrappers.GroupWrapper;
import com.evberen.d3.model.project.utils.wrappers.SourceWrapper;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.model.project.utils.wrappers.SpeakerWrapper;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.model.project.venue.shell.Group;
import com.evberen.d3.model.project.venue.shell.SPLFace;
import com.evberen.d3.model.services.ProjectModelService;
import com.evberen.d3.model.speakerlibrary.DeviceLibraryService;
import com.evberen.d3.ui.base.services.utils.ModelFactoryUIService;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javafx.geometry.Point3D;
import javafx.scene.shape.TriangleMesh;
import javafx.scene.transform.Transform;

import javax.inject.Inject;

import org.apache.commons.math3.linear.RealMatrix;
import org.ojalgo.matrix.store.MatrixStore;
import org.ojalgo.scalar.ComplexNumber;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SplDataCollector is a service used to collect SPL Data from UI State
 * that can be send to the SPL Calculation Core.
 * 
 * This should be the only point in the SPL Pipeline where the Model is visible to the
 * Core. The data that will be collected here must be independent from UI Display Details
 * but also must represent all neccesarry Data for a SPL Calc Call to the Core.
 * 
 * Supports two modes:
 * - Full collection: collects all SPL data from UI state
 * - Selective collection: only re-collects data for specific parts based on CacheHint,
 *   reusing cached data for unchanged parts
 */
public final class SplDataCollector {
	
	private static final boolean DUMP_SPL_DATA = false;	
	private static int dumpCounter = 0;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(SplDataCollector.class);
	private static final Logger PROFILE_LOGGER = LoggerFactory.getLogger("ProfileLogger");
	
	@Inject 
	private CoverageService coverageService;
	@Inject
	private ProjectModelService projectModelService;
	@Inject
	private DeviceLibraryService libraryService;
	@Inject
	private ISpeakerLibrary speakerLibrary;
	@Inject 
	private ModelFactoryUIService uiModelFactory;
	@Inject
	private D3UserConfig userConfig;
	@Inject
	private JOptCoreService jOptCoreService;
	@Inject
	private SPLService splService;
	@Inject 
	private InputEqService inputEqService;
	
	
	private FreqVector freqVector;
	
	/** Cached SplData from the last cache-aware collection, used for CacheHint-based incremental updates */
	private static SplData lastSplData;
	
	/**
	 * Collects all UI State for the SPL Calc and bundles it into one SplData Object
	 * that can be send to the Core.
	 * 
	 * When a CacheHint with a non-FULL type is provided and cached data exists,
	 * performs selective collection that only re-collects the affected data portions.
	 * 
	 * @param progressDelegate the UI-feedback for the calculation process
	 * @param cacheHint the cache hint specifying which data portions changed
	 * @return SplData Object for the SPL Pipeline
	 */
	public SplData collectSplData(ProgressDelegate progressDelegate, CacheHint cacheHint) {
		progressDelegate.publishMessage("Collecting SPL Data...");
		
		SplData result;
		
		// lastSplData is static, so one cache is shared by every instance of this collector. Full
		// collection runs when the hint is full or nothing has been cached yet, and the result
		// becomes the new baseline.
		if (CacheHint.isFull(cacheHint) || lastSplData == null) {
			// Full collection: no cache hint or no cached data available
			result = collectSplData(progressDelegate);
			result.setCacheHint(cacheHint);
			lastSplData = result;
		} else {
			// Selective collection: only re-collect affected data portions
			result = collectSelectiveSplData(progressDelegate, cacheHint);
		}
		
		progressDelegate.publishMessage("Collecting SPL Data completed.");
		return result;
	}
	
	/**
	 * Selectively collects only the data portions affected by the given CacheHint.
	 * Reuses previously cached data for unchanged portions.
	 * 
	 * @param progressDelegate the UI-feedback for the calculation process
	 * @param cacheHint the cache hint specifying which data portions changed
	 * @return SplData Object with selectively updated data
	 */
	private SplData collectSelectiveSplData(ProgressDelegate progressDelegate, CacheHint cacheHint) {
		CacheHint.CacheType type = cacheHint.getCacheType();
		
		// SPATIAL changes only refresh source positions. If the receiver points
		// are no longer valid, escalate to a full collection.
		if (type == CacheHint.CacheType.SPATIAL && !splService.areReceiverPointsValid()) {
			LOGGER.info("[GPU-Cache] SPATIAL hint escalated to FULL — speaker position exceeds receiver point thresholds");
			SplData fullSplData = collectSplData(progressDelegate);
			// The hint is overwritten with FULL here, and the caller in
			// collectSplData(ProgressDelegate, CacheHint) keeps it.
			fullSplData.setCacheHint(new CacheHint(CacheHint.CacheType.FULL));
			lastSplData = fullSplData;
			return fullSplData;
		}
		
		SplData result = new SplData();
		long totalStartTime = System.currentTimeMillis();
		long startTime;
		
		PROFILE_LOGGER.debug("[SPL] Selective collection for hint: {}", cacheHint);
		
		// 1. Always reuse environment and geometry from last collection
		result.setEnvironment(lastSplData.getEnvironment());
		result.setSplFaces(lastSplData.getSplFaces());
		result.setVenueFacesMeshes(lastSplData.getVenueFacesMeshes());
		result.setSummationBlendPhaseVector(lastSplData.getSummationBlendPhaseVector());
		result.setSummationBlendMagVector(lastSplData.getSummationBlendMagVector());
		
		// 2. Collect speaker data based on cache hint
		//    All paths update the cached SpeakerData list in place and
		//    hand the same list to the result.
		startTime = System.currentTimeMillis();
		
		// The refresh methods mutate the SpeakerData objects inside lastSplData's list, so the
		// previous result and the new one share the same list and entries. Only setups already in
		// that list are refreshed; setups that became active since the last full collection are
		// not added, and removed ones stay.
		switch (type) {
			case SPATIAL:
				refreshSpeakerPositions(lastSplData.getSpeakersData());
				result.setSpeakersData(lastSplData.getSpeakersData());
				// Positions and orientations are rebuilt from all setups, including muted and
				// disabled ones, in sound-system order. They are not aligned with the filtered,
				// sorted speaker data list.
				result.setSpeakerSetupsPositions(collectSpeakerSetupsPositions());
				result.setSpeakerSetupsOrientations(collectSpeakerSetupsOrientations());
				PROFILE_LOGGER.debug("[SPL] Selective: refreshed spatial data in {} ms", 
						System.currentTimeMillis() - startTime);
				break;
			case SOURCE_EQ:
				// Only the TF matrix, source gains/delays and input gain/delay/inversion are
				// refreshed. Balloons, filter sets, pre/power amp gains and source positions stay
				// as cached.
				refreshSpeakerSourceEQ(lastSplData.getSpeakersData());
				result.setSpeakersData(lastSplData.getSpeakersData());
				result.setSpeakerSetupsPositions(lastSplData.getSpeakerSetupsPositions());
				result.setSpeakerSetupsOrientations(lastSplData.getSpeakerSetupsOrientations());
				PROFILE_LOGGER.debug("[SPL] Selective: refreshed source EQ data in {} ms", 
						System.currentTimeMillis() - startTime);
				break;
			case SYSTEM_EQ:
				refreshSpeakerSystemEQ(lastSplData.getSpeakersData());
				result.setSpeakersData(lastSplData.getSpeakersData());
				result.setSpeakerSetupsPositions(lastSplData.getSpeakerSetupsPositions());
				result.setSpeakerSetupsOrientations(lastSplData.getSpeakerSetupsOrientations());
				PROFILE_LOGGER.debug("[SPL] Selective: refreshed system EQ data in {} ms", 
						System.currentTimeMillis() - startTime);
				break;
			case FULL:
			default:
				// FULL should not reach here (handled by collectSplData)
				result.setSpeakersData(lastSplData.getSpeakersData());
				result.setSpeakerSetupsPositions(lastSplData.getSpeakerSetupsPositions());
				result.setSpeakerSetupsOrientations(lastSplData.getSpeakerSetupsOrientations());
				break;
		}
		
		// 3. Collect Freq Params (only if SPECTRUM changed, otherwise reuse)
		if (type == CacheHint.CacheType.SPECTRUM) {
			startTime = System.currentTimeMillis();
			// freqVector must be assigned before getFreqStartIndex and getFreqStopIndex, because
			// both read this field rather than a parameter.
			freqVector = libraryService.getFreqVector();
			result.setFreqVector(freqVector);
			result.setFrqStartIndex(getFreqStartIndex());
			result.setFrqStopIndex(getFreqStopIndex());
			result.setComplexStopFreq(userConfig.splSumRampEndFreq());
			result.setSummationBlendPhaseVector(getSummationBlendVector(result, 1, 0));
			result.setSummationBlendMagVector(getSummationBlendVector(result, 1, Math.pow(10, -0.15)));
			result.setSpectrumType(getSpectrumType());
			result.setInputGain(getInputGain());
			PROFILE_LOGGER.debug("[SPL] Selective: re-collected Freq Params in {} ms", 
					System.currentTimeMillis() - startTime);
		} else {
			// The field is reset from the cache so that later helpers reading freqVector match the
			// reused indices.
			freqVector = lastSplData.getFreqVector();
			result.setFreqVector(freqVector);
			result.setFrqStartIndex(lastSplData.getFrqStartIndex());
			result.setFrqStopIndex(lastSplData.getFrqStopIndex());
			result.setComplexStopFreq(lastSplData.getComplexStopFreq());
			result.setSpectrumType(lastSplData.getSpectrumType());
			result.setInputGain(lastSplData.getInputGain());
		}
		
		// 4. Collect Weighting Vector (only if WEIGHTING changed)
		if (type == CacheHint.CacheType.WEIGHTING) {
			startTime = System.currentTimeMillis();
			// getWeightingVec reads the freqVector field, which was set in step 3 just above.
			result.setWeightingVector(getWeightingVec());
			PROFILE_LOGGER.debug("[SPL] Selective: re-collected Weighting Vector in {} ms", 
					System.currentTimeMillis() - startTime);
		} else {
			result.setWeightingVector(lastSplData.getWeightingVec());
		}
		
		long totalEndTime = System.currentTimeMillis();
		PROFILE_LOGGER.debug("[SPL] Selective SplData collected in {} ms (hint: {})", 
				totalEndTime - totalStartTime, type);
		
		result.setCacheHint(cacheHint);
		// Cache this result for future selective updates
		lastSplData = result;
		
		return result;
	}
	
	/**
	 * Collects all UI State for the SPL Calc and bundles it into one SplData Object
	 * that can be send to the Core.
	 * 
	 * This is the full collection method that gathers ALL data from the UI state.
	 * 
	 * @param progressDelegate the UI-feedback for the calculation process
	 *  
	 * @return SplData Object for the SPL Pipeline
	 */
	public SplData collectSplData(ProgressDelegate progressDelegate) {
		// This overload never touches lastSplData. Only collectSplData(ProgressDelegate,
		// CacheHint) caches its result.
		SplData result = new SplData();
		long totalStartTime = System.currentTimeMillis();
		long startTime = System.currentTimeMillis();
		long endTime;
		
		// Environment Data (will be used in SPL Calculation)
		double[] environmentData = collectEnvironmentData();		
		result.setEnvironment(environmentData);		
		endTime = System.currentTimeMillis();
		PROFILE_LOGGER.debug("[SPL] Collected Venue Environment in {} ms", endTime - startTime);
		startTime = System.currentTimeMillis();
		
		
		// Total list of VenueFaces that have geom to render
		// the SPL values onto
		List<SPLFace> splFaces = collectSplFaces();
		result.setSplFaces(splFaces);
		endTime = System.currentTimeMillis();
		PROFILE_LOGGER.debug("[SPL] Collected SPL Faces in {} ms", endTime - startTime);
		startTime = System.currentTimeMillis();		
			
		
		// Visible venue faces used
		// for acoustic shadows
		if(userConfig.computeAcousticShadows()) {
			List<SplData.VenueFaceMesh> venueFaces = collectVenueFaces(true);
			result.setVenueFacesMeshes(venueFaces);
			endTime = System.currentTimeMillis();
			PROFILE_LOGGER.debug("[SPL] Collected Venue Meshes in {} ms", endTime - startTime);
			startTime = System.currentTimeMillis();					
		} 
		
		// Speaker Setup Information		
		List<SpeakerData> speakerDataMap = collectSpeakerSetupData();
		result.setSpeakersData(speakerDataMap);
		endTime = System.currentTimeMillis();
		PROFILE_LOGGER.debug("[SPL] Collected Speaker Data in {} ms", endTime - startTime);
		startTime = System.currentTimeMillis();
		
		double[][] setupsPositions = collectSpeakerSetupsPositions();
		result.setSpeakerSetupsPositions(setupsPositions);
		
		double[][] setupsOrientations = collectSpeakerSetupsOrientations();
		result.setSpeakerSetupsOrientations(setupsOrientations);		
		endTime = System.currentTimeMillis();
		PROFILE_LOGGER.debug("[SPL] Collected Speaker Positions and Orientations in {} ms", endTime - startTime);
		startTime = System.currentTimeMillis();
		
		// Collect Freq Params
		freqVector = libraryService.getFreqVector();
		result.setFreqVector(freqVector);
		int freqStartIndex = getFreqStartIndex();
		result.setFrqStartIndex(freqStartIndex);
		int freqStopIndex = getFreqStopIndex();
		result.setFrqStopIndex(freqStopIndex);
		double complexStopFreq = userConfig.splSumRampEndFreq();
		result.setComplexStopFreq(complexStopFreq);
		String spectrumType = getSpectrumType();			
		result.setSpectrumType(spectrumType); 
		double inputGain = getInputGain();
		result.setInputGain(inputGain);
		endTime = System.currentTimeMillis();
		PROFILE_LOGGER.debug("[SPL] Collected SPL Parameters in {} ms", endTime - startTime);
		startTime = System.currentTimeMillis();
		
		
		// Collect Weighting Vector		
		MatrixStore<ComplexNumber> weightingVec = getWeightingVec();
		result.setWeightingVector(weightingVec);
		endTime = System.currentTimeMillis();
		PROFILE_LOGGER.debug("[SPL] Collected Weighting Vector in {} ms", endTime - startTime);
		startTime = System.currentTimeMillis();
		
		// Collect Phase Vector
		double[] summationBlendPhaseVector = getSummationBlendVector(result, 1, 0);
		result.setSummationBlendPhaseVector(summationBlendPhaseVector);
		endTime = System.currentTimeMillis();
		PROFILE_LOGGER.debug("[SPL] Collected Summation Blend Phase Vector in {} ms", endTime - startTime);
		startTime = System.currentTimeMillis();
		
		// Collect Magnitude Vector		
		double[] summationBlendMagVector = getSummationBlendVector(result, 1, Math.pow(10, -0.15));
		result.setSummationBlendMagVector(summationBlendMagVector);
		endTime = System.currentTimeMillis();
		PROFILE_LOGGER.debug("[SPL] Collected Summation Blend Magnitude Vector in {} ms", endTime - startTime);
		
		long totalEndTime = System.currentTimeMillis();
		PROFILE_LOGGER.debug("[SPL] SplData collected in {} ms", totalEndTime - totalStartTime);
		
		return result;
	}
	
	private List<SpeakerData> collectSpeakerSetupData() {
		List<SpeakerData> result = new ArrayList<>();
		
		for(SpeakerSetup setup : getAllSpeakerSetups()) {
			// Muted and disabled setups produce no SpeakerData, matching buildActiveSetupLookup
			// used by the selective refreshes.
			if(setup.isMuted() || setup.isDisabled()) {
				continue;
			}
			// This single ordering drives positions, gains, delays, amp gains, balloon indexes and
			// filter sets. All per-source arrays share its index.
			List<OrderedSource> sourceList = getOrderedActiveSources(setup);
			
			// The balloon index array is sized from this count and filled in the loop at line 412.
			SpeakerData speakerData = new SpeakerData(setup.getId(), sourceList.size());
			speakerData.setLibraryId(setup.getLibraryId());
			
			List<Double> sourceGains = new ArrayList<>();
			List<Double> sourceDelays = new ArrayList<>();
			List<Double> preAmpGains = new ArrayList<>();
			List<Double> powerAmpGains = new ArrayList<>();
			
			LOGGER.trace("[SUBARRAY-GAIN-DEBUG] collectSpeakerSetupData() for setup {} (type={})", 
					setup.getId(), setup.getType());
			
			for(OrderedSource os : sourceList) {
				AbstractSpeaker speaker = os.speaker();
				Source source = os.source();
				
				speakerData.getSourcePositionList().add(source.getPositionMatrix());
				sourceGains.add(speaker.getGain());
				sourceDelays.add(speaker.getDelay());
				
				LOGGER.trace("[SUBARRAY-GAIN-DEBUG]   Collecting speaker {}: gain={}, delay={}", 
						speaker.getId(), speaker.getGain(), speaker.getDelay());
				
				String boxTypeId = speaker.getLibraryId();
				// The box type is looked up per speaker, so every source of a speaker gets that
				// speaker's pre/power amp gain.
				BoxType boxTypeDef = speakerLibrary.findBoxType(setup.getLibraryId(), boxTypeId);
				preAmpGains.add(boxTypeDef.getPreAmpGaindB().doubleValue());
				powerAmpGains.add(boxTypeDef.getPowerAmpGaindB().doubleValue());
			}
			
			// The system-wide input gain is added to the setup's own gain. For example, 3 and -2
			// give 1. The refresh methods repeat this same sum.
			double totalInputGain = getInputGain() +	setup.getInputGain();		
			
			speakerData.setInputGain(totalInputGain);	
			speakerData.setInputDelay(setup.getInputDelay());
			speakerData.setSourceGains(Doubles.toArray(sourceGains));
			speakerData.setSourceDelays(Doubles.toArray(sourceDelays));
			speakerData.setInputInverted(setup.isInputInverted());
			speakerData.setPreAmpGains(Doubles.toArray(preAmpGains));
			speakerData.setPowerAmpGains(Doubles.toArray(powerAmpGains));
			
			LOGGER.trace("[SUBARRAY-GAIN-DEBUG]   Final sourceGains array: {}", sourceGains);
			LOGGER.trace("[SUBARRAY-GAIN-DEBUG]   Final inputGain (setup level): {}", totalInputGain);		
			
			List<String> balloonDefinitions = new ArrayList<>();
			
			// Balloons are reused for sources from the same type
			for(int i = 0; i < sourceList.size(); i++) {
				Source source = sourceList.get(i).source();
				String definitionId = source.getDefinitionId();
				
				// Each definition id is loaded once per setup; later sources with the same id
				// reuse the first balloon.
				if(!balloonDefinitions.contains(definitionId)) {
					
					// handle new balloon
					BalloonData balloon = this.libraryService.getBalloonData(setup.getLibraryId(),
							definitionId, SplData.DEFAULT_BALLOON_FORMAT);
					
					balloonDefinitions.add(definitionId);
					speakerData.getBalloons().add(balloon); // add new unique Balloon
				}
				
				// add balloonIndex of according source
				// offset of +1 (0 --> no balloon)
				int balloonIndex = balloonDefinitions.indexOf(definitionId);
				// Indexes are 1-based, so that 0 can mean "no balloon". For example, definitions
				// A, B, A give indexes 1, 2, 1.
				speakerData.getBalloonIndexes()[i] = balloonIndex + 1;
				
				// add Filter Set
				speakerData.getFilterSets().add(source.getFilterSet());
				
			}
			
			// Create effective TF matrix for the setup
			speakerData.setTFMatrix(inputEqService.getEffectiveTfMatrix(setup, this.libraryService.getFreqVector()));
						
			if(userConfig.computeAcousticShadows()) {
				List<Point3D> cabinetsRefPositions = collectCabinetsRefPositions(setup);
				speakerData.getCabinetRefPositionList().addAll(cabinetsRefPositions);
			}				
			
			result.add(speakerData);
		}
		
		// Sort the List of SpeakerData according to the number of sources used
		result.sort((s1,s2) -> {
			// Descending order (largest first)
			int s1Size = s1.getSourcePositionList().size();
		    int s2Size = s2.getSourcePositionList().size();
		    if (s1Size > s2Size) return -1;
		    if (s1Size < s2Size) return 1;
		    return 0;
		});
		
		return result;
	}
	
	/**
	 * Builds a lookup map from setup ID to SpeakerSetup for active (non-muted, non-disabled) setups.
	 * Used by the selective refresh methods to find which setup each SpeakerData belongs to.
	 */
	private Map<Long, SpeakerSetup> buildActiveSetupLookup() {
		Map<Long, SpeakerSetup> lookup = new HashMap<>();
		for (SpeakerSetup setup : getAllSpeakerSetups()) {
			if (!setup.isMuted() && !setup.isDisabled()) {
				lookup.put(setup.getId(), setup);
			}
		}
		return lookup;
	}
	
	/**
	 * Selectively refreshes only the SYSTEM EQ-related fields of speaker data
	 * (input gain, input delay, input inversion) from current UI state.
	 * Source positions and source-level EQ remain unchanged from the cache.
	 * 
	 * @param speakersData the cached speaker list to refresh (mutated in-place)
	 */
	private void refreshSpeakerSystemEQ(List<SpeakerData> speakersData) {
		Map<Long, SpeakerSetup> setupById = buildActiveSetupLookup();
		
		for (SpeakerData sd : speakersData) {
			SpeakerSetup setup = setupById.get(sd.getId());
			if (setup != null) {
				// The same sum as at line 396, so a system-wide gain change is picked up by this
				// hint too.
				sd.setInputGain(getInputGain() + setup.getInputGain());
				sd.setInputDelay(setup.getInputDelay());
				sd.setInputInverted(setup.isInputInverted());
			}
		}
	}
	
	/**
	 * Selectively refreshes only the SPATIAL-related fields of speaker data
	 * (source positions and cabinet reference positions) from current UI state.
	 * Gains, delays, and EQ remain unchanged from the cache.
	 * 
	 * @param speakersData the cached speaker list to refresh (mutated in-place)
	 */
	private void refreshSpeakerPositions(List<SpeakerData> speakersData) {
		Map<Long, SpeakerSetup> setupById = buildActiveSetupLookup();
		
		for (SpeakerData sd : speakersData) {
			SpeakerSetup setup = setupById.get(sd.getId());
			if (setup != null) {
				new SpeakerSetupWrapper(setup);
				
				// Rebuild source positions list (same active-only order as cached)
				sd.getSourcePositionList().clear();				
				// Uses the same ordering as the full collection, so positions stay aligned with
				// the cached gains, balloons and filter sets. This holds only while the set of
				// active sources is unchanged.
				for(OrderedSource os : getOrderedActiveSources(setup)) {
					sd.getSourcePositionList().add(os.source().getPositionMatrix());
				}
				
				if(userConfig.computeAcousticShadows()) {
					sd.getCabinetRefPositionList().clear();
					sd.getCabinetRefPositionList().addAll(collectCabinetsRefPositions(setup));
				}
			}
		}
	}
	
	/**
	 * Selectively refreshes only the SOURCE EQ-related fields of speaker data
	 * (TF matrix, source gains, source delays, input EQ data) from current UI state.
	 * Source positions and filter indices remain unchanged.
	 * 
	 * @param speakersData the cached speaker list to refresh (mutated in-place)
	 */
	private void refreshSpeakerSourceEQ(List<SpeakerData> speakersData) {
		Map<Long, SpeakerSetup> setupById = buildActiveSetupLookup();
		
		for (SpeakerData sd : speakersData) {
			SpeakerSetup setup = setupById.get(sd.getId());
			if (setup != null) {
				// Rebuild TF matrix
				sd.setTFMatrix(inputEqService.getEffectiveTfMatrix(setup, this.libraryService.getFreqVector()));
				
				// Rebuild source gain/delay arrays from active sources (same order as cached)
				List<Double> sourceGains = new ArrayList<>();
				List<Double> sourceDelays = new ArrayList<>();
				
				// The arrays are rebuilt whole, so their length follows the current active sources
				// even if the cached balloon indexes do not.
				for(OrderedSource os : getOrderedActiveSources(setup)) {
					AbstractSpeaker speaker = os.speaker();
					sourceGains.add(speaker.getGain());
					sourceDelays.add(speaker.getDelay());
				}
				
				sd.setSourceGains(Doubles.toArray(sourceGains));
				sd.setSourceDelays(Doubles.toArray(sourceDelays));
				
				// Also update input gain, delay and inversion
				sd.setInputGain(getInputGain() + setup.getInputGain());
				sd.setInputDelay(setup.getInputDelay());
				sd.setInputInverted(setup.isInputInverted());
			}
		}
	}
	
	/**
	 * Returns all active sources for a speaker setup in input-config (link) order,
	 * paired with their parent speaker. This order is shared by the full and selective
	 * collection paths and must be used consistently for:
	 * <ul>
	 *   <li>source gains / delays</li>
	 *   <li>source position list</li>
	 *   <li>balloon indexes</li>
	 *   <li>filter sets</li>
	 * </ul>
	 * 
	 * Falls back to flat sourceList when no input config is set.
	 */
	private List<OrderedSource> getOrderedActiveSources(SpeakerSetup setup) {
		// Speakers are visited in flat-list order, and within each speaker in link order.
		List<OrderedSource> result = new ArrayList<>();
		SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);
		
		for (AbstractSpeaker speaker : wrapper.getSpeakerFlatList()) {
			List<Source> sources = getActiveSourcesInInputConfigOrder(setup, speaker);
			for (Source source : sources) {
				result.add(new OrderedSource(speaker, source));
			}
		}
		return result;
	}
	
	/**
	 * Returns the active sources of a speaker in input-config (link) order.
	 * Falls back to the raw sourceList order when no input config is configured
	 * or no active linked source was found.
	 */
	private List<Source> getActiveSourcesInInputConfigOrder(SpeakerSetup setup, AbstractSpeaker speaker) {
		List<Source> orderedSources = new ArrayList<>();
		
		String inputConfigId = speaker.getInputConfigId();
		// Links whose source is missing or inactive are skipped. If none remain, the fallback
		// below is used, so a speaker with links but no active linked source still contributes its
		// active raw sources.
		if (inputConfigId != null) {
			// Get the links from the input configuration
			List<LinksType.Link> links = speakerLibrary.getConfigLinks(
					setup.getLibraryId(), speaker.getLibraryId(), inputConfigId);
			
			// For each link, find the corresponding source and keep it if active
			SpeakerWrapper speakerWrapper = new SpeakerWrapper(speaker);
			for (LinksType.Link link : links) {
				Source source = speakerWrapper.findSource(link.getSource());
				if (source != null && new SourceWrapper(source).isActive()) {
					orderedSources.add(source);
				}
			}
		} 
		
		if(!orderedSources.isEmpty()) {
			return orderedSources;
		}
		
		// Fallback: use raw sourceList order (no input config or no links found)
		for (Source source : speaker.getSourceList()) {
			if (new SourceWrapper(source).isActive()) {
				orderedSources.add(source);
			}
		}
		return orderedSources;
	}
	
	/**
	 * Tuple pairing a speaker with one of its active sources in input-config order.
	 */
	private record OrderedSource(AbstractSpeaker speaker, Source source) {}
		
	
	private double[] collectEnvironmentData() {
		// temperature, pressure, humidity
		Project project = projectModelService.getProject();
		// The order is temperature, pressure, humidity; dumpToFile reads indexes 0 to 2 in this
		// same order.
		return new double[] {
			project.getVenue().getAirTemperature(),
			project.getVenue().getAirPressure(),
			project.getVenue().getAirHumidity()
		};
	}
	
	private List<SPLFace> collectSplFaces() {
		List<SPLFace> result = new ArrayList<SPLFace>();
		
		// Get all visible Faces in User-Defined Zones (filter hidden elements)
		// Faces are collected from all coverage zones
		List<Coverage.Zone> zones = coverageService.getZones();
		for(Coverage.Zone zone : zones) {
			List<Face> allFacesInZone = coverageService.getAllVisibleFacesInZone(zone);		
			
			// create SPL Faces from Venue Faces
			for(Face venueFace : allFacesInZone) {
			
				SPLFace splFace = createSplFace(venueFace);
				result.add(splFace);
			}	
		}
		
		
		return result;
	}

	private SPLFace createSplFace(Face face) {
		SPLFace splFace = new SPLFace(face);
		
		// create Face Vertices
		FaceWrapper faceWrapper = new FaceWrapper(face);
		double[][] vertices = faceWrapper.toDoubleMatrix();
		splFace.setSplRenderFaceVertices(vertices);
		
		// Apply audience height offset to vertices if defined
		Double audienceHeight = coverageService.getAudienceHeight(face);
		// The height is added to the z coordinate of every vertex. For example, a floor vertex at
		// z=0 with a height of 1.2 ends up at 1.2. The array is shifted after it has been handed
		// to setSplRenderFaceVertices.
		if (audienceHeight != null) {
			for (int i = 0; i < vertices.length; i++) {
				vertices[i][2] += audienceHeight;	// increase vertical
			}
		}
		
		return splFace;
	}


	private double[][] collectSpeakerSetupsPositions() {
		List<SpeakerSetup> setups = getAllSpeakerSetups();
		double[][] result = new double[setups.size()][3];
		
		for(int i = 0; i < setups.size(); i++) {
			SpeakerSetup setup = setups.get(i);
			result[i][0] = setup.getPosition().getX();
			result[i][1] = setup.getPosition().getY();
			result[i][2] = setup.getPosition().getZ();			
		}		
		
		return result;
	}

	private double[][] collectSpeakerSetupsOrientations() {
		List<SpeakerSetup> setups = getAllSpeakerSetups();
		double[][] result = new double[setups.size()][2];
		
		for(int i = 0; i < setups.size(); i++) {
			SpeakerSetup setup = setups.get(i);			
			double h = setup.getTurn();
			result[i][0] = h;			
			// Column 0 is the turn and column 1 the total tilt from SPLService, the two values
			// dumpToFile prints as turn and tilt.
			double v = SPLService.getTotalSpeakerSetupTilt(setup);
			result[i][1] = v;			
		}		
		
		return result;		
	}
	
	/**
	 * Collects the absolute positions of the cabinet reference points of a {@link SpeakerSetup}.
	 */
	private List<Point3D> collectCabinetsRefPositions(SpeakerSetup setup) {
		List<Point3D> refPoints = new LinkedList<>();
		
		// get all PyhsicalEntitys (Boxes) in the given SpeakerSetup Group
		SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);
		List<AbstractSpeaker> speakers = wrapper.getSpeakerFlatList();
		
		// construct a list of the corresponding absolute reference positions
		for(AbstractSpeaker speaker : speakers) {
			// Speakers that are not PhysicalEntity have no absolute matrix and contribute no
			// reference point, so this list can be shorter than the speaker list.
			if(speaker instanceof PhysicalEntity) {
				
				// get the absolute positiom as matrix
				RealMatrix cabinetMatrix = ((PhysicalEntity)speaker).getAbsolutePositionMatrix();
				
				// get the according reference point
				Point refPoint = libraryService.getReferencePoint(setup.getLibraryId(), speaker);
				
				// transform the ref Point into absolute coordinates
				Transform cabinetTransform = Fx3DUtils.toFxMatrix(cabinetMatrix);
				// The library reference point is in cabinet-local coordinates and is mapped into
				// absolute space by the cabinet's own transform.
				Point3D cabinetRefPoint = cabinetTransform.transform(refPoint.getX(),
						refPoint.getY(), refPoint.getZ());
				
				refPoints.add(cabinetRefPoint);
			}
		}
		
		return refPoints;		
	}
	
	private List<SplData.VenueFaceMesh> collectVenueFaces(boolean skipHiddenFaces) {
		Group venue = projectModelService.getProject().getVenue().getShell().getRoot();
		GroupWrapper venueGroupWrapper = new GroupWrapper(venue);
		
		
		List<Face> faces;
		if(skipHiddenFaces)
			faces = venueGroupWrapper.getAllVisibleFaces();
		else
			faces = venueGroupWrapper.getAllFaces();
		 
		List<SplData.VenueFaceMesh> meshes = new LinkedList<SplData.VenueFaceMesh>();
		for(Face face : faces) {
			TriangleMesh mesh = uiModelFactory.createMesh(face);
			// Faces whose mesh comes back null are left out, so the mesh count can be lower than
			// the face count.
			if(mesh != null) { // no mesh could be created for this face
				meshes.add(new SplData.VenueFaceMesh(face.getId(), mesh));
			}
		}				
		
		return meshes;		
	}
	
	
	
	private double getInputGain() {
		SoundSystem ss = 
				projectModelService.getProject().getSoundSystem();		
		return ss.getInputSettings().getInputGain();
	}
	
	private String getSpectrumType() {
		SoundSystem ss = 
				projectModelService.getProject().getSoundSystem();		
		return ss.getInputSettings().getSpectrumType();
	}
	
	private int getFreqStartIndex() {
		int index = 0;
		if(freqVector != null) {
			SoundSystem ss = 
					projectModelService.getProject().getSoundSystem();
			double freqStart = ss.getInputSettings().getFreqStart();
			
			// Returns the first index whose frequency is at least freqStart. For 100, 200, 400 and
			// a start of 150, that is 1. If every value is below the start it returns length(),
			// and it returns 0 when freqVector is unset.
			while(   index < freqVector.length() 
				  && freqVector.getValue(index) < freqStart) index++;
		}
		
		return index;
	}
	
	private int getFreqStopIndex() {
		int index = 0;
		if(freqVector != null) {
			SoundSystem ss = 
					projectModelService.getProject().getSoundSystem();
			double freqStop = ss.getInputSettings().getFreqStop();
			
			// Returns the last index whose frequency is below freqStop, never less than 0 or more
			// than length()-1. For 100, 200, 400 and a stop of 300, that is 1; a stop exactly at
			// 400 also gives 1.
			while(   index+1 < freqVector.length() // index should not go out of bounds
				  && freqVector.getValue(index+1) < freqStop) index++;
		}
		return index;
	}
	
	private List<SpeakerSetup> getAllSpeakerSetups() {
		Project project = projectModelService.getProject();
		return project.getSoundSystem().getSpeakerSetups();
	}
	
	private MatrixStore<ComplexNumber> getWeightingVec() {
		InputSettings inputSettings = projectModelService.getSoundSystem().getInputSettings();
		
		return jOptCoreService.computeWeightingVector(
				inputSettings.getWeighting(), freqVector);
	}
	
	private double[] getSummationBlendVector(SplData splData, double highValue, double lowValue) {		
		// Get ramp end frequency from SplData
		double rampEndFreq = splData.getComplexStopFreq();
		// Find Indices in Frequency Vector clamped
		int f2Index = freqVector.getClosestValueIndex(rampEndFreq);
		double f2 = freqVector.getValue(f2Index);
		
		// At index 0 there is no lower neighbour, so f1 is set equal to f2.
		int f1Index = f2Index-1 >= 0 ? f2Index-1 : f2Index;
		double f1 = freqVector.getValue(f1Index);

	
		// Calculate blend values according to Frequency:
		// highValue below f1, lowValue above f2,
		// linear ramp in between
		double[] result = new double[ freqVector.length() ];
		for(int i = 0; i < freqVector.length(); i++) {
			
			// Values strictly below f1 get highValue, values strictly above f2 get lowValue, and
			// the closed band between them is linearly interpolated.
			if(freqVector.getValue(i) < f1) {
				result[i] = highValue;
			} else if (freqVector.getValue(i) > f2) {
				result[i] = lowValue;
			} else {
				result[i] = highValue - (freqVector.getValue(i) - f1)*(highValue - lowValue) / (f2 - f1);
			}
		}
		
		return result;
	}
	
	/**
	 * Dumps a SplData object to a human-readable text file for debugging
	 * and analysis of the data collected from the UI model.
	 * 
	 * Includes TF matrix values (real + imaginary) for all speakers.
	 *  
	 * @param splData the SplData object to dump
	 * @param file the output file path
	 */
	public static void dumpToFile(SplData splData, Path file) {
		// Any IOException, from opening or writing the file, is logged and not rethrown.
		try (PrintWriter w = new PrintWriter(Files.newBufferedWriter(file))) {
			w.println("=== SplData Dump ===");
			w.println();
			
			// Cache hint
			w.println("CacheHint: " + splData.getCacheHint());
			w.println();
			
			// Environment
			double[] env = splData.getEnvironment();
			if (env != null) {
				w.printf("Environment: temperature=%.2f, pressure=%.2f, humidity=%.2f%n",
						env[0], env[1], env[2]);
			}
			w.println();
			
			// Freq params
			w.println("SpectrumType: " + splData.getSpectrumType());
			w.println("InputGain: " + splData.getInputGain());
			w.println("FreqStartIndex: " + splData.getFrqStartIndex());
			w.println("FreqStopIndex: " + splData.getFrqStopIndex());
			w.println("ComplexStopFreq: " + splData.getComplexStopFreq());
			FreqVector fv = splData.getFreqVector();
			if (fv != null) {
				w.println("FreqVector length: " + fv.length());
			}
			w.println();
			
			// SPL Faces / Meshes
			w.println("SPL Faces: " + (splData.getSplFaces() != null ? splData.getSplFaces().size() : 0));
			w.println("Venue Meshes: " + (splData.getVenueFacesMeshes() != null ? splData.getVenueFacesMeshes().size() : 0));
			w.println();
			
			// Speaker Setup Positions & Orientations
			double[][] pos = splData.getSpeakerSetupsPositions();
			double[][] ori = splData.getSpeakerSetupsOrientations();
			int setupCount = pos != null ? pos.length : 0;
			w.println("Speaker Setups: " + setupCount);
			for (int i = 0; i < setupCount; i++) {
				// This assumes every position row has three entries, as
				// collectSpeakerSetupsPositions builds them.
				w.printf("  Setup[%d] pos=[%.4f, %.4f, %.4f]", i, pos[i][0], pos[i][1], pos[i][2]);
				if (ori != null && i < ori.length) {
					w.printf(" turn=%.2f tilt=%.2f", ori[i][0], ori[i][1]);
				}
				w.println();
			}
			w.println();
			
			// Speaker Data (includes TF matrices)
			List<SpeakerData> speakers = splData.getSpeakersData();
			w.println("SpeakerData entries: " + (speakers != null ? speakers.size() : 0));
			if (speakers != null) {
				for (int i = 0; i < speakers.size(); i++) {
					SpeakerData sd = speakers.get(i);
					w.printf("  Speaker[%d] id=%d libraryId=%s sources=%d%n",
							i, sd.getId(), sd.getLibraryId(), sd.getNumSources());
					w.printf("    inputGain=%.4f inputDelay=%.4f inputInverted=%s%n",
							sd.getInputGain(), sd.getInputDelay(), sd.isInputInverted());
					
					if (sd.getSourceGains() != null) {
						w.println("    sourceGains=" + Arrays.toString(sd.getSourceGains()));
					}
					if (sd.getSourceDelays() != null) {
						w.println("    sourceDelays=" + Arrays.toString(sd.getSourceDelays()));
					}
					if (sd.getPreAmpGains() != null) {
						w.println("    preAmpGains=" + Arrays.toString(sd.getPreAmpGains()));
					}
					if (sd.getPowerAmpGains() != null) {
						w.println("    powerAmpGains=" + Arrays.toString(sd.getPowerAmpGains()));
					}
					w.println("    balloons=" + sd.getBalloons().size() + " balloonIndexes=" + Arrays.toString(sd.getBalloonIndexes()));
					
					// TF Matrix
					if (sd.getTFMatrix() != null) {
						float[][] real = sd.getTFMatrix().getReal();
						float[][] imag = sd.getTFMatrix().getImag();
						// Rows are sources and columns are frequencies; the column count is taken
						// from the first row.
						int rows = real.length;
						int cols = rows > 0 ? real[0].length : 0;
						w.printf("    tfMatrix=%dx%d (sources x frequencies)%n", rows, cols);
						
						for (int r = 0; r < rows; r++) {
							w.printf("      source[%d] real=%s%n", r, Arrays.toString(real[r]));
							w.printf("      source[%d] imag=%s%n", r, Arrays.toString(imag[r]));
						}
					} else {
						w.println("    tfMatrix=null");
					}
					
					w.println("    filterSets=" + sd.getFilterSets().size());
				}
			}
			w.println();
			
			// Weighting & Blend vectors
			if (splData.getWeightingVec() != null) {
				w.println("WeightingVector rows: " + splData.getWeightingVec().countRows()
						+ " cols: " + splData.getWeightingVec().countColumns());
			}
			if (splData.getSummationBlendPhaseVector() != null) {
				w.println("SummationBlendPhaseVector length: " + splData.getSummationBlendPhaseVector().length);
			}
			if (splData.getSummationBlendMagVector() != null) {
				w.println("SummationBlendMagVector length: " + splData.getSummationBlendMagVector().length);
			}
			
			LOGGER.info("SplData dumped to {}", file);
			
		} catch (IOException e) {
			LOGGER.error("Failed to dump SplData to {}", file, e);
		}
	}
}
