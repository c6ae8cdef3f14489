package com.evberen.d3.model.speakerlibrary;

import com.evberen.d3.model.base.Point;

/**
 * Front and rear lift points of a frame.
 */
public record LiftPoints(Point front, Point rear) {
}
