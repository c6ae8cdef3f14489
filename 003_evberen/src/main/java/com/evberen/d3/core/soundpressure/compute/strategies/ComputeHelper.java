package com.evberen.d3.core.soundpressure.compute.strategies;

import com.google.common.primitives.Doubles;
import com.google.common.primitives.Floats;
import com.evberen.common.speaker.library.matlab.BalloonData;
import com.evberen.common.utils.math.ComplexMatrix;
import com.evberen.d3.core.soundpressure.CacheHint;
import com.evberen.d3.core.soundpressure.compute.TfMatrixStaleException;
import com.evberen.d3.core.soundpressure.datastores.SpeakerData;
import com.evberen.d3.core.soundpressure.datastores.SplData;
import com.evberen.d3.model.project.spl.calc.SPLCalcBatch;
import com.evberen.d3calc.D3SystemContextJNA.D3SystemData;
import com.evberen.d3calc.PressureAPIJNA.PressureResults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.math3.linear.RealMatrix;
import org.ojalgo.matrix.store.MatrixStore;
import org.ojalgo.scalar.ComplexNumber;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns SPL calculation data into the flat arrays that the GPU pressure calculation reads, and
 * turns its results back into a ComplexMatrix. Every per-source array built here uses the same
 * source order: speakers in getSpeakersData() order, then each speaker's sources in order.
 */
