package com.evberen.d3.ui.mainwindow.views.group.layoutpanel.zoompane;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.function.Consumer;

import javafx.animation.Transition;
import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.util.Duration;
import javafx.util.Pair;

/**
 * Aids the position and scale of nodes contained in a {@link ZoomPane}.
 * 
 *
 */
public class ZoomPaneUtils {

	/**
	 * Holds the running transition, or null when idle; while it is non-null, runAnimation ignores
	 * new requests, so only one animation runs at a time.
	 */
	public Transition animation;

	/**
	 * Zooms to the passed scale from the origin (the entire content is scaled
	 * from the top left).
	 * 
	 * @param zoomPane
	 *            the {@link ZoomPane} to perform the action on.
	 * @param targetScale
	 *            the scale to zoom to.
	 * @return the duration of the animation in milliseconds.
	 */
	public long zoomFromOrigin(ZoomPane zoomPane, double targetScale) {

		// Captured once so each frame interpolates linearly from the scale at call time rather
		// than compounding on the previous frame.
		double startScale = zoomPane.getScale();

		return runAnimation(200, frac -> {
			zoomPane.zoom(startScale + (targetScale - startScale) * frac, 0, 0);
		});
	}

	/**
	 * Resets the scale to 1 and moves the content to the top left.
	 * 
	 * @param zoomPane
	 *            the {@link ZoomPane} to perform the action on.
	 * @return the duration of the animation in milliseconds.
	 */
	public long resetView(ZoomPane zoomPane) {

		final double INSET = 0;
		final HashMap<Node, Double> xMap = new HashMap<>();
		final HashMap<Node, Double> yMap = new HashMap<>();
		// Copied so that frames iterate a fixed snapshot even if the content list changes during
		// the animation.
		final ArrayList<Node> canvasNodes = new ArrayList<>(zoomPane.getContent());
		for (Node node : canvasNodes) {
			xMap.put(node, node.getLayoutX());
			yMap.put(node, node.getLayoutY());
		}

		final double currentScale = zoomPane.getScale();
		final Bounds contentBounds = zoomPane.getContentBounds();
		final double targetScale = 1;
		final double txStart = zoomPane.getContentTranslateX();
		final double tyStart = zoomPane.getContentTranslateY();

		return runAnimation(500, frac -> {
			// pack nodes
			for (Node node : canvasNodes) {
				// At frac 0 the node stays at its original position; at frac 1 it is shifted by
				// -minX, e.g. minX 40 and layoutX 100 end at 60, so the left edge of the content
				// lands at zero.
				node.setLayoutX(INSET * frac + xMap.get(node) - contentBounds.getMinX() * frac);
				node.setLayoutY(INSET * frac + yMap.get(node) - contentBounds.getMinY() * frac);
			}
			// Translation is interpolated from its start value towards zero, so the shift is
			// carried by node layout rather than pane translation.
			zoomPane.setContentTranslate(txStart - txStart * frac, tyStart - tyStart * frac);

			// animate the scale towards the target scale
				zoomPane.zoom(currentScale + (targetScale - currentScale) * frac, 0,
						0, false);
		});
	}

	/**
	 * Scrolls the content so that the passed x position is at the left and the
	 * passed y position is at the bottom of the zoom pane.
	 * 
	 * @param zoomPane
	 *            the {@link ZoomPane} to perform the action on.
	 * @param x
	 *            the x position in the content to scroll to the left of the zoom
	 *            pane.
	 * @param y
	 *            the y position in the content to scroll to the bottom of the
	 *            zoom pane.
	 */
	public void scrollToXY(ZoomPane zoomPane, double x, double y) {

		Bounds viewPortBounds = zoomPane.viewPortPane.localToScene(zoomPane.viewPortPane.getBoundsInLocal());
		// Maps the viewport rectangle into content coordinates, so the offsets below are measured
		// at the current scale.
		Bounds contentBounds = zoomPane.contentPane.sceneToLocal(viewPortBounds);

		double txStart = zoomPane.getContentTranslateX();
		double tyStart = zoomPane.getContentTranslateY();

		double txEnd = contentBounds.getMinX() - x;
		// Subtracting the viewport height puts y at the bottom edge; e.g. minY 0, height 300 and y
		// 500 give tyEnd -200.
		double tyEnd = contentBounds.getMinY() - (y - contentBounds.getHeight());

		// frac is fixed at 1, so the scroll is applied at once with no animation.
		final double frac = 1;
		zoomPane.setContentTranslate(txStart + txEnd * frac, tyStart + tyEnd * frac);
	}

