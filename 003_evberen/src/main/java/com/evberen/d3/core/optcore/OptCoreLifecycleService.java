package com.evberen.d3.core.optcore;

import D3Export9.Calc;
import D3Export9.FilterProcessor;
import D3Export9.Helpers;
import D3Export9.InterfaceCore;
import D3Export9.Slice;
import D3Export9.Venue;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.evberen.common.utils.ShellUtils;
import com.evberen.d3.core.config.D3AppConfig;
import com.evberen.d3.core.optcore.exceptions.MatlabCacheCorruptedException;
import com.evberen.d3.core.optcore.exceptions.MatlabRuntimeMissingException;
import com.evberen.d3.core.optcore.exceptions.OptCoreException;
import com.mathworks.toolbox.javabuilder.MWApplication;
import com.mathworks.toolbox.javabuilder.MWException;
import com.mathworks.toolbox.javabuilder.MWMCROption;
import com.mathworks.toolbox.javabuilder.MWStructArray;
import com.mathworks.toolbox.javabuilder.internal.MWComponentInstance;
import com.mathworks.toolbox.javabuilder.internal.MWFunctionSignature;
import com.mathworks.toolbox.javabuilder.internal.MWMCR;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton so that one MATLAB runtime, one core handle and one interface map are shared by every
 * caller; the runtime is process-wide, so a second instance would initialise and terminate the
 * same runtime.
 */
@Singleton
public class OptCoreLifecycleService {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(OptCoreLifecycleService.class);

    @Inject private D3AppConfig d3Config; // <- Input from App properties configuration

    // --- MATLAB
    private InterfaceCore matlabCore; // <- Handle on Core MATLAB moduel
    /**
     * Filled only after coreStartup succeeds; empty before startup, so getInterface then returns
     * null.
     */
    private Map<Class, MWComponentInstance> interfacesMap = new HashMap<>(); // <- Map of interfaces, indexed by type token
    
    /**
     * Returns the last error recorded by the core and by each MATLAB interface, read from each
     * component's {@code lasterror} channel over the MCR. Empty when OptCore is not running or
     * nothing has been recorded.
     */
    public List<MatlabErrorText.MatlabError> lastErrors() {
        // The core's error comes first, then one per interface in HashMap order, which is not the
        // order the interfaces were created.
        List<MatlabErrorText.MatlabError> errors = new ArrayList<>();
        if (matlabCore != null) {
            lastError(matlabCore).ifPresent(errors::add);
        }
        for (MWComponentInstance component : interfacesMap.values()) {
            lastError(component).ifPresent(errors::add);
        }
        return errors;
    }

    /**
     * Any failure, including a missing field or a failed invoke, is logged at debug and yields
     * empty, so lastErrors never throws.
     */
    private static Optional<MatlabErrorText.MatlabError> lastError(MWComponentInstance component) {
        try {
            // MWComponentInstance keeps its MCR in a private field, so read it reflectively and
            // invoke "lasterror" on it directly.
            Field handle = MWComponentInstance.class.getDeclaredField("fMCR");
            handle.setAccessible(true);
            MWMCR mcr = (MWMCR) handle.get(component);
            // A single null slot is preallocated because the signature below asks for exactly one
            // output, written into index 0.
            List<Object> outputs = new ArrayList<>();
            outputs.add(null);
            mcr.invoke(outputs, new ArrayList<>(), new MWFunctionSignature(1, false, "lasterror", 0, false));
            // Any other result, such as null or a non-struct, means no error is recorded and gives
            // empty.
            if (outputs.get(0) instanceof MWStructArray error) {
                try {
                    // Field index 1 is MATLAB's one-based first element. String.valueOf turns a
                    // missing field into the text "null" rather than throwing.
                    return Optional.of(new MatlabErrorText.MatlabError(String.valueOf(error.getField("identifier", 1)), String.valueOf(error.getField("message", 1))));
                } finally {
                    // Disposed in finally, so the native struct is released even if reading a
                    // field throws.
                    error.dispose();
                }
            }
            return Optional.empty();
        } catch (Throwable t) {
            LOGGER.debug("Could not read the last error from MATLAB component {}", component.getClass().getSimpleName(), t);
            return Optional.empty();
        }
    }