public class ComputeHelper {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ComputeHelper.class);
	private static final Logger PROFILE_LOGGER = LoggerFactory.getLogger("ProfileLogger");
	
	static final int BALLOON_RESOLUTION = 5;
	static final int BALLOON_RADIUS = 1;
	/**
	 * Every balloon is expected to have this many vertex rows, because magnitudes and phases are
	 * packed as fixed blocks of NUM_BALLOON_VERTICES values per frequency.
	 */
	static final int NUM_BALLOON_VERTICES = 2664;
	
	/**
	 * Create a ComplexMatrix from a {@link PressureResults} object returned by
	 * the GPU. For each receiver, the GPU's {@code results.num_frequencies} values
	 * are copied from the flat reals/imaginary arrays into the output row.
	 *
	 * <p>The flat GPU arrays are laid out as [receiver0_freq0 ... receiver0_freqN-1,
	 * receiver1_freq0 ... receiver1_freqN-1, ...] where N={@code results.num_frequencies}.
	 * The output matrix uses stride {@code splData.getFreqVector().length()}, with each
	 * receiver's frequencies placed at column offset {@code splData.getEffectiveBand()[0]}.
	 *
	 * @param results contains information returned by the GPU, most notably the real and
	 *                imaginary components of the calculated transfer functions as well
	 *                as the number of frequencies and number of receivers in the calculation
	 * @param splData the SPL calculation input data (needed for stride and offset)
	 * @return a {@link ComplexMatrix} from the presented real and imaginary components
	 */
	ComplexMatrix getComplexMatrix(PressureResults results, SplData splData) {
		
		float[] real = results.getRealComponents();
		float[] imag = results.getImaginaryComponents();
		
		LOGGER.trace("Complex pressure: {} reals and {} imaginary values", real.length, imag.length);
		
		long startTime = System.currentTimeMillis();
		
		int gpuFreqCount = results.num_frequencies;
		// The GPU returns only the effective band. Each row therefore gets its values from this
		// column on, and columns outside the band stay zero. For example, with 10 global
		// frequencies, an offset of 3 and 4 GPU frequencies, columns 3 to 6 are filled and the
		// other columns are 0.
		int offset = splData.getEffectiveBand()[0];
		
		float[][] reals = new float[results.num_receivers][splData.getFreqVector().length()];
		float[][] imags = new float[results.num_receivers][splData.getFreqVector().length()];
		
		// Receiver x's block starts at x * gpuFreqCount in the flat arrays.
		int index = 0;
		for (int x = 0; x < results.num_receivers; x++) {
			System.arraycopy(real, index, reals[x], offset, gpuFreqCount);
			System.arraycopy(imag, index, imags[x], offset, gpuFreqCount);
			index += gpuFreqCount;
		}
		
		ComplexMatrix matrix = new ComplexMatrix(reals, imags);
		
		long endTime = System.currentTimeMillis();
		PROFILE_LOGGER.debug("[GPU-SPL] Created ComplexMatrix of dimensions [{}, {}] (GPU returned {} frequencies, offset={}) from {} result components in {} ms", results.num_receivers, splData.getFreqVector().length(), gpuFreqCount, offset, results.getRealComponents().length, (endTime-startTime));
		
		return matrix;
		
	}
	
	/**
	 * Builds the GPU input for one batch. If the cache hint allows it and the topology (receivers,
	 * sources, systems, balloons) is unchanged, the method starts from the previous cycle's data
	 * and rebuilds only the fields named by the hint. Otherwise it rebuilds everything. It throws
	 * TfMatrixStaleException if any speaker's TF matrix row count differs from its source count.
	 */
	D3SystemData populateD3SystemData(SplData splData, SPLCalcBatch batch,
			D3SystemData previousSystemData) throws TfMatrixStaleException {
		
		D3SystemData systemData = new D3SystemData();
		long totalStartTime = System.currentTimeMillis();
		long startTime = System.currentTimeMillis();
		long endTime;

		double[][] batchReceiverPoints = batch.getReceiverPointsAsDoubleArray();
		endTime = System.currentTimeMillis();
		PROFILE_LOGGER.debug("[GPU-SPL] Acquired receiver points for batch {} in {} ms", batch.getId(), (endTime-startTime));

		List<SpeakerData> speakerDatas = splData.getSpeakersData();
		systemData.numReceivers = batchReceiverPoints.length;
		startTime = System.currentTimeMillis();
		Map<String, BalloonData> balloons = new HashMap<String, BalloonData>();
		/* List of balloons that allows us to ensure consistent ordering.
		 * Balloons maps don't insure consistent ordering when you call keySet() or values(). */
		List<String> balloonNames = new ArrayList<String>();
		/* List representing the index of the corresponding balloon for each source,
		 * used to initialize the balloonMap array. */
		List<Integer> balloonIndices = new ArrayList<Integer>();
		// This is the sum of the frequency counts of the distinct balloons only. It sizes the
		// packed magnitude and phase arrays.
		int numBalloonFreqs = 0;
		int numInternalSources = 0;
		for (SpeakerData speakerData : speakerDatas) {

			numInternalSources += speakerData.getNumSources();  // Track the total number of source transducers
			for (int i = 0; i < speakerData.getNumSources(); i++) {

				// Balloon indexes are 1-based, so a value of 1 selects getBalloons().get(0).
				int balloonIndex = speakerData.getBalloonIndexes()[i] - 1;  // Ignore lint, bal_ind data is 1-indexed
				BalloonData balloon = speakerData.getBalloons().get(balloonIndex);
				String balloonKey = getBalloonKey(speakerData, balloon);
				// Balloons shared by several sources, within the same library id and name, are
				// stored once. Each source still gets an index entry.
				if (!balloons.containsKey(balloonKey)) {

					LOGGER.trace("Adding BalloonData with name {} to balloons...", balloonKey);
					balloons.put(balloonKey, balloon);
					balloonNames.add(balloonKey);
					numBalloonFreqs += balloon.getIFrqRange().length;

				}
				// Use the key to get the index of the balloon in the balloonNames list
				// This is will be used later on to initialize the balloonMap!
				balloonIndices.add(balloonNames.indexOf(balloonKey));

			}

		}

		LOGGER.trace("Balloon indices: {}", balloonIndices);

		int numSpeakerSystems = speakerDatas.size();
		int numBalloons = balloons.size();
		endTime = System.currentTimeMillis();
		PROFILE_LOGGER.debug("[GPU-SPL] Retrieved {} balloons for {} speaker systems in {} ms", numBalloons, numSpeakerSystems, (endTime-startTime));

		// Determine whether selective repopulation is possible
		CacheHint hint = splData.getCacheHint();
		// Reuse only works when every array length matches the previous cycle. Any change in these
		// counts falls through to a full populate, which is logged further down.
		boolean canReuse = !CacheHint.isFull(hint)
				&& previousSystemData != null
				&& batchReceiverPoints.length == previousSystemData.numReceivers
				&& numInternalSources == previousSystemData.numInternalSources
				&& numSpeakerSystems == previousSystemData.numSpeakerSystems
				&& numBalloons == previousSystemData.numBalloons;

		if (canReuse) {

			// Shallow-copy all fields from the previous cycle
			systemData = shallowCopy(previousSystemData);

			// Populate only the fields relevant to this parameter change
			long selectiveStartTime = System.currentTimeMillis();
			switch (hint.getCacheType()) {

				case SPATIAL:
					populateSpatialFields(systemData, speakerDatas);
					break;
				case SOURCE_EQ:
					// The frequency count comes from the previous cycle. The global frequency
					// vector is not re-read on this path.
					populateSourceEQFields(systemData, speakerDatas, splData, systemData.numFrequencies, numInternalSources, balloonIndices);
					break;
				case SYSTEM_EQ:
					populateSystemEQFields(systemData, speakerDatas, splData);
					break;
				case SPECTRUM:
					populateSpectrumFields(systemData, splData);
					break;
				case WEIGHTING:
					populateWeightingFields(systemData, splData);
					break;
				// For any other hint type, such as NO_CHANGE, the copied fields are used as they
				// are.
				default:
					break;

			}
			long selectiveEndTime = System.currentTimeMillis();
			PROFILE_LOGGER.debug("[GPU-SPL] Selective population ({}) completed in {} ms", hint.getCacheType(), (selectiveEndTime - selectiveStartTime));

			// Structural flags for selective repopulation
			systemData.updateCache = 1;
			systemData.bufferTag = hint.getBufferTag();
			// The result is null when every source must be recomputed. Otherwise it is {count,
			// sourceIndex...}.
			systemData.updateSources = computeUpdateSourcesFromHint(hint, splData, systemData);

			LOGGER.info("[GPU-Cache] Selective path: {} — bufferTag={}, updateSources={}",
					hint.getCacheType(), systemData.bufferTag, Arrays.toString(systemData.updateSources));

			long totalEndTime = System.currentTimeMillis();
			PROFILE_LOGGER.debug("[GPU-SPL] Populating D3SystemData (selective: {}) completed in {} ms", hint.getCacheType(), (totalEndTime-totalStartTime));
			return systemData;

		}
		
		/* ********************* */
		/* Set general constants */
		/* ********************* */
		
		startTime = System.currentTimeMillis();
		systemData.numInternalSources = numInternalSources;
		systemData.numBalloonVertices = NUM_BALLOON_VERTICES;
		systemData.numBalloons = numBalloons;
		systemData.numSpeakerSystems = numSpeakerSystems;
		systemData.balloonRadius = BALLOON_RADIUS;
		systemData.balloonResolution = BALLOON_RESOLUTION;
		// The frequency vector is narrowed from double to float for the GPU.
		systemData.globalFrequencies = Floats.toArray(Doubles.asList(splData.getFreqVector().toDoubleArray()));
		endTime = System.currentTimeMillis();
		PROFILE_LOGGER.debug("[GPU-SPL] Configured general parameters (incl. {} frequencies) in {} ms", systemData.globalFrequencies.length, (endTime-startTime));
		
		startTime = System.currentTimeMillis();
		// The environment array is read as temperature, atmospheric pressure and relative humidity
		// at indexes 0, 1 and 2.
		double[] environment = splData.getEnvironment();
		systemData.temperature = (float) environment[0];
		systemData.atmosphericPressure = (float) environment[1];
		systemData.relativeHumidity = (float) environment[2];
		int numFrequencies = systemData.globalFrequencies.length;
		systemData.numFrequencies = numFrequencies;
		systemData.airAbsorption = getAirAbsorptionCoefficients(systemData.temperature, systemData.atmosphericPressure, systemData.relativeHumidity, systemData.globalFrequencies);
		endTime = System.currentTimeMillis();
		PROFILE_LOGGER.debug("[GPU-SPL] Configured venue environment in {} ms", (endTime-startTime));

		// Extract frequency weighting magnitudes |W[f]| when a weighting vector is present
		startTime = System.currentTimeMillis();
		MatrixStore<ComplexNumber> weightingVec = splData.getWeightingVec();
		// Without a weighting vector, frequencyWeighting stays unset on a full populate. The
		// vector must hold at least numFrequencies entries.
		if (weightingVec != null) {
			float[] freqWeighting = new float[numFrequencies];
			for (int i = 0; i < numFrequencies; i++) {
				freqWeighting[i] = (float) weightingVec.get(i).getModulus();
			}
			systemData.frequencyWeighting = freqWeighting;
		}
		endTime = System.currentTimeMillis();
		PROFILE_LOGGER.debug("[GPU-SPL] Extracted frequency weighting magnitudes in {} ms", (endTime-startTime));

		startTime = System.currentTimeMillis();
		// Every receiver row is expected to have the same length as the first row. An empty batch
		// fails here.
		systemData.receiverPoints = flattenRowWise(batchReceiverPoints);
		float[] freqRanges = new float[2 * numBalloons];
		float[] balloonMagnitudes = new float[NUM_BALLOON_VERTICES * numBalloonFreqs];
		float[] balloonPhases = new float[NUM_BALLOON_VERTICES * numBalloonFreqs];
		float[] hornLengths = new float[numBalloons];
		float[] balloonOffsets = new float[numBalloons];
		endTime = System.currentTimeMillis();
		PROFILE_LOGGER.debug("[GPU-SPL] Initialised arrays (incl. {} receiver point elements) in {} ms", systemData.receiverPoints.length, (endTime-startTime));
		
		BalloonData previousBalloon = null;
		
		startTime = System.currentTimeMillis();
		int cumulativeOffset = 0;
		int index = 0;
		int balloonMagPhaseIndex = 0;
		for (String balloonName : balloonNames) {
			
			BalloonData balloon = balloons.get(balloonName);
			
			int startFreq = balloon.getIFrqRange()[0];
			// Ranges are stored 0-based as inclusive [first, last] pairs taken from the first and
			// last entries of the balloon's frequency index list.
			freqRanges[index * 2] = startFreq - 1;  // -1 since the frequency range indices are 1-indexed
			int endFreq = balloon.getIFrqRange()[balloon.getIFrqRange().length - 1];
			freqRanges[index * 2 + 1] = endFreq - 1;
			
			// Populate the balloonMagnitudes and balloonPhases flat arrays
			for (int vertex = 0; vertex < NUM_BALLOON_VERTICES; vertex++) {
				// The packing is vertex-major. For each vertex, all of that balloon's frequencies
				// come in order, and then the next vertex follows. Balloons are appended in
				// balloonNames order.
				for (int freq = 0; freq < balloon.getIFrqRange().length; freq++) {

					float balloonMag = balloon.getBalMag()[vertex][freq];
					balloonMagnitudes[balloonMagPhaseIndex] = balloonMag;
					float balloonPhs = balloon.getBalPhs()[vertex][freq];
					balloonPhases[balloonMagPhaseIndex] = balloonPhs;
					balloonMagPhaseIndex++;

				}
			}
			
			hornLengths[index] = balloon.getHornLength();
			
			// A balloon's offset is where its block starts. That is the sum of the previous
			// blocks' sizes, each being NUM_BALLOON_VERTICES times its frequency count. For
			// example, with two balloons of 30 and 20 frequencies, the offsets are 0 and 2664 * 30
			// = 79920.
			int currentOffset = NUM_BALLOON_VERTICES * (previousBalloon == null ? 0 : previousBalloon.getIFrqRange().length);
			cumulativeOffset += currentOffset;
			balloonOffsets[index] = cumulativeOffset;
			index++;
			previousBalloon = balloon;
			
		}
		
		endTime = System.currentTimeMillis();
		PROFILE_LOGGER.debug("[GPU-SPL] Processed {} balloons in {} ms", numBalloons, (endTime-startTime));

		startTime = System.currentTimeMillis();

		systemData.inputLevel = (float) splData.getInputGain();
		systemData.musicType = splData.getSpectrumType();

		LOGGER.trace("Music Type: {}", systemData.musicType);

		applyBandwidth(systemData, splData);
		systemData.cmplxStopFreq = (float) splData.getComplexStopFreq();
		LOGGER.trace("inputLevel={}, musicType={}, startFreq={}, endFreq={}, cmplxStopFreq={}", systemData.inputLevel, systemData.musicType, systemData.startFreq, systemData.endFreq, systemData.cmplxStopFreq);
		
		systemData.balloonFreqRanges = freqRanges;
		systemData.balloonMagnitudes = balloonMagnitudes;
		systemData.balloonPhases = balloonPhases;
		systemData.hornLengths = hornLengths;
				
		// The layout is all real parts first, then all imaginary parts. Each half is source-major,
		// with numFrequencies values per source. For example, with 2 sources and 3 frequencies,
		// the real parts fill indexes 0 to 5 and the imaginary parts fill 6 to 11.
		float[] transferFunctionMatrix = new float[numInternalSources * numFrequencies * 2];
		float[] sourceGains = new float[numInternalSources];
		float[] sourceDelays = new float[numInternalSources];
		float[] sysInputGains = new float[numSpeakerSystems];
		float[] sysInputDelays = new float[numSpeakerSystems];
		float[] sysPolarity = new float[numSpeakerSystems];
		float[] preAmpGains = new float[numInternalSources];
		float[] powerAmpGains = new float[numInternalSources];
		float[] balloonMap = new float[numInternalSources];
		int[] sourceSystemMap = new int[numInternalSources];
		List<RealMatrix> sourceTransforms = new ArrayList<RealMatrix>();
		endTime = System.currentTimeMillis();
		PROFILE_LOGGER.debug("[GPU-SPL] Further general parameter configuration & array initialisation completed in {} ms", (endTime-startTime));
		
		/* ********************************************* */
		/* Set TF Matrix, RMS EQ, and RMS Amp parameters */
		/* ********************************************* */
		
		startTime = System.currentTimeMillis();

		index = 0;
		int speakerNumber = 0;  // what is the nth speaker being processed?
		// This counter runs across all speakers. It also gives the position in the imaginary half,
		// after adding numInternalSources * numFrequencies.
		int tfMatrixFreqIndex = 0;  // what is the index into the tf matrix array?

		for (SpeakerData speakerData : speakerDatas) {

			ComplexMatrix tfMatrix = speakerData.getTFMatrix();
			// Validation runs before any row is read, so a stale matrix throws instead of indexing
			// past its rows.
			validateTfMatrixDimensions(tfMatrix, speakerData);
			// D3_DEBUG: Log source count and balloon data for each speaker
			LOGGER.trace("Speaker {}: num sources={}, balloons={}", speakerData.getId(), speakerData.getNumSources(), speakerData.getBalloons());
			// D3_DEBUG: Log preAmp and powerAmp array sizes for each speaker
			LOGGER.trace("Speaker {}: num preAmpGains={}, powerAmpGains={}", speakerData.getId(), speakerData.getPreAmpGains().length, speakerData.getPowerAmpGains().length);
			// System gain is stored relative to the global input gain, which is sent separately as
			// inputLevel.
			sysInputGains[speakerNumber] = (float) (speakerData.getInputGain() - splData.getInputGain());
			sysInputDelays[speakerNumber] = (float) speakerData.getInputDelay();
			sysPolarity[speakerNumber] = speakerData.isInputInverted() ? -1f : 1f;

			for (int source = 0; source < speakerData.getNumSources(); source++) {

				sourceGains[index] = (float) speakerData.getSourceGains()[source];
				sourceDelays[index] = (float) speakerData.getSourceDelays()[source];
				float preAmpGain = (float) speakerData.getPreAmpGains()[source];
				preAmpGains[index] = preAmpGain;
				float powerAmpGain = (float) speakerData.getPowerAmpGains()[source];
				powerAmpGains[index] = powerAmpGain;
				// index is the global source index. It lines up with balloonIndices because both
				// were built in the same speaker and source order.
				balloonMap[index] = balloonIndices.get(index);
				sourceSystemMap[index] = speakerNumber;

				for (int freq = 0; freq < numFrequencies; freq++) {

					transferFunctionMatrix[tfMatrixFreqIndex] = tfMatrix.getReal()[source][freq];
					transferFunctionMatrix[(numInternalSources * numFrequencies) + tfMatrixFreqIndex++] = tfMatrix.getImag()[source][freq];

				}

				index++;

			}

			// One position matrix per source is appended in source order, so these line up with
			// the other per-source arrays.
			sourceTransforms.addAll(speakerData.getSourcePositionList());
			speakerNumber++;

		}

		systemData.sourceTransforms = flattenColumnWise(sourceTransforms);
		
		endTime = System.currentTimeMillis();
		PROFILE_LOGGER.debug("[GPU-SPL] Processed TF Matrices across {} frequencies, input EQs and BalloonMaps across {} sources and {} speakers in {} ms", numFrequencies, numInternalSources, speakerNumber, (endTime-startTime));
		
		systemData.balloonMap = balloonMap;
		systemData.balloonOffsets = balloonOffsets;
		systemData.sourceSystemMap = sourceSystemMap;
		systemData.transferFunctionMatrix = transferFunctionMatrix;
		systemData.sourceGains = sourceGains;
		systemData.sourceDelays = sourceDelays;
		systemData.sysInputGains = sysInputGains;
		systemData.sysInputDelays = sysInputDelays;
		systemData.sysPolarity = sysPolarity;
		systemData.preAmpGains = preAmpGains;
		systemData.powerAmpGains = powerAmpGains;

		// Hint escalated to FULL — log the reason
		if (!CacheHint.isFull(hint) && previousSystemData != null) {
			LOGGER.info("[GPU-Cache] {} hint escalated to FULL — topology changed (receivers {}→{}, sources {}→{}, systems {}→{}, balloons {}→{})",
					hint.getCacheType(),
					previousSystemData.numReceivers, systemData.numReceivers,
					previousSystemData.numInternalSources, numInternalSources,
					previousSystemData.numSpeakerSystems, numSpeakerSystems,
					previousSystemData.numBalloons, numBalloons);
		}

		// Full populate — structural cache flags are 0 (not a selective repopulation)
		systemData.updateCache = 0;
		systemData.bufferTag = 0;
		systemData.updateSources = null;

		long totalEndTime = System.currentTimeMillis();
		PROFILE_LOGGER.debug("[GPU-SPL] Populating D3SystemData completed in {} ms", (totalEndTime-totalStartTime));

		return systemData;
		
	}
	
	/**
	 * Compute the {@code updateSources} array from a {@link CacheHint}. For SPATIAL/SOURCE_EQ,
	 * maps changed setup IDs to system indices via {@link SplData#getSpeakersData()} order,
	 * then expands to source indices via {@code systemData.sourceSystemMap}. For SYSTEM_EQ,
	 * SPECTRUM, WEIGHTING, and NO_CHANGE, returns a zeroed array.
	 *
	 * @param hint the cache hint describing what changed
	 * @param splData the SPL calculation data (provides speaker ordering)
	 * @param systemData the partially-populated system data (provides sourceSystemMap)
	 * @return {@code int[]} with count prefix, or {@code null}
	 *         if all sources should be recomputed
	 */
	private int[] computeUpdateSourcesFromHint(CacheHint hint, SplData splData,
			D3SystemData systemData) {

		switch (hint.getCacheType()) {

			case SPATIAL:
			case SOURCE_EQ: {

				Set<Long> changedSetupIds = hint.getChangedSetupIds();
				// An empty change set gives no way to narrow the work, so all sources are
				// recomputed.
				if (changedSetupIds.isEmpty()) {
					return null;
				}

				// Map setup IDs → integer system indices using splData.getSpeakersData() order
				List<SpeakerData> speakerDatas = splData.getSpeakersData();
				// A LinkedHashSet keeps the indices in speaker order and drops duplicate IDs.
				Set<Integer> changedSystemIndices = new LinkedHashSet<>();
				for (int sysIdx = 0; sysIdx < speakerDatas.size(); sysIdx++) {
					if (changedSetupIds.contains(speakerDatas.get(sysIdx).getId())) {
						changedSystemIndices.add(sysIdx);
					}
				}

				if (changedSystemIndices.isEmpty()) {
					LOGGER.warn("[GPU-Cache] Hint setup IDs {} didn't match any speaker data — recomputing all sources", changedSetupIds);
					return null;
				}

				return computeUpdateSources(
						changedSystemIndices.stream().mapToInt(Integer::intValue).toArray(),
						systemData.sourceSystemMap);
			}
			case SYSTEM_EQ:
			case SPECTRUM:
			case WEIGHTING:
			case NO_CHANGE:
				// These hint types change no per-source data, so the count is 0 and no indices
				// follow.
				return new int[]{0};  // zeroed — no sources listed
			default:
				return null;  // FULL → recompute everything
		}
	}

	/**
	 * Given which system indices have changed and the source-system mapping,
	 * returns a {@code int[]} with a count prefix for GPU consumption.
	 *
	 * <p>Format: {@code {count, srcIdx_0, srcIdx_1, ...}} — the first element
	 * is the number of affected source indices, followed by that many indices.</p>
	 *
	 * @param changedSystems array of system indices that changed
	 * @param sourceSystemMap array mapping each source index to its system index
	 * @return {@code int[]} with count prefix, or {@code {0}} if null/empty/all-invalid input
	 */
	private static int[] computeUpdateSources(int[] changedSystems, int[] sourceSystemMap) {
		// With nothing to match, the result is a count of zero.
		if (changedSystems == null || changedSystems.length == 0 || sourceSystemMap == null) {
			return new int[]{0};  // count of 0
		}
		Set<Integer> systemSet = new LinkedHashSet<>();
		for (int sys : changedSystems) {
			systemSet.add(sys);
		}
		List<Integer> sourceIndices = new ArrayList<>();
		// Sources are listed in ascending index order. For example, with sourceSystemMap
		// {0,0,1,1,1} and changed system {1}, the result is {3, 2, 3, 4}.
		for (int src = 0; src < sourceSystemMap.length; src++) {
			if (systemSet.contains(sourceSystemMap[src])) {
				sourceIndices.add(src);
			}
		}
		int[] result = new int[1 + sourceIndices.size()];
		result[0] = sourceIndices.size();
		for (int i = 0; i < sourceIndices.size(); i++) {
			result[i + 1] = sourceIndices.get(i);
		}
		return result;
	}

	/**
	 * Build a new D3SystemData with all fields copied from a previous cycle.
	 * Array fields are shared, not cloned. The caller is responsible for
	 * populating the varying fields via selective repopulation.
	 *
	 * @param src the previous cycle's D3SystemData
	 * @return a new D3SystemData with the fields of src
	 */
	private static D3SystemData shallowCopy(D3SystemData src) {
		D3SystemData dst = new D3SystemData();
		dst.numReceivers = src.numReceivers;
		dst.numInternalSources = src.numInternalSources;
		dst.numFrequencies = src.numFrequencies;
		dst.numBalloonVertices = src.numBalloonVertices;
		dst.numBalloons = src.numBalloons;
		dst.numSpeakerSystems = src.numSpeakerSystems;
		dst.temperature = src.temperature;
		dst.atmosphericPressure = src.atmosphericPressure;
		dst.relativeHumidity = src.relativeHumidity;
		dst.balloonRadius = src.balloonRadius;
		dst.balloonResolution = src.balloonResolution;
		dst.musicType = src.musicType;
		dst.startFreq = src.startFreq;
		dst.endFreq = src.endFreq;
		dst.inputLevel = src.inputLevel;
		dst.cmplxStopFreq = src.cmplxStopFreq;
		dst.globalFrequencies = src.globalFrequencies;
		dst.airAbsorption = src.airAbsorption;
		dst.balloonFreqRanges = src.balloonFreqRanges;
		dst.receiverPoints = src.receiverPoints;
		dst.sourceTransforms = src.sourceTransforms;
		dst.balloonMagnitudes = src.balloonMagnitudes;
		dst.balloonPhases = src.balloonPhases;
		dst.balloonMap = src.balloonMap;
		dst.hornLengths = src.hornLengths;
		dst.balloonOffsets = src.balloonOffsets;
		dst.transferFunctionMatrix = src.transferFunctionMatrix;
		dst.sourceGains = src.sourceGains;
		dst.sourceDelays = src.sourceDelays;
		dst.sysInputGains = src.sysInputGains;
		dst.sysInputDelays = src.sysInputDelays;
		dst.sysPolarity = src.sysPolarity;
		dst.preAmpGains = src.preAmpGains;
		dst.powerAmpGains = src.powerAmpGains;
		dst.sourceSystemMap = src.sourceSystemMap;
		dst.frequencyWeighting = src.frequencyWeighting;
		return dst;

	}

	/**
	 * Repopulate the spatial field (sourceTransforms) using only
	 * CPU data from {@link SpeakerData#getSourcePositionList()}.
	 *
	 * @param systemData the D3SystemData to update
	 * @param speakerDatas the speaker data list from {@link SplData}
	 */
	private void populateSpatialFields(D3SystemData systemData,
			List<SpeakerData> speakerDatas) {

		// The list is rebuilt from every speaker, not only the changed ones, so the flat layout
		// matches a full populate.
		List<RealMatrix> sourceTransforms = new ArrayList<>();
		for (SpeakerData sd : speakerDatas) {
			sourceTransforms.addAll(sd.getSourcePositionList());
		}
		systemData.sourceTransforms = flattenColumnWise(sourceTransforms);

	}

	/**
	 * Validate that each speaker's TF Matrix row count matches its source count.
	 * A null matrix (or one without real data) counts as having zero rows.
	 *
	 * @param tfMatrix the speaker's transfer function matrix (may be null)
	 * @param speakerData the speaker system data for error context
	 * @throws TfMatrixStaleException if the matrix row count differs from the source count
	 */
	private void validateTfMatrixDimensions(ComplexMatrix tfMatrix,
			SpeakerData speakerData) throws TfMatrixStaleException {

		// A missing matrix counts as 0 rows, so a speaker with sources but no matrix is rejected.
		int tfRows = (tfMatrix != null && tfMatrix.getReal() != null)
				? tfMatrix.getReal().length : 0;
		if (tfRows != speakerData.getNumSources()) {
			throw new TfMatrixStaleException(String.format(
					"TF matrix row count (%d) does not match source count (%d)"
					+ " for speaker %d — deferring SPL calculation",
					tfRows, speakerData.getNumSources(),
					speakerData.getId()));
		}

	}

	/**
	 * Repopulate source EQ fields (transferFunctionMatrix, sourceGains, sourceDelays,
	 * preAmpGains, powerAmpGains, balloonMap, sourceSystemMap) from SPL data.
	 *
	 * @param systemData the D3SystemData to update
	 * @param speakerDatas the speaker data list from {@link SplData}
	 * @param splData the SPL calculation data
	 * @param numFrequencies the number of global frequencies (for flat array sizing)
	 * @param numInternalSources total number of transducers across all systems
	 * @param balloonIndices the balloon index mapping built during initial population
	 * @throws TfMatrixStaleException if a speaker's TF Matrix dimensions are stale
	 */
	private void populateSourceEQFields(D3SystemData systemData,
			List<SpeakerData> speakerDatas, SplData splData,
			int numFrequencies, int numInternalSources,
			List<Integer> balloonIndices) throws TfMatrixStaleException {

		// The new arrays are assigned to systemData only after every speaker validates. If
		// validation throws, systemData keeps the copied fields.
		float[] transferFunctionMatrix = new float[numInternalSources * numFrequencies * 2];
		float[] sourceGains = new float[numInternalSources];
		float[] sourceDelays = new float[numInternalSources];
		float[] preAmpGains = new float[numInternalSources];
		float[] powerAmpGains = new float[numInternalSources];
		float[] balloonMap = new float[numInternalSources];
		int[] sourceSystemMap = new int[numInternalSources];

		int index = 0;
		int speakerNumber = 0;
		int tfMatrixFreqIndex = 0;

		for (SpeakerData speakerData : speakerDatas) {

			ComplexMatrix tfMatrix = speakerData.getTFMatrix();
			validateTfMatrixDimensions(tfMatrix, speakerData);

			for (int source = 0; source < speakerData.getNumSources(); source++) {

				sourceGains[index] = (float) speakerData.getSourceGains()[source];
				sourceDelays[index] = (float) speakerData.getSourceDelays()[source];
				preAmpGains[index] = (float) speakerData.getPreAmpGains()[source];
				powerAmpGains[index] = (float) speakerData.getPowerAmpGains()[source];
				// balloonIndices is rebuilt on every call in speaker and source order, so it stays
				// aligned with index here.
				balloonMap[index] = balloonIndices.get(index);
				sourceSystemMap[index] = speakerNumber;

				for (int freq = 0; freq < numFrequencies; freq++) {

					transferFunctionMatrix[tfMatrixFreqIndex] = tfMatrix.getReal()[source][freq];
					transferFunctionMatrix[(numInternalSources * numFrequencies) + tfMatrixFreqIndex++] = tfMatrix.getImag()[source][freq];

				}

				index++;

			}

			speakerNumber++;

		}

		systemData.transferFunctionMatrix = transferFunctionMatrix;
		systemData.sourceGains = sourceGains;
		systemData.sourceDelays = sourceDelays;
		systemData.preAmpGains = preAmpGains;
		systemData.powerAmpGains = powerAmpGains;
		systemData.balloonMap = balloonMap;
		systemData.sourceSystemMap = sourceSystemMap;

	}

	/**
	 * Repopulate system EQ fields (sysInputGains, sysInputDelays, sysPolarity) from SPL data.
	 *
	 * @param systemData the D3SystemData to update
	 * @param speakerDatas the speaker data list from {@link SplData}
	 * @param splData the SPL calculation data (for inputGain baseline)
	 */
	private void populateSystemEQFields(D3SystemData systemData,
			List<SpeakerData> speakerDatas, SplData splData) {

		int numSystems = speakerDatas.size();
		float[] sysInputGains = new float[numSystems];
		float[] sysInputDelays = new float[numSystems];
		float[] sysPolarity = new float[numSystems];

		for (int i = 0; i < numSystems; i++) {
			SpeakerData sd = speakerDatas.get(i);
			// This uses the same baseline as the full populate: speaker input gain minus the
			// global input gain.
			sysInputGains[i] = (float) (sd.getInputGain() - splData.getInputGain());
			sysInputDelays[i] = (float) sd.getInputDelay();
			sysPolarity[i] = sd.isInputInverted() ? -1f : 1f;
		}

		systemData.sysInputGains = sysInputGains;
		systemData.sysInputDelays = sysInputDelays;
		systemData.sysPolarity = sysPolarity;

	}

	/**
	 * Repopulate spectrum-related fields (inputLevel, musicType, startFreq, endFreq,
	 * cmplxStopFreq) from SPL data.
	 *
	 * @param systemData the D3SystemData to update
	 * @param splData the SPL calculation data
	 */
	private void populateSpectrumFields(D3SystemData systemData, SplData splData) {

		systemData.inputLevel = (float) splData.getInputGain();
		systemData.musicType = splData.getSpectrumType();
		applyBandwidth(systemData, splData);
		systemData.cmplxStopFreq = (float) splData.getComplexStopFreq();

	}

	/**
	 * Writes startFreq/endFreq as the Frequency Vector values at the indices given by
	 * splData.getEffectiveBand(). Logs when the effective band differs from the
	 * requested start/stop indices.
	 *
	 * @param systemData the D3SystemData to update
	 * @param splData the SPL calculation data
	 */
	private void applyBandwidth(D3SystemData systemData, SplData splData) {

		// The effective band holds [start, end] indexes into the frequency vector. They may differ
		// from the requested start and stop indexes.
		int[] band = splData.getEffectiveBand();
		if (band[0] != splData.getFrqStartIndex() || band[1] != splData.getFrqStopIndex()) {
            LOGGER.debug("[GPU-SPL] Degenerate bandwidth [{}, {}] widened to [{}, {}] to satisfy band-sum start<end",
                    splData.getFrqStartIndex(), splData.getFrqStopIndex(), band[0], band[1]);
        }
		// The band is sent to the GPU as frequency values, not indexes.
		systemData.startFreq = (float) splData.getFreqVector().getValue(band[0]);
		systemData.endFreq = (float) splData.getFreqVector().getValue(band[1]);

	}

	/**
	 * Repopulate frequency weighting fields from SPL data.
	 * Computes {@code frequencyWeighting[f] = |W[f]|} from the weighting complex vector.
	 * 
	 * @param systemData the D3SystemData to update
	 * @param splData the SPL calculation data (provides weighting vector)
	 */
	private void populateWeightingFields(D3SystemData systemData, SplData splData) {
		
		MatrixStore<ComplexNumber> weightingVec = splData.getWeightingVec();
		if (weightingVec != null) {
			// The array is sized by the copied frequency count. If there is no vector, the
			// previous weighting is kept.
			float[] freqWeighting = new float[systemData.numFrequencies];
			for (int i = 0; i < systemData.numFrequencies; i++) {
				freqWeighting[i] = (float) weightingVec.get(i).getModulus();
			}
			systemData.frequencyWeighting = freqWeighting;
		}
		
	}
	
	/**
	 * Create a unique key for the passed speakerData/balloon pair,
	 * combining the speaker's library id and the balloon name.
	 * It is used for looking up the balloon in the balloons HashMap.
	 * @param speakerData the speaker the balloon belongs to
	 * @param balloon the balloon data
	 * @return the key for the balloon
	 */
	private String getBalloonKey(SpeakerData speakerData, BalloonData balloon) {
		
		// The library id is part of the key, so balloons with the same name from different
		// libraries stay separate.
		return speakerData.getLibraryId() + "_" + balloon.getName();
		
	}
	
	/**
	 * Take a list of RealMatrix objects representing where each source is pointing
	 * and their positional boresight mapped to the world-origin, and return a flattened
	 * float[] ready to be passed to the GPU.
	 * @param matrices RealMatrix containing data for each transducer boresight
	 * @return single float[] containing all position and rotation data, sequential in column-major order
	 */
	private float[] flattenColumnWise(List<RealMatrix> matrices) {
		
		// The array is sized from the first matrix, so the list must be non-empty and every matrix
		// must share its shape.
		float[] flattenedArray = new float[matrices.size() * matrices.get(0).getColumnDimension() * matrices.get(0).getRowDimension()];

		int index = 0;
		for (RealMatrix matrix : matrices) {

			// j runs to the row count and i runs to the column count. For the square transforms
			// passed here, this emits each column in turn.
			for (int j = 0; j < matrix.getRowDimension(); j++) {  // outer loop: column index j

				for (int i = 0; i < matrix.getColumnDimension(); i++) {  // inner loop: row index i

					float entry = (float) matrix.getEntry(i, j);
					flattenedArray[index] = entry;
					index++;

				}

			}

		}
		
		return flattenedArray;
		
	}
	
	/**
	 * Takes a 2D array of doubles and flattens it into a single-dimension float[],
	 * sequential in row-major order.
	 * @param array the values to flatten, e.g. receiverPoints
	 * @return single float[] containing all entries from the provided double[][], sequential in row-major order
	 */
	private float[] flattenRowWise(double[][] array) {
		
		// The array is sized from the first row, so the input must have at least one row and every
		// row must have the same length.
		float[] flattenedArray = new float[array.length * array[0].length];
		
		int index = 0;
		for (int i = 0; i < array.length; i++) {  // iterate over rows first
			
			double[] rowElements = array[i];
			for (int j = 0; j < rowElements.length; j++) {  // iterate over columns second
				
				flattenedArray[index] = (float) rowElements[j];
				index++;
				
			}
			
		}
		
		return flattenedArray;
		
	}
	
	/**
	 * Compute the air absorption coefficients for the passed temperature, pressure,
	 * relative humidity, and per-frequency set at which the coeffecients will be
	 * calculated. 
	 * 
	 * <p>The computation follows ISO 9613-1.
	 * 
	 * @param tempCelsius in degrees Celsius
	 * @param pressurePa in pascal
	 * @param relativeHumidity relative humidity
	 * @param frequencies, per-frequency set at which the air absorption coefficients will be calculated
	 * @return float[] containing air absorption coefficients for the passed intersection of temperature, pressure, and relative humidity
	 */
	private float[] getAirAbsorptionCoefficients(double tempCelsius, double pressurePa, double relativeHumidity, float[] frequencies) {
		
		// convert to Kelvin
		double T = tempCelsius + 273.15;
		double To1 = 273.15;
		double To = 293.15;
		
		// Pressure is expressed relative to one standard atmosphere, which is 101325 Pa.
		double Ps = pressurePa / 101325;
		double saturationPressure = Math.pow(10, 10.79586 * (1 - 273.15 / T) - 5.02808 * Math.log10(T / 273.15) + 0.000150474 * (1 - Math.pow(10, -8.29692 * (T / 273.15 - 1))) - 0.00042873 * (1 - Math.pow(10, -4.76955 * (273.15 / T - 1))) - 2.2195983);
		// h is the molar concentration of water vapour, derived from relative humidity, saturation
		// pressure and relative pressure.
		double h = relativeHumidity * saturationPressure / Ps;
		// FrN and FrO are the nitrogen and oxygen relaxation frequencies.
		double FrN = Math.pow(293.15 / T, 0.5) * (9 + 280 * h * Math.exp(-4.17 * (Math.pow(293.15 / T, 0.3333333333333333) - 1)));
		double FrO = 24 + 40400 * h * (0.02 + h) / (0.391 + h);
		
		float[] coefficients = new float[frequencies.length];
		
		for (int i = 0; i < frequencies.length; i++) {
			
			// F1 is the frequency scaled by relative pressure.
			double F1 = frequencies[i] / Ps;
			double alpha = Ps * F1 * F1 * (1.84 * 1e-11 * Math.pow(T / 293.15, 0.5) + Math.pow(T / 293.15, -2.5) * (0.01275 * Math.exp(-2239.1 / T) / (FrO + F1 * F1 / FrO) + 0.1068 * Math.exp(-3352 / T) / (FrN + F1 * F1 / FrN)));
			// This converts attenuation from nepers to decibels, because 10 * log10(e^(2a)) is
			// about 8.686 * a.
			coefficients[i] = (float) (10 * Math.log10(Math.exp(2 * alpha)));
			
		}
		
		return coefficients;
		
	}

}
