/*
 * Writes a D2 MAT file for the selected speaker setup in a background task. performAction checks
 * the selection and asks for a target file, suggesting the setup name with the D2 extension. The
 * task exports the setup's slice to a temporary CSV, extracts a bundled empty MAT template to a
 * temporary file, and has the opt-core service build the target from the template and the CSV.
 * Results go to the task context and the log, and a failure also opens an exception dialog.
 */
package com.evberen.d3.ui.base.actions.d2;

import com.evberen.common.core.concurency.BkgTask;
import com.evberen.common.utils.FileUtils;
import com.evberen.d3.core.optcore.OptCoreService;
import com.evberen.d3.model.persistence.base.PersistenceFormat;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.services.SelectionUIService;
import com.evberen.d3.ui.base.services.concurency.D3TasksManagerService;
import com.evberen.d3.ui.base.services.concurency.ProgressBarType;
import com.evberen.d3.ui.base.services.slice.TraceableSliceService;
import com.evberen.d3.ui.base.services.utils.DialogFactoryService;

import java.io.File;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Create a D2 MAT file for the selected speaker from its exported slice data.
 */
public class D2FileCreateAction extends AbstractD3Action {

  private static final Logger LOGGER = LoggerFactory.getLogger(D2FileCreateAction.class);

  @Inject
  private SelectionUIService selectionService;

  @Inject
  private DialogFactoryService dialogService;

  @Inject
  private OptCoreService optCoreService;

  @Inject
  private TraceableSliceService sliceService;

  @Inject
  private D3TasksManagerService managerService;

  public D2FileCreateAction() {
    super("CreateD2FileAction");
  }

  @Override
  public void configure() {
    super.configure();
    setSplInvalidAction(true);
  }

  @Override
  public void performAction() {
    Object selected = selectionService.getSelectedModelObject();
    // Anything other than a SpeakerSetup counts as no selection and leads to the info dialog.
    SpeakerSetup setup = selected instanceof SpeakerSetup ? (SpeakerSetup) selected : null;

    if (setup == null) {
      dialogService.showInfoDialog("Create D2 File", "Please select an array.");
      return;
    }

    String expectedFileName = String.format("%s.%s", setup.getName(), PersistenceFormat.D2.getFileExtension());
    File newMatFile = dialogFactoryService.showSaveFileChooseDialog(PersistenceFormat.D2, expectedFileName);

    // A null file ends the action before any task is created.
    if (newMatFile == null) {
      return;
    }

    // The anonymous task captures setup and newMatFile, which the language requires to be
    // effectively final, so it works on the values chosen in this call.
    BkgTask<Void> task = new BkgTask<Void>("D3P Export") {

      @Override
      protected void succeeded() {
        super.succeeded();
        // Logs and publishes the absolute target path once call() has returned normally.
        LOGGER.info("D2 File successfuly saved into {}", newMatFile.getAbsolutePath());

        String message = String.format("D2 File saved into %s", newMatFile.getAbsolutePath());
        getContext().publishMessage(message);
      }

      @Override
      protected void failed() {
        // Reports the task's exception in the log and in an exception dialog, and publishes a
        // fixed error message through the context.
        super.failed();
        getContext().publishMessage("Error saving D2 file");
        LOGGER.error("D2 file save failed.", getException());
        dialogFactoryService.showExceptionDialog(getException());
      }

      @Override
      protected Void call() throws Exception {
        getProgressDelegate().publishMessage("Saving D2 file");

        // create temp csv file
        File csvFile = File.createTempFile("slice", ".csv");
        // deleteOnExit removes the CSV only when the JVM exits, so each run leaves one temporary
        // file until then.
        csvFile.deleteOnExit();

        sliceService.exportSlice2Csv(setup, csvFile);
        // Progress grows by 0.4 after the CSV export and by 0.1 after extracting the template; the
        // MAT creation adds none here.
        getProgressDelegate().incrementProgress(0.4d);

        // create temp empty mat file
        File emptyMatFile =
            FileUtils.extractResourceToTempFile(D2FileCreateAction.class, "empty.mat", "empty", ".mat");

        getProgressDelegate().incrementProgress(0.1d);

        // The arguments are template, output and CSV paths in that order; getAbsolutePath already
        // returns a String, so the toString calls change nothing.
        optCoreService.createD2MatFile(
            emptyMatFile.getAbsolutePath().toString(),
            newMatFile.getAbsolutePath().toString(),
            csvFile.getAbsolutePath().toString());
        return null;
      }
    };

    // Hands the task over with a status-bar progress indicator and returns at once; outcomes
    // arrive through succeeded and failed.
    managerService.executeTask(task, ProgressBarType.IN_STATUS_BAR, false);
  }

}
