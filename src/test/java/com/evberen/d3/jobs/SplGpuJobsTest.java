package com.evberen.d3.jobs;

import static com.evberen.d3.jobs.D3TestContext.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evberen.common.utils.taskprogress.NullProgressDelegate;
import com.evberen.d3.core.soundpressure.LegacySPLTaskCall;
import com.evberen.d3.core.soundpressure.SPLListener;
import com.evberen.d3.core.soundpressure.SPLService;
import com.evberen.d3.core.soundpressure.SPLTaskCall;
import com.evberen.d3.core.soundpressure.SPLTaskCallGPU;
import com.evberen.d3.core.soundpressure.datastores.SplData;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.spl.calc.SPLCalcBatch;
import com.evberen.d3.ui.base.soundpressure.SplDataCollector;
import com.google.inject.Injector;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * SPL job on the fast (GPU) path: the SPL map of a line array computed through PressureCalculator is the legacy
 * path's map, the two SPL calls run on one project as the validation mode runs them.
 */
class SplGpuJobsTest {

    /**
     * Both calls get the same SplData, so any difference in the maps comes from the calculation
     * path alone.
     */
    @Test
    void lineArraySplMapIsTheSameOnGpuAndLegacyPath() throws Exception {
        Injector in = D3TestContext.newFastPathProject();
        SpeakerSetup lineArray = D3TestContext.audienceFaceWith(in, "WPL");
        // Collection runs on the FX thread through onFx; the result is then shared by both SPL
        // calls.
        SplData splData = onFx(() -> in.getInstance(SplDataCollector.class).collectSplData(new NullProgressDelegate()));

        // Order matters only in that each spl call clears the SPL model first, so the legacy map
        // must be copied out before the GPU call replaces it.
        float[] legacy = spl(in, LegacySPLTaskCall.class, splData);
        float[] gpu = spl(in, SPLTaskCallGPU.class, splData);

        // Guards against two empty maps passing the loop below without checking anything.
        assertTrue(gpu.length > 0);
        assertEquals(legacy.length, gpu.length);
        for (int i = 0; i < gpu.length; i++) {
            assertTrue(Float.isFinite(gpu[i]), "SPL at receiver " + i);
            // Per-receiver tolerance of 0.01; indexes only line up if both paths fill the batches
            // in the same order.
            assertEquals(legacy[i], gpu[i], 0.01, "SPL at receiver " + i);
        }
    }

    /** Runs one SPL call on a cleared SPL model and returns the SPL of all its receivers. */
    private static float[] spl(Injector in, Class<? extends SPLTaskCall> call, SplData splData) throws Exception {
        SPLService splService = in.getInstance(SPLService.class);
        // Without the clear, batches from an earlier call would be appended and the map would come
        // out longer.
        splService.getSPLModel().clear();
        // The listener is a no-op: the result is read from the model after execute returns, not
        // from the callbacks.
        in.getInstance(call).execute(new NullProgressDelegate(), splData, new SPLListener() {
            public void handleSPLStarted() {
            }

            public void handleSPLFinished() {
            }

            public void handleSPLCancelled() {
            }

            public void handleSPLBatchStateChanged(SPLCalcBatch batch) {
            }
        });
        float[] all = new float[0];
        // Batches are concatenated in the model's order; each step grows the array by that batch's
        // length.
        for (SPLCalcBatch batch : splService.getSPLModel().getSPLCalcBatches()) {
            float[] spl = batch.getSpl();
            all = Arrays.copyOf(all, all.length + spl.length);
            System.arraycopy(spl, 0, all, all.length - spl.length, spl.length);
        }
        return all;
    }
}
