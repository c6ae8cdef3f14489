package com.evberen.common.ui.components.positionmarker.commands;

import com.evberen.common.core.config.types.components.positionmarker.handles.rotation.PairedAxisRotationStrategy;

import javafx.geometry.Point3D;

/**
 * Defines operations used to operate and maintain position markers.
 */
public interface PositionMarkerCommand{

  /**
   * Key string naming the translate operation; callers that look up operations by name must use
   * this exact value.
   */
  String TRANSLATE_KEY = "translate";

  /**
   * Key string naming the rotate operation, kept distinct from the translate key.
   */
  String ROTATE_KEY = "rotate";

  PairedAxisRotationStrategy getFollowRotation();

  /**
   * Queues {@code translation} to be applied to this position marker and its children.
   * <p>
   * May be called multiple times to queue multiple translations.
   * </p><pre>{@code
   * // The following lines queue two translations,
   * // meaning translate will be called with arguments
   * // x = 1, y = 1, z = 0 and x = 0, y = 0, z = 1:
   * positionMarkerNodeInstance.queueTranslate(new Point3D(1, 1, 0));
   * positionMarkerNodeInstance.queueTranslate(new Point3D(0, 0, 1));}
   * </pre>
   * <p>
   * Implementations might choose to apply the transformation immediately, which will result in
   * behaviour equivalent to simply calling {@code #translate(Point3D)}.
   * </p>
   *
   * @param translation translation to be applied
   */
  void queueTranslate(Point3D translation);

  /**
   * Queues {@code rotation} to be applied to this position marker and its children.
   * <p>
   * May be called multiple times to queue multiple rotations.
   * </p><pre>{@code
   * // The following lines queue two rotations,
   * // meaning rotate will be called with arguments
   * // rotation = 0    , axis = X_AXIS and rotation = 30, axis = X_AXIS:
   * positionMarkerNodeInstance.queueRotate(0, Rotate.X_AXIS);
   * positionMarkerNodeInstance.queueRotate(30, Rotate.X_AXIS);}
   * </pre>
   * <p>
   * Implementations might choose to apply the transformation immediately, which will result in
   * behaviour equivalent to simply calling {@code #rotate(double, Point3D)}.
   * </p>
   *
   * @param rotation rotation to be applied
   * @param axis axis of rotation
   */
  void queueRotate(double rotation, Point3D axis);

  /**
   * Applies the translation at once, unlike queueTranslate, which may defer it.
   */
  void translate(Point3D translation);

  /**
   * Applies the rotation at once about the given axis, unlike queueRotate, which may defer it.
   */
  void rotate(double rotation, Point3D axis);

  /**
   * Each setter stores one callback, run when the matching property changes; listeners are
   * attached by registerPropertyChangedListeners.
   */
  void setTiltPropertyChangedCallback(PropertyChangedCallback<Double> tiltPropertyChangedCallback);

  void setTurnPropertyChangedCallback(PropertyChangedCallback<Double> turnPropertyChangedCallback);

  void setPositionPropertyChangedCallback(PropertyChangedCallback<Point3D> positionPropertyChangedCallback);

  void setViewModeChangedCallback(PropertyChangedCallback<Boolean> viewModeChangedCallback);

  void setDisablePropertyChangedCallback(PropertyChangedCallback<Boolean> disablePropertyChangedCallback);

  /**
   * Must be paired with unregisterPropertyChangedListeners so that listeners do not stay attached
   * after the marker is discarded.
   */
  void registerPropertyChangedListeners();

  void unregisterPropertyChangedListeners();
}
