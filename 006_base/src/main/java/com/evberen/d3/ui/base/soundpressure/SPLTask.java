/*
 * Runs one sound pressure level computation as a background task and also acts as the SPLListener
 * of that computation. call collects the SPL data, picks a GPU, validation or legacy
 * implementation from the user config, and executes it with this task as listener, so batch, start
 * and finish events come back here. When the GPU path throws a computation error, fast GPU SPL is
 * turned off in the config, the user is told, and the legacy implementation is run on the same
 * data. Progress start and the dirty indicator are changed on the JavaFX thread.
 */
package com.evberen.d3.ui.base.soundpressure;

import com.google.inject.Injector;
import com.evberen.common.core.concurency.BkgTask;
import com.evberen.common.utils.Pair;
import com.evberen.common.utils.reporting.countly.CountlyEventName;
import com.evberen.common.utils.reporting.countly.CountlyLogger;
import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.core.soundpressure.CacheHint;
import com.evberen.d3.core.soundpressure.LegacySPLTaskCall;
import com.evberen.d3.core.soundpressure.SPLListener;
import com.evberen.d3.core.soundpressure.SPLService;
import com.evberen.d3.core.soundpressure.SPLTaskCall;
import com.evberen.d3.core.soundpressure.SPLTaskCallGPU;
import com.evberen.d3.core.soundpressure.SPLTaskCallValidation;
import com.evberen.d3.core.soundpressure.compute.SplComputationException;
import com.evberen.d3.core.soundpressure.compute.TfMatrixStaleException;
import com.evberen.d3.core.soundpressure.datastores.SplData;
import com.evberen.d3.core.soundpressure.utils.ValidationResultsHolder;
import com.evberen.d3.model.project.spl.calc.SPLCalcBatch;
import com.evberen.d3.ui.base.components.dialogs.spl.ValidationFreqResponseDialog;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.services.SceneManagerUIService;
import com.evberen.d3.ui.base.services.utils.DialogFactoryService;
import com.sun.javafx.application.PlatformImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import javax.inject.Inject;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SPLTask extends BkgTask<Void> implements SPLListener
{
    /**
     * Passed to the BkgTask constructor; SoundPressureUIService uses it to find or test for a
     * running SPL task.
     */
    public static final String SPL_TASK_CATEGORY = "spl-task";

    private static final Logger LOGGER         = LoggerFactory.getLogger(SPLTask.class);
    private static final Logger PROFILE_LOGGER = LoggerFactory.getLogger("ProfileLogger");
    
    private int levelOfDetail = 1;
    /**
     * Passed to SplDataCollector when data is collected; null when the task was started without a
     * hint.
     */
    private CacheHint cacheHint;
    private SplData splData;
    /**
     * Passed to whichever task call runs, including the legacy fallback; stays null unless a dump
     * directory was set.
     */
    private File splDataDumpDir;

    @Inject
    private SPLService              splService;
    @Inject
    private UIModel                 uiModel;
    @Inject
    private D3UserConfig            userConfig;
    @Inject
    private Injector                injector;
    @Inject
    private SceneManagerUIService   sceneManagerUIService;
    @Inject
    private ValidationResultsHolder validationResultsHolder;
    @Inject
    private DialogFactoryService    dialogFactoryService;
    
    public SPLTask()
    {
        super(SPL_TASK_CATEGORY);
    }

    public SplData getSplData() 
    {
        return splData;
    }   

    public void setSplData(SplData splData)
    {
        this.splData = splData;
    }
    
    /**
     * @return the level of detail
     */
    public int getLevelOfDetail()
    {
        return levelOfDetail;
    }

    /**
     * Sets level of detail.
     * @param levelOfDetail
     */
    public void setLevelOfDetail(int levelOfDetail)
    {
        this.levelOfDetail = levelOfDetail;
    }
    
    public CacheHint getCacheHint()
    {
        return cacheHint;
    }

    public void setCacheHint(CacheHint cacheHint)
    {
        this.cacheHint = cacheHint;
    }

    /**
     * @return the splDataDumpDir
     */
    public File getSplDataDumpDir()
    {
        return splDataDumpDir;
    }

    /**
     * @param splDataDumpDir the splDataDumpDir to set
     */
    public void setSplDataDumpDir(File splDataDumpDir)
    {
        this.splDataDumpDir = splDataDumpDir;
    }
    
  

    /**
     * @see com.evberen.d3.core.soundpressure.SPLListener#handleSPLStarted()
     */
    // TODO reporting services
    public void handleSPLStarted()
    {
        // runAndWait blocks this background thread until the FX thread has marked the task
        // started, so progress is started before data collection begins.
        PlatformImpl.runAndWait(() ->
        {
            getProgressDelegate().taskStarted();
        });
    }

    /**
     * @see com.evberen.d3.core.soundpressure.SPLListener#handleSPLFinished()
     */
    // TODO reporting services
    public void handleSPLFinished()
    {
        // Clears the SPL dirty indicator. It is posted with runLater, so call goes on without
        // waiting for it.
        final Runnable swap = () -> uiModel.getIndicators().setSplDirty(false);
         
        Platform.runLater(swap);
    }
    
    /**
     * @see com.evberen.d3.core.soundpressure.SPLListener#handleSPLCancelled()
     */
    @Override
    public void handleSPLCancelled()
    {
        // no implementation        
    }

    /**
     * @see com.evberen.d3.core.soundpressure.SPLListener#handleSPLBatchStateChanged(SPLCalcBatch)
     */
    @Override
    public void handleSPLBatchStateChanged(final SPLCalcBatch batch)
    {
        // Computed batches are handed to SPLService as the running task call reports them.
        splService.processComputedBatch(batch);
    }   
    
    private void collectSplData() 
    {
        // A fresh collector is taken from the injector for each collection.
        final SplDataCollector dataCollector = injector.getInstance(SplDataCollector.class);
        final SplData splData = dataCollector.collectSplData(getProgressDelegate(), cacheHint);
        
        setSplData(splData);
    }
    
    @Override
    protected Void call()
    {
        handleSPLStarted();
        
        collectSplData();
        
        // Cancellation is checked here only once, after data collection, so a cancel requested
        // during collection still stops the task before computation starts.
        if (getProgressDelegate().isCancelRequest())
        {
            LOGGER.info("Cancel requested.");
            handleSPLCancelled();
            return null;
        }
        getProgressDelegate().incrementProgress(0.2);
        
        // With no data or no speakers the task ends without calling handleSPLFinished, so the
        // dirty indicator stays set.
        if (splData == null || splData.getSpeakersCount() <= 0)
        {
            LOGGER.warn("No SPL data to compute upon!");
            return null;
        }
       
        StopWatch stopWatch = null;
        
        // The stop watch exists only when profiling info logging is enabled, and the timing log at
        // the end is guarded by the same check.
        if (PROFILE_LOGGER.isInfoEnabled())
        {
            PROFILE_LOGGER.info("[SPL] Computing SPL initiated...");
            stopWatch = StopWatch.createStarted();
        }
                
        // TODO how to handle multiple sound systems ?
        final SPLTaskCall splTaskCall;
        
        // Fast GPU plus validation mode selects the validation call, fast GPU alone selects the
        // GPU call, and anything else selects the legacy call. Validation mode has no effect while
        // fast GPU is off.
        if (userConfig.fastGpuSpl())
        {   
            if (userConfig.splValidationMode())
            {
                splTaskCall = injector.getInstance(SPLTaskCallValidation.class);
            }
            else
            {
                splTaskCall = injector.getInstance(SPLTaskCallGPU.class);
            }
        }
        else
        {
            splTaskCall  = injector.getInstance(LegacySPLTaskCall.class);
        }
        
        splTaskCall.setDataDumpDir(this.splDataDumpDir);
        
        try
        {
            // Passing this registers the task as the listener, so the call reports its start,
            // batch and finish events back to this class.
            splTaskCall.execute(getProgressDelegate(), splData, this);
            if (splTaskCall instanceof SPLTaskCallValidation)
            {
                // After a validation run the frequency response dialog is opened on the FX thread,
                // but only if one is not already open; a failure to open it is logged and does not
                // affect the task result.
                Platform.runLater(() ->
                {
                    if (!sceneManagerUIService.isDialogOpened(ValidationFreqResponseDialog.class))
                    {
                        try
                        {
                            final ValidationFreqResponseDialog dialog = injector.getInstance(ValidationFreqResponseDialog.class);
                            sceneManagerUIService.openDialog(dialog);
                        }
                        catch (Exception e)
                        {
                            LOGGER.error("Failed to open validation frequency response dialog", e);
                        }
                    }
                });
            }
        }
        catch (TfMatrixStaleException e)
        {
            // A stale transfer matrix is only logged as a warning, and execution then falls
            // through to handleSPLFinished as it does after a success.
            LOGGER.warn("[SPL] {}", e.getMessage());
        }
        catch (SplComputationException e)
        {
            // If Fast GPU calculation threw a computation exception, 
            // inform user, disable GPU SPL and fall back to Legacy SPL calculation                         
            if (userConfig.fastGpuSpl())
            {
                final String errorMessage = String.format("Fast SPL calculation (GPU) failed for the following reason: %s - " +
                                                           "falling back to Legacy SPL calculation...", 
                                                           e.getMessage());
                LOGGER.error(errorMessage, e);
       
                CountlyLogger.logEvent(CountlyEventName.WEBGPU,
                                       "GPU_SPL_FALLBACK",
                                       errorMessage);
                
                getProgressDelegate().publishMessage("Fast SPL calc failed - trying Legacy SPL calc...");
                disableFastGpuSpl();
                
                // The dialog is only posted with runLater, so the legacy computation below starts
                // without waiting for the user to close it.
                Platform.runLater(() ->
                            dialogFactoryService.showInfoDialog("Fast (GPU) SPL compute failed",
                                                                 "Display 3 has fallen back to the Legacy (CPU) SPL compute method. " +
                                                                 "SPL calculations will be slower than usual. Fast (GPU) SPL has been " +
                                                                 "disabled; you can re-enable it by restarting Display 3.")
                    );
                
                // The fallback gets the same data, dump directory and listener as the failed GPU
                // call.
                SPLTaskCall legacyCall = injector.getInstance(LegacySPLTaskCall.class);
                legacyCall.setDataDumpDir(this.splDataDumpDir);                
                try
                {
                    legacyCall.execute(getProgressDelegate(), splData, this);
                }
                catch (SplComputationException | TfMatrixStaleException eLegacy)
                {
                    // If the legacy fallback also fails, the task returns without
                    // handleSPLFinished, which leaves the dirty indicator set.
                    LOGGER.error("Legacy SPL calculation failed for the following reason: {}", eLegacy.getMessage());
                    return null;
                }
            }
            else
            {
                // Reached when the legacy call was the one chosen at the start; the failure ends
                // the task without clearing the dirty indicator.
                LOGGER.error("Legacy SPL calculation failed for the following reason: {}", e.getMessage(), e);
                return null;
            }
        }        

        // Reached after a successful run, after a stale-matrix warning, or after a legacy fallback
        // that succeeded.
        handleSPLFinished();
        if (PROFILE_LOGGER.isInfoEnabled())
        {
            PROFILE_LOGGER.info("[SPL] Total computing time: {}", stopWatch.toString());
            stopWatch.stop();
        }
        
        return null;
    }
    
    private void disableFastGpuSpl()
    {
        // Three config keys are set to false in one setProperties call, for fast GPU, validation
        // mode and the fast GPU enable flag, and the stored validation results are cleared
        // afterwards.
        final List<Pair<String, String>> configChanges = new ArrayList<>();
        
        configChanges.add(new Pair<>("fast.gpu.spl", 
                                     String.valueOf(false)));
        configChanges.add(new Pair<>("spl.validation.mode", 
                                     String.valueOf(false)));
        configChanges.add(new Pair<>("enable.fast.gpu.spl", 
                                     String.valueOf(false)));
        
        userConfig.setProperties(configChanges);
        validationResultsHolder.clear();
    }
}
