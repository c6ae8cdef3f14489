package com.evberen.common.javafx.components.menus;

import java.util.Locale;

import javafx.collections.ListChangeListener;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.inject.Singleton;

import org.controlsfx.control.action.Action;

/**
 * Menu bar integration on macOS: the About, Settings and Exit items move into an application menu,
 * and the menu bar becomes the system menu bar. On other systems every method does nothing.
 * One instance is shared, so the menu bar built by the main menu is the one installed for the main stage.
 */
@Singleton
public class MacOsMenuUtils {

	private MenuBar menuBar;

	/**
	 * True when running on macOS.
	 */
	public boolean isMacOs() {
		// The "" default covers a missing property. Locale.ROOT keeps the lowercasing independent
		// of the user's locale.
		return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac");
	}

	/**
	 * On macOS, moves the items of the groups out of their menus into a first menu named after the
	 * application; each moved item runs its action.
	 */
	public void buildMacOSAppMenu(String appName, MenuBar menuBar, MenuItemGroup... groups) {
		if (!isMacOs()) {
			return;
		}
		// Kept for installNativeMenuBar and addModalBehaviour; both do nothing until this has run
		// on macOS.
		this.menuBar = menuBar;
		Menu appMenu = new Menu(appName);
		for (MenuItemGroup group : groups) {
			// The item leaves its old menu before it is added to the application menu, so it sits
			// in only one menu.
			group.getMenu().getItems().remove(group.getItem());
			MenuItem item = group.getItem();
			if (group.getAction() != null) {
				item.setOnAction(group.getAction());
			}
			appMenu.getItems().add(item);
		}
		// Index 0 makes the application menu the first menu of the bar.
		menuBar.getMenus().add(0, appMenu);
	}

	/**
	 * On macOS, shows the menu bar given to {@link #buildMacOSAppMenu} as the system menu bar.
	 */
	public void installNativeMenuBar() {
		if (isMacOs() && menuBar != null) {
			menuBar.setUseSystemMenuBar(true);
		}
	}

	/**
	 * On macOS, disables the system menu bar while another modal window is open above the stage, as
	 * the menu bar of a window would be.
	 */
	public void addModalBehaviour(Stage stage) {
		if (!isMacOs() || menuBar == null) {
			return;
		}
		// Runs on every change of the window list and looks at all open windows each time.
		Window.getWindows().addListener((ListChangeListener<Window>) change -> {
			boolean modalOpen = Window.getWindows().stream()
					.anyMatch(w -> w != stage && w instanceof Stage && ((Stage) w).getModality() != Modality.NONE);
			menuBar.setDisable(modalOpen);
		});
	}

	/**
	 * A menu item, the action it runs and the menu it sits in.
	 */
	public class MenuItemGroup {

		private final MenuItem item;
		private final Action action;
		private final Menu menu;

		public MenuItemGroup(MenuItem item, Action action, Menu menu) {
			this.item = item;
			this.action = action;
			this.menu = menu;
		}

		public MenuItem getItem() {
			return item;
		}

		public Action getAction() {
			return action;
		}

		public Menu getMenu() {
			return menu;
		}
	}
}
