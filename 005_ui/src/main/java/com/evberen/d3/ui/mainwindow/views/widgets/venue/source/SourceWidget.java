/*
 * Builds a panel of buttons for starting a venue project: an "Open Project..." menu of recent
 * projects, SketchUp and D2 import buttons, a button that loads a bundled empty venue, and a menu
 * of demo projects. initControls creates the controls, and the recent-projects menu is filled
 * later on the JavaFX thread. That menu is rebuilt whenever the user configuration fires a
 * property change, through a listener added in initialise and removed in dispose. Items from the
 * shared menu utilities are copied, and each copy is bound to its action through the actions
 * registry.
 */
package com.evberen.d3.ui.mainwindow.views.widgets.venue.source;

import com.evberen.common.javafx.mafont.MAFont;
import com.evberen.d3.ui.base.D3UIBaseModule;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.actions.base.ActionsRegistry;
import com.evberen.d3.ui.base.actions.imports.D2ImportSliceAction;
import com.evberen.d3.ui.base.actions.imports.SketchupImportAction;
import com.evberen.d3.ui.base.actions.project.load.LoadProjectInClasspathAction;
import com.evberen.d3.ui.base.actions.project.load.LoadProjectInFileAction;
import com.evberen.d3.ui.base.actions.project.load.LoadRecentProjectAction;
import com.evberen.d3.ui.base.components.ButtonPanel;
import com.evberen.d3.ui.base.components.widgets.base.AbstractWidget;
import com.evberen.d3.ui.base.model.demoprojects.Demo;
import com.evberen.d3.ui.base.model.demoprojects.DemoList;
import com.evberen.d3.ui.base.services.ProjectUIService;
import com.evberen.d3.ui.mainmenu.utils.MainMenuUtils;
import com.evberen.d3.ui.mainmenu.utils.RecentProjectsMenuItem;
import com.evberen.d3.ui.mainwindow.views.widgets.base.AbstractMigPaneWidget;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.control.Button;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

import javax.inject.Inject;

import org.controlsfx.glyphfont.Glyph;

public class SourceWidget extends AbstractMigPaneWidget {

    @Inject
    private ActionsRegistry actionsRegistry;

    @Inject
    private ProjectUIService projectUIService;

    @Inject
    private MainMenuUtils mainMenuUtils;

    private MenuButton recentProjectsMenu;

    /**
     * Held in a field so dispose can remove this same instance. Any property change on userConfig
     * rebuilds the whole menu, not only changes to recent projects.
     */
    private final PropertyChangeListener userConfigListener = evt -> {
        refreshRecentProjectsMenuItems();
    };

    public SourceWidget() {
        super(AbstractWidget.WidgetDisplayStyle.ALWAYS_EXPANDED);
        getStyleClass().add("source-widget");
        setTitle(getBundle().getString("widget.source.title"));
    }

    @Override
    public void initialise() {
        super.initialise();
        setDisable(false);
        // Registered after base initialisation. Removing it again in dispose stops a disposed
        // widget from rebuilding its menu.
        userConfig.addPropertyChangeListener(userConfigListener);
    }

    @Override
    public void dispose() {
        super.dispose();
        userConfig.removePropertyChangeListener(userConfigListener);
    }

    /**
     * Clears the menu and refills it from scratch, so repeated calls never duplicate items.
     * recentProjectsMenu must already exist, which means initControls has to have run first.
     */
    private void refreshRecentProjectsMenuItems() {
        recentProjectsMenu.getItems().clear();
        List<MenuItem> recentProjectsMenuItems = mainMenuUtils.getRecentProjectsMenuItems();

        // Recent projects are added first; any other items are appended after them
        List<MenuItem> suffixedMenuItems = new ArrayList<>();
        for(MenuItem menuItem : recentProjectsMenuItems) {
            // The action is reused and reconfigured with the item's text as its filename, so the
            // shown text has to be the project file name. Only the menu item is new.
            if(menuItem.getOnAction() instanceof LoadRecentProjectAction) {
                MenuItem loadRecentProjectItem = new RecentProjectsMenuItem(menuItem.getText());
                LoadRecentProjectAction loadRecentProjectAction = (LoadRecentProjectAction) menuItem.getOnAction();
                loadRecentProjectAction.setFilename(menuItem.getText());
                loadRecentProjectAction.setDisabled(false);
                // Hides the menu button's popup when the recent project is chosen.
                loadRecentProjectAction.setExtraAction(t -> {
                    recentProjectsMenu.hide();

                    return null;
                });
                recentProjectsMenu.getItems().add(loadRecentProjectItem);
                actionsRegistry.bindAction(loadRecentProjectItem, loadRecentProjectAction);
            } else {
                // Other items are copied with the same handler and held back so they follow every
                // recent project. For example, [A, Clear, B] becomes [A, B, Clear, Open other].
                MenuItem suffixedMenuItem = new MenuItem(menuItem.getText());
                suffixedMenuItem.setOnAction(menuItem.getOnAction());
                suffixedMenuItems.add(suffixedMenuItem);
            }
        }
        for(MenuItem suffixedMenuItem : suffixedMenuItems) {
            recentProjectsMenu.getItems().add(suffixedMenuItem);
            // The cast requires every item that is not a recent project to carry an
            // AbstractD3Action as its handler.
            actionsRegistry.bindAction(suffixedMenuItem, (AbstractD3Action) suffixedMenuItem.getOnAction());
        }

        // Add in the open other project item at the end...
        MenuItem openOtherProjectMenuItem = mainMenuUtils.getOpenOtherProjectMenuItem();
        // This item is added as returned by the utilities, without being copied or bound here.
        recentProjectsMenu.getItems().add(openOtherProjectMenuItem);
    }

