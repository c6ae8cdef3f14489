/*
 * Rebuilds and edits the chain of frames, arrays and cabinets held by a speaker setup when its
 * deployment, limit, frame or box counts change. changeDeployment stores the new deployment and
 * passes the library's default limit to changeLimit. changeLimit clears the setup's children and,
 * for each box type the limit allows, adds a frame followed by an array of cabinets. Count changes
 * go through changeBoxesCount, which adds or removes one cabinet at a time. Tilt angles are set or
 * checked against the connectable just before each cabinet in the wrapper's chain, so a cabinet
 * must already be in its array before its angle is handled.
 */
package com.evberen.d3.model.services.speakersetup;

import com.google.common.collect.Lists;
import com.evberen.common.speaker.library.xsd.speaker.AnglesType;
import com.evberen.common.speaker.library.xsd.speaker.ConnectorType;
import com.evberen.common.speaker.library.xsd.speaker.InputConfigurationsType;
import com.evberen.common.speaker.library.xsd.speaker.LimitType;
import com.evberen.common.utils.CollectionUtils;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.base.Connectable;
import com.evberen.d3.model.project.soundsystem.deployment.Deployment;
import com.evberen.d3.model.project.soundsystem.deployment.LiftType;
import com.evberen.d3.model.project.soundsystem.deployment.Support;
import com.evberen.d3.model.project.soundsystem.devices.Array;
import com.evberen.d3.model.project.soundsystem.devices.Cabinet;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractCompositeDevice;
import com.evberen.d3.model.project.soundsystem.mechanics.SingleFrame;
import com.evberen.d3.model.project.soundsystem.mechanics.base.AbstractMechanicalPart;
import com.evberen.d3.model.project.soundsystem.mechanics.base.Frame;
import com.evberen.d3.model.project.utils.wrappers.CompositeWrapper;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Uses speakerLibrary, libraryService, soundSystemFactory and LOGGER, none of which are declared
 * in this class.
 */
public class ArraySetupModelService extends AbstractSetupModelService {

	/**
	 * Passes false, so the rebuild uses the library's default box counts instead of the current
	 * cabinets.
	 */
	public void changeDeployment(SpeakerSetup speakerSetup, Deployment newDeployment) {
		changeDeployment(speakerSetup, newDeployment, false);
	}

	public void changeDeployment(SpeakerSetup speakerSetup, Deployment newDeployment, boolean retainBoxCount) {
    	LOGGER.debug("Change deployment of {} {} from {} to {}.{}",
    			speakerSetup.getLibraryId(), 
    			speakerSetup.getName(),
    			speakerSetup.getDeployment(), 
    			newDeployment,
    			retainBoxCount ? " Retaining box count: true" : "");

        // The deployment must be stored before changeLimit runs, because changeLimit reads it back
        // from the setup to pick frames and to decide whether the stack ordering applies.
        speakerSetup.setDeployment(newDeployment);
        
        if (newDeployment.getType().equals(Support.STACK)) {
            speakerSetup.setTilt(0);
        }

        String deploymentId = newDeployment.getLibraryId();
        
        String speakerSystemId = speakerSetup.getLibraryId();
        
        // The default limit depends on both the speaker system and the deployment, and its
        // internal name is used as the limit id.
        LimitType defaultLimit = speakerLibrary.getDefaultLimit(speakerSystemId, deploymentId);
        changeLimit(speakerSetup, defaultLimit.getInternalName(), retainBoxCount);
    }

    public void changeLimit(SpeakerSetup speakerSetup, String limitId) {
    	changeLimit(speakerSetup, limitId, false);
    }
    
