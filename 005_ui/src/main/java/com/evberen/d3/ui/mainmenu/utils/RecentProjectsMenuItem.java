package com.evberen.d3.ui.mainmenu.utils;

import javafx.scene.control.MenuItem;

public class RecentProjectsMenuItem extends MenuItem {

	public RecentProjectsMenuItem(String recentProjectFilename) {
		super(recentProjectFilename);
		// file paths may contain underscores, which must not be read as mnemonics
		setMnemonicParsing(false);
	}
}
