/*
 * Checks that, with GPU auto recalculation turned off, a single Calculate SPL after a change
 * already shows the change. Before all tests the shared injector gets the TF matrix updater and
 * the SPL calculation state model, and the auto recalc setting is saved and switched off. After
 * all tests it is set back. The calculate helper requests a recalculation, waits until the map is
 * no longer dirty and no task runs, and joins the SPL of every calculation face into one array.
 * The tests compare those arrays before and after a change.
 */
package com.evberen.d3.jobs;

import static com.evberen.d3.jobs.D3TestContext.onFx;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.core.soundpressure.SPLService;
import com.evberen.d3.core.updater.base.ModelUpdaterService;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.spl.calc.SPLCalcFace;
import com.evberen.d3.ui.base.components.splmesh.SplMeshResolutionSwitch;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.services.slice.TFMatrixService;
import com.evberen.d3.ui.base.soundpressure.SoundPressureUIService;
import com.evberen.d3.ui.base.updater.spl.SplCalculationStateModel;
import com.google.inject.Injector;

import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** SPL job on the fast (GPU) path: one Calculate SPL after a source or mapping quality change shows the change. */
class SplSourceChangeJobsTest {

    /**
     * Auto recalc value from before the tests; static because the BeforeAll and AfterAll methods
     * that share it are static.
     */
    private static String autoRecalc;

    @BeforeAll
    static void calculationStateFollowsTheModel() throws Exception {
        // as Display3 starts: the TF matrices and the SPL calculation state follow the model
        Injector in = D3TestContext.injector();
        D3UserConfig config = in.getInstance(D3UserConfig.class);
        // Read before being overwritten below, so AfterAll can put it back.
        autoRecalc = config.getProperty(D3UserConfig.GPU_AUTO_RECALC);
        onFx(() -> {
            in.getInstance(ModelUpdaterService.class).registerModelUpdater(in.getInstance(TFMatrixService.class),
                    in.getInstance(SplCalculationStateModel.class));
            // With auto recalc off, a calculation happens only when a test calls calculate.
            config.setProperty(D3UserConfig.GPU_AUTO_RECALC, "false");
            return null;
        });
    }

    @AfterAll
    static void autoRecalcAsBefore() throws Exception {
        // Restores the value saved in BeforeAll.
        D3TestContext.injector().getInstance(D3UserConfig.class).setProperty(D3UserConfig.GPU_AUTO_RECALC, autoRecalc);
    }

    @Test
    void sourceRaisedSixDbRaisesTheMapSixDbOnTheFirstCalculation() throws Exception {
        // Each test gets a new project; the state model is taken from the same injector so the
        // requests below reach it.
        Injector in = D3TestContext.newProject();
        SplCalculationStateModel state = in.getInstance(SplCalculationStateModel.class);
        SpeakerSetup source = D3TestContext.audienceFaceWith(in, "DEMOPS");
        // The baseline is calculated before the change, so the second calculation follows a source
        // change.
        float[] before = calculate(in, state);
        onFx(() -> {
            // Raising the input gain by 6 dB should raise every receiver by 6 dB, e.g. 80.0 dB
            // becomes 86.0 dB within 0.05.
            source.setInputGain(source.getInputGain() + 6);
            return null;
        });
        float[] after = calculate(in, state);

        // Both calculations must cover the same receivers in the same order for the element-wise
        // check.
        assertEquals(before.length, after.length);
        for (int i = 0; i < after.length; i++) {
            assertEquals(6.0, after[i] - before[i], 0.05, "SPL change at receiver " + i);
        }
    }

    @Test
    void mappingQualityThenPolarityChangedGiveTheFullMapOnTheFirstCalculation() throws Exception {
        Injector in = D3TestContext.newProject();
        SplCalculationStateModel state = in.getInstance(SplCalculationStateModel.class);
        D3UserConfig config = in.getInstance(D3UserConfig.class);
        // The mapping quality switch below changes these two settings; the finally block restores
        // them for later tests.
        String patch = config.getProperty(D3UserConfig.BASE_PATCH_LENGTH);
        String rate = config.getProperty(D3UserConfig.LOD_CHANGE_RATE);
        SpeakerSetup source = D3TestContext.audienceFaceWith(in, "DEMOPS");
        // A first calculation, so the changes below are made on a map that has already been
        // calculated.
        calculate(in, state);
        try {
            onFx(() -> {
                // the toolbar's mapping quality switched to High, then the source's polarity flipped
                SplMeshResolutionSwitch quality = in.getInstance(SplMeshResolutionSwitch.class);
                // The options menu is built and its third item fired as a user would, then the
                // switch is disposed.
                quality.createOptionsMenu().getItems().get(2).fire();
                quality.dispose();
                // the receivers and speaker data dropped, as the project workspace does on this setting
                in.getInstance(SPLService.class).invalidateReceiverPoints();
                source.setInputInverted(true);
                return null;
            });
            // The first calculation after both changes is kept and compared with a forced full
            // recalculation; if equal within 0.01, the first one already covered the whole map.
            float[] first = calculate(in, state);
            state.requestFullRecalc();
            assertArrayEquals(calculate(in, state), first, 0.01f);
        } finally {
            config.setProperty(D3UserConfig.BASE_PATCH_LENGTH, patch);
            config.setProperty(D3UserConfig.LOD_CHANGE_RATE, rate);
        }
    }

    /** Presses Calculate SPL once and returns the SPL the map shows on its faces when the calculation is done. */
    private static float[] calculate(Injector in, SplCalculationStateModel state) throws Exception {
        // The UI model's indicators tell whether the map still needs calculating.
        UIModel uiModel = in.getInstance(UIModel.class);
        onFx(() -> {
            // The request is made on the FX thread; the wait below runs on the test thread.
            state.requestRecalc();
            return null;
        });
        SoundPressureUIService task = in.getInstance(SoundPressureUIService.class);
        // Waits while the map is dirty or a task runs, at most 300 × 100 ms; checking both covers
        // the time between the request and the task start.
        for (int i = 0; i < 300 && onFx(() -> uiModel.getIndicators().isSplDirty() || task.isSplRunning()); i++) {
            Thread.sleep(100);
        }
        // Fails if the wait ran out while the map was still dirty.
        assertFalse(onFx(() -> uiModel.getIndicators().isSplDirty()));
        // Face arrays are joined in the model's face order; faces with 3 and 2 receivers give 5
        // values, the first face's three first.
        return onFx(() -> {
            float[] all = new float[0];
            for (SPLCalcFace face : in.getInstance(SPLService.class).getSPLModel().getSplCalFaces()) {
                float[] spl = face.getSplFace().getSpl();
                all = Arrays.copyOf(all, all.length + spl.length);
                System.arraycopy(spl, 0, all, all.length - spl.length, spl.length);
            }
            return all;
        });
    }
}