    /**
     * Replaces the whole frame and array chain for the new limit. When retainBoxCount is true, the
     * cabinets currently in each box type's composite are reused in their existing order, up to
     * the library's maximum count for that box type.
     */
    public void changeLimit(SpeakerSetup speakerSetup, String limitId, boolean retainBoxCount) {
    	LOGGER.debug("Change limit of {} {} from {} to {}.{}",
    			speakerSetup.getLibraryId(), 
    			speakerSetup.getName(),
    			speakerSetup.getLimitId(), 
    			limitId,
    			retainBoxCount ? " Retaining box count: true" : "");

        String speakerSystemId = speakerSetup.getLibraryId();
        Deployment deployment = speakerSetup.getDeployment();
        
        speakerSetup.setLimitId(limitId);

        SpeakerSetupWrapper speakerSetupWrapper = new SpeakerSetupWrapper(speakerSetup);
        // Stays empty when retainBoxCount is false, so every later lookup returns null and only
        // default counts and new cabinets are used.
        Map<String, List<Cabinet>> boxesPerBoxType = new HashMap<String, List<Cabinet>>();
        if (retainBoxCount) {
	        for (String boxTypeId : speakerSetupWrapper.getAllBoxTypes()) {
	        	AbstractCompositeDevice<Cabinet> composite = speakerSetupWrapper.findCompositeByBoxType(boxTypeId);
	        	// The cabinets are copied into new lists before the children are cleared, so the
	        	// same cabinet objects can be put back into the rebuilt arrays.
	        	List<Cabinet> cabinets = new ArrayList<Cabinet>();
	        	for (Cabinet cabinet : composite.getSpeakers()) {
	        		cabinets.add(cabinet);
	        	}
	        	boxesPerBoxType.put(boxTypeId, cabinets);
	        	LOGGER.trace("Storing {} cabinets for boxTypeId {}", cabinets.size(), boxTypeId);
	        }
        }
        
        speakerSetupWrapper.clearChildren();

        List<String> availableBoxesForLimit = speakerLibrary.getAvailableBoxesForLimit(speakerSystemId, limitId);

        // For a stack the library's box type order is reversed, so the external frame goes with
        // the last listed box type. For example, A, B, C becomes C, B, A, with the external frame
        // for C and transition frames for (C,B) and (B,A).
        if (deployment.getType() == Support.STACK) {
            availableBoxesForLimit = Lists.reverse(availableBoxesForLimit);
        }

        for (int i = 0; i < availableBoxesForLimit.size(); i++) {
            String boxTypeId = availableBoxesForLimit.get(i);

            if (i == 0) { // Create first item as external frame
                List<String> availableExternalFrames = libraryService.getExternalFrames(speakerSystemId, deployment.getLibraryId(), boxTypeId);
                
                // Only the first listed frame is used. With no frame at all, the rebuild stops
                // with an exception, and since the children were already cleared, the setup is
                // left partly rebuilt.
                if (availableExternalFrames.isEmpty()) {
                	throw new MissingFrameException(speakerSystemId, deployment.getLibraryId(), boxTypeId, null, 
                			String.format("No external frame defined in speaker library for system '%s', deployment '%s', box type '%s'.", 
                					speakerSystemId, deployment.getLibraryId(), boxTypeId));
                }
                Frame externalFrame = soundSystemFactory.createExternalFrame(speakerSystemId, availableExternalFrames.get(0));
                // createExternalFrame returns the Frame type, so it is cast before being added as
                // a mechanical part.
                speakerSetup.add((AbstractMechanicalPart) externalFrame);
            } else { // Create next items as transition frames
                // Each transition frame is looked up from the box type just before i, not from
                // the first box type. For box types A, B, C the pairs are (A,B)
                // and (B,C).
                String previousBoxTypeId = availableBoxesForLimit.get(i - 1);
                List<String> availableTransitionFrames = libraryService.getTransitionFrames(speakerSystemId, deployment.getLibraryId(), 
                		previousBoxTypeId, boxTypeId);
                
                if (availableTransitionFrames.isEmpty()) {
                	throw new MissingFrameException(speakerSystemId, deployment.getLibraryId(), boxTypeId, previousBoxTypeId, 
                			String.format("No transition frame defined in speaker library for system '%s', deployment '%s', between box types '%s' and '%s'.", 
                					speakerSystemId, deployment.getLibraryId(), previousBoxTypeId, boxTypeId));
                }
                SingleFrame transitionFrame = soundSystemFactory.createFrame(speakerSystemId, availableTransitionFrames.get(0));
                speakerSetup.add(transitionFrame);
            }

            // The array is added right after its frame, so the chain alternates between a frame
            // and an array for each box type.
            Array previousArray = soundSystemFactory.createArray(boxTypeId);

            speakerSetup.add(previousArray);

            // The default count is overridden only when retained cabinets exist for this box type.
            int boxCount = libraryService.getDefaultNumberOfBoxes(speakerSystemId, limitId, boxTypeId);
            LOGGER.trace("Default box count={} for boxTypeId={} & limitId={} on {} {}", 
            		boxCount, boxTypeId, limitId, speakerSystemId, speakerSetup.getName());
            
            List<Cabinet> previouslyConfiguredCabinets = boxesPerBoxType.get(boxTypeId);
            
            // An empty retained list still counts as found, which gives a box count of zero.
            // Example: 10 earlier cabinets with a maximum of 8 gives 8, while 5 earlier cabinets
            // with a maximum of 8 gives 5.
            if (retainBoxCount && previouslyConfiguredCabinets != null) {
            	Integer originalBoxCount = previouslyConfiguredCabinets.size();
            	
            	int maxBoxCount = libraryService.getMaxNumberOfBoxes(speakerSetup.getLibraryId(), limitId, boxTypeId);
            	
                LOGGER.trace("Max box count={} for boxTypeId={} & limitId={} on {} {}", 
                		maxBoxCount, boxTypeId, limitId, speakerSystemId, speakerSetup.getName());
            	
            	if (originalBoxCount > maxBoxCount) {
	            	boxCount = maxBoxCount;
	            	LOGGER.trace("Setting box count to max value {} for boxTypeId={} & limitId={} on {} {}", 
	            			boxCount, boxTypeId, limitId, speakerSystemId, speakerSetup.getName());
            	} else {
	            	boxCount = originalBoxCount;
	            	LOGGER.trace("Setting box count to previous value {} for boxTypeId={} & limitId={} on {} {}", 
	            			boxCount, boxTypeId, limitId, speakerSystemId, speakerSetup.getName());
            	}
            }
            
            LOGGER.trace("Adding {} cabinets to {} {} for boxTypeId={}", boxCount, speakerSystemId, speakerSetup.getName(), boxTypeId);
            List<Cabinet> cabinets = new ArrayList<Cabinet>();
            // The first boxCount retained cabinets are reused and any positions beyond them get
            // new cabinets. When the count was capped, the trailing earlier cabinets are dropped.
            for (int j = 0; j < boxCount; j++) {
                Cabinet cabinet;
                if (retainBoxCount && previouslyConfiguredCabinets != null && previouslyConfiguredCabinets.size() > j) {
                	cabinet = previouslyConfiguredCabinets.get(j);
                	cabinets.add(cabinet);
                } else {
                    cabinet = soundSystemFactory.createCabinet(speakerSystemId, boxTypeId);
                    cabinets.add(cabinet);
                }
            }

            // Input configurations are assigned over the complete list before anything is added,
            // because each default depends on the list size and the cabinet's index.
            assignDefaultInputConfig(speakerSetup, cabinets);
            
            // Each cabinet is added to the array before its angle is handled. The angle helpers
            // find the cabinet by its position in the setup's connectibles, and they do nothing if
            // it is missing or first in the chain.
            cabinets.forEach(cabinet -> {
                previousArray.addSpeaker(cabinet);
                
            	// A reused cabinet keeps its angle only if the new connector still offers it. New
            	// cabinets always get the default angle for the connection.
            	if (retainBoxCount && previouslyConfiguredCabinets != null && previouslyConfiguredCabinets.contains(cabinet)) {
                    validateCabinetAngle(speakerSetup, cabinet);
            	} else {
            		setDefaultCabinetAngle(speakerSetup, cabinet);
            	}
            });

            renameCabinets(speakerSetup, previousArray);
        }

        // The transfer matrix is marked dirty once, after every box type has been rebuilt.
        speakerSetup.invokeTfMatrixDirty();
    }

