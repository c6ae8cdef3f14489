/*
 * Loads the PressureAPI native library through JNA, first preloading its wgpu_native dependency,
 * and maps the library's result and device-information structs to Java. PressureAPILib declares
 * the native calls and keeps one lazily loaded proxy, guarded by a lock on its class object.
 * unloadLibrary closes both libraries in reverse load order and clears both references.
 * PressureResults is filled through a by-reference struct and copies its native float buffers into
 * Java arrays sized from its count fields. Info, AdapterInfo, AdapterProperties and DeviceLimits
 * mirror nested C structs, walk the native adapter array and format everything as text.
 */
package com.evberen.d3calc;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

/**
 * JNA interface for PressureAPI library
 * Handles dynamic loading with automatic path setup and error handling
 */
public class PressureAPIJNA extends JnaApi {
    /**
     * Set by loadLibrary, cleared by unloadLibrary and read by getInstance, always under the lock
     * on PressureAPILib.class. Null means "not loaded".
     */
    private static PressureAPILib pressureAPILib;

    /**
     * Handle that pins wgpu_native while PressureAPI is loaded; cleared by unloadLibrary.
     */
    private static Library wgpuNativeLib;

    /**
     * Closes the NativeLibrary instance that backs a handle returned by Native.load.
     */
    private static void closeLoaded(Library lib) {
        ((Library.Handler) Proxy.getInvocationHandler(lib)).getNativeLibrary().close();
    }
    
    /**
     * PressureAPI library interface
     */
    public interface PressureAPILib extends Library {
        
        // Core lifecycle functions
        int PressureAPI_Initialize();

        int PressureAPI_SetD3SystemContext(Pointer context);
        
        void PressureAPI_Shutdown();
        
        int PressureAPI_SetPipelineParameters(Pointer params);
        
        /**
         * The parameter is a ByReference structure, so JNA passes a pointer to the struct's native
         * memory. JNA writes the Java fields before the call and reads them back afterward, so the
         * pointer and count fields hold the native results on return.
         */
        int PressureAPI_Compute( PressureResults.ByReference results);
        
        /**
         * Receives the same by-reference struct that Compute filled. The getters copy data out
         * with Pointer.getFloatArray, so arrays they returned earlier are ordinary Java arrays,
         * separate from the native buffers.
         */
        void PressureAPI_FreeResults( PressureResults.ByReference results);

        int PressureAPI_CleanupPipeline();

        // Information queries
        Info PressureAPI_GetInfo();
        
        // Error handling
        String PressureAPI_GetLastError();

         /**
         * Get the singleton instance, loading the library if necessary
         */
        static PressureAPILib getInstance() {
            // Same check-then-load pattern under one monitor. loadLibrary re-enters that monitor,
            // and Java allows this.
            synchronized (PressureAPILib.class) {
                if (pressureAPILib == null) {
                    loadLibrary();
                }
                return pressureAPILib;
            }
        }

        /**
         * Load the PressureAPI library, preloading wgpu_native dependency
         */
        static PressureAPILib loadLibrary() {
            synchronized (PressureAPILib.class) {
                if (pressureAPILib != null) {
                    return pressureAPILib;
                }
                // Runs once per actual load, inside the lock, before either Native.load call.
                setLibraryPaths(); // Set JNA paths

                // Preload wgpu_native dependency first
                try {
                    // wgpu_native is loaded as a bare Library that declares no methods, so no
                    // functions are bound. Its only effect is to bring the library into the
                    // process before PressureAPI loads, and to keep it referenced in
                    // wgpuNativeLib.
                    wgpuNativeLib = Native.load("wgpu_native", Library.class);
                    System.out.println("Successfully preloaded wgpu_native library");
                } catch (Throwable e) {
                    displayTroubleShootingInfo("wgpu_native", "D3Calc", e);
                    // A failure here stops before PressureAPI is attempted. Because both catch
                    // blocks rethrow, pressureAPILib stays null after any failure.
                    throw e;
                }
                
                // Now load the main PressureAPI library
                try {
                    // Loaded second, once its dependency is already present in the process.
                    pressureAPILib = Native.load("PressureAPI", PressureAPILib.class);
                    System.out.println("Successfully loaded PressureAPI library");
                    return pressureAPILib;
                } catch (Throwable e) {
                    displayTroubleShootingInfo("PressureAPI", "D3Calc", e);
                    throw e;
                }
            }
        }
        
