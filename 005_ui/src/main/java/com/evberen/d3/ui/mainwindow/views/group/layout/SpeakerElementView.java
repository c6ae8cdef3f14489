/*
 * Lets a view give the speaker element it shows and the layout node that draws it.
 */
package com.evberen.d3.ui.mainwindow.views.group.layout;

import com.evberen.common.core.components.group.model.SpeakerElement;
import com.evberen.d3.ui.mainwindow.views.group.layoutpanel.BaseSpeakerView;

public interface SpeakerElementView {
    SpeakerElement getSpeakerElement();
    BaseSpeakerView getLayoutNode();
}
