/*
 * Applies user edits to array setups: deployment, limit, box count, box angles, lift type,
 * pick-point snap and splay settings. Most edits run through the model service for each setup the
 * symmetry service reports as synchronized, then for the given setup appended last. Edits that
 * move boxes re-arrange each changed setup. Arranging picks a flown or stacked layout from the
 * deployment type, runs it, recomputes rigging and notifies listeners, in that order. Box angles
 * can be given as an angle, a library pin, or a whole row of 1-based pins.
 */
package com.evberen.d3.core.services.model.soundsystem.speakersetup;

import com.evberen.d3.core.services.model.soundsystem.layouts.FlownLayout;
import com.evberen.d3.core.services.model.soundsystem.layouts.LayoutStrategy;
import com.evberen.d3.core.services.model.soundsystem.layouts.StackLayout;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.base.AbstractSpeakerSetupService;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.base.Connectable;
import com.evberen.d3.model.project.soundsystem.deployment.Deployment;
import com.evberen.d3.model.project.soundsystem.deployment.LiftType;
import com.evberen.d3.model.project.soundsystem.deployment.Support;
import com.evberen.d3.model.project.soundsystem.devices.Cabinet;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.model.services.speakersetup.ArraySetupModelService;

import java.util.List;

import javax.inject.Inject;

import org.apache.commons.lang3.NotImplementedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ArraySetupService
 *
 */
