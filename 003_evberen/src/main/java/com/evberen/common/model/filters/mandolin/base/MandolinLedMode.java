/*
 * Lists five LED modes as bare constants with no data.
 */
package com.evberen.common.model.filters.mandolin.base;

public enum MandolinLedMode {
    ON,
    ON_LIMITING,
    OFF,
    FAULT_ONLY,
    SPECIAL
}
