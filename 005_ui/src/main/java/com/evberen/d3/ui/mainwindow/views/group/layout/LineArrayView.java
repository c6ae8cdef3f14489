/*
 * Stacks a line array's header and one row per speaker element in a right-aligned column. The view
 * serves as the array's entry when members are picked for an input group. While an input group is
 * in add mode, a click toggles this view in the pending list. Highlighting is passed to each child
 * row, and the height grows with the number of elements.
 */
package com.evberen.d3.ui.mainwindow.views.group.layout;

import com.evberen.common.core.components.group.model.BaseSpeaker;
import com.evberen.common.core.components.group.model.LineArray;
import com.evberen.d3.ui.mainwindow.views.group.layoutpanel.BaseSpeakerView;
import com.evberen.d3.ui.mainwindow.views.group.layoutpanel.LayoutNode;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;

public class LineArrayView extends BaseSpeakerView implements InputSpeakerObjectView {

	private List<SingleLineArraySpeakerView> singleLineViews = new ArrayList<>();
	private LineArray lineArray;
	private VBox vbox = new VBox();

	public LineArrayView(final LineArray lineArray, GroupSelectorLayoutPaneModel layoutModel) {
		super(lineArray);
		this.lineArray = lineArray;
		vbox.setMinWidth(layoutModel.baseGridSize.get()*getFormatWidth());
		vbox.setMaxWidth(layoutModel.baseGridSize.get()*getFormatWidth());
		vbox.setMinHeight(layoutModel.baseGridSize.get()*getFormatHeight());
		vbox.setMaxHeight(layoutModel.baseGridSize.get()*getFormatHeight());
		vbox.setAlignment(Pos.CENTER_RIGHT);
		
		vbox.getChildren().add(new LineArrayHeaderView(lineArray, layoutModel));

		// Each row receives its element's index, in model order.
		for (int i=0; i<lineArray.getSpeakerElements().size(); i++) {
			var child = new SingleLineArraySpeakerView(lineArray.getSpeakerElements().get(i), layoutModel, i);
			singleLineViews.add(child);
			vbox.getChildren().add(child);
		}
		
		super.getChildren().set(0, vbox);
		
		// Outside add mode the click is left unconsumed for other handlers.
		this.addEventHandler(MouseEvent.MOUSE_CLICKED, (MouseEvent event)-> {
			if (layoutModel.selectedInputGroupForAdd.get() != null) {
				if (layoutModel.selectedInputSpeakersForAdd.contains(this)) {
					layoutModel.selectedInputSpeakersForAdd.remove(this);
				} else {
					layoutModel.selectedInputSpeakersForAdd.add(this);
				}
				event.consume();
			}
		});
		
		// Any release clears this view and the input groups that contain the array, undoing a
		// highlight started by a right-press on the header.
		addEventHandler(MouseEvent.MOUSE_RELEASED, (MouseEvent event)-> {
			this.clearAssociatedBackground();
			layoutModel.nodes.forEach(node->{
				if (node instanceof InputGroupView) {
					InputGroupView igv = (InputGroupView) node;
					if (igv.getInputGroup().getSpeakers().contains(lineArray)) {
						igv.clearAssociatedBackground();
					}
				}
			});
		});
		
	}

	@Override
	public int getFormatHeight() {
		// One 2-unit row for the header plus 2 units per element. For example, 3 elements give 8
		// units, which is 160 pixels at grid size 20.
		return  2*(lineArray.getSpeakerElements().size()+1);
	}

	@Override
	public int getFormatWidth() {
		return 8;
	}

	@Override
	public LayoutNode copy() {
		return null;
	}

	@Override
	public BaseSpeaker getSpeakerObject() {
		return getLineArray();
	}

	@Override
	public BaseSpeakerView getLayoutNode() {
		return this;
	}
	
	@Override
	public void setAssociatedBackground() {
		// Casts each column child, so every child must be a BaseSpeakerView.
		vbox.getChildren().forEach(node->{
			((BaseSpeakerView)node).setAssociatedBackground();
		});
	}
	
	@Override
	public void clearAssociatedBackground() {
		vbox.getChildren().forEach(node->{
			((BaseSpeakerView)node).clearAssociatedBackground();
		});
	}

	public LineArray getLineArray() {
		return lineArray;
	}

	/**
	 * Returns the internal list itself, filled once during construction.
	 */
	public List<SingleLineArraySpeakerView> getSingleLineViews() {
		return singleLineViews;
	}
}