    /**
     * After the base class changes the frame, each box type's count is compared with the maximum
     * for that frame. Counts over the maximum are lowered through changeBoxesCount, and counts
     * below it are left unchanged.
     */
    @Override
    public void changeExternalFrame(SpeakerSetup speakerSetup, String frameId) {
    	super.changeExternalFrame(speakerSetup, frameId);

    	// When a new frame is assigned, if the box count is higher than the frame capability, it needs
        // to be trimmed down to meet capacity
        SpeakerSetupWrapper speakerSetupWrapper = new SpeakerSetupWrapper(speakerSetup);
        for (String boxTypeId : speakerSetupWrapper.getAllBoxTypes()) {
            int count = speakerSetupWrapper.getBoxTypeCount(boxTypeId);
            int maxCount = libraryService.getMaxNumberOfBoxes(speakerSetup.getLibraryId(), speakerSetup.getLimitId(), boxTypeId, frameId);
            if (count > maxCount) {
            	LOGGER.debug("Frame {} caps {} at {} on {} {}; trimming from {}.", 
            		frameId, boxTypeId, maxCount, speakerSetup.getLibraryId(), speakerSetup.getName(), count);
                changeBoxesCount(speakerSetup, boxTypeId, maxCount);
            }
        }
    }
    
    /**
     * Returns without changes when the setup has no array for the box type. Example: with 6
     * current cabinets, a count of 4 runs two decrements and a count of 9 runs three increments.
     */
    public void changeBoxesCount(SpeakerSetup speakerSetup, String boxTypeId, int count) {
        SpeakerSetupWrapper speakerSetupWrapper = new SpeakerSetupWrapper(speakerSetup);

        Array array = (Array) speakerSetupWrapper.findCompositeByBoxType(boxTypeId);
        
        if(array == null) {
        	return;
        }

        int currentBoxCount = array.getSpeakers().size();

        int difference = currentBoxCount - count;

        if (difference > 0) {
            for (int i = 0; i < difference; i++) {
                decrementBoxTypeCount(speakerSetup, boxTypeId);
            }
        } else if (difference < 0) {
            for (int i = 0; i < Math.abs(difference); i++) {
                incrementBoxTypeCount(speakerSetup, boxTypeId);
            }
        }

        speakerSetup.invokeTfMatrixDirty();
    }
    
