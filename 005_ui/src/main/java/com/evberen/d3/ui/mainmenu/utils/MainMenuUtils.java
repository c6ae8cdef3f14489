/*
 * Builds and refreshes a recent-projects menu. A caller hands the menu over once through the
 * public addRecentProjectsMenuItems. That call fills it with one item per recent project file from
 * the user config, followed by any extra items, or with a single disabled 'None' item when there
 * are none. Each project item gets its own LoadRecentProjectAction from the injector, carrying the
 * file's absolute path and bound through the actions registry. A user config listener, registered
 * on the FX thread after construction, rebuilds the remembered menu whenever recentProjects
 * changes: it clears it first, then re-adds the projects plus the 'Clear list' item.
 */
package com.evberen.d3.ui.mainmenu.utils;

import com.google.inject.Injector;
import com.evberen.common.config.convertors.FileLastAccessedData;
import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.actions.base.ActionsRegistry;
import com.evberen.d3.ui.base.actions.project.load.ClearRecentProjectsAction;
import com.evberen.d3.ui.base.actions.project.load.LoadProjectAction;
import com.evberen.d3.ui.base.actions.project.load.LoadRecentProjectAction;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.paint.Color;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.core.util.Assert;
import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.Glyph;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The singleton class responsible for adding and removing MainMenu MenuItems
 */
@Singleton
public class MainMenuUtils {
	private static final Logger LOGGER = LoggerFactory.getLogger(MainMenuUtils.class);

	@Inject
	private Injector injector;

	@Inject
	private ActionsRegistry actionsRegistry;

	@Inject
	private D3UserConfig userConfig;

	/**
	 * Set by the public addRecentProjectsMenuItems; the refresh path asserts it is set, so that
	 * call must happen before any recentProjects change is handled.
	 */
	private Menu recentProjectsMenu;
	/**
	 * These three items are each created and bound once on first use, then reused on every
	 * rebuild.
	 */
	private MenuItem defaultRecentProjectsMenuItem;
	private MenuItem openOtherProjectMenuItem;
	private MenuItem clearAllRecentProjectsMenuItem;

	/**
	 * Every item placed in the recent projects menu, including 'None' and the extra items; entries
	 * leave it only through the remove and clear paths below.
	 */
	private List<MenuItem> recentProjectsMenuItems = new ArrayList<>();

	// reacting on UserConfig property changes
	private UserConfigChangeHandler userConfigChangeHandler = new UserConfigChangeHandler();
	/**
	 * Passes on only the property name and the old and new values, so the handler needs nothing
	 * from the event object itself.
	 */
	private PropertyChangeListener userConfigListener = evt -> userConfigChangeHandler.handleUserPropertyChanged(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());

	/**
	 * Registers the UserConfig listener later on the FX thread; the listener is never removed.
	 */
	public MainMenuUtils() {
		// Injected fields are filled only after the constructor returns, so adding the listener is
		// deferred to the FX thread rather than done on the still-null userConfig here.
		Platform.runLater(() -> userConfig.addPropertyChangeListener(userConfigListener));
	}

	/**
	 * Returns the tracking list itself, not a copy, so callers see later additions and removals.
	 */
	public synchronized List<MenuItem> getRecentProjectsMenuItems() {
		return recentProjectsMenuItems;
	}

	/**
	 * Clears the accelerator so the menu entry shows no shortcut, then gives the injected action
	 * the item's text and a folder icon.
	 */
	private LoadProjectAction getLoadProjectAction(String menuText) {
		LoadProjectAction action = injector.getInstance(LoadProjectAction.class);
		action.setAccelerator(null);
		action.setText(menuText);
		action.setMenuIcon(new Glyph("FontAwesome", FontAwesome.Glyph.FOLDER_OPEN));
		return action;
	}

	public synchronized MenuItem getOpenOtherProjectMenuItem() {
		String openOtherMenuText = "Open other...";
		// Built and bound only on the first call; later calls return the same item without binding
		// it again.
		if (openOtherProjectMenuItem == null) {
			openOtherProjectMenuItem = new MenuItem(openOtherMenuText);
			LoadProjectAction loadProjectAction = getLoadProjectAction(openOtherMenuText);
			actionsRegistry.bindAction(openOtherProjectMenuItem, loadProjectAction);
		}
		return openOtherProjectMenuItem;
	}

	private ClearRecentProjectsAction getClearRecentProjectsAction(String menuText) {
		ClearRecentProjectsAction action = injector.getInstance(ClearRecentProjectsAction.class);
		action.setAccelerator(null);
		action.setText(menuText);
		action.setMenuIcon(new Glyph("FontAwesome", FontAwesome.Glyph.CLOSE));
		return action;
	}

