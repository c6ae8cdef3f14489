/*
 * Collapses per-channel headroom into one meter row per contiguous run of sources sharing a box
 * index, keeping the run's lowest headroom and the channel that sets it. Headroom is read by the
 * same index as sources, and a box index that reappears after another yields a second row.
 */
package com.evberen.d3.ui.mainwindow.views.widgets.spl.channellimit;

import com.evberen.d3.core.services.LimiterService;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups per-channel headroom into contiguous Box rows, each showing the lowest
 * headroom of its channels and the band/channel that limits it.
 */
final class ChannelLimitRows {

    private ChannelLimitRows() {
    }

    /** One meter row. */
    record MeterRow(String text, String tooltip, double headroom, String bandLabel) {}

    /**
     * Sources with boxes 0, 0, 1 and headroom 3, 1, 2 give "Box 1" at 1 from the second channel
     * and "Box 2" at 2.
     */
    static List<MeterRow> boxRows(double[] headroom, List<LimiterService.ChannelSource> sources) {
        List<MeterRow> rows = new ArrayList<>();
        // -1 means no run is open, so the first source starts a row without emitting one, and
        // empty sources return an empty list.
        int box = -1;
        double boxHeadroom = 0.0;
        LimiterService.ChannelSource limitingSource = null;
        for (int i = 0; i < sources.size(); i++) {
            final var source = sources.get(i);
            int boxIndex = source.boxIndex();
            if (boxIndex != box) {
                if (box >= 0) {
                    rows.add(boxRow(box, boxHeadroom, limitingSource));
                }
                box = boxIndex;
                boxHeadroom = headroom[i];
                limitingSource = source;
            } else if (headroom[i] < boxHeadroom) {
                boxHeadroom = headroom[i];
                limitingSource = source;
            }
        }
        // Emits the last run, which no box change closes.
        if (box >= 0) {
            rows.add(boxRow(box, boxHeadroom, limitingSource));
        }
        return rows;
    }

    private static MeterRow boxRow(int box, double headroom,
                                   LimiterService.ChannelSource limitingSource) {
        var band = limitingSource == null ? "" : limitingSource.bandLabel();
        var tooltip = limitingSource == null ? null :
                "Limiting band: " + band + "\nChannel: " + limitingSource.channelIndex();
        // The label is one-based, so box 0 shows as "Box 1".
        return new MeterRow("Box " + (box + 1), tooltip, headroom, band);
    }
}
