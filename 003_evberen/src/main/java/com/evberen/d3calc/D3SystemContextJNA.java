/*
 * Binds the d3-system-processor native library through JNA and copies a Java parameter object into
 * a native system context. D3SystemProcessorLib declares the native entry points. Its static
 * helpers load the library into one shared proxy on first use, hand that proxy out, and close it
 * again, all under a lock on the interface's class object. D3SystemData is a mutable holder with
 * public fields. D3SystemContext.of reads it and calls the native setters on a context the caller
 * supplies, in a fixed order: scalar parameters first, then each array group whose required arrays
 * are present, and cache parameters last.
 */
package com.evberen.d3calc;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.lang.reflect.Proxy;

/**
 * JNA interface for D3SystemContext library
 * Handles dynamic loading of d3-system-processor library
 */
public class D3SystemContextJNA extends JnaApi {
    /**
     * Holds the single loaded proxy. loadLibrary sets it, unloadLibrary clears it and getInstance
     * reads it, each only while holding the lock on D3SystemProcessorLib.class. A null value means
     * "not loaded", so the next getInstance loads the library again.
     */
    private static D3SystemProcessorLib d3SystemProcessorLib;
    
    /**
     * D3SystemProcessor library interface
     */
    public interface D3SystemProcessorLib extends Library {
        // System context management
        Pointer d3_create_system_context();
        /**
         * Nothing in this file creates or destroys a context. The Pointer handed to
         * D3SystemContext.of comes from the caller, who owns its lifetime.
         */
        void d3_destroy_system_context(Pointer ctx);
        
        // Core parameter setters
        int d3_set_core_parameters(Pointer ctx, int num_receivers, int num_internal_sources,
                                  int num_frequencies, int num_balloon_vertices, int num_balloons,
                                  int num_speaker_systems, float start_freq, float end_freq,
                                  String music_type, float cmplx_stop_freq);
        
        int d3_set_environment(Pointer ctx, float temperature, float atmospheric_pressure,
                              float relative_humidity);
        
        /**
         * Radius and resolution are sent together in one call. D3SystemContext.of sends them on
         * every run, whether or not any balloon arrays are present.
         */
        int d3_set_balloon_params(Pointer ctx, float balloon_radius, float balloon_resolution);
        
        // Data setters
        int d3_set_frequency_data(Pointer ctx, float[] global_frequencies, int frequencies_length,
                                 float[] air_absorption, int absorption_length,
                                 float[] balloon_freq_ranges, int freq_ranges_length,
                                 float[] frequency_weighting, int weighting_length);
        
        /**
         * Each Java array in these setters is paired with an explicit element count. JNA passes a
         * primitive array as a bare pointer to its first element, so the native side cannot learn
         * its length. D3SystemContext.of takes every count from array.length, so a 12-element
         * array passes 12.
         */
        int d3_set_receiver_data(Pointer ctx, float[] receiver_points, int points_length);
        
        int d3_set_source_data(Pointer ctx, float[] source_transforms, int transforms_length);
        
        int d3_set_balloon_data(Pointer ctx, float[] balloon_magnitudes, int magnitudes_length,
                               float[] balloon_phases, int phases_length,
                               float[] balloon_map, int map_length,
                               float[] horn_lengths, int horn_length_size,
                               float[] balloon_offsets, int offsets_length);
        
        /**
         * input_level is the only scalar among the filter arguments. It follows the
         * transfer-function matrix, and each of the seven later arrays carries its own count.
         */
        int d3_set_filter_data(Pointer ctx, float[] transfer_function_matrix, int transfer_function_matrix_length,
                      float input_level, float[] source_gains, int source_gains_length,
                      float[] source_delays, int source_delays_length,
                      float[] sys_input_gains, int sys_input_gains_length,
                      float[] sys_input_delays, int sys_input_delays_length,
                      float[] sys_polarity, int sys_polarity_length,
                      float[] preamp_gains, int preamp_gains_length,
                      float[] power_amp_gains, int power_amp_gains_length);
        
        /**
         * Unlike the other data setters, the source-to-system map is an int[], so it is passed as
         * a pointer to 32-bit integers.
         */
        int d3_set_source_mapping_data(Pointer ctx, int[] source_system_map, int source_map_length);
        
        int d3_set_cache_params(Pointer ctx, int update_cache, int buffer_tag,
                               int[] update_sources, int update_sources_length);
        
        // Export function
        int d3_export_binary_files(Pointer ctx, String base_path);
        
        // Error handling
        String d3_get_last_error();

        /**
         * Get the singleton instance, loading the library if necessary
         */
        static D3SystemProcessorLib getInstance() {
            // The null check and the load happen while the same monitor is held, so concurrent
            // first calls load the library only once. loadLibrary locks the same class object
            // again, which Java's reentrant monitors allow.
            synchronized (D3SystemProcessorLib.class) {
                if (d3SystemProcessorLib == null) {
                    loadLibrary();
                }
                return d3SystemProcessorLib;
            }
        }