	public synchronized MenuItem getClearAllRecentProjectsMenuItem() {
		String clearAllMenuText = "Clear list";
		// Built lazily like 'Open other...'; the refresh path passes this same instance as the
		// trailing item on every rebuild.
		if (clearAllRecentProjectsMenuItem == null) {
			clearAllRecentProjectsMenuItem = new MenuItem(clearAllMenuText);
			ClearRecentProjectsAction clearAllAction = getClearRecentProjectsAction(clearAllMenuText);
			actionsRegistry.bindAction(clearAllRecentProjectsMenuItem, clearAllAction);
		}
		return clearAllRecentProjectsMenuItem;
	}

	/**
	 * Constructed with new because, as a non-static inner class, it needs this enclosing instance.
	 */
	private DummyLoadRecentProjectAction getDummyLoadRecentProjectAction(String menuText) {
		DummyLoadRecentProjectAction action = new DummyLoadRecentProjectAction();
		action.setAccelerator(null);
		action.setText(menuText);
		action.setMenuIcon(new Glyph("FontAwesome", FontAwesome.Glyph.CLOCK_ALT));
		return action;
	}

	private MenuItem getEmptyLoadRecentProjectMenuItem() {
		String emptyMenuText = "None";
		// The dummy action starts disabled, so the 'None' item stays visible but cannot be
		// triggered.
		if (defaultRecentProjectsMenuItem == null) {
			defaultRecentProjectsMenuItem = new MenuItem(emptyMenuText);
			DummyLoadRecentProjectAction dummyAction = getDummyLoadRecentProjectAction(emptyMenuText);
			actionsRegistry.bindAction(defaultRecentProjectsMenuItem, dummyAction);
		}
		return defaultRecentProjectsMenuItem;
	}

	private void addRecentProjectsMenuItem(Menu menu, File recentProject, AbstractD3Action action) {
		// The absolute path is both the visible label and the file the action will load; for
		// example, a project at /work/demo yields an item titled /work/demo.
		String recentProjectFilename = recentProject.getAbsolutePath();
		MenuItem menuItem = new RecentProjectsMenuItem(recentProjectFilename);
		// The cast throws ClassCastException for any other action type; the only caller passes a
		// LoadRecentProjectAction from the injector.
		LoadRecentProjectAction loadRecentProjectAction = (LoadRecentProjectAction) action;
		loadRecentProjectAction.setFilename(recentProjectFilename);
		loadRecentProjectAction.setDisabled(false);
		menu.getItems().add(menuItem);
		// Recorded in the tracking list so a later clear can unbind it and drop it again.
		actionsRegistry.bindAction(menuItem, action);
		recentProjectsMenuItems.add(menuItem);
	}

	private void removeRecentProjectsMenuItemAction(MenuItem menuItem) {
		// Unbinds only items whose onAction handler is a LoadRecentProjectAction; any other item
		// keeps its binding, which the cached items rely on when they are reused after a rebuild.
		if (menuItem.getOnAction() instanceof LoadRecentProjectAction) {
			actionsRegistry.unbindAction(menuItem);
		}
		recentProjectsMenuItems.remove(menuItem);
	}

	/**
	 *
	 * @param menu - the recent projects menu for which we're adding items
	 * @param additionalMenuItems - any additional menu items that can be used with the menu -
	 *   added after the recent projects; when there are none, only the 'None' menu item is added
	 */
	public synchronized void addRecentProjectsMenuItems(Menu menu, MenuItem... additionalMenuItems) {
		// Remembered so that later user config changes rebuild this same menu.
		recentProjectsMenu = menu;

		MenuItem emptyMenuItem = getEmptyLoadRecentProjectMenuItem();
		Assert.isNonEmpty(emptyMenuItem);
		LOGGER.trace(String.format("MainMenuUtils instance=%s, menu=%s, emptyMenuItem=%s", this, menu, emptyMenuItem));
		FileLastAccessedData[] recentProjects = userConfig.recentProjects();
		// A null array and an empty array are treated alike: only 'None' is added, and
		// additionalMenuItems are ignored.
		if (recentProjects == null || recentProjects.length == 0) {
			if (emptyMenuItem != null) {
				LOGGER.trace(String.format("Adding Menu Item with Text=%s and Action %s", emptyMenuItem.getText(), emptyMenuItem.getOnAction()));
				menu.getItems().add(emptyMenuItem);
				recentProjectsMenuItems.add(emptyMenuItem);
			}
		} else {
			// remove emptyMenuItem replacement
			if (emptyMenuItem != null) {
				// Takes out 'None' in case an earlier call showed it, before the project entries
				// go in.
				LOGGER.trace(String.format("Removing Menu Item with Text=%s and Action %s", emptyMenuItem.getText(), emptyMenuItem.getOnAction()));
				recentProjectsMenuItems.remove(emptyMenuItem);
				menu.getItems().remove(emptyMenuItem);
			}

			// add recent projects
			for (FileLastAccessedData recentProject : recentProjects) {
				// An action is requested from the injector for each file; with two recent projects
				// and 'Clear list' as the extra item, the menu ends up as path1, path2, Clear
				// list.
				addRecentProjectsMenuItem(menu, recentProject.getFile(), injector.getInstance(LoadRecentProjectAction.class));
			}
			for (MenuItem additionalMenuItem : additionalMenuItems) {
				LOGGER.trace(String.format("Adding additional MenuItem %s with Action %s", additionalMenuItem, additionalMenuItem.getOnAction()));
				menu.getItems().add(additionalMenuItem);
				recentProjectsMenuItems.add(additionalMenuItem);
			}
		}
	}