        /**
         * Unload both PressureAPI and wgpu_native libraries
         */
        static void unloadLibrary() {
            synchronized (PressureAPILib.class) {
                // Returns early when PressureAPI is not loaded, so repeated calls do nothing.
                if (pressureAPILib == null)
                    return;

                // Unload PressureAPI first
                try {
                    // PressureAPI is closed before wgpu_native, the reverse of load order, so the
                    // dependent library goes first. Each close has its own try, so a failure on
                    // the first still lets the second run.
                    closeLoaded(pressureAPILib);
                    System.out.println("Successfully unloaded PressureAPI library");
                } catch (Throwable e) {
                    System.err.println("Warning: Failed to dispose PressureAPI library: " + e.getMessage());
                }
                
                // Then unload wgpu_native dependency
                try {
                    closeLoaded(wgpuNativeLib);
                    System.out.println("Successfully unloaded wgpu_native library");
                } catch (Throwable e) {
                    System.err.println("Warning: Failed to dispose wgpu_native library: " + e.getMessage());
                }
                // Both references are cleared even if a close failed. The next getInstance then
                // reloads both libraries from scratch.
                pressureAPILib = null; // Clear reference after unloading
                wgpuNativeLib = null;
            }
        }

    }
    
    /**
     * Computation results structure (matches C struct exactly)
     */
    public static class PressureResults extends Structure {
        /**
         * The field types and their order must match the native struct. JNA lays fields out in
         * getFieldOrder order with natural alignment, and a Pointer takes the native pointer
         * width. On a 64-bit platform, three 8-byte pointers therefore come before four 4-byte
         * ints.
         */
        public Pointer real_data;        // float* real_data
        public Pointer imag_data;        // float* imag_data  
        public Pointer amplitude_data;   // float* amplitude_data
        public int num_receivers;        // int num_receivers
        public int num_frequencies;      // int num_frequencies
        public int num_systems;          // int num_systems
        public int num_sources;          // int num_sources
        
        /**
        * By-value and by-reference variants for JNA method signatures
        */
        public static class ByValue extends PressureResults implements Structure.ByValue {}

        /**
         * This is the variant PressureAPI_Compute and PressureAPI_FreeResults take. Passing it
         * sends a pointer rather than a copy of the struct.
         */
        public static class ByReference extends PressureResults implements Structure.ByReference {}

        @Override
        protected List<String> getFieldOrder() {
            // The names must match the public Java fields one to one. JNA rejects the structure on
            // first use if the list and the declared fields disagree.
            return Arrays.asList(
                "real_data",
                "imag_data", 
                "amplitude_data",
                "num_receivers",
                "num_frequencies",
                "num_systems",
                "num_sources"
            );
        }
        
        /**
         * Get real part data as float array
         */
        public float[] getRealComponents() {
            // A null native buffer yields null, not an empty array.
            if (real_data == null) return null;
            // Example: 4 receivers and 3 frequencies give 12 floats, read from offset 0 of the
            // buffer.
            int arraySize = getResultArraySize();
            return real_data.getFloatArray(0, arraySize);
        }
        
        /**
         * Get imaginary part data as float array  
         */
        public float[] getImaginaryComponents() {
            if (imag_data == null) return null;
            int arraySize = getResultArraySize();
            return imag_data.getFloatArray(0, arraySize);
        }
        
        /**
         * Get amplitude data as float array
         */
        public float[] getAmplitudeData() {
            if (amplitude_data == null) return null;
            // The amplitude buffer is read with length num_receivers only, one value per receiver,
            // unlike the real and imaginary buffers. With 4 receivers, 4 floats are returned.
            return amplitude_data.getFloatArray(0, num_receivers);
        }
        
        /**
         * Calculate total array size for complex results
         * Assumes structure: num_receivers x num_frequencies
         */
        private int getResultArraySize() {
            // If either count is zero the product is zero, and getFloatArray then returns an empty
            // array.
            return num_receivers * num_frequencies;
        }
        
        /**
         * Get summary information
         */
        public String getResultSummary() {
            // Reports only whether each buffer pointer is set; it never reads the buffers.
            StringBuilder sb = new StringBuilder();
            sb.append("PressureAPI Results:\n");
            sb.append("  Receivers: ").append(num_receivers).append("\n");
            sb.append("  Frequencies: ").append(num_frequencies).append("\n");
            sb.append("  Sources: ").append(num_sources).append("\n");
            sb.append("  Systems: ").append(num_systems).append("\n");
            sb.append("  Real data: ").append(real_data != null ? "Available" : "None").append("\n");
            sb.append("  Imaginary data: ").append(imag_data != null ? "Available" : "None").append("\n");
            sb.append("  Amplitude data: ").append(amplitude_data != null ? "Available" : "None").append("\n");
            return sb.toString();
        }
    }
    
