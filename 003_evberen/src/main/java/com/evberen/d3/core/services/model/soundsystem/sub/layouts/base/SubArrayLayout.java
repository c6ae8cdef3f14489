/*
 * Base for sub array layouts: it keeps a pattern on each SubArraySetup, exposes its gap, preset,
 * orientation and kernel items for editing, and derives array span, centres and column count from
 * geometry that subclasses supply. Subclasses define relative box positions, group splits and the
 * cardioid choice per box. arrange combines these to pick each loudspeaker's input configuration,
 * place it with a transform matrix and build its sources. Nearly every method goes through
 * getModel, which may replace the pattern stored on the setup, so even getters can change the
 * setup.
 */
package com.evberen.d3.core.services.model.soundsystem.sub.layouts.base;

import com.google.common.collect.Lists;
import com.google.inject.Injector;
import com.evberen.common.speaker.library.xsd.speaker.InputConfigurationsType;
import com.evberen.common.utils.CollectionUtils;
import com.evberen.common.utils.Pair;
import com.evberen.d3.core.services.model.soundsystem.SoundSystemService;
import com.evberen.d3.core.services.model.soundsystem.layouts.AbstractLayout;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.SubArraySetupService;
import com.evberen.d3.model.base.Bounds;
import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.SubArraySetup;
import com.evberen.d3.model.project.soundsystem.base.Connectable;
import com.evberen.d3.model.project.soundsystem.devices.Loudspeaker;
import com.evberen.d3.model.project.soundsystem.devices.SubGroup;
import com.evberen.d3.model.project.soundsystem.sub.base.SubOrientation;
import com.evberen.d3.model.project.soundsystem.sub.patterns.base.KernelItem;
import com.evberen.d3.model.project.soundsystem.sub.patterns.base.Pattern;
import com.evberen.d3.model.project.soundsystem.sub.patterns.base.PatternPreset;
import com.evberen.d3.model.project.soundsystem.sub.patterns.base.SubArrayPattern;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.model.services.speakersetup.SubArraySetupModelService;
import com.evberen.d3.model.services.utils.SubArrayPatternFactory;
import com.evberen.d3.model.utils.GeoMath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.math3.linear.RealMatrix;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SubArrayLayout<T extends SubArrayPattern> extends AbstractLayout {
	private static final Logger LOGGER = LoggerFactory.getLogger(SubArrayLayout.class);
	
	@Inject protected SubArraySetupModelService subModelService;
	@Inject protected SubArraySetupService subSetupService;
	@Inject protected SoundSystemService soundSystemService;
	@Inject protected SubArrayPatternFactory subPatternFactory; 
	@Inject protected Injector injector; 

    /*
     * ABSTRACT
     */
    public abstract int getBoxCount(SpeakerSetup setup, int elementCount);
    public abstract int[] getElementSizes(SpeakerSetup setup, int boxCount);
    /**
     * Gives a box's grid position for its running box number; arrange and getColumnCount read
     * value1 as the horizontal column index and value2 as the vertical stack index.
     */
    protected abstract Pair<Integer, Integer> calcRelBoxPosition(SpeakerSetup setup, int boxNo);
    public abstract int[] getSubGroupSizes(SpeakerSetup setup, int boxCount);
    /**
     * Per sub group, the number of boxes side by side; callers take its length as the sub group
     * count and its sum as the total horizontal box count.
     */
    public abstract int[] getSubGroupsHorBoxCount(SpeakerSetup setup, int boxCount);
    protected abstract boolean isCardioid(SpeakerSetup setup, int boxNo);
    protected abstract Class<? extends Pattern> getPatternClass();
    protected abstract Pattern createNewModel(boolean cardioidCapable);
    
    /*
     * INIT & UPGRADE
     */
    public void init(SpeakerSetup setup){
    	// Forces a fresh pattern, discarding any existing one on the setup.
    	getModel(setup, true);
    }
    
    /*
     * GEOMETRY
     */
    public double getGap(SpeakerSetup setup){
    	return getModel(setup).getGap();
    }
    public void changeGap(SpeakerSetup setup, double gap){
        getModel(setup).setGap(gap);
    }
    
    public double getCentres(SpeakerSetup setup){
        double groupWidth = getFirstSubGroupWidth(setup);
        // Centre-to-centre spacing of sub groups: two boxes 0.6 wide with a gap of 0.8 give 1.2 +
        // 0.8 = 2.0.
        return groupWidth + getModel(setup).getGap();
    }
    
    /**
     * Does a relative change on the Gap in reaction to changed Centres values 
     * @param setup
     * @param centres
     */
    public void changeCentres(SpeakerSetup setup, double centres){
        double groupWidth = getFirstSubGroupWidth(setup);
        // Inverse of getCentres: with a group width of 1.2, centres of 2.0 give a gap of 0.8, and
        // centres below 1.2 clamp the gap to 0.
        double gap = Math.max(0, centres - groupWidth); 
        getModel(setup).setGap(gap);
    }
    
    private double getFirstSubGroupWidth(SpeakerSetup setup){
        int boxCount = getBoxCount(setup);
        int numHorBoxesPerSubGroup = getSubGroupsHorBoxCount(setup, boxCount)[0];
        // Assumes every sub group matches the first in width and every box matches the first box's
        // bounds.
        return numHorBoxesPerSubGroup * getFirstBoxBounds(setup).getWidth(); 
    }
    
    public double getArraySpan(SpeakerSetup setup){
    	// GET INFO
    	int boxCount = getBoxCount(setup);
    	int[] numHorBoxesPerSubGroup = getSubGroupsHorBoxCount(setup, boxCount); 
    	int numSubGroups = numHorBoxesPerSubGroup.length;
    	int totalHorBoxes = Arrays.stream(numHorBoxesPerSubGroup).sum();
    	// CALC
    	Bounds boxBounds = getFirstBoxBounds(setup);
    	double gap = getModel(setup).getGap();
    	// Groups of [2, 2, 2] boxes 0.6 wide with a gap of 0.5 span 3.6 + 2 × 0.5 = 4.6.
    	return totalHorBoxes * boxBounds.getWidth() + (numSubGroups - 1) * gap;
    }
    
    public void changeArraySpan(SpeakerSetup setup, double arraySpan){
		// GET INFO
    	int boxCount = getBoxCount(setup);
    	int[] numHorBoxesPerSubGroup = getSubGroupsHorBoxCount(setup, boxCount); 
    	int numSubGroups = numHorBoxesPerSubGroup.length;
    	int totalHorBoxes = Arrays.stream(numHorBoxesPerSubGroup).sum();
    	// CALC
    	Bounds boxBounds = getFirstBoxBounds(setup);
    	double gap;
    	// Only the gap is adjusted: with one sub group there is nothing to spread, so the current
    	// gap is kept; otherwise, with the figures above, a span of 5.6 gives (5.6 - 3.6) / 2 =
    	// 1.0.
    	if(numSubGroups > 1){
    		gap = (arraySpan - totalHorBoxes * boxBounds.getWidth()) / (numSubGroups - 1);
    	}else{
    		gap = getModel(setup).getGap();
    	}
    	gap = Math.max(0, gap);
    	getModel(setup).setGap(gap);
    }
    
    // get speaker col count
    public int getColumnCount(SpeakerSetup setup){
    	int boxCount = getBoxCount(setup);
    	Pair<Integer, Integer> lastPosIndex = calcRelBoxPosition(setup, boxCount - 1);
    	// The last box's column index plus one, so columns are taken as numbered from zero up to
    	// that box.
    	return lastPosIndex.getValue1()+1; 
    }
    
    /*
     * PRESET
     */
    public PatternPreset getPreset(SpeakerSetup setup){
        return getModel(setup).getPreset();
    }
    
    public void changePreset(SpeakerSetup setup, PatternPreset preset){
        getModel(setup).setPreset(preset);
    }
    
    // ORIENTATION
    public SubOrientation getOrientation(SpeakerSetup setup){
        return getModel(setup).getOrientation();
    }
    
    public void changeOrientation(SpeakerSetup setup, SubOrientation orientation){
        getModel(setup).setOrientation(orientation);
    }
    
    /*
     * Kernel ITEM stuff
     */
    // change amount of boxes per section
    public void changeStackKernelSize(SpeakerSetup setup, int size){
    	T model = getModel(setup);
		List<KernelItem> stackKernels = model.getKernelItems();
		// Grows the kernel with factory-made items or removes items from its end, so the items
		// that remain keep their cardioid, level and delay settings.
		int delta = size - stackKernels.size();
		if(delta > 0){
			for (int i = 0; i < delta; i++) {
				KernelItem stackKernel = subPatternFactory.createKernelItem();
				model.addKernelItem(stackKernel);
			}
		}else if(delta < 0){
			for (int i = 0; i < -delta; i++) {
				// it should always be the last
				model.removeKernelItem(CollectionUtils.getLastItem(stackKernels));
			}
		}
    }
    
    public int getStackKernelSize(SpeakerSetup setup){
    	SubArrayPattern model = getModel(setup);
    	return model.getKernelSize();
    }
    
    public void changeStackKernelCardioid(SpeakerSetup setup, int boxIndex, boolean cardioid){
		// boxIndex indexes the kernel items, not the boxes of the array, and must lie within the
		// kernel size.
		KernelItem stackKernelItem = getModel(setup).getKernelItems().get(boxIndex); 
		changeStackKernelCardioid(stackKernelItem, cardioid);
    }
    
    public void changeStackKernelCardioid(KernelItem stackKernelItem, boolean cardioid){
    	stackKernelItem.setCardioid(cardioid);
    }
    
    public void changeStackKernelGain(SpeakerSetup setup, int boxIndex, double gain){
		KernelItem stackKernel = getModel(setup).getKernelItems().get(boxIndex); 
		stackKernel.setLevel(gain);
    }
    
    public void changeStackKernelGain(KernelItem stackKernelItem, double gain){
    	stackKernelItem.setLevel(gain);
    }
    
    public void changeStackKernelDelay(SpeakerSetup setup, int boxIndex, double delay){
		KernelItem stackKernel = getModel(setup).getKernelItems().get(boxIndex); 
		stackKernel.setDelay(delay);
    }
    
    public void changeStackKernelDelay(KernelItem stackKernelItem, double delay){
    	stackKernelItem.setDelay(delay);
    }
    
    /*
     * HELPERS
     */
    @SuppressWarnings("unchecked")
  	protected T getModel(SpeakerSetup setup){
  		return getModel(setup, false);
  	}
    
  	/**
  	 * Returns the current pattern, or creates and stores a new one if none of the
  	 * expected type exists or a reset is requested
  	 */
  	@SuppressWarnings("unchecked")
	protected T getModel(SpeakerSetup setup, boolean reset){
  		// The cast fails for any setup that is not a SubArraySetup.
  		SubArraySetup subSetup = (SubArraySetup) setup;

  		if(!reset){
  			// no reset requested, check for existence
  	  		Pattern existing = subSetup.getPattern();
  	  		// An existing pattern of another type is treated as absent and replaced.
  	  		if(existing != null && getPatternClass().isAssignableFrom(existing.getClass())){
  	  			return (T)existing;
  	  		}
  		}
  		// reset/create new
  		boolean cardioidCapable = subSetupService.isCardioidSub(setup.getLibraryId());
  		Pattern newPattern = createNewModel(cardioidCapable);
  		subSetup.setPattern(newPattern);
  		return (T)newPattern;
  	
  	}
    
    @Override
    public void arrange(SpeakerSetup setup){
        SubArraySetup subArray = (SubArraySetup) setup;
    	
        // calc position and section index for all boxes (for easier grouping and retrieval later on)
        int boxCount = getBoxCount(setup);
        
        // DEBUG
        LOGGER.trace("[ARRANGE-DEBUG] arrange() called for setupId={}, boxCount={}", setup.getId(), boxCount);

        List<Pair<Integer, Integer>> posIndexes = new ArrayList<>();
        
        // determine maximum y index, used for centre correction
        int maxYIndex = 0;
        // First pass only finds the largest column index, which the centring below needs before
        // any box is placed.
        for (int i = 0; i < boxCount; i++) {
            Pair<Integer, Integer> posIndex = calcRelBoxPosition(setup, i);
            
            posIndexes.add(posIndex);
            if (posIndex.getValue1() > maxYIndex) maxYIndex = posIndex.getValue1(); // hor (y) index
        }
        
        List<SubGroup> subGroups = subArray.getSubGroups();
        // position absolutely
        SubArrayPattern model = getModel(setup);

        RealMatrix setupMatrix = GeoMath.createSpeakerSetupMatrix(setup).multiply(GeoMath.createInitialMatrix());

        int boxNo = 0;
        int colIndex = 0;
        for (SubGroup subGroup : subGroups) {
            
            // reverse to get from back to front
            List<Loudspeaker> reversedSpeakerList = Lists.reverse(subGroup.getSpeakers());
            
            // Boxes are numbered back to front within each group and continuously across groups,
            // and this running boxNo is what calcRelBoxPosition and isCardioid receive.
            for (Loudspeaker speaker : reversedSpeakerList) {
                
    			String boxTypeId = speaker.getLibraryId();
				boolean cardioid = isCardioid(setup, boxNo);
				SubOrientation orientation = model.getOrientation();
				InputConfigurationsType.InputConfiguration config = libraryService.getInputConfig(setup.getLibraryId(), boxTypeId, orientation.getName(), cardioid);
				// If no cardioid configuration exists, the plain one is tried; if that is missing
				// too, the speaker keeps its current input configuration.
				if(config == null){
					if(cardioid){
						// fall back to the non-cardioid configuration
						config = libraryService.getInputConfig(setup.getLibraryId(), boxTypeId, orientation.getName(), false);	
					}
				}
				LOGGER.trace("[ARRANGE-DEBUG] boxNo={}, speakerId={}, cardioid={}, config={}, currentConfig={}", boxNo, speaker.getId(), cardioid, config != null ? config.getInternalName() : "NULL", speaker.getInputConfigId());
				if(config != null){
					subModelService.changeInputConfig(setup, speaker, config.getInternalName());	
				}
			
                
                Bounds boxBounds = getBoxBounds(setup, speaker);

                // get pos index for that box
                Pair<Integer, Integer> posIndex = calcRelBoxPosition(setup, boxNo);

                // calc abs pos from index and spacing 
                int yIndex = posIndex.getValue1();
                int zIndex = posIndex.getValue2();
                
                // correct horizontal position according to number of Elements in section
                // to get a centered arrays
                
                double centerYOffset = maxYIndex * boxBounds.getWidth() + (subGroups.size() - 1) * model.getGap();
                centerYOffset /= 2d;
                // Each later sub group is shifted by one more gap; colIndex counts groups, not box
                // columns.
                double gap = (colIndex * model.getGap());
                // horizontal position
                double y = yIndex * boxBounds.getWidth() + gap - centerYOffset;
                // Height is the stack index times the pitch between stacked boxes.
                double z = zIndex * getStackPitch(setup, speaker, boxBounds);

                // position inside sub
                RealMatrix boxMatrix = GeoMath.createRotation(0, 0, subGroup.getTurn(), new Point(0, 0, 0))
                        .multiply(GeoMath.createTranslate(new Point(0, y, z)));

                // The box-local transform, a rotation by the sub group's turn with the translation
                // to (0, y, z), is composed with the setup matrix; the sources are then built from
                // this same absolute matrix.
                RealMatrix absolutePositionMatrix = boxMatrix.multiply(setupMatrix);

                ((Connectable) speaker).setAbsolutePositionMatrix(absolutePositionMatrix);

                // create belonging source(s)
                arrangeSpeakerSources(setup.getLibraryId(), speaker, absolutePositionMatrix);

                boxNo++;
            }
            // inc. colIndex when next group
            colIndex++;
        }
    }
    
    /**
     * Default of zero per box; patterns with kernel levels and delays override this and getDelays.
     */
    public double[] getGains(SpeakerSetup setup){
    	return getZeroPerSub(setup);
    }
    
    public double[] getDelays(SpeakerSetup setup){
    	return getZeroPerSub(setup);
    }
    
    protected double[] getZeroPerSub(SpeakerSetup setup){
    	// Length follows the speakers present in the setup, not a count derived from elements.
    	int speakerCount = getBoxCount(setup); 
    	double[] result = new double[speakerCount];
    	Arrays.setAll(result, v->0);
    	return result;
    }
    
	protected int getBoxCount(SpeakerSetup setup){
		// Counts speakers already in the setup, unlike the abstract getBoxCount, which derives a
		// count from an element count.
		SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);
		return wrapper.getTotalSpeakersCount();
	}
	
	@Override
	public double getWidth(SpeakerSetup setup) {
		// The layout's width is its full array span.
		return getArraySpan(setup);
	}
    
}
