package com.evberen.d3.model.project.soundsystem.sub.updater;

import com.evberen.d3.model.base.events.PropertyChangedArgs;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.base.events.StructureChangedArgs;
import com.evberen.d3.model.base.events.TreeStructureChangedListener;
import com.evberen.d3.model.project.soundsystem.SubArraySetup;
import com.evberen.d3.model.project.soundsystem.devices.SubGroup;
import com.evberen.d3.model.project.soundsystem.sub.patterns.base.KernelItem;
import com.evberen.d3.model.project.soundsystem.sub.patterns.base.Pattern;

/**
 * Sets SubArraySetup.isBeamDirty to true when something in the SubArraySetup is changed which requires a recalculation of the beam.
 */
public class BeamDirtyUpdater implements PropertyChangedListener, TreeStructureChangedListener {

  private SubArraySetup subArraySetup;

  /**
   * @param subArraySetup
   *          the SubArraySetup which is observed for changes
   */
  public BeamDirtyUpdater(SubArraySetup subArraySetup) {
    super();
    this.subArraySetup = subArraySetup;
    // listen for removal or addition of SubGroups to the SubArraySetup
    subArraySetup.addStructureListener(this);
    // listen for changes of SubArraySetup's properties
    subArraySetup.addEntityChangedListener(this);
  }

  @Override
  public void handleChildAddedEvent(StructureChangedArgs<?> args) {
    // Only SubGroups get a listener; any other added child still marks the beam dirty.
    if (args.getEntity() instanceof SubGroup) {
      SubGroup subGroup = (SubGroup) args.getEntity();
      // listen for changes of the added subGroup
      subGroup.addEntityChangedListener(this);
    }
    setBeamDirty();
  }

  @Override
  public void handleChildRemovedEvent(StructureChangedArgs<?> args) {
    // Unregistering keeps a removed SubGroup from marking the beam dirty later.
    if (args.getEntity() instanceof SubGroup) {
      SubGroup subGroup = (SubGroup) args.getEntity();
      // remove listener from removed subgroup...
      subGroup.removeEntityChangedListener(this);
    }
    setBeamDirty();
  }

  @Override
  public void handleEntityChangedEvent(PropertyChangedArgs args) {
    if (args.getSource() instanceof SubArraySetup) {
      if (args.isChanged("pattern")) {
        // replace property change listener for currently assigned pattern
        Pattern oldPattern = (Pattern) args.getOldValue();
        if (oldPattern != null) {
          oldPattern.removeEntityChangedListener(this);
        }
        Pattern newPattern = (Pattern) args.getNewValue();
        if (newPattern != null) {
          newPattern.addEntityChangedListener(this);
        }
        setBeamDirty();
      } else if (args.isChangedAny("beamWidth", "beamDirection", "shading", "symmetrical")) {
        setBeamDirty();
      }
    } else if (args.getSource() instanceof SubGroup) {
      // check which attributes of SubGroup changed.
      if (args.isChangedAny("turn", "gain", "delay")) {
        setBeamDirty();
      }
    } else if (args.getSource() instanceof Pattern) {
      // check which attributes of Pattern changed.
      if (args.isChangedAny("preset", "gap", "orientation")) {
        setBeamDirty();
      }
    } else if (args.getSource() instanceof KernelItem) {
      // KernelItem changes don't mark the beam dirty here
    }
  }

  /**
   * Only ever sets the flag; clearing it happens elsewhere after the beam is recalculated.
   */
  private void setBeamDirty() {
    subArraySetup.setBeamDirty(true);
  }
}
