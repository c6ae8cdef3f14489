/*
 * Exposes a Boolean-returning Function to this package through execute.
 */
package com.evberen.common.ui.components.positionmarker.commands;

import java.util.function.Function;

public abstract class PropertyChangedCallback<T> implements Function<T, Boolean>{

  Boolean execute(T value){
    return apply(value);
  }
}
