package com.evberen.d3.ui.base.components.slice.d4.panel;

import com.evberen.common.javafx.components.chart.JsonBuilder;
import com.evberen.common.javafx.components.chart.PlotlyWebViewChart;
import com.evberen.d3.model.project.venue.slice.d4.acoustic.AcousticResult;
import com.evberen.d3.model.project.venue.slice.d4.acoustic.SplMatrix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.stream.Collectors;

import javafx.application.Platform;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * WebView-based SPL heatmap chart — frequency-resolution SPL spectrum per receiver point.
 * <p>
 * Displays Base, Ideal and optionally Optimised SPL data.
 * <p>
 * Built on {@link PlotlyWebViewChart}, which provides Plotly.js loading, JS escaping and
 * the WebEngine. This subclass adds the dirty overlay, receiver point selection and
 * smoothing control.
 */
public class SplWebViewChart extends PlotlyWebViewChart
{
	private static final Logger LOGGER = LogManager.getLogger(SplWebViewChart.class);

	// --- Callbacks ---
	private IntConsumer onReceiverPointChanged;
	private IntConsumer onReceiverPointHovered;
	private Consumer<Integer> onSmoothingChanged;
	private Runnable onRenderComplete;

	// --- State ---
	/** Script work deferred until the page is ready. */
	private Runnable pendingRender;

	/**
	 * Smoothing denominator set before the page is ready. Replayed via
	 * {@code setSmoothingDenominator(...)} from {@link #onPageReady()}.
	 */
	private int initialSmoothingDenominator = 3;

	/** Latched by {@link #dispose()}; suppresses further page-ready work. */
	private boolean disposed;

	/**
	 * Creates a new SPL WebView chart and loads the SPL HTML template.
	 */
	public SplWebViewChart()
	{
		super();
		// --- Load SPL HTML template with Plotly injected ---
		loadHtmlWithPlotly();
	}

	/**
	 * Returns the SPL JavaBridge instance exposed to JavaScript.
	 */
	@Override
	protected Object createJavaBridge()
	{
		return new JavaBridge();
	}

	/**
	 * Called once the page is ready. Replays the pre-set smoothing denominator via
	 * {@code setSmoothingDenominator()}, then runs any deferred {@link #pendingRender}.
	 */
	@Override
	protected void onPageReady()
	{
		// The page can finish loading after dispose; no scripts or deferred renders run then.
		if (disposed) return;
		// --- Set smoothing to the pre-set denominator ---
		executeScript("setSmoothingDenominator(" + initialSmoothingDenominator + ")");
		if (pendingRender != null)
		{
			pendingRender.run();
			// Cleared after running so a second page-ready callback won't redraw stale data.
			pendingRender = null;
		}
	}

	@Override
	public void dispose()
	{
		disposed = true;
		super.dispose();
	}

	// ==================== Public API ====================

	/**
	 * Renders the SPL chart with Base, Ideal, and optionally Optimised data.
	 * <p>
	 * Calls {@code renderHeatmap(chartJson)} in the WebEngine.
	 *
	 * @param baseResult       the base result — nothing is rendered when null
	 * @param idealResult      the ideal result — may be null, base data is used instead
	 * @param optimisedResult  optional optimised result — may be null
	 * @see #buildJson(AcousticResult, AcousticResult, AcousticResult)
	 */
	public void render(AcousticResult baseResult, AcousticResult idealResult, AcousticResult optimisedResult)
	{
		if (baseResult == null) return;
		Runnable doRender = () -> {
			// --- Defer via setTimeout so the call runs after the current script turn ---
			String json = buildJson(baseResult, idealResult, optimisedResult);
			// The JSON is escaped for a single-quoted JS string literal.
			executeScript("setTimeout(function(){renderHeatmap('" + escapeForJs(json) + "');send('renderComplete','')},0)");
		};
		// Only the latest render is kept before the page is ready; an earlier pending render and
		// any selection chained to it are dropped.
		if (!pageReady) pendingRender = doRender;
		else doRender.run();
	}