	public void scrollToXY2(ZoomPane zoomPane, double x, double y) {

		Bounds viewPortBounds = zoomPane.viewPortPane.localToScene(zoomPane.viewPortPane.getBoundsInLocal());
		Bounds contentBounds = zoomPane.contentPane.sceneToLocal(viewPortBounds);

		double txStart = zoomPane.getContentTranslateX();
		double tyStart = zoomPane.getContentTranslateY();

		double txEnd = contentBounds.getMinX() - x;
		double tyEnd = contentBounds.getMinY() - y;

		final double frac = 1;
		zoomPane.setContentTranslate(txStart + txEnd * frac, tyStart + tyEnd * frac);
	}

	/**
	 * Gets the minimum scale of the content based on the size of the content and
	 * zoom pane.
	 * 
	 * The minimum scale is designed to fit all nodes within the zoom pane.
	 * 
	 * @param zoomPane
	 *            the {@link ZoomPane} to perform the action on.
	 * @return the minimum scale that will fit the content within the zoom pane.
	 */
	public double getMinScale(ZoomPane zoomPane) {

		Bounds contentBounds = zoomPane.getContentBounds();

		final double currentScale = zoomPane.getScale();

		// Content width times current scale is the on-screen width; e.g. viewport 800, content 400
		// at scale 2 gives a factor of 1, so the result stays at 2. An empty content width yields
		// an infinite factor.
		double scaleFactorX = zoomPane.viewPortPane.getWidth() / (contentBounds.getWidth() * currentScale);
		double scaleFactorY = zoomPane.viewPortPane.getHeight() / (contentBounds.getHeight() * currentScale);
		// The smaller axis factor is taken so both dimensions fit.
		double scaleFactor = Math.min(scaleFactorX, scaleFactorY);

		return currentScale * scaleFactor;
	}

	/**
	 * Adjusts the layout of nodes so that the nodes are as close to the top left as
	 * possible.
	 * 
	 * The scale is adjusted so that all nodes fit within the zoom pane, up to the
	 * maximum scale of the zoom pane.
	 * 
	 * @param zoomPane
	 *            the {@link ZoomPane} to perform the action on.
	 * @return the duration of the animation in milliseconds.
	 */
	public long fitToView(ZoomPane zoomPane) {

		final double INSET = 0;
		final HashMap<Node, Double> xMap = new HashMap<>();
		final HashMap<Node, Double> yMap = new HashMap<>();
		final ArrayList<Node> canvasNodes = new ArrayList<>(zoomPane.getContent());
		for (Node node : canvasNodes) {
			xMap.put(node, node.getLayoutX());
			yMap.put(node, node.getLayoutY());
		}

		final double currentScale = zoomPane.getScale();
		final Bounds contentBounds = zoomPane.getContentBounds();

		double scaleFactorX = zoomPane.viewPortPane.getWidth() / ((contentBounds.getWidth() + 2 * INSET) * currentScale);
		double scaleFactorY = zoomPane.viewPortPane.getHeight()
				/ ((contentBounds.getHeight() + 2 * INSET) * currentScale);
		double scaleFactor = Math.min(scaleFactorX, scaleFactorY);
		// Capped at the pane's maximum scale, so small content is not blown up past that limit.
		final double targetScale = Math.min(zoomPane.maxScaleProperty().get(), currentScale * scaleFactor);

		final double txStart = zoomPane.getContentTranslateX();
		final double tyStart = zoomPane.getContentTranslateY();

		return runAnimation(500, frac -> {
			// pack nodes
			for (Node node : canvasNodes) {
				node.setLayoutX(INSET * frac + xMap.get(node) - contentBounds.getMinX() * frac);
				node.setLayoutY(INSET * frac + yMap.get(node) - contentBounds.getMinY() * frac);
			}
			zoomPane.setContentTranslate(txStart - txStart * frac, tyStart - tyStart * frac);

			// animate the scale towards the target scale
				zoomPane.zoom(currentScale + (targetScale - currentScale) * frac, 0,
						0, false);
		});
	}

