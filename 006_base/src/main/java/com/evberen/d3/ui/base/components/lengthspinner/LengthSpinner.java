package com.evberen.d3.ui.base.components.lengthspinner;

import com.google.inject.Injector;
import com.evberen.common.javafx.components.unitsspinner.UnitsSpinner;

import javafx.beans.NamedArg;

public class LengthSpinner extends UnitsSpinner {
  
  public LengthSpinner(Injector injector,
                       @NamedArg("min") double min,
                       @NamedArg("max") double max) {
    // The model always holds metres. The initial value is 0.0 and the step is 0.1 in whichever
    // unit the user has chosen.
    LengthValueFactory valueFactory = new LengthValueFactory(injector, min, max, 0.0, 0.1);
    setValueFactory(valueFactory);

    // The editor text is set from the converter straight away, so the initial value shows in the
    // chosen units before any user edit.
    String text = valueFactory.getConverter().toString(valueFactory.getValue());
    getEditor().setText(text);
  }
  
  /**
   * This method should be called to clean up any listeners and/or other
   * resources used by this LengthSpinner instance.
   */
  public void dispose() {
    ((LengthValueFactory) getValueFactory()).dispose();
  }
}
