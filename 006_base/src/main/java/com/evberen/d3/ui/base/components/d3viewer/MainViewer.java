package com.evberen.d3.ui.base.components.d3viewer;

import com.evberen.common.javafx.components.fxviewer.ViewerModel;
import com.evberen.d3.ui.base.components.colorscale.SplColorScale;
import com.evberen.d3.ui.base.components.slice.d4.render.D4SliceViewExtension;
import com.evberen.d3.ui.base.model.MainViewerModel;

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

	/**
	 * The injected fields are still null here; init() must be called before they are used.
	 */
	public MainViewer()
	{
		setId("MainViewer");
	}

	@Override
	protected ViewerModel createViewerModel()
	{
		return new MainViewerModel();
	}

	/**
	 * Must run once after injection and before use. Each call re-adds the colour scale as a child.
	 */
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

	public void initSplColorScale()
	{
		// The cast assumes the model came from createViewerModel, which always builds a
		// MainViewerModel.
		splColorScale.visibleProperty().bind(((MainViewerModel) getModel()).getSplColorScaleVisibleProperty());
		// Pins the colour scale 45 px from the top and 30 px from the right edge.
		AnchorPane.setTopAnchor(splColorScale, 45.0);
		AnchorPane.setRightAnchor(splColorScale, 30.0);
		getChildren().add(splColorScale);
	}
}