	/**
	 * Rebuild path for config changes: it always appends the cached 'Clear list' item after the
	 * project entries.
	 */
	private synchronized void addRecentProjectsMenuItems() {
		LOGGER.trace(String.format("MainMenuUtils instance=%s, recentProjectsMenu=%s", this, recentProjectsMenu));
		Assert.isNonEmpty(recentProjectsMenu);
		addRecentProjectsMenuItems(recentProjectsMenu, getClearAllRecentProjectsMenuItem());
	}

	private synchronized void clearRecentProjectsMenuItems() {
		LOGGER.trace(String.format("MainMenuUtils instance=%s, recentProjectsMenu=%s", this, recentProjectsMenu));
		Assert.isNonEmpty(recentProjectsMenu);
		// Walks the menu's own items rather than the tracking list, so every shown entry is
		// unbound where applicable and dropped from tracking before the menu is emptied.
		for (MenuItem recentProjectsMenuItem : recentProjectsMenu.getItems()) {
			LOGGER.trace(String.format("MainMenuUtils instance=%s, Removing recentProjectsMenuItem=%s", this, recentProjectsMenuItem));
			removeRecentProjectsMenuItemAction(recentProjectsMenuItem);
		}
		// Clearing only after the loop keeps the list being iterated unchanged while it is walked.
		recentProjectsMenu.getItems().clear();
	}

	/**
	 * Disabled placeholder action bound to the 'None' menu item shown while there are no recent projects
	 */
	public class DummyLoadRecentProjectAction extends AbstractD3Action {
		private static final Color ICON_COLOUR = Color.valueOf("#333333");

		public DummyLoadRecentProjectAction() {
			super("loadrecentproject");
			// This will be the default dummy action for recent projects - we're assuming the menu "has" icons
			setFontAwesomeIcon(new Glyph("FontAwesome", FontAwesome.Glyph.CLOCK_ALT), ICON_COLOUR);
			// Disabled from the start, so the 'None' placeholder does nothing when selected.
			setDisabled(true);
		}

		public void setMenuIcon(Glyph icon) {
			setFontAwesomeIcon(icon, ICON_COLOUR);
		}

		@Override
		public void configure() {
			super.configure();
			// Applied after the base configuration so this false value is the one that stays.
			setProjectDependentAction(false);
		}

		public void performAction() {
			// Empty on purpose: the action is disabled and exists only to give the 'None' item an
			// icon and text.
			;
		}

	}
	/**
	 * Handling the D3UserConfig property changes
	 */
	private class UserConfigChangeHandler {

		/**
		 * Clearing must come first, because adding only appends; in the other order the menu would
		 * be filled and then emptied.
		 */
		private void refreshRecentProjectsMenuItems() {
			// remove existing items
			clearRecentProjectsMenuItems();

			// add recent items and the clear list item
			addRecentProjectsMenuItems();
		}

		void handleUserPropertyChanged(String propertyName, Object oldVal, Object newVal) {
			// Only the recentProjects property triggers a rebuild; every other property change is
			// ignored.
			switch (propertyName) {
				case "recentProjects":
					LOGGER.trace(String.format("UserConfig Property %s changed from %s to %s", propertyName, oldVal, newVal));
					refreshRecentProjectsMenuItems();
					break;
				default:
					break;
			}
		}
	}

}