public class ArraySetupService 
	extends AbstractSpeakerSetupService {

	private static final Logger LOGGER = LoggerFactory.getLogger(ArraySetupService.class);

	@Inject private ArraySetupModelService modelService;
	

	@Override
	public void changeDeployment(SpeakerSetup setup, Deployment deployment) {
		// Defaults to not retaining the box count.
		changeDeployment(setup, deployment, false);
	}

	public void changeDeployment(SpeakerSetup setup, Deployment deployment, boolean keepBoxCount) {
		LOGGER.debug("Change deployment of {} from {} to {}.{}",
				setup.getName(), setup.getDeployment(), deployment,
				keepBoxCount ? " Retaining box count: true" : "");

		// Synchronize modifications on other side
		List<SpeakerSetup> targetSetups = symmetryService.findSynchronizedSpeakers(setup);

		// Process main and symmetric setup
		targetSetups.add(setup);

		// The list from the symmetry service is extended in place, so it must be mutable. The
		// given setup is processed after its synchronized counterparts.
		for (SpeakerSetup targetSetup: targetSetups) {
			modelService.changeDeployment(targetSetup, deployment, keepBoxCount);
			// A stacked setup is no longer flown, so the pick-point snap is
			// cleared before arranging.
			if (deployment != null && deployment.getType() == Support.STACK
					&& targetSetup.isSnappedToNearestPickPoint()) {
				LOGGER.debug("Clearing snap-to-nearest-pick-point on {}: no longer flown ({})",
						targetSetup.getName(), deployment.getName());
				// The snap is cleared after the deployment change and before arrange, so the stack
				// layout and rigging run with it already off.
				modelService.changeSnappedToNearestPickPoint(targetSetup, false);
			}
			arrange(targetSetup);
		}
	}

	/**
	 * Returns the model service's result unchanged and modifies no setup.
	 */
	public int validateCabinetAngles(SpeakerSetup setup) {
		return modelService.validateCabinetAngles(setup);
	}


	public void changeLimit(SpeakerSetup setup, String limitId) {
		changeLimit(setup, limitId, false);
	}
	
	/**
	 * Follows the same flow as changeDeployment: each synchronized setup, then the given one, gets
	 * the new limit and is re-arranged.
	 */
	public void changeLimit(SpeakerSetup setup, String limitId, boolean keepBoxCount) {
		LOGGER.debug("Change limit of {} from {} to {}.{}",
				setup.getName(), setup.getLimitId(), limitId,
				keepBoxCount ? " Retaining box count: true" : "");

		List<SpeakerSetup> targetSetups = symmetryService.findSynchronizedSpeakers(setup);

		targetSetups.add(setup);

		for (SpeakerSetup targetSetup: targetSetups) {
			modelService.changeLimit(targetSetup, limitId, keepBoxCount);
			arrange(targetSetup);
		}
	}

	public void changeBoxesCount(SpeakerSetup setup, String boxTypeId, int count) {
		
		List<SpeakerSetup> targetSetups = symmetryService.findSynchronizedSpeakers(setup);

		targetSetups.add(setup);

		for (SpeakerSetup targetSetup: targetSetups) {
			modelService.changeBoxesCount(targetSetup, boxTypeId, count);
			arrange(targetSetup);
		}

	}

	public void changeBoxAngle(SpeakerSetup setup, Cabinet cabinet, double angle) {

		List<SpeakerSetup> targetSetups = symmetryService.findSynchronizedSpeakers(setup);

		targetSetups.add(setup);

		// Locate the cabinet in every setup by its position index
		SpeakerSetupWrapper sourceWrapper = new SpeakerSetupWrapper(setup);
		// The cabinet is matched across setups by its slot index in the source setup, not by
		// identity. Each target must hold a Cabinet at that slot, or the cast below throws
		// ClassCastException.
		int cabinetIndex = sourceWrapper.getConnectibleIndex(cabinet);

		for (SpeakerSetup targetSetup: targetSetups) {
			
			SpeakerSetupWrapper targetWrapper = new SpeakerSetupWrapper(targetSetup);
			
			Cabinet targetCabinet = (Cabinet) targetWrapper.getConnectible(cabinetIndex);

			modelService.changeBoxAngle(targetSetup, targetCabinet, angle);
			
			arrange(targetSetup);
		}
	}

	/**
	 * Apply MATLAB pin constants (1-based pin index per Connectable slot) to the flat cabinet row.
	 */
	public void applyBulkBoxAngles(SpeakerSetup setup, int[] matlabPinPositions) {
		// Null or empty input leaves every setup untouched and arranges nothing.
		if (matlabPinPositions == null || matlabPinPositions.length == 0) {
			return;
		}
		List<SpeakerSetup> targetSetups = symmetryService.findSynchronizedSpeakers(setup);
		targetSetups.add(setup);
		for (SpeakerSetup targetSetup : targetSetups) {
			SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(targetSetup);
			List<? extends Connectable> cabinets = wrapper.getSpeakerFlatList();
			Support deployment = targetSetup.getDeployment().getType();
			String setupLibraryId = targetSetup.getLibraryId();
			// Extra pins are ignored. With 5 pins and 3 entries, n is 3, so pins at indices 3 and
			// 4 are never read.
			int n = Math.min(matlabPinPositions.length, cabinets.size());
			for (int i = 0; i < n; i++) {
				Connectable c = cabinets.get(i);
				// Non-cabinet entries are skipped but still use up their pin slot.
				if (c instanceof Cabinet) {
					Cabinet cabinet = (Cabinet) c;
					// The predecessor selects which connector's angles apply. For a stack with n =
					// 3, slot 0 reads pin index 2 and slot 2 reads pin index 0. A pin value of 4
					// becomes 0-based pin 3 before clamping.
					Connectable previousCabinet = wrapper.findPreviousConnectible(cabinet);
					// Stacked setups read the pin positions in reverse order
					int matlabIndex = deployment == Support.STACK ? (n - 1 - i) : i;
					// Convert the 1-based pin to a 0-based index, clamped to the defined angles
					int javaPin = clampPinIndex(
							matlabPinPositions[matlabIndex] - 1, setupLibraryId, deployment,
							previousCabinet.getLibraryId(), cabinet.getLibraryId());
					double angle = libraryService.getAngle(
							setupLibraryId,
							deployment,
							previousCabinet.getLibraryId(),
							cabinet.getLibraryId(),
							javaPin);
					LOGGER.trace("stackAngles: applyBulkBoxAngles {} deployment={} matlabPin={} javaPin={} -> angle={}",
							cabinet.getLibraryId(), deployment, matlabPinPositions[matlabIndex], javaPin, angle);
					// Calls the model service directly rather than this class's changeBoxAngle, so
					// there is no second synchronization and no arrange per box. Each target is
					// arranged once, after its whole row.
					modelService.changeBoxAngle(targetSetup, cabinet, angle);
				}
			}
			arrange(targetSetup);
		}
	}

	/**
	 * Map a 0-based pin index onto the angles defined for the given connector, clamping to the
	 * available {@code [0, n)} range with a warning if the input is out of bounds.
	 */
	private int clampPinIndex(int javaPin, String speakerId, Support deployment, String predecessor, String successor) {
		int available = libraryService.getAngleCount(speakerId, deployment, predecessor, successor);
		// With 4 angles defined, pin 2 is returned as is.
		if (javaPin >= 0 && javaPin < available) {
			return javaPin;
		}
		// With 4 angles, pin 5 becomes 3 and pin -1 (a 1-based pin of 0) becomes 0. If no angle is
		// defined, available is 0 and the result is still 0.
		int clamped = Math.max(0, Math.min(javaPin, available - 1));
		LOGGER.warn("Pin index {} out of range for {} connector {} -> {} ({} angle(s) defined); clamped to {}",
				javaPin, speakerId, predecessor, successor, available, clamped);
		return clamped;
	}

	public void changeBoxAngle(SpeakerSetup setup, Cabinet cabinet, int pinPosition) {

		SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);

		// The angle depends on the connector between the previous connectable and this cabinet,
		// looked up in the given setup only.
		Connectable previousCabinet = wrapper.findPreviousConnectible(cabinet);
		
		// Look up the angle of the pin position in the library
		double angle = libraryService.getAngle(
				setup.getLibraryId(),
				setup.getDeployment().getType(),
				previousCabinet.getLibraryId(),
				cabinet.getLibraryId(),
				pinPosition);

		// The resolved angle, not the pin, is what gets propagated to the synchronized setups.
		changeBoxAngle(setup, cabinet, angle);
	}
	
	public void changeLiftType(SpeakerSetup setup, LiftType liftType) {
		
		List<SpeakerSetup> targetSetups = symmetryService.findSynchronizedSpeakers(setup);

		targetSetups.add(setup);

		// Only the model changes here; no setup is re-arranged.
		for (SpeakerSetup targetSetup: targetSetups) {
			modelService.changeLiftType(targetSetup, liftType);
		}

	}

	public void changeSnappedToNearestPickPoint(SpeakerSetup setup, boolean snappedToNearestPickPoint) {

		// The given setup is not appended to this list, so only the setups returned by the
		// symmetry service change, and nothing is re-arranged.
		List<SpeakerSetup> targetSetups = symmetryService.findSynchronizedSpeakers(setup);

		for (SpeakerSetup targetSetup : targetSetups) {
			modelService.changeSnappedToNearestPickPoint(targetSetup, snappedToNearestPickPoint);
		}
	}

	/**
	 * Set the splay-solve-stale flag on the setup and its synchronized setups.
	 */
	public void markSplaySolveStale(SpeakerSetup setup, boolean stale) {
		List<SpeakerSetup> targetSetups = symmetryService.findSynchronizedSpeakers(setup);
		targetSetups.add(setup);
		for (SpeakerSetup targetSetup : targetSetups) {
			// Only the flag is set; no model service call and no arrange.
			targetSetup.setSplaySolveStale(stale);
		}
	}

	/**
	 * Change the splay rolloff of the setup and its synchronized setups. A setup whose
	 * value actually changes is marked as stale for the next splay solve.
	 */
	public void changeSplayRolloff(SpeakerSetup setup, double rolloff) {
		List<SpeakerSetup> targetSetups = symmetryService.findSynchronizedSpeakers(setup);
		targetSetups.add(setup);
		for (SpeakerSetup targetSetup : targetSetups) {
			// Uses exact comparison, so setting the current value again leaves the stale flag as
			// it was.
			if (targetSetup.getSplayRolloff() != rolloff) {
				targetSetup.setSplayRolloff(rolloff);
				targetSetup.setSplaySolveStale(true);
			}
		}
	}

	/**
	 * Lock or unlock the splay angles of the setup and its synchronized setups.
	 */
	public void setSplayLocked(SpeakerSetup setup, boolean locked) {
		List<SpeakerSetup> targetSetups = symmetryService.findSynchronizedSpeakers(setup);
		targetSetups.add(setup);
		for (SpeakerSetup targetSetup : targetSetups) {
			targetSetup.setSplayLocked(locked);
		}
	}

	/* (non-Javadoc)
	 * @see com.evberen.d3.core.services.model.soundsystem.speakersetup.base.AbstractSpeakerSetupService#getLayoutStrategy(com.evberen.d3.model.project.soundsystem.SpeakerSetup)
	 */
	@Override
	public LayoutStrategy getLayoutStrategy(SpeakerSetup setup) {
		Deployment deployment = setup.getDeployment();

		LayoutStrategy layoutStrategy = null;
		
		// The layout comes from the injector on each call. Any type other than FLOWN or STACK
		// throws NotImplementedException, which arrange and getWidth pass on to their callers.
		switch(deployment.getType()) {
		case FLOWN:
			layoutStrategy = injector.getInstance(FlownLayout.class);
			break;
		case STACK:
			layoutStrategy = injector.getInstance(StackLayout.class);
			break;
		default:
			throw new NotImplementedException("Layout strategy not implemented!!!");
		}		
		return layoutStrategy;
	}

	@Override
	public double getWidth(SpeakerSetup setup) {
		LayoutStrategy layout = getLayoutStrategy(setup);
		return layout.getWidth(setup);
	}

	@Override
	public void arrange(SpeakerSetup setup) {
		
		LayoutStrategy layoutStrategy = getLayoutStrategy(setup);

		layoutStrategy.arrange(setup);
		// Rigging is computed after the layout has updated the box matrices. Listeners are
		// notified only after both steps are done.
		riggingService.computeRigging(setup);
		setup.invokeRearranged();
	}

}
