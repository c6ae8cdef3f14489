/*
 * Acts as the XML root element d4Snapshot: marshalling or unmarshalling a whole snapshot goes
 * through this class, which nests D4SliceModelType, D4AcousticModelType and D4EqOptimiserType and
 * keeps setup values, mapping lists, a FIR data string and an input filter set beside them. Child
 * elements are written in propOrder order and bound straight to the fields. Object fields may be
 * null and are then omitted, while the two int counters are always written.
 */
package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Root element for D4 snapshot files. Stores slice model, acoustic model,
 * EQ optimiser settings, and EQ/optimiser internal data.
 */
@XmlRootElement(name = "d4Snapshot")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "D4SnapshotFileType", propOrder = {
    "sliceModel",
    "acoustic",
    "eqOptimiser",
    "setupPosition",
    "setupRotation",
    "setupDeployment",
    "setupFrame",
    "setupSplayPinIndices",
    "setupSplayRolloff",
    "setupInputConfig",
    "setupBoxTypes",
    "setupNumBoxes",
    "optimSourceToFilterSetMap",
    "elemGroupMap",
    "sliceEqRows",
    "sliceEqCols",
    "sliceEqFIRData",
    "inputFilterSet"
})
public class D4SnapshotFileType {

    // The slice model carries its own eqOptimiser and this root carries another; the two fields
    // are independent and nothing here keeps them in step.
    protected D4SliceModelType sliceModel;
    protected D4AcousticModelType acoustic;
    protected D4EqOptimiserType eqOptimiser;
    // These setup values are plain strings whose internal format is built and parsed outside this
    // class, so any change to how they are built must be matched where they are read.
    protected String setupPosition;
    protected String setupRotation;
    protected String setupDeployment;
    protected String setupFrame;
    protected String setupSplayPinIndices;
    // Boxed, unlike the int counters below, so a missing rolloff stays null.
    protected Double setupSplayRolloff;
    protected String setupInputConfig;
    // List wrappers; a null wrapper leaves its element out of the file entirely.
    protected StringListType setupBoxTypes;
    protected IntegerListType setupNumBoxes;
    // This class does not relate the lengths of these mapping lists to setupBoxTypes or
    // setupNumBoxes, so the writer must keep their entries consistent.
    protected StringListType optimSourceToFilterSetMap;
    protected IntegerListType elemGroupMap;
    // Primitive ints: they default to 0 and are always marshalled, so a snapshot with no slice EQ
    // data still carries rows and cols elements.
    protected int sliceEqRows;
    protected int sliceEqCols;
    // Nothing here checks this string against sliceEqRows and sliceEqCols; the code that writes
    // them must keep the three consistent.
    protected String sliceEqFIRData;
    // Last element in propOrder; null leaves it out of the file.
    protected InputFilterSetType inputFilterSet;

    public D4SliceModelType getSliceModel() {
        return sliceModel;
    }

    public void setSliceModel(D4SliceModelType value) {
        this.sliceModel = value;
    }

    public D4AcousticModelType getAcoustic() {
        return acoustic;
    }

    public void setAcoustic(D4AcousticModelType value) {
        this.acoustic = value;
    }

    public D4EqOptimiserType getEqOptimiser() {
        return eqOptimiser;
    }

    public void setEqOptimiser(D4EqOptimiserType value) {
        this.eqOptimiser = value;
    }

    public String getSetupPosition() {
        return setupPosition;
    }

    public void setSetupPosition(String value) {
        this.setupPosition = value;
    }

    public String getSetupRotation() {
        return setupRotation;
    }

    public void setSetupRotation(String value) {
        this.setupRotation = value;
    }

    public String getSetupDeployment() {
        return setupDeployment;
    }

    public void setSetupDeployment(String value) {
        this.setupDeployment = value;
    }

    public String getSetupFrame() {
        return setupFrame;
    }

    public void setSetupFrame(String value) {
        this.setupFrame = value;
    }

    public String getSetupSplayPinIndices() {
        return setupSplayPinIndices;
    }

    public void setSetupSplayPinIndices(String value) {
        this.setupSplayPinIndices = value;
    }

    public Double getSetupSplayRolloff() {
        return setupSplayRolloff;
    }

    public void setSetupSplayRolloff(Double value) {
        this.setupSplayRolloff = value;
    }

    public String getSetupInputConfig() {
        return setupInputConfig;
    }

    public void setSetupInputConfig(String value) {
        this.setupInputConfig = value;
    }

    public StringListType getSetupBoxTypes() {
        return setupBoxTypes;
    }

    public void setSetupBoxTypes(StringListType value) {
        this.setupBoxTypes = value;
    }

    public IntegerListType getSetupNumBoxes() {
        return setupNumBoxes;
    }

    public void setSetupNumBoxes(IntegerListType value) {
        this.setupNumBoxes = value;
    }

    public StringListType getOptimSourceToFilterSetMap() {
        return optimSourceToFilterSetMap;
    }

    public void setOptimSourceToFilterSetMap(StringListType value) {
        this.optimSourceToFilterSetMap = value;
    }

    public IntegerListType getElemGroupMap() {
        return elemGroupMap;
    }

    public void setElemGroupMap(IntegerListType value) {
        this.elemGroupMap = value;
    }

    public int getSliceEqRows() {
        return sliceEqRows;
    }

    public void setSliceEqRows(int value) {
        this.sliceEqRows = value;
    }

    public int getSliceEqCols() {
        return sliceEqCols;
    }

    public void setSliceEqCols(int value) {
        this.sliceEqCols = value;
    }

    public String getSliceEqFIRData() {
        return sliceEqFIRData;
    }

    public void setSliceEqFIRData(String value) {
        this.sliceEqFIRData = value;
    }

    public InputFilterSetType getInputFilterSet() {
        return inputFilterSet;
    }

    public void setInputFilterSet(InputFilterSetType value) {
        this.inputFilterSet = value;
    }

}
