/*
 * Lists filter slope shapes, each with a display name, a short name for ShortNamedObject, a family
 * in Type and a filter order. toString shows the display name.
 */
package com.evberen.common.model.filters.linea.base;

import com.evberen.common.model.base.ShortNamedObject;

public enum LineaFilterShape implements ShortNamedObject {
    /**
     * Order is the dB figure divided by 6, so BESSEL_18 has order 3 and LINKWITZ_RILEY_48 has
     * order 8; FIRST, which has no dB figure, has order 1.
     */
    FIRST("1st", "1st", Type.FIRST, 1),
    BESSEL_12("Bessel 12dB", "BSL12", Type.BESSEL, 2),
    BUTTERWORTH_12("Butterworth 12dB", "BW12", Type.BUTTERWORTH, 2),
    LINKWITZ_RILEY_12("Linkwitz-Riley 12dB", "LR12", Type.LINKWITZ_RILE, 2),
    BESSEL_18("Bessel 18dB", "BSL18", Type.BESSEL, 3),
    BUTTERWORTH_18("Butterworth 18dB", "BW18", Type.BUTTERWORTH, 3),
    BESSEL_24("Bessel 24dB", "BSL24", Type.BESSEL, 4),
    BUTTERWORTH_24("Butterworth 24dB", "BW24", Type.BUTTERWORTH, 4),
    LINKWITZ_RILEY_24("Linkwitz-Riley 24dB", "LR24", Type.LINKWITZ_RILE, 4),
    BUTTERWORTH_48("Butterworth 48dB", "BW48", Type.BUTTERWORTH, 8),
    LINKWITZ_RILEY_48("Linkwitz-Riley 48dB", "LR48", Type.LINKWITZ_RILE, 8);

    /**
     * Family of a shape; several constants share one family and differ only in order, for example
     * BUTTERWORTH at orders 2, 3, 4 and 8.
     */
    public enum Type {
        BUTTERWORTH,
        BESSEL,
        LINKWITZ_RILE,
        FIRST
    }

    private final String name;
    private final String shortName;
    private final Type type;
    private final int order;

    LineaFilterShape(String name, String shortName, Type type, int order) {
        this.name = name;
        this.shortName = shortName;
        this.type = type;
        this.order = order;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getShortName() {
        return shortName;
    }

    public Type getType() {
        return type;
    }

    public int getOrder() {
        return order;
    }

    @Override
    public String toString() {
        return getName();
    }
}
