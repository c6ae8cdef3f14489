package com.evberen.d3.core.services.rigging.export;

/**
 * Fallback material colours for rigging export.
 *
 * These values are hardcoded so the exported files carry their colours
 * without any stylesheet.
 */
public final class RiggingMaterials {

    // 8-bit channel values, used by the OBJ .mtl and as the source for both formats.
    public static final int[] LOUDSPEAKER_RGB = {54, 64, 76};   // #36404C
    /**
     * Each array is {r, g, b} in the range 0 to 255; index order matters to both rgb() and
     * toFloat.
     */
    public static final int[] GRID_RGB = {48, 56, 67};          // #303843

    public static final DxfWriter.DxfColour LOUDSPEAKER_DXF =
            DxfWriter.DxfColour.rgb(LOUDSPEAKER_RGB[0], LOUDSPEAKER_RGB[1], LOUDSPEAKER_RGB[2]);
    public static final DxfWriter.DxfColour GRID_DXF =
            DxfWriter.DxfColour.rgb(GRID_RGB[0], GRID_RGB[1], GRID_RGB[2]);

    private RiggingMaterials() {
    }

    /**
     * Maps 0 to 255 onto 0.0 to 1.0, e.g. 54 gives about 0.2118.
     */
    public static double toFloat(int channel) {
        return channel / 255.0;
    }
}
