/*
 * Lets group views reach a speaker view's model object and the node to highlight.
 */
package com.evberen.d3.ui.mainwindow.views.group.layout;

import com.evberen.common.core.components.group.model.BaseSpeaker;
import com.evberen.d3.ui.mainwindow.views.group.layoutpanel.BaseSpeakerView;

public interface InputSpeakerObjectView {
	BaseSpeaker getSpeakerObject();
	BaseSpeakerView getLayoutNode();
}
