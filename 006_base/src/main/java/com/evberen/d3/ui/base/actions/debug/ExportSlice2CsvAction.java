/*
 * Debug action that exports a slice for the selected speaker setup to a CSV file. It checks the
 * selection, then asks for a save location, then hands both to the slice service.
 */
package com.evberen.d3.ui.base.actions.debug;

import com.evberen.d3.model.persistence.base.PersistenceFormat;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.services.SelectionUIService;
import com.evberen.d3.ui.base.services.slice.TraceableSliceService;
import com.evberen.d3.ui.base.services.utils.DialogFactoryService;

import java.io.File;

import javax.inject.Inject;

public class ExportSlice2CsvAction extends AbstractD3Action {
    @Inject
    private TraceableSliceService sliceService;
    @Inject
    private SelectionUIService selectionService;
    @Inject
    private DialogFactoryService dialogService;

    public ExportSlice2CsvAction() {
        super("exportSlice2CsvAction");
    }

    @Override
    public void configure() {
        super.configure();
    }

    @Override
    public void performAction() {
        // Null unless the selected model object is a SpeakerSetup, e.g. when a face is selected.
        SpeakerSetup setup = selectionService.getSelectedModelObject(SpeakerSetup.class);
        // If the selection is missing or is not a SpeakerSetup, the user sees an info dialog and
        // nothing is exported.
        if (setup == null) {
            dialogService.showInfoDialog("Slice Export", "Please select a device to export slice for.");
            return;
        }

        File file = dialogFactoryService.showSaveFileChooseDialog(PersistenceFormat.CSV);
        // If no file is chosen in the save dialog, the action ends without exporting.
        if (file == null) {
            return;
        }
        // The export runs only once both a setup and a target file are present.
        sliceService.exportSlice2Csv(setup, file);
    }
}