    /**
     * Returns particular interface instance given token
     * @param <T> Type (of Interface)
     * @param interfaceType Type token
     * @return Interface instance
     */
    public <T extends MWComponentInstance> T getInterface(Class<T> interfaceType) {
        // Unchecked cast; it holds because each key is stored with an instance of exactly that
        // class.
        return (T) interfacesMap.get(interfaceType);
    }

    /**
     * Starts up OptCore module
     */
    public void startUpCore(String logRootDir) throws OptCoreException, MatlabCacheCorruptedException, MatlabRuntimeMissingException {
        
        LOGGER.info("Starting OptCore...");

        // (0) Boostrap the Matlab runtime

        try {
            // Must run first: every later step calls matlabCore, which is created here.
            initialiseMatlabRuntime();
        } catch (MWException e) {
            // the MATLAB Runtime could not initialise - treated as a corrupted MATLAB cache:
            // delete the cache so it is rebuilt on the next start.
            LOGGER.warn("MATLAB Runtime failed to start; deleting the MATLAB cache and restarting", e);
            // Tears down any partly initialised runtime before the cache is deleted, so the
            // runtime is not still holding cache files.
            disposeOptCore();
            deleteMatlabCache();
            throw new MatlabCacheCorruptedException("MATLAB cache corrupted.", e);
        } catch (ExceptionInInitializerError | UnsatisfiedLinkError | NoClassDefFoundError e) {
            // the MATLAB Runtime native library could not be loaded; clearing the cache cannot help
            LOGGER.warn("MATLAB Runtime native library not loadable", e);
            // Thrown without disposing or clearing the cache, because a runtime whose native
            // library cannot load has nothing to terminate.
            throw new MatlabRuntimeMissingException(
                    "MATLAB Compiler Runtime native library could not be loaded.", e);
        }

        // (1) Initialise logging
        
        try {
            LogLevel logLevel = d3Config.optCoreLoggingLevel();
            LOGGER.debug("Init OptCore logging at level {}.", logLevel); 
            // The trailing "/" is appended here, so logRootDir should be passed without one.
            matlabCore.coreInitLogging(logRootDir + "/", logLevel.getOptCoreValue());
        } catch (MWException e) {
            disposeOptCore();
            throw new OptCoreException("Failed to initialise OptCore logging!!!", e);
        }
        
        // (2) Run core OptCore boot-strap
        
        try {
            LOGGER.debug("Calling start up procedure.");
            matlabCore.coreStartup();
            
            // --- Set up interfaces
            
            LOGGER.debug("Creating interfaces...");
            // Keys must be the exact class of each value, because getInterface casts by key.
            interfacesMap.put(Venue.class, new Venue());
            interfacesMap.put(Helpers.class, new Helpers());
            interfacesMap.put(Calc.class, new Calc());
            interfacesMap.put(FilterProcessor.class, new FilterProcessor());
            interfacesMap.put(Slice.class, new Slice());
            
        } catch (MWException e) {
            // Disposes the interfaces created so far before terminating the runtime; interfaces
            // must be released while the runtime is still alive.
            disposeInterfaces();
            disposeOptCore();
            throw new OptCoreException("Failed to start up OptCore services!!!", e);
        }
        
        LOGGER.info("Starting OptCore completed.");
    }
    
    /**
     * Shuts down OptCore module
     */
    public void shutdownCore() {
        
        LOGGER.info("Shutting down OptCore...");
        
        try {
            // Null when startup failed or shutdown already ran; the disposals below still run
            // either way.
            if (matlabCore != null) {
                matlabCore.coreShutdown();
            }
        } catch (MWException e) {
            LOGGER.warn("Exception in OptCore shutdown procedure!!!", e);
        }

        // Interfaces are disposed before the runtime is terminated, as in startup's failure path.
        disposeInterfaces();
        disposeOptCore();
        
        LOGGER.info("Shutting down OptCore completed.");
    }
    
    /**
     * Deletes the MATLAB cache
     */
    public void deleteMatlabCache() {
        LOGGER.info(String.format("Deleting contents of MATLAB Cache at \"%s\"...", ShellUtils.getMatlabCacheDirectory()));
        // Deletes recursively through a shell command; any result of the command is not checked
        // here.
        ShellUtils.execute(ShellUtils.getRecursiveDeleteCommand(ShellUtils.getMatlabCacheDirectory()));   
    }

