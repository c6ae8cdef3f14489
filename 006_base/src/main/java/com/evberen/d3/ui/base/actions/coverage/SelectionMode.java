package com.evberen.d3.ui.base.actions.coverage;

/**
 * The available space selection mode in regards to audience or speaker
 * coverage.
 */
public enum SelectionMode {
    /**
     * FACE works on one face, while LAYER works on all faces sharing its layer.
     */
    FACE, LAYER;
}