    @Override
    protected void initControls() {
        ButtonPanel buttonPanel = new ButtonPanel();
        setWidgetContent(buttonPanel);

        recentProjectsMenu = new MenuButton("Open Project...");
        // Deferred to a later pulse of the JavaFX thread, so the first fill happens after
        // initControls returns.
        Platform.runLater(() -> {
            refreshRecentProjectsMenuItems();
        });
        buttonPanel.addMajorButton(recentProjectsMenu);

        Button sketchupImportButton = new Button();
        actionsRegistry.bindAction(sketchupImportButton, SketchupImportAction.class);
        // Unbinding lets the short fixed label replace the text the action binding supplied.
        // Without it, setText would fail on a bound property.
        sketchupImportButton.textProperty().unbind();
        sketchupImportButton.setText("SketchUp");
        buttonPanel.addMinorButton(sketchupImportButton);

        Button d2ImportButton = new Button();
        actionsRegistry.bindAction(d2ImportButton, D2ImportSliceAction.class);
        d2ImportButton.textProperty().unbind();
        d2ImportButton.setText("D2");
        buttonPanel.addMinorButton(d2ImportButton);

        // The action is named "LoadEmptyVenueAction" and reads its project from a classpath
        // resource located relative to D3UIBaseModule.
        LoadProjectInClasspathAction loadEmptyVenueAction = actionsRegistry.
                createOneShotAction(LoadProjectInClasspathAction.class, "LoadEmptyVenueAction");
        loadEmptyVenueAction.setText("Native");
        loadEmptyVenueAction.setSource(D3UIBaseModule.class, "storedvenues/empty-native-venue.d3");
        Button emptyVenueButton = new Button();
        actionsRegistry.bindAction(emptyVenueButton, loadEmptyVenueAction);
        buttonPanel.addMinorButton(emptyVenueButton);

        // The graphic is unbound so the quad-face glyph can replace whatever graphic the action
        // binding set.
        emptyVenueButton.graphicProperty().unbind();
        Glyph icon = new Glyph("martinaudiofont", MAFont.Glyph.QUAD_FACE );
        icon.setColor(Color.BLACK);
        emptyVenueButton.setGraphic(icon);

        MenuButton demoButton = new MenuButton("Demo Project");
        DemoList demoList = projectUIService.loadDemoList();
        DoubleProperty maxItemWidth = new SimpleDoubleProperty(0.0);
        // Each demo gets its own one-shot action, and the name carries the index to keep names
        // distinct. For example, the third demo is "LoadDemoAction_2".
        for(int i = 0; i < demoList.getDemos().size(); i++) {
            Demo demo = demoList.getDemos().get(i);
            LoadProjectInFileAction loadPredefinedAction = 
                    actionsRegistry.createOneShotAction(LoadProjectInFileAction.class, "LoadDemoAction_" + i);
            loadPredefinedAction.setText(demo.getName());
            loadPredefinedAction.setFileName(demo.getFilename());
            // A Label inside a CustomMenuItem is used because a plain MenuItem cannot take a
            // tooltip.
            Label label = new Label(demo.getName());
            label.setTooltip(new Tooltip(demo.getTooltip()));
            CustomMenuItem menuItem = new CustomMenuItem(label);
            actionsRegistry.bindAction(menuItem, loadPredefinedAction);
            demoButton.getItems().add(menuItem);
            // All demo labels share the width of the widest name
            maxItemWidth.set(Math.max(maxItemWidth.get(), getTextWidth(demo.getName())));
            // Every label binds to the same property, so earlier labels widen as longer names
            // follow. For example, with names measuring 80 and then 120, both labels end with a
            // preferred width of 120.
            label.prefWidthProperty().bind(maxItemWidth);
        }
        buttonPanel.addMinorButton(demoButton);
    }

    // Measures the layout width of the text in 16pt Arial
    private double getTextWidth(String value) {
        Text text = new Text(value);
        Font font = Font.font("Arial", 16d );
        text.setFont(font);
        // The Text node is never added to a scene. Its layout width is used only to size the demo
        // labels.
        return text.getLayoutBounds().getWidth();
    }
}
