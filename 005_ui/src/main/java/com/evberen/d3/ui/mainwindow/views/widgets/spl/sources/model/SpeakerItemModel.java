/*
 * Holds the observable state of one speaker row in the sources tree: local and total gain and
 * delay, hide, mute, solo, solo-disabled and polarity flags, meter level and limit, and a type
 * label. Each value sits in a JavaFX property reached through a property, getter and setter trio,
 * so controls can bind or listen to it. Values change only through those setters, and nothing here
 * is computed from another value. The SpeakerSetup passed in is kept for the object's life and is
 * what other code uses to act on the real speaker.
 */
package com.evberen.d3.ui.mainwindow.views.widgets.spl.sources.model;

import com.evberen.d3.model.project.soundsystem.SpeakerSetup;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class SpeakerItemModel extends AbstractItemModel {

  /**
   * Total gain is stored apart from local gain, and this class never derives one from the other,
   * so setting one leaves the other unchanged; delay follows the same pattern.
   */
  private final DoubleProperty totalGain;
  private final DoubleProperty gain;
  
  private final DoubleProperty totalDelay;
  private final DoubleProperty delay;
  
  private final BooleanProperty hidden;
  private final BooleanProperty muted;
  private final BooleanProperty solo;
  private final BooleanProperty soloDisabled;
  private final BooleanProperty inverted;

  private final DoubleProperty meterLevel;
  private final DoubleProperty meterLimit;

  private final StringProperty typeName;

  /**
   * Fixed at construction with no setter and not wrapped in a property, so no listener can observe
   * it here.
   */
  private final SpeakerSetup setup;
  
  public SpeakerItemModel(SpeakerSetup setup) {
    
    this.setup = setup;
    
    gain = new SimpleDoubleProperty();
    totalGain = new SimpleDoubleProperty();
    delay = new SimpleDoubleProperty();
    totalDelay = new SimpleDoubleProperty();
    // A new model starts hidden, so isHidden() returns true until something calls
    // setHidden(false).
    hidden = new SimpleBooleanProperty(true);
    muted = new SimpleBooleanProperty();
    solo = new SimpleBooleanProperty();
    soloDisabled = new SimpleBooleanProperty();
    inverted = new SimpleBooleanProperty();

    meterLevel = new SimpleDoubleProperty();
    meterLimit = new SimpleDoubleProperty();
    
    // The type label starts as the setup's library id. The setup is dereferenced here, so a null
    // setup fails at construction; later setTypeName calls do not touch the setup.
    typeName = new SimpleStringProperty(setup.getLibraryId());
  }

  public DoubleProperty totalGainProperty() {
    return totalGain;
  }

  public double getTotalGain() {
    return totalGain.get();
  }

  public void setTotalGain(double gain) {
    this.totalGain.set(gain);
  }

  public DoubleProperty gainProperty() {
    return gain;
  }

  public double getGain() {
    return gain.get();
  }

  public void setGain(double gain) {
    this.gain.set(gain);
  }

  public DoubleProperty totalDelayProperty() {
    return totalDelay;
  }

  public double getTotalDelay() {
    return totalDelay.get();
  }

  public void setTotalDelay(double delay) {
    this.totalDelay.set(delay);
  }
  
  /**
   * These delay accessors override the base model's, so code typed against AbstractItemModel
   * reaches this local delay, not totalDelay.
   */
  @Override
  public DoubleProperty delayProperty() {
    return delay;
  }

  @Override
  public double getDelay() {
    return delay.get();
  }

  @Override
  public void setDelay(double delay) {
    this.delay.set(delay);
  }
  
  public BooleanProperty hiddenProperty() {
    return hidden;
  }

  public boolean isHidden() {
    return hidden.get();
  }

  public void setHidden(boolean hidden) {
    this.hidden.set(hidden);
  }

  public BooleanProperty mutedProperty() {
    return muted;
  }

  public boolean isMuted() {
    return muted.get();
  }

  public void setMuted(boolean muted) {
    this.muted.set(muted);
  }

  public BooleanProperty soloProperty() {
    return solo;
  }

  public boolean isSolo() {
    return solo.get();
  }

  public void setSolo(boolean solo) {
    this.solo.set(solo);
  }

  public BooleanProperty soloDisabledProperty() {
    return soloDisabled;
  }

  public boolean isSoloDisabled() {
    return soloDisabled.get();
  }

  public void setSoloDisabled(boolean soloDisabled) {
    this.soloDisabled.set(soloDisabled);
  }

  public BooleanProperty invertedProperty() {
    return inverted;
  }

  public boolean isInverted() {
    return inverted.get();
  }

  public void setInverted(boolean inversed) {
    this.inverted.set(inversed);
  }
  
  public DoubleProperty meterLevelProperty() {
    return meterLevel;
  }

  public double getMeterLevel() {
    return meterLevel.get();
  }

  public void setMeterLevel(double meterLevel) {
    this.meterLevel.set(meterLevel);
  }

  public DoubleProperty meterLimitProperty() {
    return meterLimit;
  }

  public double getMeterLimit() {
    return meterLimit.get();
  }

  public void setMeterLimit(double meterLimit) {
    this.meterLimit.set(meterLimit);
  }

  public StringProperty typeNameProperty() {
    return typeName;
  }

  public String getTypeName() {
    return typeName.get();
  }

  public void setTypeName(String typeName) {
    this.typeName.set(typeName);
  }

  public SpeakerSetup getSetup() {
    return setup;
  }

}
