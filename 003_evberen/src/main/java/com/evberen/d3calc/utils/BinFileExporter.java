package com.evberen.d3calc.utils;

import com.evberen.d3calc.D3SystemContextJNA.D3SystemContext;
import com.evberen.d3calc.D3SystemContextJNA.D3SystemData;
import com.evberen.d3calc.D3SystemContextJNA.D3SystemProcessorLib;
import com.sun.jna.Pointer;

/**
 * Exports D3 system data to binary files through the D3 System Processor native library
 */
public class BinFileExporter {
    
    private final D3SystemProcessorLib lib;
    
    public BinFileExporter() {
        // Get the singleton instance of the native library
        this.lib = D3SystemProcessorLib.getInstance();
    }
    
    /**
     * Exports binary files for the given system data to the specified output path
     */
    public int exportBinaryFiles(D3SystemData systemData, String outputPath) {

    	// One native context per export, freed in finally so a failed export or a throw from
    	// D3SystemContext.of does not leak it.
    	Pointer nativeContext = lib.d3_create_system_context();

        try {

            D3SystemContext.of(systemData, nativeContext, lib);
            
            // A nonzero result is the native status code; it is returned unchanged so callers can
            // tell the failure apart from zero, success.
            int result = lib.d3_export_binary_files(nativeContext, outputPath);
            
            // Check for errors
            if (result != 0) {
                String errorMsg = lib.d3_get_last_error();
                System.err.println("D3SystemProcessor failed: " + errorMsg);
            } else {
                System.out.println("SUCCESS: D3SystemProcessor completed successfully - all binary files generated");
            }
            
            return result;
            
        } finally {
            // Always clean up the context
            lib.d3_destroy_system_context(nativeContext);
        }
    }
    
}
