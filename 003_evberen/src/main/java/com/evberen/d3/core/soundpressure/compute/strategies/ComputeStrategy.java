/*
 * Contract for running one SPLCalcBatch against SplData while reporting progress in multiples of
 * progressStep. SingleComputeStrategy writes its results back onto the batch.
 */
package com.evberen.d3.core.soundpressure.compute.strategies;

import com.evberen.common.utils.taskprogress.ProgressDelegate;
import com.evberen.d3.core.soundpressure.compute.SplComputationException;
import com.evberen.d3.core.soundpressure.compute.TfMatrixStaleException;
import com.evberen.d3.core.soundpressure.datastores.SplData;
import com.evberen.d3.model.project.spl.calc.SPLCalcBatch;

public interface ComputeStrategy {

	void compute(SplData splData, SPLCalcBatch batch, ProgressDelegate progressDelegate, float progressStep) throws SplComputationException, TfMatrixStaleException;
}
