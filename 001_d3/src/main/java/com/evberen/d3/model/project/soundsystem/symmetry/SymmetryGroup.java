/*
 * Holds an enabled flag, the SymmetryPlane it belongs to and a list of SpeakerSetups, and reports
 * changes to them through a PropertyListeners instance created with this group as the event
 * source. setEnabled, addSpeakerSetup and removePair each change state first and then fire an
 * event, so a listener that reads the getters sees the new state. Listeners register through
 * addEntityChangedListener and removeEntityChangedListener.
 */
package com.evberen.d3.model.project.soundsystem.symmetry;

import com.evberen.d3.model.base.MutableEntity;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.base.events.utils.PropertyListeners;
import com.evberen.d3.model.persistence.base.PersistValue;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;

import java.util.ArrayList;
import java.util.List;

public class SymmetryGroup implements MutableEntity {

  @PersistValue
  private boolean isEnabled;
  private SymmetryPlane symmetryPlane;
  private List<SpeakerSetup> relatedSpeakerList; // list of symmetrical copies of the related speaker
  private PropertyListeners propertyListeners;

  /**
   * Constructor.
   * 
   * @param symmetryPlane
   *          the related SymmetryPlane.
   */
  public SymmetryGroup(SymmetryPlane symmetryPlane) {
    super();
    this.symmetryPlane = symmetryPlane;
    relatedSpeakerList = new ArrayList<>();
    propertyListeners = new PropertyListeners(this);
  }

  public boolean isEnabled() {
    return isEnabled;
  }

  public void setEnabled(boolean enabled) {
    boolean oldValue = isEnabled;
    isEnabled = enabled;
    propertyListeners.invokePropertyChangedEvent("isEnabled", oldValue, enabled);
  }

  public SymmetryPlane getSymmetryPlane() {
    return symmetryPlane;
  }

  /**
   * Returns the live list, so changes made through it fire no events.
   */
  public List<SpeakerSetup> getRelatedSpeakerList() {
    return relatedSpeakerList;
  }

  /**
   * Swaps in the list without notifying listeners; later add and remove calls work on the list
   * given here.
   */
  public void setRelatedSpeakerList(List<SpeakerSetup> relatedSpeakerList) {
    this.relatedSpeakerList = relatedSpeakerList;
  }

  public void addSpeakerSetup(SpeakerSetup setup) {
    relatedSpeakerList.add(setup);
    propertyListeners.invokeListPropertyAddedEvent("relatedSpeakerList", setup);
  }

  /**
   * The removed event is fired whether or not the setup was found in the list.
   */
  public void removePair(SpeakerSetup setup) {
    relatedSpeakerList.remove(setup);
    propertyListeners.invokeListPropertyRemovedEvent("relatedSpeakerList", setup);
  }

  @Override
  public void addEntityChangedListener(PropertyChangedListener listener) {
    propertyListeners.addEntityChangedListener(listener);
  }

  @Override
  public void removeEntityChangedListener(PropertyChangedListener listener) {
    propertyListeners.removeEntityChangedListener(listener);
  }

}