        /**
         * Load the d3-system-processor library
         */
        static D3SystemProcessorLib loadLibrary() {
            synchronized (D3SystemProcessorLib.class) {
                // loadLibrary can also be called directly, so it repeats the null check. A second
                // call returns the existing proxy instead of loading again.
                if (d3SystemProcessorLib != null) {
                    return d3SystemProcessorLib;
                }

                setLibraryPaths(); // Set JNA paths
                try {
                    // Native.load maps the base name to the platform's file name, such as
                    // libd3-system-processor.so on Linux or d3-system-processor.dll on Windows. It
                    // returns a Proxy that routes each interface method to the native symbol of
                    // the same name.
                    d3SystemProcessorLib = Native.load("d3-system-processor", D3SystemProcessorLib.class);
                    System.out.println("Successfully loaded d3-system-processor library");
                    return d3SystemProcessorLib;
                } catch (Throwable e) {
                    displayTroubleShootingInfo("d3-system-processor", "D3SystemProcessor", e);
                    // On failure the field is never assigned, so a later getInstance tries the
                    // load again. Java's precise rethrow lets Throwable be rethrown here without a
                    // throws clause, because the try block can raise only unchecked exceptions and
                    // errors.
                    throw e;
                }
            }
        }
        
        /**
         * Unload the d3-system-processor library
         */
        static void unloadLibrary() {
            synchronized (D3SystemProcessorLib.class) {
                // The early return makes unloading idempotent: calling it twice, or before any
                // load, does nothing.
                if (d3SystemProcessorLib == null)
                    return;

                try {
                    // Closes the library behind the loaded handle; a failure is only logged, so the
                    // reference below is cleared either way.
                    ((Library.Handler) Proxy.getInvocationHandler(d3SystemProcessorLib)).getNativeLibrary().close();
                    System.out.println("Successfully unloaded d3-system-processor library");
                } catch (Throwable e) {
                    System.err.println("Warning: Failed to dispose d3-system-processor library: " + e.getMessage());
                }
                // Clearing the field is what lets a later getInstance load a new copy of the
                // library.
                d3SystemProcessorLib = null; // Clear reference after unloading
            }
        }       
    }
    
    /**
     * Data class for system context parameters
     */
    public static class D3SystemData {
        // Core parameters
        public int numReceivers;
        public int numInternalSources;
        public int numFrequencies;
        public int numBalloonVertices;
        public int numBalloons;
        public int numSpeakerSystems;
        
        // Environment
        public float temperature;
        public float atmosphericPressure;
        public float relativeHumidity;
        
        // Balloon parameters
        public float balloonRadius;
        public float balloonResolution;
        
        // Optional parameters
        public String musicType = "pink";
        /**
         * These defaults apply to a newly constructed D3SystemData: musicType stays "pink" and
         * cmplxStopFreq stays 300.0f unless a caller overwrites them. Both values always reach
         * d3_set_core_parameters.
         */
        public float cmplxStopFreq = 300.0f;
        
        // Cache parameters
        public int updateCache = 0;
        public int bufferTag = 0;
        /**
         * May stay null. In that case of() sends a null pointer with a count of 0 to
         * d3_set_cache_params, which is still called on every run.
         */
        public int[] updateSources;

        /**
         * startFreq and endFreq are sent with the core parameters, not with the frequency arrays.
         * They therefore reach the native side even when globalFrequencies is null.
         */
        public float startFreq;
        public float endFreq;
        /**
         * globalFrequencies and airAbsorption together gate the frequency-data call. If either is
         * null, none of the four frequency arrays is sent, including balloonFreqRanges and
         * frequencyWeighting.
         */
        public float[] globalFrequencies;
        public float[] airAbsorption;
        public float[] balloonFreqRanges;
        
        // Geometry data
        public float[] receiverPoints;
        public float[] sourceTransforms;
        public float[] balloonMagnitudes;
        public float[] balloonPhases;
        public float[] balloonMap;
        public float[] hornLengths;
        public float[] balloonOffsets;

        public float[] transferFunctionMatrix;
        /**
         * inputLevel travels only inside the filter-data call, so it is not sent when
         * transferFunctionMatrix is null.
         */
        public float inputLevel;
        public float[] sourceGains;
        public float[] sourceDelays;
        public float[] sysInputGains;
        public float[] sysInputDelays;
        public float[] sysPolarity;
        public float[] preAmpGains;
        public float[] powerAmpGains;        
        
        // Mapping data
        public int[] sourceSystemMap;
        
        // Frequency weighting
        public float[] frequencyWeighting;
    }
    
