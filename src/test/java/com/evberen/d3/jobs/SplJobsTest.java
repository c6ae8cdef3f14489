/*
 * Checks the legacy pressure calculation with the inverse distance law. A new project gets one
 * quad face as audience and one speaker setup, SPL data is collected from it, and three receivers
 * are placed along one ray from the first source. OptCoreService converts the speaker's balloon
 * data and computes complex pressure inside a MatlabContext. The levels at the lowest frequency
 * bin must fall by about 6.02 dB for each doubling of distance.
 */
package com.evberen.d3.jobs;

import static com.evberen.d3.jobs.D3TestContext.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evberen.common.utils.taskprogress.NullProgressDelegate;
import com.evberen.d3.core.optcore.OptCoreService;
import com.evberen.d3.core.optcore.utils.MatlabApiUtils;
import com.evberen.d3.core.services.model.CoverageService;
import com.evberen.d3.core.services.model.project.ProjectService;
import com.evberen.d3.core.services.model.soundsystem.SoundSystemService;
import com.evberen.d3.core.soundpressure.datastores.SpeakerData;
import com.evberen.d3.core.soundpressure.datastores.SplData;
import com.evberen.d3.core.utils.MatlabContext;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.utils.wrappers.GroupWrapper;
import com.evberen.d3.ui.base.services.CommandUIService;
import com.evberen.d3.ui.base.soundpressure.SplDataCollector;
import com.google.inject.Injector;
import com.mathworks.toolbox.javabuilder.MWCellArray;
import com.mathworks.toolbox.javabuilder.MWNumericArray;

import java.util.List;

import org.apache.commons.math3.linear.RealMatrix;
import org.junit.jupiter.api.Test;

/** SPL job on the legacy (MATLAB) path: SPL data collected from the project, pressure from OptCoreService. */
class SplJobsTest {

    @Test
    void legacyPressureOfOneSourceFallsSixDbPerDistanceDoubling() throws Exception {
        Injector in = D3TestContext.newProject();
        // All model edits run on the FX thread; the block returns the new speaker setup so its id
        // can pick its data below.
        SpeakerSetup speaker = onFx(() -> {
            in.getInstance(CommandUIService.class).insertQuadFace();
            var project = in.getInstance(ProjectService.class).getProject();
            // The first face of the venue shell root is made an audience face.
            in.getInstance(CoverageService.class).addAudienceFace(new GroupWrapper(project.getVenueShell().getRoot()).getAllFaces().get(0));
            return in.getInstance(SoundSystemService.class).addSpeakerSetup("DEMOPS");
        });
        SplData splData = onFx(() -> in.getInstance(SplDataCollector.class).collectSplData(new NullProgressDelegate()));
        // The speaker's data is matched by id; orElseThrow fails the test if the collector left
        // the speaker out.
        SpeakerData data = splData.getSpeakersData().stream().filter(d -> d.getId() == speaker.getId()).findFirst().orElseThrow();

        // receivers 4, 8 and 16 m from the first source along one ray, so the directivity is the same for all three
        RealMatrix source = data.getSourcePositionList().get(0);
        // Row 3 of the first source's position matrix is the ray origin; only its first three
        // entries are read.
        double[] pos = source.getRow(3);
        // The direction is not unit length, about 1.02 long, but each receiver is r times it from
        // the origin, so successive distances still double, which is all the 6 dB check needs.
        double[] dir = {0.6, 0.8, -0.2};
        double[][] receivers = new double[3][];
        for (int i = 0; i < 3; i++) {
            // 4 << i gives 4, 8 and 16 for i = 0, 1, 2.
            double r = 4 << i;
            receivers[i] = new double[] {pos[0] + r * dir[0], pos[1] + r * dir[1], pos[2] + r * dir[2]};
        }
        OptCoreService optCore = in.getInstance(OptCoreService.class);
        // try-with-resources closes the MATLAB context when the block ends, also when an assertion
        // fails.
        try (MatlabContext mc = new MatlabContext()) {
            // Balloons are converted for this one speaker and taken out of the result by its id.
            MWCellArray balloons = optCore.convertBalloonData(List.of(data), mc).get(data.getId());
            // One source goes with one balloon index, the speaker's first, and the project
            // environment is passed along.
            MWNumericArray p = mc.add(optCore.computeComplexPressure(List.of(source), receivers, balloons,
                    new int[] {data.getBalloonIndexes()[0]}, splData.getEnvironment()));
            // The first dimension of the result runs over the receivers, so it must be 3.
            var pressure = MatlabApiUtils.extractComplexMatrices(p);
            assertEquals(3, pressure.getDimensionX());
            int bin = 0;   // the lowest frequency: air absorption is negligible there
            double[] level = new double[3];
            for (int i = 0; i < 3; i++) {
                // Level in dB of the pressure magnitude with no reference; only differences are
                // compared, so a reference would cancel out.
                level[i] = 20 * Math.log10(Math.hypot(pressure.getRealValue(i, bin, 0), pressure.getImagValue(i, bin, 0)));
            }
            // isFinite rules out NaN and a zero magnitude, whose log10 is minus infinity.
            assertTrue(Double.isFinite(level[0]) && level[0] > level[1]);
            // Doubling the distance halves the magnitude, and 20 · log10(2) ≈ 6.02 dB; the
            // tolerance is 0.1 dB.
            assertEquals(6.02, level[0] - level[1], 0.1);
            assertEquals(6.02, level[1] - level[2], 0.1);
        }
    }
}
