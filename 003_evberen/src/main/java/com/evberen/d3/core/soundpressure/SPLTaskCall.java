/*
 * Declares a pluggable SPL computation: a dump directory can be set, then execute runs the
 * computation over SplData, reporting through a progress delegate and listener.
 */
package com.evberen.d3.core.soundpressure;

import com.evberen.common.utils.taskprogress.ProgressDelegate;
import com.evberen.d3.core.soundpressure.compute.SplComputationException;
import com.evberen.d3.core.soundpressure.compute.TfMatrixStaleException;
import com.evberen.d3.core.soundpressure.datastores.SplData;

import java.io.File;

public interface SPLTaskCall {

    void setDataDumpDir(File dataDumpDir);

    void execute(ProgressDelegate progressDelegate, SplData splData, SPLListener splListener) throws SplComputationException, TfMatrixStaleException;
}
