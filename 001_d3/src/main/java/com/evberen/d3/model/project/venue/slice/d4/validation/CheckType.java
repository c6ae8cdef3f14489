/*
 * Names each kind of check that a validation rule asks the engine to run.
 */
package com.evberen.d3.model.project.venue.slice.d4.validation;

public enum CheckType {
  TYPE,
  FINITE,
  RANGE,
  ARRAY,
  OBJECT,
  CONSISTENCY,
  COMPARE,
  CUSTOM
}
