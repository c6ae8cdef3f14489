/*
 * Starts, cancels and checks the background SPL task for the UI, finding it in the task manager by
 * its category. runSPLTask builds a new SPLTask from the injector and attaches a status bar
 * progress delegate. When SPL data dumping is configured, it also sets a dump directory holding a
 * CSV export of the project, then hands the task to the task manager. isSplAvailable and
 * getSplInfo run the same checks on the current project: the first gives a yes or no answer, and
 * the second gives the reason text for the first check that fails.
 */
package com.evberen.d3.ui.base.soundpressure;

import com.google.inject.Injector;
import com.evberen.common.utils.taskprogress.ProgressDelegate;
import com.evberen.d3.core.config.D3AppConfig;
import com.evberen.d3.core.soundpressure.CacheHint;
import com.evberen.d3.core.soundpressure.utils.SplDebugService;
import com.evberen.d3.model.persistence.base.PersistenceFormat;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.model.project.utils.wrappers.CoverageWrapper;
import com.evberen.d3.model.project.utils.wrappers.SoundSystemWrapper;
import com.evberen.d3.model.services.ProjectModelService;
import com.evberen.d3.ui.base.services.ProjectUIService;
import com.evberen.d3.ui.base.services.StatusBarUIService;
import com.evberen.d3.ui.base.services.concurency.D3TasksManagerService;
import com.evberen.d3.ui.base.services.concurency.ProgressBarType;

import java.io.File;

import javafx.application.Platform;

import javax.inject.Inject;

public class SoundPressureUIService {

    @Inject
    private Injector injector;

    @Inject
    private StatusBarUIService statusBarUIService;

    @Inject
    private D3TasksManagerService tasksManagerService;

    @Inject
    private ProjectModelService managerService;

    @Inject
    private D3AppConfig d3Config;

    @Inject
    private ProjectUIService projectService;

    /**
     * Does nothing while an SPL task is running; tasks started here always use level of detail 1.
     */
    public void runSPLTask(CacheHint hint) {
        if (!isSplRunning()) {
            runSPLTask(1, hint);
        }
    }

    public void cancelSPLTask() {
        // The cancel only sets a flag on the progress delegate. SPLTask reads it after data
        // collection, so the task may still be running when this method returns.
        final SPLTask splTask = (SPLTask) tasksManagerService.findRunningTask(SPLTask.SPL_TASK_CATEGORY);

        if (splTask != null) {
            splTask.getProgressDelegate().setCancelRequest();
        }
    }

    public void cancelSPLTask(final Runnable cancelledCallback) {
        cancelSPLTask();

        // Polls once a second on a new thread until no SPL task is running, then runs the callback
        // on the JavaFX thread. An interrupt only cuts one sleep short.
        new Thread(() -> {
            while (isSplRunning()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // Do nothing.
                }
            }
            
            Platform.runLater(cancelledCallback);
        }).start();
    }

    public boolean isSplRunning() {
        return tasksManagerService.isRunning(SPLTask.SPL_TASK_CATEGORY);
    }

    /**
     * Designates if SPL is available.
     *
     * @return - boolean true if available
     */
    public boolean isSplAvailable() {
        // The checks run in order: a project exists and no SPL is running, coverage is defined,
        // speakers are present, and all speakers are ready.
        if (!managerService.isProjectCreated() || isSplRunning()) {
            return false;
        }
        
        final Project project = managerService.getProject();
        final SoundSystemWrapper systemWrapper = 
                new SoundSystemWrapper(project.getSoundSystem());
        final CoverageWrapper coverageWrapper = 
                new CoverageWrapper(project.getCoverage());
        final boolean coverage = coverageWrapper.hasCoverage();
        final boolean speakers = 
                coverage && systemWrapper.containsSpeakers();
        return speakers && systemWrapper.areAllSpeakersReady();
    }

    /**
     * Getting information why SPL is unavailable.
     *
     * @return - information text
     */
    public String getSplInfo() {
        // Null does not mean SPL is available. It is returned when no project exists or SPL is
        // already running, and also at the end when every check passes.
        if (!managerService.isProjectCreated() || isSplRunning()) {
            return null;
        }
        
        final Project project = managerService.getProject();
        final SoundSystemWrapper systemWrapper = 
                new SoundSystemWrapper(project.getSoundSystem());
        final CoverageWrapper coverageWrapper = 
                new CoverageWrapper(project.getCoverage());
        
        if (!coverageWrapper.hasCoverage()) {
            return "Coverage not defined";
        } else if (!systemWrapper.containsSpeakers()) {
            return "Speakers not defined";
        } else if (!systemWrapper.areAllSpeakersReady()) {
            return "Computing speaker data...";
        }
        return null;
    }

    private void runSPLTask(int levelOfDetail) {
        runSPLTask(levelOfDetail, null);
    }

    private void runSPLTask(int levelOfDetail, CacheHint hint) {
        // Each run gets a new SPLTask instance with its own progress delegate.
        final SPLTask splTask = injector.getInstance(SPLTask.class);
        splTask.setLevelOfDetail(levelOfDetail);
        splTask.setCacheHint(hint);
        
        final ProgressDelegate progressDelegate = 
                   statusBarUIService.createProgressDelegate();
        splTask.setProgressDelegate(progressDelegate);

        if (d3Config.isSplDataDump()) {
            final SplDebugService splDebug = injector.getInstance(SplDebugService.class);
            final File dumpDir = splDebug.prepareProjectDumpDir();
            splTask.setSplDataDumpDir(dumpDir);
            
            // The project is exported as CSV to a file named venue inside the dump directory
            // before the task starts, so the dump holds the project as it was at that moment.
            final File venueFile =  new File(dumpDir, "venue");
            projectService.exportProject(venueFile, PersistenceFormat.CSV);            
        }
        
        // The task's progress is shown in the status bar.
        tasksManagerService.executeTask(splTask, ProgressBarType.IN_STATUS_BAR, true);
    }
}