    /**
     * D3SystemContext wrapper class
     */
    public static class D3SystemContext {
        /**
         * Push the given parameters into a native system context
         * 
         * @param params D3SystemData containing all configuration data
         * @param lib_ctx native system context to configure
         * @param d3SystemProcessorLib Interface to set D3SystemProcessor library methods
         */
        public static void of(D3SystemData params, Pointer lib_ctx, D3SystemProcessorLib d3SystemProcessorLib) {
            
            // Set core parameters first
            d3SystemProcessorLib.d3_set_core_parameters(lib_ctx,
                params.numReceivers, params.numInternalSources, params.numFrequencies,
                params.numBalloonVertices, params.numBalloons, params.numSpeakerSystems,
                params.startFreq, params.endFreq, params.musicType, params.cmplxStopFreq);
            
            // Set environment parameters
            d3SystemProcessorLib.d3_set_environment(lib_ctx,
                params.temperature, params.atmosphericPressure, params.relativeHumidity);
            
            // Set balloon parameters
            d3SystemProcessorLib.d3_set_balloon_params(lib_ctx,
                params.balloonRadius, params.balloonResolution);
            
            // Set frequency data
            if (params.globalFrequencies != null && params.airAbsorption != null) {
                // Example: 31-element globalFrequencies and airAbsorption with no ranges or
                // weighting pass counts 31, 31, 0, 0. JNA turns the two null arrays into NULL
                // pointers.
                d3SystemProcessorLib.d3_set_frequency_data(lib_ctx,
                    params.globalFrequencies, params.globalFrequencies.length,
                    params.airAbsorption, params.airAbsorption.length,
                    params.balloonFreqRanges, params.balloonFreqRanges != null ? params.balloonFreqRanges.length : 0,
                    params.frequencyWeighting, params.frequencyWeighting != null ? params.frequencyWeighting.length : 0);
            }

            // Set receiver data
            if (params.receiverPoints != null) {
                // A null array skips this call entirely; an empty array is never sent in its
                // place.
                d3SystemProcessorLib.d3_set_receiver_data(lib_ctx,
                    params.receiverPoints, params.receiverPoints.length);
            }
            
            // Set source data
            if (params.sourceTransforms != null) {
                d3SystemProcessorLib.d3_set_source_data(lib_ctx,
                    params.sourceTransforms, params.sourceTransforms.length);
            }
            
            // Set balloon data
            if (params.balloonMagnitudes != null && params.balloonPhases != null) {
                // Magnitudes and phases are required. The map, horn lengths and offsets are
                // optional, and each goes as a NULL pointer with count 0 when absent.
                d3SystemProcessorLib.d3_set_balloon_data(lib_ctx,
                    params.balloonMagnitudes, params.balloonMagnitudes.length,
                    params.balloonPhases, params.balloonPhases.length,
                    params.balloonMap, params.balloonMap != null ? params.balloonMap.length : 0,
                    params.hornLengths, params.hornLengths != null ? params.hornLengths.length : 0,
                    params.balloonOffsets, params.balloonOffsets != null ? params.balloonOffsets.length : 0);
            }
            
            // Set filter data
            if (params.transferFunctionMatrix != null) {
                // transferFunctionMatrix is the only required array here; each of the seven gain,
                // delay and polarity arrays may be null. Example: with only a 64-element matrix
                // and an 8-element sourceGains set, the counts are 64, 8, then six zeros.
                d3SystemProcessorLib.d3_set_filter_data(lib_ctx,
                    params.transferFunctionMatrix, params.transferFunctionMatrix.length, params.inputLevel,
                    params.sourceGains, params.sourceGains != null ? params.sourceGains.length : 0,
                    params.sourceDelays, params.sourceDelays != null ? params.sourceDelays.length : 0,
                    params.sysInputGains, params.sysInputGains != null ? params.sysInputGains.length : 0,
                    params.sysInputDelays, params.sysInputDelays != null ? params.sysInputDelays.length : 0,
                    params.sysPolarity, params.sysPolarity != null ? params.sysPolarity.length : 0,
                    params.preAmpGains, params.preAmpGains != null ? params.preAmpGains.length : 0,
                    params.powerAmpGains, params.powerAmpGains != null ? params.powerAmpGains.length : 0);
            }
            
            // Set mapping data
            if (params.sourceSystemMap != null) {
                // The mapping is sent only when present. The cache-parameter call that follows
                // runs unconditionally and is always the last setter of(...) issues.
                d3SystemProcessorLib.d3_set_source_mapping_data(lib_ctx,
                    params.sourceSystemMap, params.sourceSystemMap.length);
            }
            
            // Set cache parameters
            d3SystemProcessorLib.d3_set_cache_params(lib_ctx,
                params.updateCache, params.bufferTag,
                params.updateSources, params.updateSources != null ? params.updateSources.length : 0);           
        }
    }
}
