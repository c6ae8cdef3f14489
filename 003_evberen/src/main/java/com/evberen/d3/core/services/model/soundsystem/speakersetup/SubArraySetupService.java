/*
 * Edits a subwoofer-array speaker setup by handing geometry and kernel settings to a
 * SubArrayLayout, which is picked from the class of the setup's pattern model. When the box model,
 * sub count, element count or pattern changes, the sub groups and their loudspeakers are rebuilt
 * from the layout's group sizes. Per-speaker gains and delays are then rewritten from group values
 * plus the layout's per-sub values, and the setup is re-arranged. The speaker library is read to
 * find input configurations, orientations, cardioid support and low-pass frequencies. A
 * beam-steering routine turns a beam width, direction and shading factor into group gains and
 * delays.
 */
package com.evberen.d3.core.services.model.soundsystem.speakersetup;

import com.evberen.common.model.filters.base.FilterSet;
import com.evberen.common.model.filters.linea.LowPassFilter;
import com.evberen.common.model.filters.linea.base.LineaFilterType;
import com.evberen.common.speaker.library.xsd.speaker.InputConfigurationsType.InputConfiguration;
import com.evberen.common.speaker.library.xsd.speaker.LinksType.Link;
import com.evberen.common.utils.CollectionUtils;
import com.evberen.d3.core.services.model.soundsystem.layouts.LayoutStrategy;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.base.AbstractSpeakerSetupService;
import com.evberen.d3.core.services.model.soundsystem.sub.layouts.BroadsideRowsLayout;
import com.evberen.d3.core.services.model.soundsystem.sub.layouts.BroadsideStacksLayout;
import com.evberen.d3.core.services.model.soundsystem.sub.layouts.CastellatedLayout;
import com.evberen.d3.core.services.model.soundsystem.sub.layouts.base.SubArrayLayout;
import com.evberen.d3.model.base.Bounds;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.SubArraySetup;
import com.evberen.d3.model.project.soundsystem.deployment.Deployment;
import com.evberen.d3.model.project.soundsystem.devices.Loudspeaker;
import com.evberen.d3.model.project.soundsystem.devices.SubGroup;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractSpeaker;
import com.evberen.d3.model.project.soundsystem.sub.base.SubOrientation;
import com.evberen.d3.model.project.soundsystem.sub.patterns.BroadsideRowsPattern;
import com.evberen.d3.model.project.soundsystem.sub.patterns.BroadsideStacksPattern;
import com.evberen.d3.model.project.soundsystem.sub.patterns.CastellatedPattern;
import com.evberen.d3.model.project.soundsystem.sub.patterns.base.KernelItem;
import com.evberen.d3.model.project.soundsystem.sub.patterns.base.Pattern;
import com.evberen.d3.model.project.soundsystem.sub.patterns.base.PatternPreset;
import com.evberen.d3.model.project.soundsystem.sub.patterns.base.PatternType;
import com.evberen.d3.model.project.soundsystem.sub.patterns.base.SubArrayPattern;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.model.services.speakersetup.SubArraySetupModelService;
import com.evberen.d3.model.services.utils.SoundSystemFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no per-setup state of its own: each method takes the setup, and the layout is looked up
 * from the injector on each call by getPatternLayout.
 */
public class SubArraySetupService extends AbstractSpeakerSetupService {
	private static final Logger LOGGER = LoggerFactory.getLogger(SubArraySetupService.class);
	
	/**
	 * Sets the input configuration of each loudspeaker created in changeSubCount.
	 */
	@Inject
	private SubArraySetupModelService modelService;
	/**
	 * Creates the sub groups and loudspeakers, keyed by the setup's library id, when the array is
	 * rebuilt.
	 */
	@Inject
	private SoundSystemFactory soundSystemFactory;

	/**
	 * Stores the deployment, then runs changePattern, which re-initialises the layout, rebuilds
	 * the speakers and resets the orientation.
	 */
	@Override
	public void changeDeployment(SpeakerSetup setup, Deployment deployment) {
		setup.setDeployment(deployment);
		PatternType patternType = PatternType.BROADSIDE_STACKS; // always reset the pattern to broadside stacks
		changePattern(setup, patternType);
	}

	/**
	 * Switches the sub model and rebuilds the whole array for it, keeping the previous sub count
	 * and pattern type. Throws ClassCastException if the setup is not a SubArraySetup.
	 */
	public void changeBoxType(SpeakerSetup setup, String speakerId) {
		SubArraySetup subSetup = (SubArraySetup)setup;
		LOGGER.trace("[LPF-DEBUG]changeBoxType: ENTRY - oldLibraryId='{}', newSpeakerId='{}', currentLPF={}",
				setup.getLibraryId(), speakerId, subSetup.getLpfFreq());

		// The count and pattern type are read before the library id changes, because
		// changeSubCount below discards every existing group.
		final int subCount = this.getSubCount(setup);
		final Pattern pattern = subSetup.getPattern();
		final PatternType patternType = PatternType.getPatternType(pattern);
		setup.setLibraryId(speakerId);
		LOGGER.trace("[LPF-DEBUG]changeBoxType: After setLibraryId, before initializeDefaultLpfFrequency, LPF={}", subSetup.getLpfFreq());
		// Loads the new model's default low-pass frequency. If any library lookup fails, the
		// current frequency stays.
		initializeDefaultLpfFrequency(subSetup);
		LOGGER.trace("[LPF-DEBUG]changeBoxType: After initializeDefaultLpfFrequency, before changeSubCount, LPF={}", subSetup.getLpfFreq());
		// Rebuilds the groups with loudspeakers of the new library id.
		changeSubCount(setup, subCount);
		LOGGER.trace("[LPF-DEBUG]changeBoxType: After changeSubCount, before changePattern, LPF={}", subSetup.getLpfFreq());
		// Re-initialises the same pattern type so the layout and orientation fit the new box,
		// whose library may list other orientations.
		changePattern(setup, patternType);
		setup.invokeTfMatrixDirty();
		LOGGER.trace("[LPF-DEBUG]changeBoxType: EXIT - finalLPF={}", subSetup.getLpfFreq());
	}

