/*
 * Builds the main viewer on top of the edit viewer. It adds an injected SPL colour scale and a D4
 * slice view extension, and it creates a MainViewerModel. init must run after injection: it
 * attaches the colour scale, then gives the extension this viewer before initialising it. dispose
 * releases both. The colour scale's visibility follows a property of the model, and its right
 * anchor follows an inset property that can change at run time.
 */
package com.evberen.d3.ui.base.components.d3viewer;

import com.evberen.common.javafx.components.fxviewer.ViewerModel;
import com.evberen.d3.ui.base.components.colorscale.SplColorScale;
import com.evberen.d3.ui.base.components.slice.d4.render.D4SliceViewExtension;
import com.evberen.d3.ui.base.model.MainViewerModel;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.layout.AnchorPane;

import javax.inject.Inject;

/**
 * Main viewer. It contains the D4 slice view extension and the SPL colour scale, and uses the main viewer model.
 *
 */
public class MainViewer extends EditViewer
{
	@Inject
	private SplColorScale splColorScale;

	@Inject
	private D4SliceViewExtension d4SliceExtension;

	/** Distance of the SPL colour scale from the right edge. */
	private final DoubleProperty splColorScaleRightInset = new SimpleDoubleProperty(30.0);

	public MainViewer()
	{
		setId("MainViewer");
	}

	/**
	 * initSplColorScale casts getModel() to MainViewerModel, so this override must keep returning
	 * that type.
	 */
	@Override
	protected ViewerModel createViewerModel()
	{
		return new MainViewerModel();
	}

	public void init()
	{
		initSplColorScale();

		d4SliceExtension.setViewer(this);
		d4SliceExtension.init();
	}

	public void dispose()
	{
		splColorScale.dispose();
		d4SliceExtension.dispose();
	}

	public D4SliceViewExtension getD4SliceExtension()
	{
		return d4SliceExtension;
	}

	public DoubleProperty splColorScaleRightInsetProperty()
	{
		return splColorScaleRightInset;
	}

	/**
	 * Places the scale 45 from the top and at the current inset from the right, then re-anchors it
	 * whenever the inset changes. init calls it once, since each call adds the node to the
	 * children again.
	 */
	public void initSplColorScale()
	{
		splColorScale.visibleProperty().bind(((MainViewerModel) getModel()).getSplColorScaleVisibleProperty());
		AnchorPane.setTopAnchor(splColorScale, 45.0);
		AnchorPane.setRightAnchor(splColorScale, splColorScaleRightInset.get());
		splColorScaleRightInset.addListener((obs, oldValue, inset) -> AnchorPane.setRightAnchor(splColorScale, inset.doubleValue()));
		getChildren().add(splColorScale);
	}
}
