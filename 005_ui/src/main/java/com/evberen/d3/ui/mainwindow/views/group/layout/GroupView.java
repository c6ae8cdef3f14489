/*
 * Renders a group as a fixed-size row of controls in the grid layout and keeps that row in step
 * with the shared items model. The name label is bound both ways to the group's name property. The
 * star box adds the group to or removes it from the favourite list, and the selected box does the
 * same for the selected list. A listener on the selected list pushes outside changes back into the
 * box. Sizes come from the layout model's base grid size, and hover behaviour comes from runnables
 * that callers can swap in.
 */
package com.evberen.d3.ui.mainwindow.views.group.layout;

import com.evberen.common.core.components.group.model.BaseGroup;
import com.evberen.d3.ui.mainwindow.views.group.layout.controls.EditableLabel;
import com.evberen.d3.ui.mainwindow.views.group.layout.controls.PlusMinusBox;
import com.evberen.d3.ui.mainwindow.views.group.layout.controls.SelectedBox;
import com.evberen.d3.ui.mainwindow.views.group.layout.controls.StarBox;
import com.evberen.d3.ui.mainwindow.views.group.layoutpanel.BaseGroupView;
import com.evberen.d3.ui.mainwindow.views.group.layoutpanel.LayoutNode;

import javafx.beans.InvalidationListener;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.WeakListChangeListener;
import javafx.css.PseudoClass;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

public class GroupView extends BaseGroupView {

	public BaseGroup baseGroup;
	
	protected GroupSelectorLayoutPaneModel layoutModel;
	
	public final StringProperty text;

	public final HBox hbox = new HBox();
	public final StarBox starBox = new StarBox();
	public final SelectedBox selectedBox = new SelectedBox();
	
	/**
	 * Rejects a name that is blank or that matches, ignoring case, the text of any other group
	 * view in the layout. This view is skipped, so keeping the current name passes. For example,
	 * if another view is named "Left", entering "left" fails.
	 */
	public final EditableLabel nameLabel = new EditableLabel(this) {
		@Override
		public boolean validate(String s) {
			if (s.isBlank()) return false;
			for (var n: layoutModel.nodes) {
				if (n instanceof GroupView) {
					var gview = (GroupView) n;
					if (n==GroupView.this) continue;
					if (gview.text.get().equalsIgnoreCase(s)) return false;
				}
			}
			return true;
		}
	};
	
	public final PlusMinusBox pb = new PlusMinusBox();
	
	protected final DoubleProperty baseGridSize;
	private int width;
	
	public GroupView(BaseGroup baseGroup, GroupSelectorLayoutPaneModel layoutModel) {
		super(baseGroup);
		
		// Holds the same property object the group returns, so reading text always gives the live
		// group name.
		this.text = baseGroup.getGroupName();
		this.baseGridSize = layoutModel.baseGridSize;
		this.baseGroup = baseGroup;
		this.layoutModel = layoutModel;
		this.hbox.getStyleClass().add("group-box");
		
		// Seeding comes first because bindBidirectional copies the argument's value into the
		// caller. Without it, the group name would be overwritten by the label's initial text on
		// the last bind.
		nameLabel.enteredTextProperty().set(this.text.get());
		nameLabel.labelTextProperty().bindBidirectional(nameLabel.enteredTextProperty());
		baseGroup.getGroupName().bindBidirectional(nameLabel.labelTextProperty());
		
		
		// Growing spacers on both sides centre the name between the check boxes and the plus-minus
		// box.
		Region region1 = new Region();
		HBox.setHgrow(region1, Priority.ALWAYS);
		Region region2 = new Region();
		HBox.setHgrow(region2, Priority.ALWAYS);
		
		hbox.getChildren().addAll(starBox, selectedBox, region1, nameLabel, region2, pb);
		hbox.setAlignment(Pos.CENTER);
		hbox.setSpacing(2);
		hbox.setPadding(new Insets(5));
		// Sizes are in grid units. With a base grid size of 20 the row is 160 by 37.4 pixels,
		// slightly under the two units that getFormatHeight reports.
		width = 8;
		hbox.setMinWidth(baseGridSize.get()*width);
		hbox.setMaxWidth(baseGridSize.get()*width);
		hbox.setMinHeight(baseGridSize.get()*1.87);
		hbox.setMaxHeight(baseGridSize.get()*1.87);
		// Replaces the first child supplied by the base view, so that child must already exist.
		super.getChildren().set(0, hbox);
		
		// This listener only styles the row; the second listener on the same property, below,
		// updates the selected list.
		selectedBox.selectedProperty().addListener((InvalidationListener)e->{
			if (selectedBox.selectedProperty().get()) {
				setGroupSelected();
			} else {
				clearGroupSelected();
			}
		});
		
		// The contains check before adding means that switching on twice still leaves one entry.
		starBox.selectedProperty().addListener(e->{
			if (starBox.selectedProperty().get()) {
				if (!layoutModel.itemsModel.getFavouriteGroups().contains(baseGroup))
						layoutModel.itemsModel.getFavouriteGroups().add(baseGroup);
			} else {
				layoutModel.itemsModel.getFavouriteGroups().remove(baseGroup);
			}
		});
		
		selectedBox.selectedProperty().addListener(e->{
			if (selectedBox.selectedProperty().get()) {
				if (!layoutModel.itemsModel.getSelectedGroups().contains(baseGroup))
					    layoutModel.itemsModel.getSelectedGroups().add(baseGroup);
			} else {
				layoutModel.itemsModel.getSelectedGroups().remove(baseGroup);
			}
		});
		
		// Kept in a field so the weak wrapper below stays alive as long as this view
		selectedListListener = (ListChangeListener.Change<? extends BaseGroup> change) -> {
			// Mirrors outside edits of the selected list into this view's box. Setting the box
			// fires the listeners above, and their contains check stops the group from being added
			// again.
			while (change.next()) {
                if (change.wasAdded()) {
                	change.getAddedSubList().forEach((BaseGroup bg)->{
                		if (bg.equals(this.baseGroup)) selectedBox.selectedProperty().set(true);
                	});
                } else if (change.wasRemoved()) {
                	change.getRemoved().forEach((BaseGroup bg)->{
                		if (bg.equals(this.baseGroup)) selectedBox.selectedProperty().set(false);
                	});
                }
            }
		};
		layoutModel.itemsModel.getSelectedGroups().addListener(new WeakListChangeListener<>(selectedListListener));
		
		// The runner field is read at event time, so a runner set after construction still takes
		// effect.
		addEventHandler(MouseEvent.MOUSE_ENTERED, event ->{
			mouseEnteredRunner.run();
		});
		
		addEventHandler(MouseEvent.MOUSE_EXITED, event ->{
			mouseExitedRunner.run();
		});
	}

