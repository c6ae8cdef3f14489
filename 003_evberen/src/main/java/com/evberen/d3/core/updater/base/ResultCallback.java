package com.evberen.d3.core.updater.base;

/**
 * A callback that receives a result, e.g. from another thread.
 */
public interface ResultCallback<T> {

  /**
   * Called once a result is available, possibly on a thread other than the caller's.
   */
  void processResult(T result);

}
