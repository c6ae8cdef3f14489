/*
 * Sets up the main window's menu bar as a JavaFX FXML controller. When the loader calls
 * initialize, it styles the bar and hands the About, Settings and Exit items to the macOS
 * application-menu helper. It then connects every menu item to its action class through the shared
 * ActionsRegistry and fills the recent-projects submenu. The Debug and Test menus are kept and
 * wired only outside production; in production they are removed from the bar. The @FXML fields
 * come from the FXML file and the @Inject fields from the injector, and initialize dereferences
 * both kinds, so all of them must be set before it runs.
 */
package com.evberen.d3.ui.mainwindow;

import com.evberen.common.javafx.components.menus.MacOsMenuUtils;
import com.evberen.common.javafx.utils.CssFxUtils;
import com.evberen.d3.core.config.D3AppConfig;
import com.evberen.d3.ui.base.actions.base.ActionsRegistry;
import com.evberen.d3.ui.base.actions.debug.DumpingSplAction;
import com.evberen.d3.ui.base.actions.debug.ExportSlice2CsvAction;
import com.evberen.d3.ui.base.actions.debug.ExportVenue2CsvAction;
import com.evberen.d3.ui.base.actions.debug.ImportSketchup2MeshAction;
import com.evberen.d3.ui.base.actions.debug.SpeakerDebugAction;
import com.evberen.d3.ui.base.actions.exports.D3PExportAction;
import com.evberen.d3.ui.base.actions.helpmenu.CheckForUpdateAction;
import com.evberen.d3.ui.base.actions.helpmenu.OpenGettingStartedGuide;
import com.evberen.d3.ui.base.actions.helpmenu.OpenReleaseNotes;
import com.evberen.d3.ui.base.actions.helpmenu.ShowAboutDialogAction;
import com.evberen.d3.ui.base.actions.imports.D2ImportSliceAction;
import com.evberen.d3.ui.base.actions.imports.D3ImportSpeakersAction;
import com.evberen.d3.ui.base.actions.imports.SketchupImportAction;
import com.evberen.d3.ui.base.actions.layers.OpenLayersMenuAction;
import com.evberen.d3.ui.base.actions.project.ExitAction;
import com.evberen.d3.ui.base.actions.project.NewProjectAction;
import com.evberen.d3.ui.base.actions.project.load.LoadProjectAction;
import com.evberen.d3.ui.base.actions.project.save.SaveProjectAction;
import com.evberen.d3.ui.base.actions.project.save.SaveProjectAsAction;
import com.evberen.d3.ui.base.actions.screenshots.mainview.MainViewScreenshotClipboardAction;
import com.evberen.d3.ui.base.actions.screenshots.mainview.MainViewScreenshotFileAction;
import com.evberen.d3.ui.base.actions.selection.RemoveSelectedEntityAction;
import com.evberen.d3.ui.base.actions.settings.ShowSettingsDialogAction;
import com.evberen.d3.ui.base.actions.soundpressure.ToggleSPLMeshVisibilityAction;
import com.evberen.d3.ui.base.actions.soundsystem.speakersetup.DuplicateSpeakerSetupAction;
import com.evberen.d3.ui.base.actions.soundsystem.speakersetup.InsertAudioDeviceAction;
import com.evberen.d3.ui.base.actions.soundsystem.speakersetup.InsertSubArraySetupAction;
import com.evberen.d3.ui.base.actions.soundsystem.speakersetup.NormaliseHeadroomAllArraysAction;
import com.evberen.d3.ui.base.actions.soundsystem.speakersetup.RemoveAllAudioDevicesAction;
import com.evberen.d3.ui.base.actions.soundsystem.speakersetup.ToggleSpeakerGuidelinesAction;
import com.evberen.d3.ui.base.actions.soundsystem.speakersetup.hide.HideAllDevicesAction;
import com.evberen.d3.ui.base.actions.soundsystem.speakersetup.hide.HideSelectedDeviceAction;
import com.evberen.d3.ui.base.actions.soundsystem.speakersetup.hide.UnhideAllDevicesAction;
import com.evberen.d3.ui.base.actions.soundsystem.speakersetup.mute.MuteAllDevicesAction;
import com.evberen.d3.ui.base.actions.soundsystem.speakersetup.mute.UnmuteAllDevicesAction;
import com.evberen.d3.ui.base.actions.soundsystem.symmetry.ToggleAllSymmetryPlanesAction;
import com.evberen.d3.ui.base.actions.test.SpeakerTestAction;
import com.evberen.d3.ui.base.actions.venue.ChangeVenueOrientationAction;
import com.evberen.d3.ui.base.actions.venue.DuplicateQuadFaceAction;
import com.evberen.d3.ui.base.actions.venue.InsertQuadFaceAction;
import com.evberen.d3.ui.base.actions.venue.RemoveQuadFaceAction;
import com.evberen.d3.ui.base.actions.view.MainViewerFitViewAction;
import com.evberen.d3.ui.base.actions.view.MainViewerFrontViewAction;
import com.evberen.d3.ui.base.actions.view.MainViewerIsoViewAction;
import com.evberen.d3.ui.base.actions.view.MainViewerProjectionAction;
import com.evberen.d3.ui.base.actions.view.MainViewerSideViewAction;
import com.evberen.d3.ui.base.actions.view.MainViewerTopViewAction;
import com.evberen.d3.ui.base.actions.view.Toggle2DLabelSpeakerNamesVisibilityAction;
import com.evberen.d3.ui.base.actions.view.Toggle2DLabelSpeakerTypesVisibilityAction;
import com.evberen.d3.ui.base.actions.view.ToggleAxisVisibilityAction;
import com.evberen.d3.ui.base.actions.view.ToggleMoveToolVisibilityAction;
import com.evberen.d3.ui.mainmenu.utils.MainMenuUtils;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;