    /**
     * Sets the angle directly, without the check against the connector's angles that
     * validateCabinetAngle performs.
     */
    public void changeBoxAngle(SpeakerSetup speakerSetup, Cabinet cabinet, double newAngle) {
        cabinet.setTiltAngle(newAngle);
    }

    public void changeLiftType(SpeakerSetup speakerSetup, LiftType liftType) {
    	speakerSetup.setLiftType(liftType);
    }

    public void changeSnappedToNearestPickPoint(SpeakerSetup speakerSetup, boolean snappedToNearestPickPoint) {
        speakerSetup.setSnappedToNearestPickPoint(snappedToNearestPickPoint);
    }

    /**
     * Appends one new cabinet to the array for the box type and gives it an input configuration, a
     * default angle and a name in sequence.
     */
    public void incrementBoxTypeCount(SpeakerSetup speakerSetup, String boxTypeId) {
    	SpeakerSetupWrapper speakerSetupWrapper = new SpeakerSetupWrapper(speakerSetup);
    	
        Array array = (Array) speakerSetupWrapper.findCompositeByBoxType(boxTypeId);

        Cabinet cabinet = soundSystemFactory.createCabinet(speakerSetup.getLibraryId(), boxTypeId);

        List<Cabinet> cabinets = new ArrayList<Cabinet>();
        cabinets.addAll(array.getSpeakers());
        cabinets.add(cabinet);

        // This is read before the new cabinet is added, so it is the input configuration of the
        // setup's last existing speaker, which may be in a different array.
        String lastCabinetInputConfigId = speakerSetupWrapper.getLastSpeaker().getInputConfigId();
        changeInputConfig(speakerSetup, cabinet, lastCabinetInputConfigId);

        array.addSpeaker(cabinet);

        // Looked up after the cabinet is added, so the default angle is taken for the pair formed
        // by the preceding connectable and the new cabinet.
        Connectable previousConnectible = speakerSetupWrapper.findPreviousConnectible(cabinet);
        double defaultAngle = libraryService.getDefaultAngle(speakerSetup.getLibraryId(), speakerSetup.getDeployment().getType(), 
        		previousConnectible.getLibraryId(), cabinet.getLibraryId());
        cabinet.setTiltAngle(defaultAngle);

        renameCabinets(speakerSetup, array);
    }

    /**
     * Removes the last cabinet in the array's list order and renames the remaining cabinets so
     * their numbering has no gap.
     */
    public void decrementBoxTypeCount(SpeakerSetup speakerSetup, String boxTypeId) {
    	SpeakerSetupWrapper speakerSetupWrapper = new SpeakerSetupWrapper(speakerSetup);
    	
        Array array = (Array) speakerSetupWrapper.findCompositeByBoxType(boxTypeId);

        Cabinet lastSpeaker = CollectionUtils.getLastItem(array.getSpeakers());

        List<Cabinet> cabinets = new ArrayList<Cabinet>();
        cabinets.addAll(array.getSpeakers());
        cabinets.remove(lastSpeaker);

        array.removeSpeaker(lastSpeaker);

        renameCabinets(speakerSetup, array);
    }

    private void assignDefaultInputConfig(SpeakerSetup speakerSetup, List<Cabinet> cabinets) {
        for (int i = 0; i < cabinets.size(); i++) {
            Cabinet cabinet = cabinets.get(i);
            String boxId = cabinet.getLibraryId();
            // The library picks each default from the system, the box id, the total number of
            // cabinets and the cabinet's index. For three cabinets, it is asked with size 3 and
            // indices 0, 1 and 2.
            InputConfigurationsType.InputConfiguration defaultInputConfig = speakerLibrary.getDefaultCabinetInputConfig(speakerSetup.getLibraryId(), boxId, cabinets.size(), i);
            changeInputConfig(speakerSetup, cabinet, defaultInputConfig.getInternalName());
        }
    }