    /**
     * Mirrors a native adapter-description struct. Each String field maps to a C char pointer,
     * which JNA reads into a Java string when the struct is read; a NULL pointer gives null.
     */
    public static class AdapterProperties extends Structure {
        public int score;
        public int vendorID;
        public String vendorName;
        public String architecture;
        public int deviceID;
        public String name;
        public String driverDescription;
        public int adapterType;
        public int backendType;
        public String adapterTypeName;
        public String backendTypeName;

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList(
                "score", "vendorID", "vendorName", "architecture",
                "deviceID", "name", "driverDescription", "adapterType",
                "backendType", "adapterTypeName", "backendTypeName"
            );
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("Adapter properties:\n");
            sb.append(" - score: ").append(score).append("\n");
            sb.append(" - vendorID: ").append(vendorID).append("\n");
            if (vendorName != null) sb.append(" - vendorName: ").append(vendorName).append("\n");
            if (architecture != null) sb.append(" - architecture: ").append(architecture).append("\n");
            sb.append(" - deviceID: ").append(deviceID).append("\n");
            if (name != null) sb.append(" - name: ").append(name).append("\n");
            if (driverDescription != null) sb.append(" - driverDescription: ").append(driverDescription).append("\n");
            // Null string fields are left out of the text. The type fields are always printed in
            // hex, with their name in front when one is available. For example, adapterType 2 with
            // no name prints "0x2".
            if (adapterTypeName != null) {
                sb.append(" - adapterType: ").append(adapterTypeName)
                  .append(String.format(" (0x%x)", adapterType)).append("\n");
            } else {
                sb.append(String.format(" - adapterType: 0x%x%n", adapterType));
            }
            if (backendTypeName != null) {
                sb.append(" - backendType: ").append(backendTypeName)
                  .append(String.format(" (0x%x)", backendType)).append("\n");
            } else {
                sb.append(String.format(" - backendType: 0x%x%n", backendType));
            }
            return sb.toString();
        }
    }

    /**
     * long fields map to 64-bit integers and int fields to 32-bit ones, in getFieldOrder order.
     * Natural alignment therefore puts 4 bytes of padding after maxBindGroups, before the next
     * long.
     */
    public static class DeviceLimits extends Structure {
        public long maxBufferSize;
        public int maxBindGroups;
        public long maxStorageBufferBindingSize;
        public long maxUniformBufferBindingSize;
        public int maxStorageBuffersPerShaderStage;
        public int maxUniformBuffersPerShaderStage;
        public int maxComputeInvocationsPerWorkgroup;
        public int maxComputeWorkgroupSizeX;
        public int maxComputeWorkgroupSizeY;
        public int maxComputeWorkgroupSizeZ;
        public int maxTextureDimension1D;
        public int maxTextureDimension2D;
        public int maxTextureDimension3D;
        public int maxTextureArrayLayers;

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList(
                "maxBufferSize", "maxBindGroups", "maxStorageBufferBindingSize",
                "maxUniformBufferBindingSize", "maxStorageBuffersPerShaderStage",
                "maxUniformBuffersPerShaderStage", "maxComputeInvocationsPerWorkgroup",
                "maxComputeWorkgroupSizeX", "maxComputeWorkgroupSizeY", "maxComputeWorkgroupSizeZ",
                "maxTextureDimension1D", "maxTextureDimension2D", "maxTextureDimension3D",
                "maxTextureArrayLayers"
            );
        }

        private String formatMB(long bytes) {
            // Divides in double so there is no integer truncation. For example, 524288 bytes is
            // 0.5 MB, below 1, so it prints "512.00 KB"; 268435456 bytes prints "256.00 MB".
            double mb = bytes / (1024.0 * 1024.0);
            if (mb < 1.0) {
                double kb = bytes / 1024.0;
                return String.format("%.2f KB", kb);
            } else {
                return String.format("%.2f MB", mb);
            }
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("Device supported limits:\n");
            sb.append(" - max Buffer Size: ").append(formatMB(maxBufferSize)).append("\n");
            sb.append(" - max Bind Groups: ").append(maxBindGroups).append("\n");
            sb.append(" - max Storage Buffer Binding Size: ").append(formatMB(maxStorageBufferBindingSize)).append("\n");
            sb.append(" - max Uniform Buffer Binding Size: ").append(formatMB(maxUniformBufferBindingSize)).append("\n");
            sb.append(" - max Storage Buffers Per Shader Stage: ").append(maxStorageBuffersPerShaderStage).append("\n");
            sb.append(" - max Uniform Buffers Per Shader Stage: ").append(maxUniformBuffersPerShaderStage).append("\n");
            sb.append(" - max Compute Invocations Per Workgroup: ").append(maxComputeInvocationsPerWorkgroup).append("\n");
            // Prints the three workgroup dimensions together on one line.
            sb.append(String.format(" - max Compute Workgroup Size: (x=%d, y=%d, z=%d)%n",
                maxComputeWorkgroupSizeX, maxComputeWorkgroupSizeY, maxComputeWorkgroupSizeZ));
            sb.append(" - max Texture Dimension 1D: ").append(maxTextureDimension1D).append("\n");
            sb.append(" - max Texture Dimension 2D: ").append(maxTextureDimension2D).append("\n");
            sb.append(" - max Texture Dimension 3D: ").append(maxTextureDimension3D).append("\n");
            sb.append(" - max Texture Array Layers: ").append(maxTextureArrayLayers).append("\n");
            return sb.toString();
        }
    }

    /**
     * JNA embeds nested Structure fields inline, not as pointers. The size of AdapterInfo is
     * therefore the size of both structs plus padding, and getAvailableAdapters uses that size as
     * its stride.
     */
    public static class AdapterInfo extends Structure {
        public AdapterProperties properties;
        public DeviceLimits limits;

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("properties", "limits");
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(properties.toString());
            sb.append(limits.toString());
            return sb.toString();
        }
    }

    /**
     * This is the type PressureAPI_GetInfo returns. Because Info is a plain Structure and not
     * ByValue, JNA treats the native return as a pointer to an Info and reads the fields through
     * it. The two inline structs describe the selected adapter, while availableAdapters points to
     * a separate contiguous array of availableAdapterCount AdapterInfo entries.
     */
    public static class Info extends Structure {
        public AdapterProperties adapterProperties;
        public DeviceLimits deviceLimits;
        public Pointer availableAdapters;            // AdapterInfo*
        public int availableAdapterCount;
        public int selectedAdapterIndex;

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList(
                "adapterProperties", "deviceLimits", "availableAdapters",
                "availableAdapterCount", "selectedAdapterIndex"
            );
        }

        /**
         * Get all available adapters as an array
         */
        public AdapterInfo[] getAvailableAdapters() {
            // Returns null rather than an empty array; toString checks for that.
            if (availableAdapters == null || availableAdapterCount == 0) {
                return null;
            }

            AdapterInfo[] adapters = (AdapterInfo[]) new AdapterInfo().toArray(availableAdapterCount);
            long offset = 0;
            // The stride between entries: if AdapterInfo is S bytes, adapter 2 starts 2·S bytes
            // past availableAdapters.
            long structSize = new AdapterInfo().size();

            for (int i = 0; i < availableAdapterCount; i++) {
                Pointer adapterPtr = availableAdapters.share(offset);
                // newInstance with a Pointer maps the structure onto existing native memory.
                // read() then copies every field, including nested structs and strings, into Java
                // fields.
                adapters[i] = Structure.newInstance(AdapterInfo.class, adapterPtr);
                adapters[i].read();
                offset += structSize;
            }

            return adapters;
        }
        /**
         * convert to string representation
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            
            // Format the selected adapter prominently
            sb.append("=== Selected Adapter (Index ").append(selectedAdapterIndex).append(") ===\n");
            sb.append(adapterProperties.toString());
            sb.append(deviceLimits.toString());
            
            // If multiple adapters exist, show them
            if (availableAdapterCount > 1) {
                sb.append("\n=== All Available Adapters (").append(availableAdapterCount).append(" total) ===\n");
                
                AdapterInfo[] adapters = getAvailableAdapters();
                if (adapters != null) {
                    for (int i = 0; i < adapters.length; i++) {
                        sb.append("\n--- Adapter ").append(i);
                        // Marks the entry whose index equals selectedAdapterIndex. If that index
                        // lies outside the array, no entry is marked.
                        if (i == selectedAdapterIndex) {
                            sb.append(" (SELECTED)");
                        }
                        sb.append(" ---\n");
                        sb.append(adapters[i].toString());
                    }
                }
            }
            
            return sb.toString();
        }

    }

}
