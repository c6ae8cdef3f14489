/*
 * Switches the project's audience height settings between uniform and variable mode, with a
 * checkbox on top and a stack pane below that shows either the injected uniform pane or the
 * variable pane. attach binds both panes and the settings and registers this widget as listener,
 * and detach undoes that. Checkbox changes write to the settings and settings changes redraw the
 * UI, and an ignore flag breaks the loop between the two.
 */
package com.evberen.d3.ui.mainwindow.views.widgets.coverage;

import com.evberen.d3.model.project.Project;
import com.evberen.d3.model.project.coverage.AudienceHeightSettings;
import com.evberen.d3.model.project.coverage.events.AudienceHeightChangedListener;
import com.evberen.d3.ui.mainwindow.views.widgets.base.AbstractMigPaneWidget;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.StackPane;

import javax.inject.Inject;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.LC;

import org.tbee.javafx.scene.layout.MigPane;

public class AudienceHeightWidget extends AbstractMigPaneWidget implements AudienceHeightChangedListener {
    @Inject
    private UniformHeightPane uniformHeightPane;
    @Inject
    private VariableHeightPane variableHeightPane;

    private AudienceHeightSettings audienceHeightSettings;

    private CheckBox uniformCheckBox;
    private StackPane contentPane;

    private boolean ignoreEvents;

    public AudienceHeightWidget() {
        super(WidgetDisplayStyle.ALWAYS_EXPANDED, WidgetDisplayStyle.ALWAYS_GROW);

        this.getStyleClass().add("audienceheight-widget");

        setTitle(getBundle().getString("widget.audienceheight.title"));
    }

    /**
     * One column that grows and fills, no insets and one component per row, so the checkbox sits
     * directly above the content pane.
     */
    @Override
    protected MigPane createPaneLayout() {
        return new MigPane(new LC().insets("0")
                .wrapAfter(1),
                new AC()
                        .grow().fill(),
                new AC());
    }

    @Override
    protected void initControls() {
        // Both panes are initialized here because initControls runs from attach before the panes'
        // own attach, whose refresh needs their controls.
        uniformHeightPane.init();
        variableHeightPane.init();

        uniformCheckBox = new CheckBox("Uniform Height");
        uniformCheckBox.setStyle("-fx-font-weight: bold;");

        getRootLayout().add(uniformCheckBox);
        contentPane = new StackPane();
        getRootLayout().add(contentPane);

        // the checkbox switches the settings between uniform and variable height and swaps the shown pane
        uniformCheckBox.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, selected) -> {
            // setUniform triggers handleUniformChanged, but with the flag set that nested
            // refreshUi is skipped, so the explicit refreshUi after it does the pane swap once;
            // switching to uniform also pushes the uniform pane's chosen height onto the faces.
            this.runIgnoringEvents(() -> {
                audienceHeightSettings.setUniform(selected);

                if (selected) {
                    uniformHeightPane.applyAudienceHeightToFaces();
                }
            });

            refreshUi();
        });
    }

    @Override
    public void attach(Project project) {
        super.attach(project);
        uniformHeightPane.attach(project);
        variableHeightPane.attach(project);

        audienceHeightSettings = project.getCoverage().getAudienceHeightSettings();
        audienceHeightSettings.addListener(this);

        refreshUi();
    }

    @Override
    public void detach(Project project) {
        uniformHeightPane.detach();
        variableHeightPane.detach();

        if (audienceHeightSettings != null) {
            audienceHeightSettings.removeListener(this);
            audienceHeightSettings = null;
        }

        super.detach(project);
    }

    /**
     * Replaces the stack pane child only when none or the wrong pane is shown, then syncs the
     * checkbox; the flag stops the checkbox listener from writing back into the settings.
     */
    private void refreshUi() {
        this.runIgnoringEvents(() -> {
            if (audienceHeightSettings.isUniform()) {
                if (contentPane.getChildren().isEmpty() || !contentPane.getChildren().get(0).equals(uniformHeightPane)) {
                    contentPane.getChildren().clear();
                    contentPane.getChildren().add(uniformHeightPane);
                }

                uniformCheckBox.setSelected(true);
            } else {
                if (contentPane.getChildren().isEmpty() || !contentPane.getChildren().get(0).equals(variableHeightPane)) {
                    contentPane.getChildren().clear();
                    contentPane.getChildren().add(variableHeightPane);
                }

                uniformCheckBox.setSelected(false);
            }
        });
    }

    /**
     * Reentrancy guard: the action runs only if none is running, nested calls are dropped rather
     * than queued, and the finally resets the flag even when the action throws.
     */
    private void runIgnoringEvents(Runnable runnable) {
        if (!ignoreEvents) {
            ignoreEvents = true;

            try {
                runnable.run();
            } finally {
                ignoreEvents = false;
            }
        }
    }

    @Override
    public void handleUniformChanged(boolean oldValue, boolean newValue) {
        refreshUi();
    }

    /**
     * Type and custom height changes are handled by the uniform pane, which registers its own
     * listener.
     */
    @Override
    public void handleUniformTypeChanged(AudienceHeightSettings.AudienceHeightType audienceHeightType) {
    }

    @Override
    public void handleCustomHeightChanged(double oldHeight, double newHeight) {
    }
}
