/*
 * Wraps two native libraries, the system processor and the pressure API, behind one lazily
 * initialised singleton. initialize loads both libraries and starts the pressure API.
 * uploadSystemContext hands a temporary native context built from the system data to the GPU.
 * compute returns a native-filled result that the caller must pass to freeResults. cleanupPipeline
 * resets pipeline state without unloading anything, while shutdown stops the API, clears the
 * cached fields and unloads both libraries. Each step depends on the isInitialized flag, and any
 * native call that returns a non-zero status is raised as a PressureCalculatorException carrying
 * the library's last error text.
 */
package com.evberen.d3calc.compute;

import com.evberen.d3calc.D3SystemContextJNA.D3SystemContext;
import com.evberen.d3calc.D3SystemContextJNA.D3SystemData;
import com.evberen.d3calc.D3SystemContextJNA.D3SystemProcessorLib;
import com.evberen.d3calc.PressureAPIJNA.AdapterProperties;
import com.evberen.d3calc.PressureAPIJNA.Info;
import com.evberen.d3calc.PressureAPIJNA.PressureAPILib;
import com.evberen.d3calc.PressureAPIJNA.PressureResults;
import com.sun.jna.Pointer;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PressureCalculator {

	private static final Logger LOGGER = LoggerFactory.getLogger(PressureCalculator.class);
	private static final Logger PROFILE_LOGGER = LoggerFactory.getLogger("ProfileLogger");
	/**
	 * Created once by getInstance under the class lock and kept for the life of the class.
	 */
	private static PressureCalculator instance;

	// JNA Library
	private PressureAPILib pressureLib;
	private D3SystemProcessorLib systemLib;

	// State tracking
	private boolean isInitialized = false;
	/**
	 * Only read and written through the accessors here; shutdown resets it to null.
	 */
	private D3SystemData previousSystemData;
	/**
	 * Built on the first getInfo after initialization and dropped by shutdown, so a later
	 * initialize rebuilds it.
	 */
	private String cachedInfo;

	public D3SystemData getPreviousSystemData() {
		return previousSystemData;
	}

	public void setPreviousSystemData(D3SystemData previousSystemData) {
		this.previousSystemData = previousSystemData;
	}

	/**
	 * Singleton pattern using synchronized initialization
	 */
	public synchronized static PressureCalculator getInstance() {
		// Because the method is static synchronized, the null check and the creation happen under
		// the class lock, so concurrent first calls still yield a single instance.
		if (instance == null) {
			instance = new PressureCalculator();
		}
		return instance;
	}

	private PressureCalculator() {
	}

	// --- LIFECYCLE --- //

	private void loadLibraries() {
		LOGGER.debug("PressureAPI Loading Native libraries...");

		long startTime = System.currentTimeMillis();
		// The system library loads before the pressure library, and unloadLibraries releases them
		// in the reverse order.
		systemLib = D3SystemProcessorLib.loadLibrary();
		pressureLib = PressureAPILib.loadLibrary();
		long endTime = System.currentTimeMillis();
		PROFILE_LOGGER.debug("[GPU-SPL] PressureAPI Native libraries loaded in {} ms", (endTime - startTime));

		LOGGER.debug("PressureAPI Loading Native libraries completed");
	}

	private void unloadLibraries() {
		LOGGER.debug("PressureAPI Unloading Native libraries...");

		long startTime = System.currentTimeMillis();
		// The flag and both references are cleared before the native unload, so getInfo and
		// cleanupPipeline report not-initialized instead of touching released libraries.
		isInitialized = false;
		pressureLib = null;
		systemLib = null;
		PressureAPILib.unloadLibrary();
		D3SystemProcessorLib.unloadLibrary();
		long endTime = System.currentTimeMillis();
		PROFILE_LOGGER.debug("[GPU-SPL] PressureAPI Native libraries unloaded in {} ms", (endTime - startTime));

		LOGGER.debug("PressureAPI Unloading Native libraries completed");
	}

	private String getSystemInfo() {
		try {
			long totalRamMb = -1;
			// The pattern only matches when the platform bean is the com.sun.management variant;
			// otherwise the RAM figure stays at -1.
			if (ManagementFactory.getOperatingSystemMXBean() instanceof OperatingSystemMXBean osBean) {
				// For example, 17179869184 bytes / 1048576 gives 16384 MB.
				totalRamMb = osBean.getTotalMemorySize() / (1024 * 1024);
			}

			long jvmMaxHeapMb = Runtime.getRuntime().maxMemory() / (1024 * 1024);

			return String.format(
					"""
							System:
							 - OS: %s %s (%s)
							 - CPU cores: %d
							 - RAM: %d MB
							 - JVM max heap: %d MB%n
							""", System.getProperty("os.name"), System.getProperty("os.version"),
					System.getProperty("os.arch"), Runtime.getRuntime().availableProcessors(), totalRamMb, jvmMaxHeapMb);
		} catch (Exception e) {
			LOGGER.warn("Could not gather system info for telemetry", e);
			// An empty string lets getInfo still build its text from the library part alone.
			return "";
		}
	}

	/**
	 * Initialize the PressureAPI library (lazy initialization)
	 */
	public boolean initialize() throws PressureCalculatorException {
		// initialize never returns false; it either returns true or throws.
		if (isInitialized) {
			return true;
		}

		// This runs on every attempt while uninitialized, including a retry after a failed native
		// initialize, because the flag is only set after success.
		loadLibraries();

		long startTime = System.currentTimeMillis();
		int result = pressureLib.PressureAPI_Initialize();
		long endTime = System.currentTimeMillis();
		PROFILE_LOGGER.debug("[GPU-SPL] PressureAPI library initialized in {} ms", (endTime - startTime));

		// A failure leaves isInitialized false, so the next call to any public entry point tries
		// again.
		if (result != 0) {
			String error = pressureLib.PressureAPI_GetLastError();
			LOGGER.warn("Failed to initialize PressureAPI library: {}", error);
			throw new PressureCalculatorException(error);
		}

		isInitialized = true;

		LOGGER.debug("PressureAPI library initialized successfully");
		
		// getInfo refuses to run until the flag is set, so this call must come after the
		// assignment above.
		LOGGER.info("\n" + getInfo());

		return true;
	}

	/**
	 * Upload system context to GPU for processing
	 */
	public boolean uploadSystemContext(D3SystemData systemData) throws PressureCalculatorException {
		if (!initialize()) {
			return false;
		}

		long startTime = System.currentTimeMillis();
		// A fresh native context is created for each upload and is always destroyed in the finally
		// block, even if filling or uploading throws.
		Pointer nativeContext = systemLib.d3_create_system_context();
		long endTime = System.currentTimeMillis();
		PROFILE_LOGGER.debug("[GPU-SPL] systemLib.d3_create_system_context() completed in {} ms", (endTime - startTime));

		try {
			startTime = System.currentTimeMillis();
			D3SystemContext.of(systemData, nativeContext, systemLib);
			endTime = System.currentTimeMillis();
			PROFILE_LOGGER.debug("[GPU-SPL] Creating nativeContext from systemData completed in {} ms", (endTime - startTime));

			startTime = System.currentTimeMillis();
			int result = pressureLib.PressureAPI_SetD3SystemContext(nativeContext);
			endTime = System.currentTimeMillis();
			PROFILE_LOGGER.debug("[GPU-SPL] Uploading nativeContext to GPU completed in {} ms", (endTime - startTime));

			if (result != 0) {
				String error = pressureLib.PressureAPI_GetLastError();
				LOGGER.warn("Uploading system context failed: {}", error);
				throw new PressureCalculatorException(error);
			}

			LOGGER.debug("System context uploaded to GPU successfully");

			return true;
		} finally {
			// The context is released once PressureAPI_SetD3SystemContext has returned.
			systemLib.d3_destroy_system_context(nativeContext);
		}
	}

	public PressureResults compute() throws PressureCalculatorException {
		if (!initialize()) {
			return null;
		}

		// The native compute fills this structure; the caller owns it and must release it through
		// freeResults.
		PressureResults.ByReference results = new PressureResults.ByReference();

		LOGGER.debug("About to execute PressureAPI_Compute...");

		long startTime = System.currentTimeMillis();
		int result = pressureLib.PressureAPI_Compute(results);
		long endTime = System.currentTimeMillis();
		if (result != 0) {
			String error = pressureLib.PressureAPI_GetLastError();
			LOGGER.warn("Computing pressure field failed: {}", error);
			throw new PressureCalculatorException(error);
		}
		// This timing is only logged on success, because a failure throws before reaching it.
		PROFILE_LOGGER.debug("[GPU-SPL] GPU Pipeline computation completed in {} ms", (endTime - startTime));

		LOGGER.debug("Computing pressure field completed successfully");

		LOGGER.debug(results.getResultSummary());

		return results;
	}

	/**
	 * Free results
	 */
	public void freeResults(PressureResults results) {
		// Nulls and plain PressureResults instances are ignored, and after shutdown pressureLib is
		// null, so nothing is freed.
		if (pressureLib != null && results instanceof PressureResults.ByReference ref) {
			pressureLib.PressureAPI_FreeResults(ref);
		}
	}

	/**
	 * Cleanup pipeline state
	 */
	public boolean cleanupPipeline() throws PressureCalculatorException {
		// Without a prior initialize there is no pipeline, and this reports success.
		if (!isInitialized)
			return true;

		long startTime = System.currentTimeMillis();
		int result = pressureLib.PressureAPI_CleanupPipeline();
		long endTime = System.currentTimeMillis();
		PROFILE_LOGGER.debug("[GPU-SPL] Pipeline cleaned up in {} ms", (endTime - startTime));
		
		if (result != 0) {
			String error = pressureLib.PressureAPI_GetLastError();
			LOGGER.warn("Cleaning up pipeline failed: {}", error);
			throw new PressureCalculatorException(error);
		}

		LOGGER.debug("Pipeline cleaned up successfully");

		return true;
	}

	/**
	 * Shutdown and cleanup
	 */
	public void shutdown() {
		if (isInitialized) {
			long startTime = System.currentTimeMillis();
			// The return status is not checked, so all state is reset whether or not the native
			// shutdown succeeds.
			pressureLib.PressureAPI_Shutdown();
			isInitialized = false;
			previousSystemData = null;
			cachedInfo = null;
			long endTime = System.currentTimeMillis();
			PROFILE_LOGGER.debug("[GPU-SPL] PressureAPI library shut down in {} ms", (endTime - startTime));

			LOGGER.debug("PressureAPI library shutdown completed");

			// The libraries are released last; a later initialize loads them again.
			unloadLibraries();
		}
	}

	// --- INFORMATION --- //

	/**
	 * Get library and system information
	 */
	public String getInfo() {
		if (!isInitialized) {
			LOGGER.warn("PressureAPI not initialized, cannot get info");
			return null;
		}
		if (cachedInfo == null) {
			// The result joins the system text with the string form of the object returned by
			// PressureAPI_GetInfo.
			cachedInfo = getSystemInfo() + pressureLib.PressureAPI_GetInfo();
		}
		return cachedInfo;
	}

	/**
	 * Get adapter summary
	 */
	public String getAdapterSummary() {
		if (!isInitialized)
			return null;

		// The library is queried on every call; unlike getInfo, nothing is cached.
		Info info = pressureLib.PressureAPI_GetInfo();
		if (info != null && info.adapterProperties != null) {
			AdapterProperties adapter = info.adapterProperties;
			return String.format("%s | %s | %s | vendorID=%d deviceID=%d", adapter.name, adapter.adapterTypeName,
					adapter.backendTypeName, adapter.vendorID, adapter.deviceID);
		}
		return null;
	}

	/**
	 * Get last error message
	 */
	public String getLastError() {
		// Call this only between initialize and shutdown, since pressureLib is null outside that
		// window.
		return pressureLib.PressureAPI_GetLastError();
	}

	/**
	 * Check if PressureAPI is initialized
	 */
	public boolean isInitialized() {
		return isInitialized;
	}

}
