/*
 * Starts TestApp through Application.launch from a class that does not extend Application itself.
 */
package com.evberen.d3;

import javafx.application.Application;

public class TestAppLauncher {
	public static void main(String[] args) {
		Application.launch(TestApp.class, args);
	}
}
