/*
 * Shows a line array's name as a small wrapped label in a fixed box of 8 by 2 grid units, with the
 * label bound to the array's name property. A right-press highlights this header, each input group
 * view containing the array, and every line array view for that array. Any release clears the same
 * set.
 */
package com.evberen.d3.ui.mainwindow.views.group.layout;

import com.evberen.common.core.components.group.model.LineArray;
import com.evberen.d3.ui.mainwindow.views.group.layoutpanel.BaseSpeakerView;
import com.evberen.d3.ui.mainwindow.views.group.layoutpanel.LayoutNode;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;

public class LineArrayHeaderView extends BaseSpeakerView {

	public LineArrayHeaderView(final LineArray lineArray, GroupSelectorLayoutPaneModel layoutModel) {
		super(lineArray);
		
		VBox vbox = new VBox();
		// Sized through the format methods, so at grid size 20 the box is 160 by 40 pixels.
		vbox.setMinWidth(layoutModel.baseGridSize.get()*getFormatWidth());
		vbox.setMaxWidth(layoutModel.baseGridSize.get()*getFormatWidth());
		vbox.setMinHeight(layoutModel.baseGridSize.get()*getFormatHeight());
		vbox.setMaxHeight(layoutModel.baseGridSize.get()*getFormatHeight());
		vbox.setAlignment(Pos.CENTER);
		Label lab = new Label();
		lab.textProperty().bind(lineArray.getSpeakerName());
		lab.setStyle("-fx-font-size: 0.8em");
		lab.setWrapText(true);
		vbox.getChildren().add(lab);

		// Replaces the base view's first child, which must already exist.
		super.getChildren().set(0, vbox);
		
		
		
		addEventHandler(MouseEvent.MOUSE_PRESSED, (MouseEvent event)-> {
			if (event.isSecondaryButtonDown()) {
				
				this.setAssociatedBackground();
				layoutModel.nodes.forEach(node->{
					if (node instanceof InputGroupView) {
						InputGroupView igv = (InputGroupView) node;
						if (igv.getInputGroup().getSpeakers().contains(lineArray)) {
							igv.setAssociatedBackground();
						}
					}
					// Matching by equality lights up the whole line array view, since that view
					// passes the highlight to all its rows, including this header.
					if (node instanceof LineArrayView) {
						LineArrayView lav = (LineArrayView) node;
						if (lav.getLineArray().equals(lineArray)) {
							lav.setAssociatedBackground();
						}
					}
				});
				// Consumed so the press does not bubble on to the enclosing line array view's
				// handlers.
				event.consume();
			}
		});
		
		addEventHandler(MouseEvent.MOUSE_RELEASED, (MouseEvent event)-> {
			this.clearAssociatedBackground();
			layoutModel.nodes.forEach(node->{
				if (node instanceof InputGroupView) {
					InputGroupView igv = (InputGroupView) node;
					if (igv.getInputGroup().getSpeakers().contains(lineArray)) {
						igv.clearAssociatedBackground();
					}
				}
				if (node instanceof LineArrayView) {
					LineArrayView lav = (LineArrayView) node;
					if (lav.getLineArray().equals(lineArray)) {
						lav.clearAssociatedBackground();
					}
				}
			});
		});
		
	}

	@Override
	public int getFormatHeight() {
		return 2;
	}

	@Override
	public int getFormatWidth() {
		return 8;
	}

	
	@Override
	public LayoutNode copy() {
		return null;
	}

}