	/**
	 * Starts the render held back until the page was ready, if the page is ready now.
	 *
	 * @return true if a render was started; the render complete callback follows once it is drawn
	 */
	public boolean renderPending()
	{
		if (disposed || !pageReady || pendingRender == null) return false;
		Runnable render = pendingRender;
		pendingRender = null;
		render.run();
		return true;
	}

	/**
	 * Sets the callback run each time the chart has finished drawing a render.
	 */
	public void setOnRenderComplete(Runnable callback)
	{
		this.onRenderComplete = callback;
	}

	/**
	 * Sets the selected receiver point index on the chart.
	 *
	 * @param index the receiver point index (0-based)
	 */
	public void setSelectedReceiverPoint(int index)
	{
		// --- Defer via setTimeout, after any deferred render ---
		Runnable doSelect = () -> executeScript("setTimeout(function(){setReceiverPoint(" + index + ")},0)");
		if (!pageReady)
		{
			// Chain after any pending render
			Runnable prev = pendingRender;
			// Chained so the selection runs after the pending render; render then select keeps the
			// selection, select then render loses it.
			pendingRender = (prev != null) ? (() -> { prev.run(); doSelect.run(); }) : doSelect;
		}
		else
		{
			doSelect.run();
		}
	}

	/**
	 * Clears the chart.
	 */
	public void clear()
	{
		// Not deferred; calling before the page is ready relies on the base class handling an
		// unready engine.
		executeScript("clearChart()");
	}

	/**
	 * Sets the dirty overlay visibility on the chart.
	 *
	 * @param visible true if the chart data is stale and the solve needs re-running
	 */
	public void setDirtyOverlay(boolean visible)
	{
		executeScript("setDirtyOverlay(" + visible + ")");
	}

	/**
	 * Sets a callback for when the user changes the selected receiver point.
	 *
	 * @param callback consumer receiving the new receiver point index
	 */
	public void setOnReceiverPointChanged(IntConsumer callback)
	{
		this.onReceiverPointChanged = callback;
	}

	/**
	 * Sets a callback for when the user hovers over a receiver point.
	 *
	 * @param callback consumer receiving the hovered receiver point index
	 */
	public void setOnReceiverPointHovered(IntConsumer callback)
	{
		this.onReceiverPointHovered = callback;
	}

	/**
	 * Sets a callback for when the user changes the smoothing.
	 *
	 * @param callback consumer receiving the new denominator
	 */
	public void setOnSmoothingChanged(Consumer<Integer> callback)
	{
		this.onSmoothingChanged = callback;
	}

	/**
	 * Sets the initial smoothing denominator. Buffers the value for replay when the page
	 * becomes ready, and applies it immediately if the page is already ready.
	 *
	 * @param denominator the smoothing denominator (default 3)
	 */
	public void setInitialSmoothingDenominator(int denominator)
	{
		initialSmoothingDenominator = denominator;
		if (pageReady && !disposed)
		{
			executeScript("setSmoothingDenominator(" + denominator + ")");
		}
	}

	// ==================== Private helpers ====================