    /**
     * Names each cabinet with the box type's display name and a counter starting at 1.
     */
    private void renameCabinets(SpeakerSetup speakerSetup, Array array) {
        // Nothing to rename when the array is empty
        if (array.getSpeakers().isEmpty()) {
            return;
        }

        CompositeWrapper compositeWrapper = new CompositeWrapper(array);
        String displayName = speakerLibrary.getDisplayName(speakerSetup.getLibraryId(), compositeWrapper.getBoxTypeId());

        // Stacked arrays are labelled in reverse order
        List<Cabinet> speakers = array.getSpeakers();
        if (speakerSetup.getDeployment().getType() == Support.STACK) {
            // In a stack the last cabinet in the list gets number 1. With four cabinets, list
            // positions 0 to 3 are named 4, 3, 2 and 1.
            speakers = Lists.reverse(speakers);
        }

        int counter = 1;
        for (Cabinet cabinet : speakers) {
            String name = String.format("%s %d", displayName, counter);
            cabinet.setName(name);
            counter++;
        }
    }
    
    /**
     * Checks every cabinet in the chain and returns how many had their angle reset. A cabinet
     * counts as repaired when its angle differs exactly from the stored value after the check.
     */
    public int validateCabinetAngles(SpeakerSetup speakerSetup) {
        SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(speakerSetup);
    	
        int repaired = 0;
        
        List<Connectable> connectibles = wrapper.getConnectibles();
        // The position logged is the index in the connectibles list, which counts frames as well
        // as cabinets.
        for (int i = 0; i < connectibles.size(); i++) {
            if (connectibles.get(i) instanceof Cabinet) {
                Cabinet cabinet = (Cabinet) connectibles.get(i);
                
                double storedAngle = cabinet.getTiltAngle();
                
                validateCabinetAngle(speakerSetup, cabinet);
                
                if (cabinet.getTiltAngle() != storedAngle) {
                	LOGGER.warn("Repairing tilt angle of the {} cabinet at chain position {} in setup '{}': {} is not available for "
                			+ "its connector, resetting to the connector default {}", 
                			cabinet.getLibraryId(), i, speakerSetup.getName(), storedAngle, cabinet.getTiltAngle());
                	repaired++;
                }
            }
        }
        
        return repaired;
    }

    /**
     * An angle is valid only if it exactly equals one of the connector's angle values. Otherwise
     * the cabinet gets the default angle. A cabinet at index 0, or one not found (index -1), is
     * left unchanged.
     */
    private void validateCabinetAngle(SpeakerSetup speakerSetup, Cabinet cabinet) {
    	SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(speakerSetup);
    	
    	List<Connectable> connectibles = wrapper.getConnectibles();
        int i = connectibles.indexOf(cabinet);
    
        if(i > 0) {
            Connectable previousConnectible = connectibles.get(i-1);
            ConnectorType connector = null;
            // For a stack the connector is looked up with the cabinet first and the preceding
            // connectable second, the reverse of the order used otherwise.
            if(speakerSetup.getDeployment().getType() == Support.STACK) {
                connector = libraryService.findConnector(speakerSetup.getLibraryId(), cabinet.getLibraryId(), previousConnectible.getLibraryId());
            } else {
                connector = libraryService.findConnector(speakerSetup.getLibraryId(), previousConnectible.getLibraryId(), cabinet.getLibraryId());
            }
            
            boolean angleValid = false;
            for(AnglesType.Angle angle : connector.getAngles().getAngle()) {
                if(angle.getReal().doubleValue() == cabinet.getTiltAngle()) {
                	angleValid = true;
                	break;
                }
            }
            
            if(!angleValid) {
            	setDefaultCabinetAngle(speakerSetup, cabinet);
            }
        }
    }

	/**
	 * The default comes from the library for the deployment type and the pair made of the
	 * preceding connectable and this cabinet. It is skipped at index 0 or when the cabinet is not
	 * in the chain.
	 */
	private void setDefaultCabinetAngle(SpeakerSetup speakerSetup, Cabinet cabinet) {
    	SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(speakerSetup);
    	List<Connectable> connectibles = wrapper.getConnectibles();
        int i = connectibles.indexOf(cabinet);
        
        if(i > 0) {
            Connectable previousConnectible = connectibles.get(i-1);
            
            double defaultAngle = libraryService.getDefaultAngle(speakerSetup.getLibraryId(), speakerSetup.getDeployment().getType(),
                    previousConnectible.getLibraryId(), cabinet.getLibraryId());
            cabinet.setTiltAngle(defaultAngle);
            
        	LOGGER.trace("Setting tilt angle to default value {} between connectibles {} and {} ({} and {})", 
        			defaultAngle, i-1, i, previousConnectible, cabinet);
        }
	}
}