import javax.inject.Inject;

class MainMenu implements Initializable {

  /**
   * Root menu bar: the stylesheet is applied to it, the macOS helper receives it, and in
   * production the Debug and Test menus are removed from its menus list.
   */
  @FXML private MenuBar mainMenu;
  @FXML private Menu projectMenu;
  @FXML private Menu viewMenu;
  /**
   * In production this menu is detached from the bar rather than hidden. Otherwise initialize sets
   * it visible explicitly, so the outcome does not depend on its visibility in the FXML.
   */
  @FXML private Menu debugMenu;
  @FXML private Menu testMenu;
  @FXML private Menu layerMenu;
  @FXML private Menu helpMenu;
  @FXML private MenuItem newProjectItem;
  @FXML private MenuItem loadProjectItem;
  /**
   * Submenu that is not bound to an action; mainMenuUtils fills it with recent-project entries
   * plus a clear-all entry.
   */
  @FXML private Menu loadRecentProjectsMenu;
  @FXML private MenuItem saveItem;
  @FXML private MenuItem saveAsItem;
  @FXML private MenuItem showSettingsItem;
  @FXML private MenuItem exitItem;
  @FXML private MenuItem d2SlicesImportItem;
  @FXML private MenuItem sketchupImportItem;
  @FXML private MenuItem addQuadFaceItem;
  @FXML private MenuItem duplicateQuadFaceItem;
  @FXML private MenuItem removeQuadFaceItem;
  @FXML private MenuItem changeVenueOrientationItem;
  @FXML private MenuItem d3pExportItem;
  @FXML private MenuItem addSoundDeviceItem;
  @FXML private MenuItem addSubArrayItem;
  @FXML private MenuItem importD3DeviceItem;
  @FXML private MenuItem duplicateSelectedSpeakerItem;
  @FXML private MenuItem removeSoundDeviceItem;
  @FXML private MenuItem removeAllDevicesItem;
  @FXML private MenuItem hideDeviceItem;
  @FXML private MenuItem hideAllDevicesItem;
  @FXML private MenuItem unhideAllDevicesItem;
  @FXML private MenuItem muteAllDevicesItem;
  @FXML private MenuItem unmuteAllDevicesItem;
  @FXML private MenuItem normaliseHeadroomAllItem;
  @FXML private MenuItem homeViewItem;
  @FXML private MenuItem frontViewItem;
  @FXML private MenuItem topViewItem;
  @FXML private MenuItem sideViewItem;
  @FXML private MenuItem fitToVenueItem;
  @FXML private MenuItem projectionItem;
  /**
   * Check items are passed to the same bindAction as plain items, which works because
   * CheckMenuItem is a subclass of MenuItem.
   */
  @FXML private CheckMenuItem toggleSymmetryPlanesItem;
  @FXML private CheckMenuItem toggleSpeakerGuidelinesItem;
  @FXML private CheckMenuItem toggleAxisItem;
  @FXML private CheckMenuItem toggleSpeakerTypesItem;
  @FXML private CheckMenuItem toggleSpeakerNamesItem;
  @FXML private CheckMenuItem toggleSplMeshItem;
  @FXML private CheckMenuItem toggleMoveToolItem;
  /**
   * Despite its name this is a single MenuItem, bound to OpenLayersMenuAction like the other
   * items.
   */
  @FXML private MenuItem openLayerMenu;
  @FXML private MenuItem clipboardScreenshotItem;
  @FXML private MenuItem fileScreenshotItem;
  @FXML private MenuItem exportVenue2CsvItem;
  @FXML private MenuItem exportSlice2CsvItem;
  @FXML private MenuItem importSketchup2MeshItem;
  @FXML private CheckMenuItem dumpingSplItem;
  @FXML private CheckMenuItem speakerDebugItem;
  @FXML private MenuItem speakerTestItem;
  @FXML private MenuItem showAboutDialogItem;
  @FXML private MenuItem checkForUpdateItem;
  @FXML private MenuItem openReleaseNotes;
  @FXML private MenuItem openGettingStartedGuide;

