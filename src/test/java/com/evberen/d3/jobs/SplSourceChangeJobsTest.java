package com.evberen.d3.jobs;

import static com.evberen.d3.jobs.D3TestContext.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.core.soundpressure.SPLService;
import com.evberen.d3.core.updater.base.ModelUpdaterService;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.spl.calc.SPLCalcBatch;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.services.slice.TFMatrixService;
import com.evberen.d3.ui.base.updater.spl.SplCalculationStateModel;
import com.google.inject.Injector;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Job 5.1 on the fast (GPU) path: one Calculate SPL after a source level change shows the new level. */
class SplSourceChangeJobsTest {

    @Test
    void sourceRaisedSixDbRaisesTheMapSixDbOnTheFirstCalculation() throws Exception {
        // as Display3 starts: the TF matrices and the SPL calculation state follow the model
        Injector in = D3TestContext.injector();
        SplCalculationStateModel state = in.getInstance(SplCalculationStateModel.class);
        D3UserConfig config = in.getInstance(D3UserConfig.class);
        String autoRecalc = config.getProperty(D3UserConfig.GPU_AUTO_RECALC);
        onFx(() -> {
            in.getInstance(ModelUpdaterService.class).registerModelUpdater(in.getInstance(TFMatrixService.class), state);
            config.setProperty(D3UserConfig.GPU_AUTO_RECALC, "false");
            return null;
        });
        try {
            D3TestContext.newProject();
            SpeakerSetup source = D3TestContext.audienceFaceWith(in, "DEMOPS");
            float[] before = calculate(in, state);
            onFx(() -> {
                source.setInputGain(source.getInputGain() + 6);
                return null;
            });
            float[] after = calculate(in, state);

            assertEquals(before.length, after.length);
            for (int i = 0; i < after.length; i++) {
                assertEquals(6.0, after[i] - before[i], 0.05, "SPL change at receiver " + i);
            }
        } finally {
            config.setProperty(D3UserConfig.GPU_AUTO_RECALC, autoRecalc);
        }
    }

    /** Presses Calculate SPL once and returns the SPL of all receivers when the calculation is done. */
    private static float[] calculate(Injector in, SplCalculationStateModel state) throws Exception {
        UIModel uiModel = in.getInstance(UIModel.class);
        onFx(() -> {
            state.requestRecalc();
            return null;
        });
        for (int i = 0; i < 300 && onFx(() -> uiModel.getIndicators().isSplDirty()); i++) {
            Thread.sleep(100);
        }
        assertFalse(onFx(() -> uiModel.getIndicators().isSplDirty()));
        return onFx(() -> {
            float[] all = new float[0];
            for (SPLCalcBatch batch : in.getInstance(SPLService.class).getSPLModel().getSPLCalcBatches()) {
                all = Arrays.copyOf(all, all.length + batch.getSpl().length);
                System.arraycopy(batch.getSpl(), 0, all, all.length - batch.getSpl().length, batch.getSpl().length);
            }
            return all;
        });
    }
}
