/*
 * Hands speaker import over entirely to the project UI service. The action keeps the base
 * configuration and only adds the SPL-invalid flag.
 */
package com.evberen.d3.ui.base.actions.imports;

import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.services.ProjectUIService;

import javax.inject.Inject;

public class D3ImportSpeakersAction extends AbstractD3Action {

    @Inject
    private ProjectUIService projectService;

    public D3ImportSpeakersAction() {
        super("d3importspeakersaction");
    }

    @Override
    public void configure() {
        super.configure();
        setSplInvalidAction(true);
    }

    @Override
    public void performAction() {
        projectService.importSpeakers();
    }
}