	private ListChangeListener<BaseGroup> selectedListListener;
	
	/**
	 * With no members, removes and unticks both boxes, which also drops the group from the
	 * favourite and selected lists through the listeners above. Otherwise it re-inserts missing
	 * boxes at the front in the order star, then selected. Boxes hidden by hideAllControls are not
	 * brought back.
	 */
	protected void hideEmptyControls(boolean isEmpty) {
		if (isEmpty) {
			hbox.getChildren().removeAll(starBox, selectedBox);
			selectedBox.selectedProperty().set(false);
			starBox.selectedProperty().set(false);
		} else {
			if (selectedBox.isVisible()) {
				if (!hbox.getChildren().contains(selectedBox)) hbox.getChildren().add(0, selectedBox);
			}
			if (selectedBox.isVisible()) {
				if (!hbox.getChildren().contains(starBox)) hbox.getChildren().add(0, starBox);
			}
		}
	}
	
	/**
	 * Removes both check boxes and the plus-minus box and locks the name. The visibility flags
	 * also stop hideEmptyControls from re-adding the boxes.
	 */
	public void hideAllControls() {
		hbox.getChildren().removeAll(starBox, selectedBox, pb);
		nameLabel.setEditable(false);
		starBox.setVisible(false);
		selectedBox.setVisible(false);
		pb.setVisible(false);
	}
	
	@Override
	public int getFormatHeight() {
		return 2;
	}

	@Override
	public int getFormatWidth() {
		return width;
	}

	
	@Override
	public LayoutNode copy() {
		return new GroupView(baseGroup, layoutModel);
	}
	
	@Override
	public void disableInnerControls() {
		// The row and its controls stop receiving mouse events until enableInnerControls is
		// called.
		hbox.setMouseTransparent(true);
	}
	
	@Override
	public void enableInnerControls() {
		hbox.setMouseTransparent(false);
	}
	
	/**
	 * Each set/clear pair toggles one CSS pseudo-class state on the row, so the stylesheet
	 * restyles it without any change to style classes.
	 */
	private static final PseudoClass ASSOCIATED_BOLD_PSEUDO_CLASS = PseudoClass.getPseudoClass("associatedbold");
	
	public void setAssociatedBackground() {
		hbox.pseudoClassStateChanged(ASSOCIATED_BOLD_PSEUDO_CLASS, true);
	}
	
	public void clearAssociatedBackground() {
		hbox.pseudoClassStateChanged(ASSOCIATED_BOLD_PSEUDO_CLASS, false);
	}
	
	private static final PseudoClass GROUP_SELECTED_PSEUDO_CLASS = PseudoClass.getPseudoClass("groupselected");
	
	public void setGroupSelected() {
		hbox.pseudoClassStateChanged(GROUP_SELECTED_PSEUDO_CLASS, true);
	}
	
	public void clearGroupSelected() {
		hbox.pseudoClassStateChanged(GROUP_SELECTED_PSEUDO_CLASS, false);
	}

	/**
	 * Changes only the pixel bounds, using the same scaling as the constructor: a width of 4 at
	 * grid size 20 gives 80 pixels. getFormatWidth keeps returning the width field.
	 */
	public void setWidth(int width) {
		hbox.setMinWidth(baseGridSize.get()*width);
		hbox.setMaxWidth(baseGridSize.get()*width);
	}

	public void setOnMouseEnteredRunner(Runnable runner) {
		mouseEnteredRunner = runner;
	}
	
	public void setOnMouseExitedRunner(Runnable runner) {
		mouseExitedRunner = runner;
	}
	
	protected Runnable mouseEnteredRunner = ()->{}; 
	protected Runnable mouseExitedRunner = ()->{};
}
