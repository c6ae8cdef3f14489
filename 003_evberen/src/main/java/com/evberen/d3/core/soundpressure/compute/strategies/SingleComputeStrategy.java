/*
 * Runs one batch through the shared PressureCalculator instance. The helper builds system data
 * from SplData and the batch, given the previous run's data, which is then replaced. The
 * calculator uploads and computes, and the complex pressure sum and amplitude data are copied onto
 * the batch. The calculator's results are then released and both outputs go to the debug service.
 * Progress rises by ten times progressStep in all.
 */
package com.evberen.d3.core.soundpressure.compute.strategies;

import com.evberen.common.utils.taskprogress.ProgressDelegate;
import com.evberen.d3.core.soundpressure.compute.SplComputationException;
import com.evberen.d3.core.soundpressure.compute.TfMatrixStaleException;
import com.evberen.d3.core.soundpressure.datastores.SplData;
import com.evberen.d3.core.soundpressure.utils.SplDebugService;
import com.evberen.d3.model.project.spl.calc.SPLCalcBatch;
import com.evberen.d3calc.D3SystemContextJNA;
import com.evberen.d3calc.PressureAPIJNA;
import com.evberen.d3calc.compute.PressureCalculator;

import java.io.File;

import javax.inject.Inject;

public class SingleComputeStrategy implements ComputeStrategy {

	@Inject
	private SplDebugService splDebugService;

	@Inject
	private ComputeHelper helper;

	/**
	 * Dump folder of the run's debug dumps; null turns them off.
	 */
	public void setDataDumpDir(File dataDumpDir) {
		this.splDebugService.setDataDumpDir(dataDumpDir);
	}

	@Override
	public void compute(final SplData splData, final SPLCalcBatch batch, final ProgressDelegate progressDelegate, final float progressStep)
			throws SplComputationException, TfMatrixStaleException {

		progressDelegate.incrementProgress(progressStep);

		PressureCalculator calculator = PressureCalculator.getInstance();
		final D3SystemContextJNA.D3SystemData systemData = this.helper.populateD3SystemData(splData, batch,
				calculator.getPreviousSystemData());
		// Stored before upload, so the next batch receives this run's data as its previous state
		// even if this run then fails.
		calculator.setPreviousSystemData(systemData);


		progressDelegate.incrementProgress(progressStep);
		PressureAPIJNA.PressureResults results;
		try {
			calculator = PressureCalculator.getInstance();
			calculator.uploadSystemContext(systemData);

			progressDelegate.incrementProgress(progressStep);		
			results = calculator.compute();

		} catch (final Throwable e) {

			// Any Throwable, Errors included, is wrapped, so callers see only
			// SplComputationException.
			throw new SplComputationException(e);
		}

		try {
			progressDelegate.incrementProgress(progressStep * 5);
			batch.setComplexPressureSum(this.helper.getComplexMatrix(results, splData));

			progressDelegate.incrementProgress(progressStep);
			batch.setSpl(results.getAmplitudeData());
			progressDelegate.incrementProgress(progressStep);

		} finally {

			// Runs even if copying onto the batch throws, so the results are always released.
			calculator.freeResults(results);				
		}


		this.splDebugService.dumpCmplxPressureSum(batch.getId(), batch.getComplexPressureSum());
		this.splDebugService.dumpSplResult(batch.getId(), batch.getSpl());

	}

}
