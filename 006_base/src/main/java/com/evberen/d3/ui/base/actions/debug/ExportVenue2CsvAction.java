/*
 * Debug action that exports the project in CSV format. All of the work is done by the project UI
 * service, and configure adds nothing to the base setup.
 */
package com.evberen.d3.ui.base.actions.debug;

import com.evberen.d3.model.persistence.base.PersistenceFormat;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.services.ProjectUIService;

import javax.inject.Inject;

public class ExportVenue2CsvAction extends AbstractD3Action {
    @Inject
    private ProjectUIService projectService;

    public ExportVenue2CsvAction() {
        super("export2csvaction");
    }

    @Override
    public void configure() {
        super.configure();
    }

    @Override
    public void performAction() {
        projectService.exportProject(PersistenceFormat.CSV);
    }
}
