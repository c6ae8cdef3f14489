/*
 * Applies cluster setup edits (deployment, bottom frame, box count and box angles) to each setup
 * the symmetry service reports as synchronized, then to the given setup. Each setup is re-arranged
 * right after its own model change. The layout is chosen by the deployment's orientation:
 * horizontal and vertical clusters use predefined layouts that take box positions from the
 * library. Arranging runs the layout, then recomputes rigging, then notifies listeners of the
 * rearrangement.
 */
package com.evberen.d3.core.services.model.soundsystem.speakersetup;

import com.evberen.d3.core.services.model.soundsystem.layouts.HorizontalPredefinedLayout;
import com.evberen.d3.core.services.model.soundsystem.layouts.LayoutStrategy;
import com.evberen.d3.core.services.model.soundsystem.layouts.VerticalPredefinedLayout;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.base.AbstractSpeakerSetupService;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.deployment.Deployment;
import com.evberen.d3.model.project.soundsystem.deployment.Orientation;
import com.evberen.d3.model.project.soundsystem.devices.Cabinet;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.model.services.speakersetup.ClusterSetupModelService;

import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ClusterSetupService
 *
 */
public class ClusterSetupService
    extends AbstractSpeakerSetupService {

  private static final Logger LOGGER = LoggerFactory.getLogger(ClusterSetupService.class);

  @Inject
  private ClusterSetupModelService modelService;

  @Override
  public void changeDeployment(SpeakerSetup setup, Deployment deployment) {

    List<SpeakerSetup> targetSetups = symmetryService.findSynchronizedSpeakers(setup);

    // Process main and symmetric setup
    targetSetups.add(setup);

    // Synchronized setups come first. The given setup, appended to the returned list, is changed
    // and arranged last.
    for (SpeakerSetup targetSetup: targetSetups) {
      modelService.changeDeployment(targetSetup, deployment);

      arrange(targetSetup);
    }
  }

  public void changeBottomFrame(SpeakerSetup setup, String frameId) {

    List<SpeakerSetup> targetSetups = symmetryService.findSynchronizedSpeakers(setup);

    // Process main and symmetric setup
    targetSetups.add(setup);

    for (SpeakerSetup targetSetup: targetSetups) {
      // The frame id is passed to the model service unchanged for every target.
      modelService.changeBottomFrame(targetSetup, frameId);

      arrange(targetSetup);
    }

  }

  /**
   * Sets a count for one box type. The overload below takes a setup id instead of a count and
   * passes that to the model service.
   */
  public void changeBoxesCount(SpeakerSetup setup, String boxTypeId, int count) {

    // Retrieve synchronized setups
    List<SpeakerSetup> targetSetups = symmetryService.findSynchronizedSpeakers(setup);

    targetSetups.add(setup);

    for (SpeakerSetup targetSetup: targetSetups) {
      modelService.changeBoxesCount(targetSetup, boxTypeId, count);
      arrange(targetSetup);
    }

  }

  public void changeBoxesCount(SpeakerSetup setup, String boxTypeId, String setupId) {

    List<SpeakerSetup> targetSetups = symmetryService.findSynchronizedSpeakers(setup);

    targetSetups.add(setup);

    for (SpeakerSetup targetSetup: targetSetups) {
      modelService.changeBoxesCount(targetSetup, boxTypeId, setupId);
      arrange(targetSetup);
    }
  }

  public void changeBoxAngle(SpeakerSetup setup, Cabinet cabinet, double angle) {

		List<SpeakerSetup> targetSetups = symmetryService.findSynchronizedSpeakers(setup);

		targetSetups.add(setup);

		// Locate the cabinet in every setup by its position index
		SpeakerSetupWrapper sourceWrapper = new SpeakerSetupWrapper(setup);
		// The cabinet is found in each setup by its slot index in the given setup. A non-cabinet
		// at that slot in a target makes the cast below throw ClassCastException.
		int cabinetIndex = sourceWrapper.getConnectibleIndex(cabinet);

		for (SpeakerSetup targetSetup: targetSetups) {
			SpeakerSetupWrapper targetWrapper = new SpeakerSetupWrapper(targetSetup);
			Cabinet targetCabinet = (Cabinet) targetWrapper.getConnectible(cabinetIndex);

      modelService.changeBoxAngle(targetSetup, targetCabinet, angle);

      arrange(targetSetup);
    }
  }

  public void changeBoxAngles(SpeakerSetup setup, String setupId) {
    List<SpeakerSetup> targetSetups = symmetryService.findSynchronizedSpeakers(setup);

    targetSetups.add(setup);

    for (SpeakerSetup targetSetup: targetSetups)
    {
      // Hands setupId to the model service for each target before re-laying it out.
      modelService.changeBoxAngles(targetSetup, setupId);

      arrange(targetSetup);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.evberen.d3.
   * core.services.model.soundsystem.speakersetup.base.AbstractSpeakerSetupService
   * #getLayoutStrategy(com.evberen.d3.model.project.soundsystem.SpeakerSetup)
   */
  @Override
  public LayoutStrategy getLayoutStrategy(SpeakerSetup setup) {
    Deployment deployment = setup.getDeployment();

    LayoutStrategy layoutStrategy = null;

    // Any other orientation leaves the result null.
    if (deployment.getOrientation() == Orientation.HORIZONTAL) {
      layoutStrategy = injector.getInstance(HorizontalPredefinedLayout.class);
    } else if (deployment.getOrientation() == Orientation.VERTICAL) {
      layoutStrategy = injector.getInstance(VerticalPredefinedLayout.class);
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
    // Rigging and the rearranged notice follow the layout, so both run on the updated positions.
    LayoutStrategy layoutStrategy = getLayoutStrategy(setup);

    layoutStrategy.arrange(setup);
    riggingService.computeRigging(setup);
    setup.invokeRearranged();
  }

}