  /**
   * Supplies the recent-projects entries and the clear-all item for loadRecentProjectsMenu.
   */
  @Inject private MainMenuUtils mainMenuUtils;
  @Inject private MacOsMenuUtils macosMenuUtils;
  /**
   * Source of every action: getAction returns an instance for the macOS menu groups, and
   * bindAction connects an item to an action class.
   */
  @Inject private ActionsRegistry actionsRegistry;

  /**
   * Only isProduction is read, twice, to decide whether the Debug and Test menus survive
   * initialize.
   */
  @Inject private D3AppConfig d3Config;

  @Override
  public void initialize(final URL location, final ResourceBundle resources) {
    // Styling goes first, before any menu is moved or removed. Both the class and the file name
    // "MainMenu.css" are passed to the loader.
    CssFxUtils.loadCssFile(getClass(), mainMenu, "MainMenu.css");

    /*
    buildMacOSAppMenu receives the About, Settings and Exit items together with
    their actions and the menus they belong to as defined in the FXML.
    */
    macosMenuUtils.buildMacOSAppMenu("Display 3",
        mainMenu,
        macosMenuUtils.new MenuItemGroup(showAboutDialogItem,
            actionsRegistry.getAction(ShowAboutDialogAction.class),
            helpMenu),
        macosMenuUtils.new MenuItemGroup(showSettingsItem,
            actionsRegistry.getAction(ShowSettingsDialogAction.class),
            projectMenu),
        macosMenuUtils.new MenuItemGroup(exitItem,
            actionsRegistry.getAction(ExitAction.class),
            projectMenu)
    );

    // Base actions
    actionsRegistry.bindAction(newProjectItem, NewProjectAction.class);
    // Load is bound before the recent-projects submenu is filled, so both ways of opening a
    // project are in place by the time the save items are wired.
    actionsRegistry.bindAction(loadProjectItem, LoadProjectAction.class);

    // Load menu recent
    mainMenuUtils.addRecentProjectsMenuItems(loadRecentProjectsMenu,
        mainMenuUtils.getClearAllRecentProjectsMenuItem());
    // Save and Save As use separate action classes, so each item can enable and run on its own.
    actionsRegistry.bindAction(saveItem, SaveProjectAction.class);
    actionsRegistry.bindAction(saveAsItem, SaveProjectAsAction.class);
    // Settings and Exit were already given to buildMacOSAppMenu with their actions. Here they are
    // also bound by class, exactly like every other item.
    actionsRegistry.bindAction(showSettingsItem, ShowSettingsDialogAction.class);
    actionsRegistry.bindAction(exitItem, ExitAction.class);

    // Importers
    actionsRegistry.bindAction(d2SlicesImportItem, D2ImportSliceAction.class);
    // Only the two importers are bound here. The speaker import item is wired later with the
    // speaker setup items.
    actionsRegistry.bindAction(sketchupImportItem, SketchupImportAction.class);

    // Venue shortcuts
    actionsRegistry.bindAction(addQuadFaceItem, InsertQuadFaceAction.class);
    // Duplicate and remove work on quad faces, as does insert above; the orientation change on the
    // next line applies to the venue as a whole.
    actionsRegistry.bindAction(duplicateQuadFaceItem, DuplicateQuadFaceAction.class);
    actionsRegistry.bindAction(removeQuadFaceItem, RemoveQuadFaceAction.class);
    // This item has a binding of its own, separate from the three quad-face actions.
    actionsRegistry.bindAction(changeVenueOrientationItem, ChangeVenueOrientationAction.class);

    // Speaker system setup
    actionsRegistry.bindAction(addSoundDeviceItem, InsertAudioDeviceAction.class);
    // A sub-array setup is added through its own action, separate from the single audio device
    // item above.
    actionsRegistry.bindAction(addSubArrayItem, InsertSubArraySetupAction.class);
    actionsRegistry.bindAction(importD3DeviceItem, D3ImportSpeakersAction.class);
    actionsRegistry.bindAction(duplicateSelectedSpeakerItem, DuplicateSpeakerSetupAction.class);
    // Remove device is bound to the general RemoveSelectedEntityAction rather than a
    // device-specific action, so it acts on whatever the action treats as the current selection.
    actionsRegistry.bindAction(removeSoundDeviceItem, RemoveSelectedEntityAction.class);
    actionsRegistry.bindAction(removeAllDevicesItem, RemoveAllAudioDevicesAction.class);

    // Export
    actionsRegistry.bindAction(d3pExportItem, D3PExportAction.class);

    // Mute and headroom actions
    actionsRegistry.bindAction(muteAllDevicesItem, MuteAllDevicesAction.class);
    actionsRegistry.bindAction(unmuteAllDevicesItem, UnmuteAllDevicesAction.class);
    // Headroom normalisation is grouped with mute and unmute and uses an action that names all
    // arrays.
    actionsRegistry.bindAction(normaliseHeadroomAllItem, NormaliseHeadroomAllArraysAction.class);

    // Hide actions
    actionsRegistry.bindAction(hideDeviceItem, HideSelectedDeviceAction.class);
    actionsRegistry.bindAction(hideAllDevicesItem, HideAllDevicesAction.class);
    // Hiding covers three cases, all separately bound: the selected device, all devices, and
    // unhiding all.
    actionsRegistry.bindAction(unhideAllDevicesItem, UnhideAllDevicesAction.class);

    // Layers
    actionsRegistry.bindAction(openLayerMenu, OpenLayersMenuAction.class);

    // 3D Views
    actionsRegistry.bindAction(homeViewItem, MainViewerIsoViewAction.class);
    actionsRegistry.bindAction(frontViewItem, MainViewerFrontViewAction.class);
    actionsRegistry.bindAction(sideViewItem, MainViewerSideViewAction.class);
    actionsRegistry.bindAction(topViewItem, MainViewerTopViewAction.class);
    actionsRegistry.bindAction(fitToVenueItem, MainViewerFitViewAction.class);
    // Projection is bound with the preset views but is a plain MenuItem rather than a check item.
    actionsRegistry.bindAction(projectionItem, MainViewerProjectionAction.class);

    // Visibility toggles
    actionsRegistry.bindAction(toggleSymmetryPlanesItem, ToggleAllSymmetryPlanesAction.class);
    actionsRegistry.bindAction(toggleSpeakerGuidelinesItem, ToggleSpeakerGuidelinesAction.class);
    actionsRegistry.bindAction(toggleAxisItem, ToggleAxisVisibilityAction.class);
    actionsRegistry.bindAction(toggleSpeakerTypesItem, Toggle2DLabelSpeakerTypesVisibilityAction.class);
    actionsRegistry.bindAction(toggleSpeakerNamesItem, Toggle2DLabelSpeakerNamesVisibilityAction.class);
    actionsRegistry.bindAction(toggleSplMeshItem, ToggleSPLMeshVisibilityAction.class);
    actionsRegistry.bindAction(toggleMoveToolItem, ToggleMoveToolVisibilityAction.class);

    // Screenshots
    actionsRegistry.bindAction(clipboardScreenshotItem, MainViewScreenshotClipboardAction.class);
    // Two screenshot paths of the main view, one to the clipboard and one to a file, each with its
    // own action.
    actionsRegistry.bindAction(fileScreenshotItem, MainViewScreenshotFileAction.class);

    // DEBUG
    if (d3Config.isProduction()) {
      // Removing the menu detaches it from the bar, and the else branch is skipped. In production
      // the debug items therefore stay in memory but are never bound to any action.
      mainMenu.getMenus().remove(debugMenu);
    } else {
      // The five debug items are bound only here, so their actions are never looked up in
      // production.
      debugMenu.setVisible(true);
      actionsRegistry.bindAction(exportVenue2CsvItem, ExportVenue2CsvAction.class);
      actionsRegistry.bindAction(dumpingSplItem, DumpingSplAction.class);
      actionsRegistry.bindAction(speakerDebugItem, SpeakerDebugAction.class);
      actionsRegistry.bindAction(exportSlice2CsvItem, ExportSlice2CsvAction.class);
      actionsRegistry.bindAction(importSketchup2MeshItem, ImportSketchup2MeshAction.class);
    }

    // TEST
    if (d3Config.isProduction()) {
      mainMenu.getMenus().remove(testMenu);
    } else {
      // Made visible explicitly, like the Debug menu, before its one test item is bound.
      testMenu.setVisible(true);
      actionsRegistry.bindAction(speakerTestItem, SpeakerTestAction.class);
    }

    // Help
    actionsRegistry.bindAction(openReleaseNotes, OpenReleaseNotes.class);
    // Help items are bound after the Debug and Test blocks, so they are wired whatever
    // isProduction returns.
    actionsRegistry.bindAction(openGettingStartedGuide, OpenGettingStartedGuide.class);
    actionsRegistry.bindAction(checkForUpdateItem, CheckForUpdateAction.class);
    // The About item was also handed to buildMacOSAppMenu at the start of initialize. This binds
    // it by class like the rest.
    actionsRegistry.bindAction(showAboutDialogItem, ShowAboutDialogAction.class);
  }
}
