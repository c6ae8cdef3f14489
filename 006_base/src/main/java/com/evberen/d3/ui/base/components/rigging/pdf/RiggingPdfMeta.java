package com.evberen.d3.ui.base.components.rigging.pdf;

import com.evberen.d3.model.project.Project;
import com.evberen.d3.model.project.utils.wrappers.ProjectWrapper;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * Per-run metadata painted into the export frame's header band: the project name (trailing
 * {@code .d3} suffix removed) and today's date.
 */
public record RiggingPdfMeta(String projectName, String date) {

    /**
     * Day first, then month and year, for example 05/03/2024.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    /** Build meta from the open project and today's date. A null project yields a blank name. */
    public static RiggingPdfMeta from(Project project) {
        return new RiggingPdfMeta(projectName(project), LocalDate.now().format(DATE_FORMAT));
    }

    // Any failure while reading the name falls back to a blank name.
    private static String projectName(Project project) {
        if (project == null) {
            return "";
        }
        try {
            String name = new ProjectWrapper(project).getProjectName();
            // The regex removes a trailing .d3 in any letter case, and only at the end of the
            // name.
            return name == null ? "" : name.replaceAll("(?i)\\.d3$", "");
        } catch (RuntimeException e) {
            return "";
        }
    }

}