	/**
	 * Counts elements as the length of the layout's element-size array for the current total
	 * speaker count. A setup with no speakers returns 0 without asking the layout.
	 */
	public int getElementCount(SpeakerSetup setup) {
		final SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);
		final int subCount = wrapper.getTotalSpeakersCount();
		if (subCount == 0) {
			return 0;
		}
		final SubArrayLayout<?> layout = getPatternLayout(setup);
		return layout.getElementSizes(setup, subCount).length;
	}
	
	/**
	 * Converts an element count into a box count through the layout, then rebuilds the array with
	 * that many subs.
	 */
	public void changeElementCount(SpeakerSetup setup, int elementCount) {
		final SubArrayLayout<?> layout = getPatternLayout(setup);
		final int subCount = layout.getBoxCount(setup, elementCount);
		changeSubCount(setup, subCount);
	}
	
	/**
	 * Snaps a requested sub count to one that fills whole elements. For example, if the layout
	 * gives 3 elements for 7 subs and 3 elements hold 6 boxes, rounding down returns 6 and
	 * rounding up returns the box count for 4 elements.
	 */
	public int getClosestElementSubCount(SpeakerSetup setup, int subCount, boolean roundUp) {
		final SubArrayLayout<?> layout = getPatternLayout(setup);
		int numElements = layout.getElementSizes(setup, subCount).length;
		int numBoxes = layout.getBoxCount(setup, numElements);
		if (roundUp) {
			if (numBoxes >= subCount) {
				return numBoxes;
			} else {
				return layout.getBoxCount(setup, numElements + 1);
			}
		} else {
			if (numBoxes <= subCount) {
				return numBoxes;
			} else {
				// The count never drops below one element. With a single element that already
				// exceeds the request, its box count is returned even though it is larger than
				// subCount.
				if (numElements > 1) {
					return layout.getBoxCount(setup, numElements - 1);
				} else {
					return numBoxes;
				}
			}
		}
	}

	/**
	 * Counts loudspeakers across all groups, not groups.
	 */
	public int getSubCount(SpeakerSetup setup) {
		SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);
		return wrapper.getTotalSpeakersCount();
	}

	/**
	 * Discards all existing groups and builds new ones from the factory, so any per-group gain,
	 * delay or turn set earlier is lost.
	 */
	public void changeSubCount(SpeakerSetup setup, int subCount) {
		final SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);
		wrapper.clearChildren();
		final SubArrayLayout<?> layout = getPatternLayout(setup);
		// Each entry is the speaker count of one sub group, in the order the groups are added.
		final int[] subGroupSizes = layout.getSubGroupSizes(setup, subCount);
		for (int subGroupSize : subGroupSizes) {
			SubGroup subGroup = this.soundSystemFactory.createSubGroup(setup.getLibraryId());
			for (int i = 0; i < subGroupSize; i++) {
				Loudspeaker ls = this.soundSystemFactory.createLoudspeaker(setup.getLibraryId(), setup.getLibraryId());
				// Uses the library's first input configuration for this box type.
				InputConfiguration inputConfig = this.getDefaultInputRouting(setup, ls);
				this.modelService.changeInputConfig(setup, ls, inputConfig.getInternalName());
				subGroup.addSpeaker(ls);
			}
			setup.add(subGroup);
		}
		// Gains and delays are applied only after every group is added, because both walk all
		// speakers in order against the layout's per-sub arrays. Arranging comes last so positions
		// match the final groups.
		updateSubGains(setup);
		updateSubDelays(setup);
		this.arrange(setup);
	}

	/**
	 * Used as the column count n in the upper-frequency formula.
	 */
	public int getSubColumnCount(SpeakerSetup setup) {
		final SubArrayLayout<?> layout = getPatternLayout(setup);
		return layout.getColumnCount(setup);
	}
	
	/**
	 * Casts every device of the setup to SubGroup, so any other device type here would throw. The
	 * list follows device order, which the per-sub index in updateSubGains relies on, and
	 * Stream.toList makes it unmodifiable.
	 */
	public List<SubGroup> getSubGroups(SpeakerSetup setup) {
		final SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);
		return wrapper.getDevices()
			.stream()
			.map(dev -> (SubGroup)dev)
			.toList();
	}
	
	/**
	 * Counts direct children (groups), not loudspeakers.
	 */
	public int getSubGroupCount(SpeakerSetup setup) {
		SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);
		return wrapper.getDevices().size();
	}
	
	public double getGap(SpeakerSetup setup) {
		final SubArrayLayout<?> layout = getPatternLayout(setup);
		return layout.getGap(setup);
	}
	
	/**
	 * Positions depend on the gap, so the setup is re-arranged.
	 */
	public void changeGap(SpeakerSetup setup, double gap) {
		final SubArrayLayout<?> layout = getPatternLayout(setup);
		layout.changeGap(setup, gap);
		this.arrange(setup);
	}
	
	public double getArraySpan(SpeakerSetup setup) {
		final SubArrayLayout<?> layout = getPatternLayout(setup);
		return layout.getArraySpan(setup);
	}
	
	/**
	 * Span is held by the layout; re-arranging moves the boxes to match.
	 */
	public void changeArraySpan(SpeakerSetup setup, double arraySpan) {
		final SubArrayLayout<?> layout = getPatternLayout(setup);
		layout.changeArraySpan(setup, arraySpan);
		this.arrange(setup);
	}
	

	/**
	 * Gives the same result as Math.toRadians.
	 */
	private double degreesToRadians(double phiDegrees) {
		return phiDegrees * Math.PI/180;
	}
	
	/**
	 * Estimates the highest usable frequency as 1/(1+|sin φ|) · (n−1)/n · c/(2d), where d is the
	 * centre spacing. For example, φ = 0, n = 4, c = 343 m/s and d = 1 m give 0.75 × 171.5 = 128.6
	 * Hz.
	 */
	public double getUpperFreq(SpeakerSetup setup) {
		final SubArraySetup subSetup = (SubArraySetup) setup;
		double phiSteerDeg = subSetup.getBeamDirection();
		double phiSteerRad = degreesToRadians(phiSteerDeg );
		double spacing = getCentres(setup);
		double c = userConfig.speedOfSound();
		// n is at least 2, so a single column is treated like two and the factor (n−1)/n is 0.5
		// rather than 0.
		double n = Math.max(this.getSubColumnCount(setup), 2);
		return 1 / (1 + Math.abs(Math.sin(phiSteerRad))) * (n-1) / n * c / (2 * spacing);
	}
	
	/**
	 * Inverts the getUpperFreq formula to find the centre spacing. For example, 128.6 Hz with n =
	 * 4, φ = 0 and c = 343 m/s gives 0.75 × 343 / 257.2 = 1.0 m. A 30° steer adds a factor of
	 * 1/1.5.
	 */
	public void changeUpperFreq(SpeakerSetup setup, double upperFreq) {
	    final SubArraySetup subSetup = (SubArraySetup) setup;
	    double phiSteerDeg = subSetup.getBeamDirection();
	    double phiSteerRad = degreesToRadians(phiSteerDeg );    	
		double n = Math.max(this.getSubColumnCount(setup), 2);
		double c = userConfig.speedOfSound();
		double centres = 1 / (1 + Math.abs(Math.sin(phiSteerRad))) * (n-1) / n * c / (2 * upperFreq);
		final SubArrayLayout<?> layout = getPatternLayout(setup);
		layout.changeCentres(setup, centres);
		this.arrange(setup);
	}

	public double getCentres(SpeakerSetup setup) {
		final SubArrayLayout<?> layout = getPatternLayout(setup);
		return layout.getCentres(setup);
	}
	
	/**
	 * The layout stores the spacing; re-arranging applies it to positions.
	 */
	public void changeCentres(SpeakerSetup setup, double centres) {
		final SubArrayLayout<?> layout = getPatternLayout(setup);
		layout.changeCentres(setup, centres);
		this.arrange(setup);
	}
	
	
	public PatternPreset getPreset(SpeakerSetup setup) {
		final SubArrayLayout<?> layout = getPatternLayout(setup);
		return layout.getPreset(setup);
	}
	
	/**
	 * Sets a layout pattern preset; this differs from the overload below that takes a library
	 * InputConfiguration. The element count is read first and restored afterwards, because the
	 * preset can change how many boxes make one element.
	 */
	public void changePreset(SpeakerSetup setup, PatternPreset preset) {
		final SubArrayLayout<?> layout = getPatternLayout(setup);
		final int numElements = getElementCount(setup);
		layout.changePreset(setup, preset);
		changeElementCount(setup, numElements);
	}
	
    /**
     * Lists the orientations named by the library's input configurations for the first speaker's
     * box type. The set removes duplicates and keeps library order, and blank or unknown names are
     * skipped. A null setup or a setup without speakers gives an empty list.
     */
    public List<SubOrientation> getAvailableOrientations(SpeakerSetup setup) {
    	if (setup == null) {
    		return new ArrayList<>();
    	}
    	
        final SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);
        final AbstractSpeaker firstSpeaker = wrapper.getFirstSpeaker();
        if (firstSpeaker == null) {
            return new ArrayList<>();
        }
        
        final String boxTypeId = firstSpeaker.getLibraryId();
        // Looks up by two ids, the setup's library id and the box's own library id.
        final List<InputConfiguration> configs = this.libraryService.getAllInputConfigs(setup.getLibraryId(), boxTypeId);
        final Set<SubOrientation> result = new LinkedHashSet<>();
        for (InputConfiguration config : configs) {
        	String orientation = config.getOrientation();
            if (orientation == null || orientation.trim().isEmpty()) {
                continue;
            }
            try {
                result.add(SubOrientation.get(orientation));
            } catch (IllegalArgumentException e) {
                // an unknown orientation in the library is ignored
            }
        }
        return new ArrayList<>(result);
    }
	
	public SubOrientation getOrientation(SpeakerSetup setup) {
		final SubArrayLayout<?> layout = getPatternLayout(setup);
		return layout.getOrientation(setup);
	}
	
	public void changeOrientation(SpeakerSetup setup, SubOrientation orientation) {
		final SubArrayLayout<?> layout = getPatternLayout(setup);
		layout.changeOrientation(setup, orientation);
		this.arrange(setup);
	}
	
	/**
	 * Like changePreset, the element count is kept across the kernel-size change and the array is
	 * rebuilt to it.
	 */
	public void changeStackKernelSize(SpeakerSetup setup, final int size) {
		final SubArrayLayout<?> layout = getPatternLayout(setup);
		final int numElements = getElementCount(setup);
		layout.changeStackKernelSize(setup, size);
		changeElementCount(setup, numElements);
	}
	
	public int getStackKernelSize(SpeakerSetup setup) {
		final SubArrayLayout<?> layout = getPatternLayout(setup);
		return layout.getStackKernelSize(setup);
	}
	
	/**
	 * Cardioid state changes box placement, so only arrange runs here; gains and delays are not
	 * recomputed.
	 */
	public void changeStackKernelCardioid(SpeakerSetup setup, final KernelItem stackKernelItem, boolean cardioid) {
		final SubArrayLayout<?> layout = getPatternLayout(setup);
		layout.changeStackKernelCardioid(stackKernelItem, cardioid);
		this.arrange(setup);
	}

    /**
     * Kernel gains feed the per-sub gain array, so speaker gains are rewritten. Positions are
     * unchanged, so there is no re-arrange, only a transfer-function refresh.
     */
    public void changeStackKernelGain(SpeakerSetup setup, final KernelItem stackKernelItem, double gain) {
		final SubArrayLayout<?> layout = getPatternLayout(setup);
		layout.changeStackKernelGain(stackKernelItem, gain);
		this.updateSubGains(setup);
		setup.invokeTfMatrixDirty();
	}
    
    /**
     * Same as the kernel gain change, for delays.
     */
    public void changeStackKernelDelay(SpeakerSetup setup, final KernelItem stackKernelItem, double delay) {
		final SubArrayLayout<?> layout = getPatternLayout(setup);
		layout.changeStackKernelDelay(stackKernelItem, delay);
		this.updateSubDelays(setup);
		setup.invokeTfMatrixDirty();
    }

    /**
     * Changes LPF frequency for sub array.
     *
     * @param setup The sub array setup
     * @param freq The LPF frequency in Hz
     */
    public void changeLPFFrequency(SubArraySetup setup, double freq) {
        // The value is stored without any range check.
        setup.setLpfFreq(freq);
        setup.invokeTfMatrixDirty();
    }

    /**
     * Initializes LPF frequency to default value based on current sub speaker model.
     * This is called when the speaker model is changed to automatically set an appropriate LPF frequency.
     * If the library holds no LPF for the model, the current frequency is kept.
     *
     * @param setup The sub array setup
     */
    public void initializeDefaultLpfFrequency(SubArraySetup setup) {
        // Log all available presets for debugging
        logAvailablePresets(setup);

        // The same id is passed twice in the lookups below because the setup's library id names
        // the sub model itself.
        String libraryId = setup.getLibraryId();
        LOGGER.trace("[LPF-DEBUG] initializeDefaultLpfFrequency: ENTRY - libraryId='{}', currentLPF={}", libraryId, setup.getLpfFreq());

        // Get all InputConfigurations for this model
        List<InputConfiguration> allConfigs = libraryService.getAllInputConfigs(libraryId, libraryId);
        if (allConfigs == null || allConfigs.isEmpty()) {
            LOGGER.trace("[LPF-DEBUG] initializeDefaultLpfFrequency: No input configs found for '{}', using default LPF", libraryId);
            return;
        }

        // Get first InputConfiguration to find its filter
        InputConfiguration defaultConfig = allConfigs.get(0);
        String inputConfigId = defaultConfig.getInternalName();

        LOGGER.trace("[LPF-DEBUG] initializeDefaultLpfFrequency: Found inputConfig='{}' for '{}'", inputConfigId, libraryId);

        // Get Links for this InputConfiguration
        List<Link> links = speakerLibrary.getConfigLinks(libraryId, libraryId, inputConfigId);
        if (links == null || links.isEmpty()) {
            LOGGER.trace("[LPF-DEBUG] initializeDefaultLpfFrequency: No config links found for '{}', using default LPF", libraryId);
            return;
        }

        // Get filterSet ID from Link
        String filterSetId = links.get(0).getFilter();
        if (filterSetId == null || filterSetId.isEmpty()) {
            LOGGER.trace("[LPF-DEBUG] initializeDefaultLpfFrequency: No filter set ID found for '{}', using default LPF", libraryId);
            return;
        }

        LOGGER.trace("[LPF-DEBUG] initializeDefaultLpfFrequency: Found filterSetId='{}' for '{}'", filterSetId, libraryId);

        // Get FilterSet from library
        FilterSet filterSet = libraryService.getFilterSet(libraryId, filterSetId);
        if (filterSet == null) {
            LOGGER.trace("[LPF-DEBUG] initializeDefaultLpfFrequency: FilterSet '{}' not found for '{}', using default LPF", filterSetId, libraryId);
            return;
        }

        // Find first LPF filter in FilterSet
        LowPassFilter lpf = (LowPassFilter) filterSet.getFirstFilter(LineaFilterType.LOW_PASS);
        if (lpf == null) {
            LOGGER.trace("[LPF-DEBUG] initializeDefaultLpfFrequency: No LPF found in FilterSet '{}' for '{}', using default LPF", filterSetId, libraryId);
            return;
        }

        double frequency = lpf.getFrequency();
        LOGGER.trace("[LPF-DEBUG] initializeDefaultLpfFrequency: Found LPF frequency={} Hz from library for '{}'", frequency, libraryId);
        setup.setLpfFreq(frequency);
    }

    /**
     * Returns {@code true} when {@code config} is linked to a filter set
     * containing a low-pass filter.
     *
     * <p>Uses the same library lookup as
     * {@link #initializeDefaultLpfFrequency(SubArraySetup)}.</p>
     *
     * @param libraryId the sub library ID the preset belongs to
     * @param config the preset to check
     * @return true if the preset has an LPF; false otherwise (including
     *         {@code null} {@code config} or any missing link in the chain)
     */
    public boolean presetHasLpf(String libraryId, InputConfiguration config) {
        // Follows the same link → filter set → low-pass chain as extractLpfFrequencyForConfig, but
        // only tests for presence, without a cast.
        if (config == null) {
            return false;
        }
        List<Link> links = speakerLibrary.getConfigLinks(libraryId, libraryId, config.getInternalName());
        if (links == null || links.isEmpty()) {
            return false;
        }
        String filterSetId = links.get(0).getFilter();
        if (filterSetId == null || filterSetId.isEmpty()) {
            return false;
        }
        FilterSet filterSet = libraryService.getFilterSet(libraryId, filterSetId);
        if (filterSet == null) {
            return false;
        }
        return filterSet.getFirstFilter(LineaFilterType.LOW_PASS) != null;
    }

    /**
     * Logs all available InputConfigurations (presets) for this sub's library ID, including their LPF frequencies.
     */
    private void logAvailablePresets(SubArraySetup setup) {
        // Trace output only; it changes no state, but it still performs a library lookup per
        // configuration on each call.
        String libraryId = setup.getLibraryId();
        LOGGER.trace("[LPF-DEBUG] === AVAILABLE PRESETS FOR '{}' ===", libraryId);

        List<InputConfiguration> allConfigs = libraryService.getAllInputConfigs(libraryId, libraryId);
        if (allConfigs == null || allConfigs.isEmpty()) {
            LOGGER.trace("[LPF-DEBUG] No InputConfigurations found");
            LOGGER.trace("[LPF-DEBUG] === END PRESETS ===");
            return;
        }

        LOGGER.trace("[LPF-DEBUG] Found {} InputConfigurations:", allConfigs.size());
        for (int i = 0; i < allConfigs.size(); i++) {
            InputConfiguration config = allConfigs.get(i);
            // isCardioid is a nullable Boolean, so null is printed as text instead of being
            // unboxed.
            Boolean cardioid = config.isCardioid();
            String cardioidStr = cardioid == null ? "null" : cardioid.toString();

            LOGGER.trace("[LPF-DEBUG]   [{}] displayName='{}', internalName='{}', presetDfn='{}', cardioid={}, orientation='{}'",
                    i,
                    config.getDisplayName(),
                    config.getInternalName(),
                    config.getPresetDfn(),
                    cardioidStr,
                    config.getOrientation());

            // Get LPF frequency for this preset
            Double lpfFreq = extractLpfFrequencyForConfig(setup, config);
            LOGGER.trace("[LPF-DEBUG]        -> LPF frequency: {} Hz", lpfFreq != null ? lpfFreq : "NOT FOUND");
        }
        LOGGER.trace("[LPF-DEBUG] === END PRESETS ===");
    }

    /**
     * Extracts LPF frequency for a given InputConfiguration.
     * Returns null if no LPF filter found in the config chain.
     */
    private Double extractLpfFrequencyForConfig(SubArraySetup setup, InputConfiguration config) {
        // The lookup chain is the first link, its filter set id, the filter set and then its first
        // low-pass filter. Any missing step gives null instead of throwing.
        String libraryId = setup.getLibraryId();
        String inputConfigId = config.getInternalName();

        List<Link> links = speakerLibrary.getConfigLinks(libraryId, libraryId, inputConfigId);
        if (links == null || links.isEmpty()) {
            return null;
        }

        String filterSetId = links.get(0).getFilter();
        if (filterSetId == null || filterSetId.isEmpty()) {
            return null;
        }

        FilterSet filterSet = libraryService.getFilterSet(libraryId, filterSetId);
        if (filterSet == null) {
            return null;
        }

        LowPassFilter lpf = (LowPassFilter) filterSet.getFirstFilter(LineaFilterType.LOW_PASS);
        return lpf != null ? lpf.getFrequency() : null;
    }

    /**
     * Returns the list of available presets (InputConfigurations) for the current orientation.
     * Filters out cardioid presets (isCardioid != null && isCardioid == true).
     *
     * @param setup The sub array setup
     * @return List of non-cardioid InputConfigurations matching current orientation
     */
    public List<InputConfiguration> getAvailablePresets(SubArraySetup setup) {
        // Keeps configurations whose orientation equals the current one, ignoring case, and that
        // are not marked cardioid.
        String libraryId = setup.getLibraryId();
        List<InputConfiguration> allConfigs = libraryService.getAllInputConfigs(libraryId, libraryId);

        if (allConfigs == null || allConfigs.isEmpty()) {
            return new ArrayList<>();
        }

        // Get current orientation
        SubOrientation currentOrientation = getOrientation(setup);
        // When no orientation is known, every configuration passes the orientation test.
        String orientationName = currentOrientation != null ? currentOrientation.getName() : null;

        LOGGER.trace("[LPF-DEBUG] getAvailablePresets: Filtering for orientation='{}', non-cardioid", orientationName);

        // Filter: non-cardioid AND matching orientation
        List<InputConfiguration> filtered = allConfigs.stream()
                .filter(config -> {
                	final String configOrientation = config.getOrientation();
                    boolean orientationMatch = (orientationName == null) ||
                            (configOrientation != null && configOrientation.equalsIgnoreCase(orientationName));
                    // A null cardioid flag counts as non-cardioid, and the null check
                    // short-circuits before unboxing.
                    boolean nonCardioid = (config.isCardioid() == null) || (!config.isCardioid());
                    return orientationMatch && nonCardioid;
                })
                .toList();

        LOGGER.trace("[LPF-DEBUG] getAvailablePresets: Found {} presets after filtering (from {} total)",
                     filtered.size(), allConfigs.size());
        return filtered;
    }

    /**
     * Returns LPF frequency for a preset, or null if preset has no LPF.
     *
     * @param setup The sub array setup
     * @param config The InputConfiguration to extract LPF from
     * @return LPF frequency in Hz, or null if no LPF found
     */
    public Double getLpfFrequencyForConfig(SubArraySetup setup, InputConfiguration config) {
        return extractLpfFrequencyForConfig(setup, config);
    }

    /**
     * Changes the active preset and updates LPF frequency if preset has LPF.
     *
     * @param setup The sub array setup
     * @param config The InputConfiguration to select
     */
    public void changePreset(SubArraySetup setup, InputConfiguration config) {
        if (config == null) {
            LOGGER.warn("[LPF-DEBUG] changePreset: config is null, ignoring");
            return;
        }

        String presetId = config.getInternalName();
        LOGGER.trace("[LPF-DEBUG] changePreset: Changing to preset '{}' (displayName='{}')", presetId, config.getDisplayName());

        // Update selected preset
        setup.setSelectedPreset(presetId);

        // Update LPF frequency if preset has LPF
        Double lpfFreq = extractLpfFrequencyForConfig(setup, config);
        if (lpfFreq != null) {
            LOGGER.trace("[LPF-DEBUG] changePreset: Setting LPF frequency to {} Hz", lpfFreq);
            setup.setLpfFreq(lpfFreq);
        } else {
            LOGGER.warn("[LPF-DEBUG] changePreset: No LPF frequency found for preset '{}', keeping current value", presetId);
        }

        // Mark for TF recalculation
        setup.invokeTfMatrixDirty();
    }

	/**
	 * Broadside stacks and rows are always offered. Castellated is offered only for a sub with a
	 * cardioid configuration in either orientation.
	 */
	public List<PatternType> getAvailablePatternTypes(String subLibraryID) {
		List<PatternType> types = new ArrayList<>();
		types.add(PatternType.BROADSIDE_STACKS);
		types.add(PatternType.BROADSIDE_ROWS);
		if (isCardioidSub(subLibraryID)) {
			types.add(PatternType.CASTELLATED);
		}
		return types;
	}

	/**
	 * For castellated, only cardioid-capable subs are kept. Every other type returns the library's
	 * list itself.
	 */
	public List<String> getSubLibraryIDs(PatternType patternType) {
		List<String> allSubIDs = libraryService.getAllSubIds();
		List<String> result;
		switch (patternType) {
		case CASTELLATED:
			result = allSubIDs
				.stream()
				.filter(id -> isCardioidSub(id))
				.toList();
			break;
		default:
			result = allSubIDs;
			break;
		}
		return result;
	}

	public boolean isCardioidSub(String subLibraryID) {
		// Portrait is checked only when landscape has no cardioid configuration.
		return isCardioidSub(subLibraryID, SubOrientation.LANDSCAPE) || isCardioidSub(subLibraryID, SubOrientation.PORTRAIT);
	}

	public boolean isCardioidSub(String subLibraryID, SubOrientation orientation) {
		// The last argument asks for the cardioid configuration; its existence alone decides the
		// result.
		InputConfiguration config = libraryService.getInputConfig(subLibraryID, subLibraryID, orientation.getName(), true);
		return config != null;
	}

    @Override
    public void setDefaultTilt(SpeakerSetup setup) {
        // Sub arrays always start with zero tilt.
        setup.setTilt(0);
    }

	/**
	 * Picks the first configuration the library lists for the setup and box library ids.
	 */
	private InputConfiguration getDefaultInputRouting(SpeakerSetup setup, AbstractSpeaker speaker) {
		final List<InputConfiguration> allInputConfigs = libraryService.getAllInputConfigs(setup.getLibraryId(), speaker.getLibraryId());
		return CollectionUtils.getFirstItem(allInputConfigs);
	}

	public void changePattern(SpeakerSetup setup, final PatternType subArrayPattern) {
		// The element count is read under the old layout before the new one is initialised. A
		// setup with no speakers is given one element so the rebuild creates at least one.
		int numElements = this.getElementCount(setup);
		if (numElements == 0) {
			numElements = 1;
		}
		SubArrayLayout<?> layout = null;
		// Any other pattern type leaves layout null, so init is skipped.
		switch (subArrayPattern) {
		case CASTELLATED:
			layout = injector.getInstance(CastellatedLayout.class);
			break;
		case BROADSIDE_STACKS:
			layout = injector.getInstance(BroadsideStacksLayout.class);
			break;
		case BROADSIDE_ROWS:
			layout = injector.getInstance(BroadsideRowsLayout.class);
			break;
		}
		if (layout != null) {
			// init runs before the rebuild because each later call finds its layout from the
			// setup's pattern.
			layout.init(setup);
		}
		changeElementCount(setup, numElements);

		// Orientation is reset to the first one the library lists for the rebuilt box;
		// changeOrientation arranges the setup too.
		final List<SubOrientation> orientations = this.getAvailableOrientations(setup);
		this.changeOrientation(setup, orientations.get(0));
		this.arrange(setup);
	}

	public PatternType getPatternType(SpeakerSetup setup) {
		Pattern pattern = ((SubArraySetup)setup).getPattern();
		return PatternType.getPatternType(pattern);
	}

	public SubArrayPattern getPatternModel(SpeakerSetup setup) {
		Pattern pattern = ((SubArraySetup)setup).getPattern();
		return (SubArrayPattern)pattern;
	}

	private SubArrayLayout<?> getPatternLayout(SpeakerSetup setup) {
		Pattern pattern = getPatternModel(setup);

		return getPatternLayout(pattern);
	}

	/**
	 * Chooses the layout by the pattern's class. A null or unrecognised pattern gives null,
	 * because instanceof is false for null.
	 */
	private SubArrayLayout<?> getPatternLayout(Pattern pattern) {
		SubArrayLayout<?> layout = null;
		if (pattern instanceof CastellatedPattern) {
			layout = injector.getInstance(CastellatedLayout.class);
		} else if (pattern instanceof BroadsideStacksPattern) {
			layout = injector.getInstance(BroadsideStacksLayout.class);
		} else if (pattern instanceof BroadsideRowsPattern) {
			layout = injector.getInstance(BroadsideRowsLayout.class);
		}

		return layout;
	}

    public double getSubGroupGain(SubGroup subGroup) {
        return subGroup.getGain();
    }

    /**
     * Stores the group gain, then rewrites each speaker's gain as group gain plus its kernel gain.
     */
    public void changeSubGroupGain(SpeakerSetup setup, SubGroup subGroup, double gain) {
        subGroup.setGain(gain);
        updateSubGains(setup);
        setup.invokeTfMatrixDirty();
    }

    public double getSubGroupDelay(SubGroup subGroup) {
        return subGroup.getDelay();
    }

    /**
     * Same as the group gain change, for delays.
     */
    public void changeSubGroupDelay(SpeakerSetup setup, SubGroup subGroup, double delay) {
        subGroup.setDelay(delay);
        updateSubDelays(setup);
        setup.invokeTfMatrixDirty();
    }

    public double getSubGroupHorAim(SubGroup subGroup) {
        return subGroup.getTurn();
    }
    
    /**
     * Turn affects placement, so the setup is re-arranged.
     */
    public void changeSubGroupHorAim(SpeakerSetup setup, SubGroup subGroup, double horAim) {
        subGroup.setTurn(horAim);
        arrange(setup);
    }

    /**
     * Fits the array as the chord of a circular arc and delays each group by its distance behind
     * that arc plus a steering term. Groups are also shaded in gain by their angle on the arc;
     * turns are reset to 0 and the symmetrical and beam-dirty flags are set.
     */
    public void setSubArrayBeamAngles(SpeakerSetup setup, double beamWidth, double beamDirection, double shadingFactor) {
    	LOGGER.trace("Setting SubArray Beam Angles on setup {} {}: beamWidth={}, beamDirection={}, shadingFactor={}",
    			setup.getLibraryId(), setup.getName(),
    			beamWidth, beamDirection, shadingFactor);

        double arrayWidth = getArraySpan(setup);
        
        // The arc spans beamWidth/0.64 degrees, and its radius follows from the chord: r = W / (2
        // sin(cap/2)). For example, a 64° beam gives a 100° cap, and a 4 m span gives r = 4 / (2 ×
        // 0.766) = 2.61 m.
        double capAngle = Math.toRadians(beamWidth / 0.64);
        double arcRadius = arrayWidth / (2 * Math.sin(capAngle / 2));

        List<SubGroup> subGroups = getSubGroups(setup);
        
        double speedOfSound = userConfig.speedOfSound();
        double[] subGroupOffsets = getSubGroupOffsetsFromTheCenter(setup);
        
        //get the dist and gain per sub group
        double directionAngle = Math.toRadians(-beamDirection);
        
        // Maps the shading factor 0 to 1 onto 0 to 1 on a log curve: 0 gives log10(1) = 0, which
        // means no shading, and 1 gives log10(10) = 1.
        double shadingLogFactor = Math.log10(9 * shadingFactor + 1);
        
        List<Double> distPerSubGroup = new ArrayList<>();
        // minDist starts at 0, so the later shift only happens when steering makes some distance
        // negative.
        double minDist = 0;
        
        for (int i = 0; i < subGroups.size(); i++) {
            double subGroupOffsetFromCenter = subGroupOffsets[i];
            // A group's angle on the arc comes from its centre offset. If an offset exceeds the
            // radius, asin yields NaN.
            double colAngle = Math.asin(subGroupOffsetFromCenter / arcRadius);
            // Continuing the example, a group centre 2 m from the middle sits at 50°, 2.61 × (1 −
            // cos 50°) = 0.93 m behind the chord.
            double capDist = arcRadius * (1 - Math.cos(colAngle));
            
            // Steering adds offset · tan(−direction); at 10°, a group 1 m to the positive side is
            // brought 0.18 m forward.
            double steeringDist = subGroupOffsetFromCenter * Math.tan(directionAngle);            
            double dist = capDist + steeringDist;
            distPerSubGroup.add(dist);
            
            if (dist < minDist) {
            	minDist = dist;
            }
            
            // At the arc edge with full shading, x = 1 and the cubic gives 1 + 0.066 − 1.8 + 0.743
            // = 0.009, about −41 dB. At the centre x = 0, which gives 0 dB.
            double x = Math.abs(colAngle) / (capAngle / 2) * shadingLogFactor; // apply shading factor
            double shading = 1 + 0.066 * x - 1.8 * Math.pow(x, 2) + 0.743 * Math.pow(x, 3); // estimate linear gains
            double shadingDb = 20 * Math.log10(shading); // convert shading into dBs      
            
            //apply gain to all speaker within column
            SubGroup subGroup = subGroups.get(i);
            subGroup.setGain(shadingDb);
        }
        
        SubArraySetup subSetup = (SubArraySetup)setup;
        
        for (int i = 0; i < subGroups.size(); i++) {

        	//normalising all Distances
            double positiveDist = distPerSubGroup.get(i);
        	if (minDist < 0) {
        		// Shifts all distances by the most negative one so every delay is zero or
        		// positive.
        		positiveDist += -1 * minDist;
        	}
            // Metres divided by m/s gives seconds, times 1000 gives ms; 0.93 m at 343 m/s is about
            // 2.7 ms.
            double delay = positiveDist / speedOfSound * 1000;
            SubGroup subCol = subGroups.get(i);
            subCol.setDelay(delay);
            // Resets the group's turn to 0 and re-arranges, once per group.
            changeSubGroupHorAim(subSetup, subCol, 0);
        }
        
        // The group values set above become per-speaker values only through these calls.
        updateSubGains(setup);
        updateSubDelays(setup);
        
        // Symmetry holds only for an exactly zero direction.
        subSetup.setSymmetrical(beamDirection == 0);
        subSetup.setBeamDirty(false);
    }

    /**
     * Each speaker's gain is recalculated from its group gain plus the layout's per-sub gain, so
     * repeated calls do not accumulate. A shared index runs over groups and then speakers, so the
     * layout array must follow that order and hold at least one entry per speaker. For example, a
     * group at −3 dB with kernel +2 dB gives −1 dB.
     */
    public void updateSubGains(SpeakerSetup setup) {
    	final SubArrayLayout<?> layout = getPatternLayout(setup);
    	final double[] gainPerSub = layout.getGains(setup);
    	int subIndex = 0;
    	List<SubGroup> columns = getSubGroups(setup);
		LOGGER.trace("[SUBARRAY-GAIN-DEBUG] updateSubGains() called for setup {}", setup.getId());
        for(SubGroup column: columns) {
            final Collection<Loudspeaker> subs = column.getSpeakers();
            for(Loudspeaker sub : subs) {
            	double gain = column.getGain() + gainPerSub[subIndex];
            	LOGGER.trace("[SUBARRAY-GAIN-DEBUG]   Speaker {}: columnGain={} + kernelGain={} = totalGain={}",
            		sub.getId(), column.getGain(), gainPerSub[subIndex], gain);
            	subIndex++;
                sub.setGain(gain);
            }
        }
    }

    /**
     * Works like updateSubGains, for delays.
     */
    public void updateSubDelays(SpeakerSetup setup) {
    	final SubArrayLayout<?> layout = getPatternLayout(setup);
    	final double[] delayPerSub = layout.getDelays(setup);
    	int subIndex = 0;
    	List<SubGroup> columns = getSubGroups(setup);
		LOGGER.trace("[SUBARRAY-GAIN-DEBUG] updateSubDelays() called for setup {}", setup.getId());
        for(SubGroup column: columns) {
            final Collection<Loudspeaker> subs = column.getSpeakers();
            for(Loudspeaker sub : subs) {
            	double delay = column.getDelay() + delayPerSub[subIndex];
            	LOGGER.trace("[SUBARRAY-GAIN-DEBUG]   Speaker {} delay: columnDelay={} + kernelDelay={} = totalDelay={}",
            		sub.getId(), column.getDelay(), delayPerSub[subIndex], delay);
            	subIndex++;
                sub.setDelay(delay);
            }
        }
	}
    
    /**
     * Places groups left to right, each as wide as its horizontal box count times the first box's
     * width, with the gap between groups. Each group centre is then expressed relative to the
     * array's middle. For example, three one-box groups 0.6 m wide with a 0.4 m gap have centres
     * at 0.3, 1.3 and 2.3 on a 2.6 m array, giving −1.0, 0 and 1.0.
     */
    private double[] getSubGroupOffsetsFromTheCenter(SpeakerSetup setup) {
    	final SubArrayLayout<?> layout = getPatternLayout(setup);
    	final double gap = layout.getGap(setup);
    	final Bounds boxBounds = layout.getFirstBoxBounds(setup);
    	final int subGroupCount = getSubGroupCount(setup);
    	final int boxCount = getSubCount(setup);
    	
        double offsetFrom0 = 0;
        double[] offsetsOfSubGroupCentresFrom0 = new double[subGroupCount];
        final int[] horBoxesPerSubGroup = layout.getSubGroupsHorBoxCount(setup, boxCount);
        for (int i = 0; i < subGroupCount; i++) {
            int numHorBoxes = horBoxesPerSubGroup[i];
            offsetsOfSubGroupCentresFrom0[i] = offsetFrom0 + numHorBoxes * boxBounds.getWidth() / 2.0;
            offsetFrom0 += numHorBoxes * boxBounds.getWidth() + gap;
        }
        // The running offset ends with one extra gap after the last group, which is removed here.
        final double arrayWidth = offsetFrom0 - gap;
        final double halfArrayWidth = arrayWidth / 2.0;
    	
        double[] result = new double[subGroupCount];
        for (int i = 0; i < subGroupCount; i++) {
        	result[i] = offsetsOfSubGroupCentresFrom0[i] - halfArrayWidth;
        }
        return result;
    }

	/**
	 * The chosen sub-array layout also serves as the layout strategy.
	 */
	@Override
	public LayoutStrategy getLayoutStrategy(SpeakerSetup setup) {
		return getPatternLayout(setup);
	}

	/**
	 * Reports the array span as the setup width.
	 */
	@Override
	public double getWidth(SpeakerSetup setup) {
		return this.getArraySpan(setup);
	}

	@Override
	public void arrange(SpeakerSetup setup) {
		final SubArrayLayout<?> layout = getPatternLayout(setup);
		if (layout != null) { // no layout when the pattern is unknown or not set
			layout.arrange(setup);
			// The rearranged notification is sent only when a layout actually arranged the setup.
			setup.invokeRearranged();
		}
	}
}
