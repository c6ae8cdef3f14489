/*
 * Specialises the group row for input groups, turning the plus-minus box into a switch for an
 * add-members mode held in the layout model. Switching on records this view as the target,
 * preloads the member speaker views into the pending list and greys out the other group views.
 * Switching off clears both and re-enables every node. A control-press adds the group's speaker
 * views while a group is in add mode. A right-press highlights the group and its members until
 * release. A weakly held listener on the speaker list shows or hides the check boxes as membership
 * becomes empty or not.
 */
package com.evberen.d3.ui.mainwindow.views.group.layout;

import com.evberen.common.core.components.group.model.BaseSpeaker;
import com.evberen.common.core.components.group.model.InputGroup;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ListChangeListener;
import javafx.collections.WeakListChangeListener;
import javafx.scene.input.MouseEvent;

public class InputGroupView extends GroupView {

	
	private InputGroup inputGroup;
	
	public InputGroupView(InputGroup inputGroup, GroupSelectorLayoutPaneModel layoutModel) {
		super(inputGroup, layoutModel);
		
		this.getStyleClass().add("input-group-box");
		
		this.inputGroup = inputGroup;
		
		this.setId("inputGroupView");
		this.pb.setId("addInputGroupMembers");
		
		// On every toggle, the output and elemental add targets are cleared first. The input
		// target is cleared only when another view holds it. The layout selection is cleared at
		// the end.
		pb.selectedProperty().addListener(e->{
			if (layoutModel.selectedInputGroupForAdd.get()!=this) layoutModel.clearInputGroupForAdd();
			layoutModel.clearOutputGroupForAdd();
			layoutModel.clearElementalGroupForAdd();
			if (pb.selectedProperty().get()) {
				layoutModel.selectedInputGroupForAdd.set(this);
				layoutModel.nodes.forEach(node->{
					if (node instanceof InputSpeakerObjectView) {
						var is = (InputSpeakerObjectView) node;
						if (inputGroup.getSpeakers().contains(is.getSpeakerObject())) layoutModel.selectedInputSpeakersForAdd.add(is);
					}
				});
				layoutModel.nodes.forEach(n->{
					// Other group views are disabled and faded to 40 percent opacity.
					if (n instanceof OutputGroupView||n instanceof ElementalGroupView||n instanceof InputGroupView) {
						if (n!=this) {
							n.setDisable(true);
							n.setOpacity(0.4);
						}
					}
				});
			} else {
				layoutModel.selectedInputGroupForAdd.set(null);
				layoutModel.selectedInputSpeakersForAdd.clear();
				// Restores every node, not only group views.
				layoutModel.nodes.forEach(n->{
					n.setDisable(false);
					n.setOpacity(1);
				});
			}
			layoutModel.selection.clear();
		});
		
		this.addEventHandler(MouseEvent.MOUSE_CLICKED, (MouseEvent event)-> {
			// Consuming control-clicks keeps them from bubbling to parent handlers; the press
			// handler does the work.
			if (event.isControlDown()) event.consume();
		});
		
		this.addEventHandler(MouseEvent.MOUSE_PRESSED, (MouseEvent event)-> {
			// Acts only in add mode and adds each member view not already pending, so repeating it
			// adds no duplicates.
			if (event.isControlDown()) {
				if (layoutModel.selectedInputGroupForAdd.get() != null) {
					findSpeakerViews(this.getInputGroup()).forEach(speakerView->{
						if (!layoutModel.selectedInputSpeakersForAdd.contains(speakerView)) layoutModel.selectedInputSpeakersForAdd.add(speakerView);
					});
				}
				event.consume();
			} else if (event.isSecondaryButtonDown()) {
				this.setAssociatedBackground();
				layoutModel.nodes.forEach(node->{
					if (node instanceof InputSpeakerObjectView) {
						var is = (InputSpeakerObjectView) node;
						if (inputGroup.getSpeakers().contains(is.getSpeakerObject())) {
							is.getLayoutNode().setAssociatedBackground();
						}
					}
				});
				event.consume();
			}
		});
		
		// Clears the highlight on any release, whichever button was pressed.
		this.addEventHandler(MouseEvent.MOUSE_RELEASED, (MouseEvent event)-> {
			this.clearAssociatedBackground();
			layoutModel.nodes.forEach(node->{
				if (node instanceof InputSpeakerObjectView) {
					var is = (InputSpeakerObjectView) node;
					if (inputGroup.getSpeakers().contains(is.getSpeakerObject())) {
						is.getLayoutNode().clearAssociatedBackground();
					}
				}
			});
		});
				
		// Recomputes which boxes are shown first. It then stars the group when an add leaves
		// exactly one speaker, as when the first member joins an empty group.
		listListener = c->{
			hideEmptyControls(this.inputGroup.getSpeakers().isEmpty());
			while (c.next()) {
				if (c.wasAdded()) {
					if (this.inputGroup.getSpeakers().size()==1) {
						this.starBox.selectedProperty().set(true);
						break;
					}
				}
			}
		};
		weakListListener = new WeakListChangeListener<>(listListener);
		
		inputGroup.getSpeakers().addListener(weakListListener);
		// Applies the initial state once, because the listener only fires on later changes.
		hideEmptyControls(this.inputGroup.getSpeakers().isEmpty());
	}

	/**
	 * Both are kept in fields so that the weakly registered listener is not collected while this
	 * view exists.
	 */
	ListChangeListener<BaseSpeaker> listListener;
	WeakListChangeListener<BaseSpeaker> weakListListener;
	
    /**
     * Collects simple-speaker and line-array views whose model object belongs to the given group,
     * in layout order.
     */
    public List<InputSpeakerObjectView> findSpeakerViews(InputGroup group) {
    	List<InputSpeakerObjectView> acc = new ArrayList<>();
    	for (var node: layoutModel.nodes) {
    		if (node instanceof SimpleSpeakerView) {
    			var la = (SimpleSpeakerView)node;
    			if (group.getSpeakers().contains(la.getSpeaker())){
    				acc.add(la);
    			}
    		}
    		if (node instanceof LineArrayView) {
    			var la = (LineArrayView) node;
    			if (group.getSpeakers().contains(la.getLineArray())) {
    				acc.add(la);
    			}
    		}
    	}
    	return acc;
    }
    
	public InputGroup getInputGroup() {
		return inputGroup;
	}
}
