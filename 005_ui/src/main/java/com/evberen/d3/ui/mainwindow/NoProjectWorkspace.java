package com.evberen.d3.ui.mainwindow;

import com.google.inject.Injector;
import com.evberen.common.javafx.mafont.MAFont;
import com.evberen.common.javafx.utils.FxmlLoaderUtils;
import com.evberen.d3.ui.base.components.widgets.WidgetView;
import com.evberen.d3.ui.mainwindow.views.widgets.venue.source.SourceWidget;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import javax.inject.Inject;

import org.controlsfx.glyphfont.Glyph;

/**
 * Placeholder shown while no project is open. It reuses the ProjectWorkspace resource bundle and
 * stylesheet so that both workspaces look the same.
 */
class NoProjectWorkspace extends StackPane implements Initializable {

    private static final String RESOURCE_BUNDLE = "com/martinaudio/d3/ui/mainwindow/ProjectWorkspace";

    @FXML
    private TabPane mainTabs;

    @FXML
    private Tab viewsTab;

    @FXML
    private Tab venueTab;

    @FXML
    private WidgetView startupView;

    private SourceWidget startupSourceWidget;

    private Injector injector;

    @Inject
    public NoProjectWorkspace(FXMLLoader fxmlLoader, Injector injector) throws IOException {
        this.injector = injector;
        // Load Fxml but use the ProjectWorkspace ResourceBundle
        FxmlLoaderUtils.loadFxml(fxmlLoader, "NoProjectWorkspace.fxml", this, RESOURCE_BUNDLE);

        URL noProjectStylesheet = this.getClass().getResource("NoProjectWorkspace.css");

        // use the Project Workspace stylesheet in order to supply the same styles for both
        // Normal Project Workspace and for No Project Workspace...
        URL projectStylesheet = this.getClass().getResource("ProjectWorkspace.css");

        // The project stylesheet comes first, so the no-project rules that follow override it
        // where both apply. getResource returns null for a missing file, and then this throws a
        // NullPointerException.
        this.getStylesheets().addAll(projectStylesheet.toExternalForm(), noProjectStylesheet.toExternalForm());
        // add the style classes to simplify the stylesheet
        this.getStyleClass().add("no-project-workspace-root");

        // Remove the startup source widget once this workspace leaves the scene
        sceneProperty().addListener(e -> {
            // MainWindow creates a new instance on every close, so the widget is taken off when
            // this pane leaves the scene, so that the old workspace does not keep it.
            if(getScene() == null) {
                startupView.removeWidget(startupSourceWidget);
            }
        });
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // Add main source widget
        startupSourceWidget = injector.getInstance(SourceWidget.class);
        // Attached with no entity, since there is no project.
        startupSourceWidget.attach(null);
        startupView.addWidget(startupSourceWidget);

        // Setup Tabs properties...
        mainTabs.setRotateGraphic(false);

        // First Tab's Text is used for "Views"
        String tabViewsText = viewsTab.getText();
        Label tabViewsLabel = new Label(tabViewsText);
        viewsTab.setGraphic(tabViewsLabel);
        viewsTab.setText(null);

        // Second Tab's Text is used for "Venue"
        String tabVenueText = venueTab.getText();
        venueTab.setText(null);


        // The venue tab draws its glyph above its label and clears the tab text so that the label
        // is not shown twice; the views tab shows only a label.
        Glyph tabGlyph = new Glyph("martinaudiofont", MAFont.Glyph.VENUE_CONTEXT).size(21);
        Label tabLabel = new Label(tabVenueText);
        VBox tabGraphic = new VBox();
        tabGraphic.getChildren().addAll(tabGlyph, tabLabel);
        venueTab.setGraphic(tabGraphic);

        tabGraphic.getStyleClass().add("tab-graphic");
    }
}