	/**
	 * Loads the SPL HTML template with the Plotly script source injected into the WebEngine.
	 */
	private void loadHtmlWithPlotly()
	{
		// A missing resource gives a null stream; the reader then fails with an exception not
		// caught by the IOException handler.
		try (InputStream is = SplWebViewChart.class.getResourceAsStream("spl-chart.html"))
		{
			// --- Read template HTML ---
			String html = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))
					.lines().collect(Collectors.joining("\n"));
			// --- Inject Plotly script source ---
			String plotlyUrl = getPlotlyResourceUrl();
			// Placeholder replaced with the URL of the Plotly script before the HTML is loaded.
			html = html.replace("__PLOTLY_SRC__", plotlyUrl);
			engine.loadContent(html);
		}
		catch (IOException e)
		{
			throw new RuntimeException("Failed to load spl-chart.html", e);
		}
	}

	/**
	 * Builds the JSON data object for the SPL chart from acoustic results using
	 * {@link JsonBuilder}.
	 *
	 * @param baseResult       the base result
	 * @param idealResult      the ideal result, or null
	 * @param optimisedResult  optional optimised result, or null
	 * @return JSON string with freqGrid, splBase, splIdeal, splOptimised, rows, cols and max SPL values
	 * @see #render(AcousticResult, AcousticResult, AcousticResult)
	 */
	private String buildJson(AcousticResult baseResult, AcousticResult idealResult, AcousticResult optimisedResult)
	{
		SplMatrix baseMatrix = baseResult.getSplMatrix();
		int rows = baseMatrix.getRows();
		int cols = baseMatrix.getCols();
		double[][] baseData = baseMatrix.getData();

		// --- Ideal: use ideal matrix if present, fallback to base (same object — no duplication) ---
		double[][] idealData = (idealResult != null && idealResult.getSplMatrix() != null)
				? idealResult.getSplMatrix().getData()
				: baseData;

		// --- Builder pre-sized from the matrix dimensions ---
		JsonBuilder jb = new JsonBuilder(rows * cols * 12);

		// --- Start root object ---
		jb.beginObject();

		// --- Frequency grid ---
		jb.key("freqGrid").array1D(baseResult.getFrequencyGrid());

		// --- SPL matrices ---
		jb.key("splBase").array2D(baseData);
		jb.key("splIdeal").array2D(idealData);

		// --- Optimised channel (optional — omitted when null) ---
		if (optimisedResult != null && optimisedResult.getSplMatrix() != null)
		{
			// An optimised result without a matrix still adds optimisedMaxSpl below, so the page
			// may see a max without data.
			jb.key("splOptimised").array2D(optimisedResult.getSplMatrix().getData());
		}

		// --- Metadata ---
		jb.key("rows").value(rows);
		jb.key("cols").value(cols);
		jb.key("baseMaxSpl").valueOneDecimal(baseResult.getMaxSpl());
		// Falls back to base max when ideal is missing, keeping both max fields present.
		jb.key("idealMaxSpl").valueOneDecimal(idealResult != null ? idealResult.getMaxSpl() : baseResult.getMaxSpl());

		// --- Optimised max level (optional) ---
		if (optimisedResult != null)
		{
			jb.key("optimisedMaxSpl").valueOneDecimal(optimisedResult.getMaxSpl());
		}

		// --- Close root object ---
		jb.endObject();

		return jb.toString();
	}

	// ==================== JavaBridge ====================

	/**
	 * Bridge object exposed to JavaScript.
	 * <p>
	 * Routes events from JavaScript to Java callbacks via {@link Platform#runLater}:
	 * <ul>
	 *   <li>{@code "log"} — console forwarding</li>
	 *   <li>{@code "receiverPointChanged"} — relayed to {@link #onReceiverPointChanged}</li>
	 *   <li>{@code "receiverPointHovered"} — relayed to {@link #onReceiverPointHovered}</li>
	 *   <li>{@code "smoothingChanged"} — relayed to {@link #onSmoothingChanged}</li>
	 *   <li>{@code "renderComplete"} — relayed to {@link #onRenderComplete}</li>
	 * </ul>
	 */
	public class JavaBridge
	{
		/**
		 * Receives named events from JS.
		 *
		 * @param event the event name
		 * @param value the event payload (integer index or text)
		 */
		public void onEvent(String event, String value)
		{
			// --- Console forwarding ---
			if ("log".equals(event))
			{
				LOGGER.info("[WebView] {}", value);
			}
			// --- Receiver point selected ---
			else if ("receiverPointChanged".equals(event) && onReceiverPointChanged != null)
			{
				// Integer.parseInt throws on a non-numeric payload; that happens inside the
				// runLater task, not in the bridge call.
				Platform.runLater(() -> onReceiverPointChanged.accept(Integer.parseInt(value)));
			}
			// --- Receiver point hovered ---
			else if ("receiverPointHovered".equals(event) && onReceiverPointHovered != null)
			{
				Platform.runLater(() -> onReceiverPointHovered.accept(Integer.parseInt(value)));
			}
			// --- Render drawn ---
			else if ("renderComplete".equals(event) && onRenderComplete != null)
			{
				Platform.runLater(onRenderComplete);
			}
			// --- Smoothing denominator changed ---
			else if ("smoothingChanged".equals(event) && onSmoothingChanged != null)
			{
				Platform.runLater(() -> onSmoothingChanged.accept(Integer.parseInt(value)));
			}
		}
	}
}
