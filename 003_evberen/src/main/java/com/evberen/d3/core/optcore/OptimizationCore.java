/*
 * Declares a single operation that loads D2Slice objects from a given file path, reporting
 * failures as OptCoreException.
 */
package com.evberen.d3.core.optcore;

import com.evberen.d3.core.optcore.exceptions.OptCoreException;
import com.evberen.d3.core.optcore.resultstores.d2slice.D2Slice;

import java.util.List;

public interface OptimizationCore {

    List<D2Slice> loadD2Slices(String d2SliceFilePath) throws OptCoreException;

}