	/**
	 * Adjusts the layout of nodes so that the nodes are as close to the top left as
	 * possible.
	 * 
	 * The scale is adjusted so that the content fits the width of the zoom pane,
	 * up to the maximum scale of the zoom pane.
	 * 
	 * @param zoomPane
	 *            the {@link ZoomPane} to perform the action on.
	 * @return the duration of the animation in milliseconds.
	 */
	public long fitToWidth(ZoomPane zoomPane) {
		return fitToWidth(zoomPane, 500);
	}

	/**
	 * See {@link #fitToWidth(ZoomPane)}
	 */
	public long fitToWidth(ZoomPane zoomPane, long animTime) {

		final HashMap<Node, Double> xMap = new HashMap<>();
		final HashMap<Node, Double> yMap = new HashMap<>();
		final ArrayList<Node> canvasNodes = new ArrayList<>(zoomPane.getContent());
		for (Node node : canvasNodes) {
			xMap.put(node, node.getLayoutX());
			yMap.put(node, node.getLayoutY());
		}

		final double currentScale = zoomPane.getScale();
		final Bounds contentBounds = zoomPane.getContentBounds();

		double scaleFactorX = zoomPane.viewPortPane.getWidth() / (contentBounds.getWidth() * currentScale);
		// Only width is considered, so tall content may overflow vertically.
		final double targetScale = Math.min(zoomPane.maxScaleProperty().get(), currentScale * scaleFactorX);

		final double txStart = zoomPane.getContentTranslateX();
		final double tyStart = zoomPane.getContentTranslateY();

		return runAnimation(animTime, frac -> {
			// pack nodes
			for (Node node : canvasNodes) {
				node.setLayoutX(xMap.get(node) - contentBounds.getMinX() * frac);
				node.setLayoutY(yMap.get(node) - contentBounds.getMinY() * frac);
			}
			zoomPane.setContentTranslate(txStart - txStart * frac, tyStart - tyStart * frac);

			// animate the scale towards the target scale
				zoomPane.zoom(currentScale + (targetScale - currentScale) * frac, 0,
						0, false);
		});
	}

	/**
	 * Adjusts the layout of nodes so that the nodes are packed as close to the top
	 * left as possible.
	 * 
	 * The scale is determined by the passed scale instead of the current zoom pane
	 * scale. The layout is not preserved at all.
	 * 
	 * @param zoomPane
	 *            the {@link ZoomPane} to perform the action on.
	 * @param targetScale
	 *            the scale of the content elements.
	 * @param inset
	 *            the inset from the top left side and spacing between nodes in
	 *            logical pixels.
	 * @return the duration of the animation in milliseconds.
	 */
	public long layout(ZoomPane zoomPane, double targetScale, double inset) {

		final double INSET = inset;
		final double PACK_SPACING = inset;

		double startScale = zoomPane.getScale();
		final ArrayList<Node> nodes = new ArrayList<Node>(zoomPane.getContent());
		// Sorted by height so nodes of similar height share a row; the row height added on a wrap
		// comes only from the last node placed before it.
		nodes.sort(Comparator.comparingDouble(node -> node.getLayoutBounds().getHeight()));

		final HashMap<Node, Pair<Double, Double>> xMap = new HashMap<>();
		final HashMap<Node, Pair<Double, Double>> yMap = new HashMap<>();
		double currentHeight = 0;
		double currentWidth = 0;
		Node previousNode = null;
		for (Node node : nodes) {

			double nodeWidth = node.getLayoutBounds().getWidth() + PACK_SPACING;
			// The available row width is measured in content units: viewport width divided by
			// target scale, minus both insets.
			if (currentWidth + nodeWidth <= zoomPane.viewPortPane.getWidth() / targetScale - 2 * INSET) {
				// The node can fit on the current line
				xMap.put(node, new Pair<Double, Double>(node.getLayoutX(), INSET + currentWidth));
				yMap.put(node, new Pair<Double, Double>(node.getLayoutY(), INSET + currentHeight));

			} else {
				// The node cannot fit on this line so move to the next line
				currentWidth = 0;
				// On the first node there is no previous row, so it starts at the top inset even
				// when it is wider than the row.
				if (previousNode != null) {
					currentHeight += previousNode.getLayoutBounds().getHeight() + PACK_SPACING;
				}

				xMap.put(node, new Pair<Double, Double>(node.getLayoutX(), INSET + currentWidth));
				yMap.put(node, new Pair<Double, Double>(node.getLayoutY(), INSET + currentHeight));
			}

			// Spacing is added again here on top of the spacing already in nodeWidth, so gaps
			// between nodes are twice the inset.
			currentWidth += nodeWidth + PACK_SPACING;
			previousNode = node;
		}

		final double txStart = zoomPane.getContentTranslateX();
		final double tyStart = zoomPane.getContentTranslateY();

		// Each node moves linearly from its old layout position (key) to its packed position
		// (value).
		return runAnimation(1000, frac -> {
			// pack nodes
			for (Node node : nodes) {
				node.setLayoutX(
						xMap.get(node).getKey() + (xMap.get(node).getValue() - xMap.get(node).getKey()) * frac);
				node.setLayoutY(
						yMap.get(node).getKey() + (yMap.get(node).getValue() - yMap.get(node).getKey()) * frac);
			}

			// update the scale as well
			zoomPane.zoom(startScale + (targetScale - startScale) * frac, 0, 0, false);
			zoomPane.setContentTranslate(txStart - txStart * frac, tyStart - tyStart * frac);
		});
	}

