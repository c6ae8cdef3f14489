package com.evberen.d3.model.project.spl;

/**
 * A point on a venue face where the SPL is sampled; the coordinates are held as {x, y, z}.
 */
public class ReceiverPoint {

  private final double[] coords;

  /**
   * The array is stored as given, not copied.
   */
  public ReceiverPoint(double[] coords) {
    this.coords = coords;
  }

  /**
   * Returns the live array, so writing to it moves this receiver point.
   */
  public double[] getCoords() {
    return coords;
  }
}
