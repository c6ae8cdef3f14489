package com.evberen.common.javafx.components.fxviewer;
public class FXViewer extends javafx.scene.layout.AnchorPane {
  public FXViewer() {}
  public FXViewer(javafx.scene.SceneAntialiasing a, javafx.scene.transform.Transform t) {}
  protected ViewerModel createViewerModel() { return new ViewerModel(); }
}
