/*
 * Represents one entry of the recently opened list: setFilename puts the path into the action text
 * and shows a check icon when that path is the open project's file, otherwise the clock icon
 * stays. When performed, it runs an optional extra callback, closes any current project, stopping
 * if closeProject returns false, and then loads the file named by the action text.
 */
package com.evberen.d3.ui.base.actions.project.load;

import com.evberen.d3.core.services.model.project.ProjectService;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.services.ProjectUIService;

import java.io.File;
import java.util.function.Function;

import javafx.scene.paint.Color;

import javax.inject.Inject;

import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.Glyph;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Action is used to load a project which is available on the recently opened
 * list.
 *
 */
public class LoadRecentProjectAction extends AbstractD3Action {
	private static final Logger LOGGER = LoggerFactory.getLogger(LoadRecentProjectAction.class);
	@Inject
	private ProjectUIService projectUIService;
	@Inject
	private ProjectService projectService;
	@Inject
	protected UIModel uiModel;

	/**
	 * Optional hook applied to a null argument before loading; its result is ignored.
	 */
	private Function<?, ?> extraAction;

	public LoadRecentProjectAction() {
		super("loadrecentproject");
		setFontAwesomeIcon(new Glyph("FontAwesome", FontAwesome.Glyph.CLOCK_ALT), Color.valueOf("#333333"));
	}

	public void setFilename(final String filename) {
		Project project = projectService.getProject();
		if(project!=null) {
			File projectFile = project.getProjectFile();
			if(projectFile!=null) {
				LOGGER.trace(String.format("Comparing project file name %s to recent project file name %s", projectFile.getAbsolutePath(), filename));
				// Absolute paths are compared as exact strings, so the stored filename matches
				// only if it is an absolute path written in the same form.
				if(projectFile.getAbsolutePath().equals(filename)) {
					LOGGER.trace(String.format("Recent project file %s is currently open", projectFile.getAbsolutePath()));
					setFontAwesomeIcon(new Glyph("FontAwesome", FontAwesome.Glyph.CHECK), Color.valueOf("#333333"));
				}
			}
		}
		setText(filename);
	}

	public void setExtraAction(final Function<?, ?> extraAction) {
		this.extraAction = extraAction;
	}

	@Override
	public void configure() {
		super.configure();
		setProjectDependentAction(false);
	}

	@Override
	public void performAction() {
		if (extraAction != null) {
			// Runs before the current project is closed, even when that close later returns false
			// and loading stops.
			extraAction.apply(null);
		}
		if(projectService.isProjectCreated()) {
			boolean projectClosed = projectUIService.closeProject();
			if(!projectClosed) {
				return;
			}
		}

		projectUIService.loadProject(new File(getText()));
	}
}