    // Name of the marker file, kept in the log dir, that records when the MATLAB cache was last cleared.
    static final String CACHE_CLEARED_MARKER = "matlab-cache-cleared";

    // Window within which a recorded cache clear suppresses the next clear-and-restart.
    static final java.time.Duration CACHE_CLEAR_RETRY_WINDOW = java.time.Duration.ofMinutes(5);

    /**
     * Clears the MATLAB cache and permits a restart only when no cache clear has been recorded within
     * {@link #CACHE_CLEAR_RETRY_WINDOW}, so the start -> clear -> restart cycle cannot loop.
     *
     * @param logRootDir directory the marker file is kept in
     * @return true if the cache was just cleared and the caller may retry starting OptCore;
     *         false if a clear was already recorded recently or the clear could not be recorded
     */
    public boolean clearCacheForRestart(String logRootDir) {
        // The marker's modification time, not its content, decides suppression; the written
        // instant is only for reading by hand.
        Path marker = java.nio.file.Paths.get(logRootDir, CACHE_CLEARED_MARKER);
        try {
            // Suppress only when the last clear happened within the retry window. The marker is
            // refreshed at every clear (below).
            if (java.nio.file.Files.exists(marker)
                    && java.nio.file.Files.getLastModifiedTime(marker).toInstant()
                        .isAfter(java.time.Instant.now().minus(CACHE_CLEAR_RETRY_WINDOW))) {
                LOGGER.warn("The MATLAB cache was already cleared at {}; not clearing and restarting again",
                        java.nio.file.Files.getLastModifiedTime(marker));
                return false;
            }
            // The cache is deleted before the marker is written, so an IOException while writing
            // still leaves the cache cleared but returns false.
            deleteMatlabCache();
            java.nio.file.Files.createDirectories(marker.getParent());
            java.nio.file.Files.writeString(marker, java.time.Instant.now().toString());
            return true;
        } catch (java.io.IOException e) {
            // can not record the clear -> can not rule out a loop; attempt no restart
            LOGGER.warn("Could not record the MATLAB cache clear at {}; not restarting, to be safe from a loop", marker, e);
            return false;
        }
    }
    
    // --- Helper methods ---
    
    /**
     * Initialises MATLAB runtime
     * @throws MWException 
     */
    private void initialiseMatlabRuntime() throws MWException {
        LOGGER.info("Initialising Matlab runtime...");
        // NODISPLAY starts the runtime with no graphics display. This must precede creating
        // InterfaceCore.
        MWApplication.initialize(new MWMCROption[]{MWMCROption.NODISPLAY}); 
        matlabCore = new InterfaceCore();
    }
    
    /**
     * Disposes OptCore and MATLAB runtime (if initialised)
     */
    private void disposeOptCore() {
        
        // Probe the runtime defensively: if the MCR class or its native library cannot be loaded,
        // there is no runtime to terminate.
        boolean mcrInitialised;
        try {
            mcrInitialised = MWApplication.isMCRInitialized();
        } catch (NoClassDefFoundError | UnsatisfiedLinkError e) {
            // Returns without nulling matlabCore in this case.
            LOGGER.warn("MWMCR class not initialised — skipping MATLAB runtime termination ({})", e.toString());
            return;
        }

        // When the runtime was never initialised, matlabCore is left as it is.
        if (mcrInitialised) {
            LOGGER.info("Terminating Matlab runtime...");
            if (matlabCore != null) {
                matlabCore.dispose();
                matlabCore = null; // unassign
            }
            MWApplication.terminate();
        }
    }
    
    /**
     * Disposes MATLAB interfaces
     */
    private void disposeInterfaces() {
        LOGGER.info("Disposing Matlab interfaces...");
        // The map is not cleared afterwards, so the disposed instances stay reachable through
        // getInterface and would be disposed again by a later call.
        for (Class key : interfacesMap.keySet()) {
            MWComponentInstance instance = interfacesMap.get(key);
            // Every value is non-null, since only freshly created instances are put into the map.
            instance.dispose();
        }
    }
}
