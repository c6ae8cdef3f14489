package com.evberen.d3.ui.base.services;

import com.google.common.primitives.Doubles;
import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.model.project.spl.SPLModel;
import com.evberen.d3.model.services.ProjectModelService;
import com.evberen.d3.ui.base.utils.ColorMap;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.paint.Color;

import javax.inject.Inject;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class SPLColorService {

    public static final ColorMap COLOR_MAP = ColorMap.D3_SPL;

    public static final int NUM_SPL_STEPS = 7; // TODO: this value should be in config or at least in one place

    @Inject
    private D3UserConfig userConfig;

    @Inject
    private ProjectModelService modelService;

    public Color getSPLColor(double normalisedValue) {
        return getSPLColor(normalisedValue, userConfig.singleColorPerStep());
    }

    public Color getSPLColor(double normalisedValue, boolean singleColorPerStep) {
        Color color;
        // TODO: the differences between singleColorPerStep and non are moved inside color map...
        // singleColorPerStep could also be enum class if more values come in future...
        if(singleColorPerStep) {
            // The colour map is asked for NUM_SPL_STEPS-1 = 6 gaps, so colours snap to discrete
            // steps instead of a continuous gradient.
            color = COLOR_MAP.get(normalisedValue, NUM_SPL_STEPS-1);
        } else {
            color = COLOR_MAP.get(normalisedValue);
        }
        return color;
    }

    public Color convertSPL2Color(double spl, double minSpl, double maxSpl) {
        return convertSPL2Color(spl, minSpl, maxSpl, userConfig.singleColorPerStep());
    }
    public Color convertSPL2Color(double spl, double minSpl, double maxSpl, boolean singleColorPerStep) {
        // Clamping first keeps the normalised value in 0..1. For example, spl 95 with range
        // 80..110 gives (95-80)/30 = 0.5, and spl 120 gives 1.0.
        spl = Doubles.constrainToRange(spl, minSpl, maxSpl);
        final double diff = 1/(maxSpl-minSpl);
        final double normalisedValue = (spl-minSpl)*diff;

        return getSPLColor(normalisedValue, singleColorPerStep);
    }

    public Pair<Double, Double> getSplRange() {
        // TODO: SPL normalisation over all colour space, or colour discrete step based???
        int maxSpl;
        int minSpl;
        if(userConfig.autoSpl()) {
            SPLModel splModel = modelService.getProject().getSPLModel();
            maxSpl = (int)Math.ceil(splModel.getMaxSpl()); /* TODO: handle sign of maxSpl - careful with negative value */
            int splRange = userConfig.splRange();
            //limitation of 6 color gaps
            int numGaps = NUM_SPL_STEPS - 1;
            // Rounds the range up so it splits evenly into the 6 colour gaps. For example, a range
            // of 40 becomes 40 + 6 - 4 = 42, which is 7 dB per gap.
            splRange += (numGaps - (splRange % numGaps)) % numGaps; // increment split range to 6 color gaps can be used
            minSpl = maxSpl - splRange;
        } else {
            maxSpl = userConfig.splMax(); // TODO: use normal range of values or these with 0 dB centered???

            // The manual range covers 6 steps below the maximum. For example, max 100 and step 6
            // give min 64.
            minSpl = maxSpl - ((NUM_SPL_STEPS - 1) * userConfig.splStep());
        }
        return Pair.of((double)minSpl, (double)maxSpl);
    }

    public List<Pair<Double, Color>> convertSPL2ColorMap(float[] spl, double[][] receiverPoints) {

        List<Pair<Double,Color>> result = new ArrayList<>();

        Pair<Double, Double> splRange = getSplRange();
        double minSpl = splRange.getLeft();
        double maxSpl = splRange.getRight();

        // The loop length comes from receiverPoints, so spl must have at least as many entries as
        // there are receiver points.
        for (int i = 0; i<receiverPoints.length; i++) {
            double splValue = spl[i];
            Color valueColor = convertSPL2Color(splValue, minSpl, maxSpl);
            result.add(new ImmutablePair<>(splValue, valueColor));
        }
        // Result is ordered from loudest to quietest SPL.
        result.sort((o1, o2) -> Double.compare(o2.getKey(), o1.getKey()));

        return result;
    }

    public List<Color> convert2ColorsList(List<Pair<Double, Color>> allUsedColors) {
        List<Color> result = new ArrayList<>();
        for(Pair<Double, Color> allUsedColor : allUsedColors) {
            result.add(allUsedColor.getValue());
        }
        return result;
    }
}
