package com.evberen.common.javafx.components.chart;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

import javafx.concurrent.Worker;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import netscape.javascript.JSObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of charts drawn by Plotly.js in a {@link WebView}. A subclass loads its HTML page into {@link #engine}
 * (with {@link #getPlotlyResourceUrl()} as the script source); when the page has loaded, the object from
 * {@link #createJavaBridge()} is set as {@code window.javaBridge} for the page to call, {@link #pageReady}
 * becomes true and {@link #onPageReady()} runs. Scripts run before that are ignored.
 * The Plotly script is the resource {@value #PLOTLY_RESOURCE} next to this class.
 */
public abstract class PlotlyWebViewChart extends StackPane {

	private static final Logger LOGGER = LoggerFactory.getLogger(PlotlyWebViewChart.class);

	/** Plotly script, relative to this class. */
	public static final String PLOTLY_RESOURCE = "plotly.min.js";

	/** Name of the bridge object in the page's window. */
	public static final String BRIDGE_NAME = "javaBridge";

	protected final WebView webView;
	protected final WebEngine engine;

	/** True once the page has loaded and the bridge is set. */
	protected boolean pageReady;

	/** Kept here: the page holds the bridge only weakly. */
	private Object javaBridge;

	private boolean disposed;

	protected PlotlyWebViewChart() {
		webView = new WebView();
		webView.setContextMenuEnabled(false);
		engine = webView.getEngine();
		getStyleClass().add("plotly-chart");
		getChildren().add(webView);

		engine.getLoadWorker().stateProperty().addListener((obs, oldState, newState) -> {
			// A load that completes after dispose() sets no bridge and leaves scripts off.
			if (newState == Worker.State.SUCCEEDED && !disposed) {
				// A new bridge is set on every successful load, because each new page has a fresh
				// window. onPageReady therefore runs once per loaded page.
				javaBridge = createJavaBridge();
				if (javaBridge != null) {
					JSObject window = (JSObject) engine.executeScript("window");
					window.setMember(BRIDGE_NAME, javaBridge);
				}
				// Set only after the bridge is in place, so scripts run from onPageReady can
				// already call it.
				pageReady = true;
				onPageReady();
			} else if (newState == Worker.State.FAILED) {
				LOGGER.error("Chart page failed to load", engine.getLoadWorker().getException());
			}
		});
	}

	/**
	 * The object the page may call as {@code window.javaBridge}; null for none.
	 */
	protected Object createJavaBridge() {
		return null;
	}

	/**
	 * Called once the page has loaded.
	 */
	protected abstract void onPageReady();

	/**
	 * Runs a script in the page; ignored (null) until the page is ready and after {@link #dispose()}.
	 */
	protected Object executeScript(String script) {
		if (!pageReady || disposed) {
			LOGGER.debug("Chart page not ready, script ignored: {}", script);
			return null;
		}
		try {
			// WebEngine must be used on the JavaFX application thread, so callers must be on it.
			return engine.executeScript(script);
		} catch (RuntimeException e) {
			LOGGER.warn("Chart script failed: {}", script, e);
			return null;
		}
	}

	/**
	 * The bundled Plotly script as a data URL, or an empty string (with an error logged) when it is missing.
	 * Pages are loaded with {@code loadContent}, from which WebKit loads no file or jar script, so the
	 * script itself goes into the URL.
	 */
	protected String getPlotlyResourceUrl() {
		try (InputStream in = PlotlyWebViewChart.class.getResourceAsStream(PLOTLY_RESOURCE)) {
			if (in == null) {
				LOGGER.error("Plotly script {} not found next to {}", PLOTLY_RESOURCE, PlotlyWebViewChart.class.getName());
				return "";
			}
			// Base64 keeps quotes and other characters in the script from ending the URL. The
			// script grows by a third, e.g. 3 MB becomes 4 MB.
			return "data:text/javascript;base64," + Base64.getEncoder().encodeToString(in.readAllBytes());
		} catch (IOException e) {
			LOGGER.error("Plotly script {} cannot be read", PLOTLY_RESOURCE, e);
			return "";
		}
	}

	/**
	 * Escapes text for a single-quoted JavaScript string literal.
	 */
	protected static String escapeForJs(String text) {
		// The 16 extra characters leave room for a few escapes before the builder has to grow.
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '\\':
				sb.append("\\\\");
				break;
			case '\'':
				sb.append("\\'");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			// U+2028 and U+2029 end a string literal in older JavaScript, so they are escaped too.
			// Double quotes pass through unchanged, so the result only suits single-quoted
			// literals.
			case '\u2028':
				sb.append("\\u2028");
				break;
			case '\u2029':
				sb.append("\\u2029");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Stops the page: no more scripts run and the engine shows an empty page.
	 */
	public void dispose() {
		// Set before load(null), so the state listener ignores the completion of that load.
		disposed = true;
		pageReady = false;
		// Dropping this reference lets the page's weak reference to the bridge clear.
		javaBridge = null;
		engine.load(null);
	}
}