	public void panXAndReverseAnimation(ZoomPane zoomPane, double deltaX) {
		final double txStart = zoomPane.getContentTranslateX();

		// Plays 200 ms forward then auto-reverses, so the pan returns to its start; the y value is
		// read on every frame so it is left unchanged.
		runAnimationWithReverse(200, frac -> {
			zoomPane.setContentTranslate(txStart + deltaX * frac, zoomPane.getContentTranslateY());
		});
	}

	public void panYAndReverseAnimation(ZoomPane zoomPane, double deltaY) {
		final double tyStart = zoomPane.getContentTranslateY();

		runAnimationWithReverse(200, frac -> {
			zoomPane.setContentTranslate(zoomPane.getContentTranslateX(), tyStart + deltaY * frac);
		});
	}

	public void zoomAndReverseAnimation(ZoomPane zoomPane, double targetScale, double pivotX, double pivotY) {
		final double startScale = zoomPane.getScale();

		runAnimationWithReverse(200, frac -> {
			zoomPane.zoom(startScale + (targetScale - startScale) * frac, pivotX, pivotY, false);
		});
	}

	/**
	 * Runs a timeline animation with the passed interpolater function from the
	 * [0,1] fraction for the duration time.
	 */
	public long runAnimation(long timeInMillis, Consumer<Double> interpolater) {
		return runAnimation(timeInMillis, interpolater, false);
	}

	/**
	 * See {@link #runAnimation(long, Consumer)}; the animation is run forwards
	 * and then in reverse.
	 */
	private void runAnimationWithReverse(long timeInMillis, Consumer<Double> interpolater) {
		runAnimation(timeInMillis, interpolater, true);
	}

	/**
	 * Returns the requested duration even when an animation is already running and this request is
	 * dropped.
	 */
	private long runAnimation(long timeInMillis, Consumer<Double> interpolater, boolean reverse) {

		if (animation == null) {
			animation = new Transition() {

				public Transition start() {

					// Duration is read from the captured argument, which is why the transition is
					// created afresh for each call.
					setCycleDuration(Duration.millis(timeInMillis));

					if (reverse) {
						this.setAutoReverse(true);
						// Two cycles with auto-reverse make one forward pass followed by one
						// backward pass.
						this.setCycleCount(2);
					}

					// allow new animations to be started once this one has finished
					setOnFinished(e -> {
						// Clearing the field here is what lets the next request start; an
						// animation that never finishes blocks all later ones.
						animation = null;
					});

					// Playback is deferred to the FX thread, so start returns and the field is
					// assigned before the first frame.
					Platform.runLater(() -> play());
					return this;
				}

				@Override
				protected void interpolate(double frac) {
					interpolater.accept(frac);
				}
			}.start();
		}

		return timeInMillis;
	}
}
