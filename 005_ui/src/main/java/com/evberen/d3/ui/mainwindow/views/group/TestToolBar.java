/*
 * Offers three clickable group views that each create a node when clicked: a single loudspeaker, a
 * five-element line array, or an elemental group with a generated name. Every handler builds the
 * domain object and wraps it in a view bound to the shared layout model. It then adds that view to
 * the layout pane and calls clearGroupsForAdd on the model. The nested speaker class supplies the
 * array elements and draws its ids from one static counter.
 */
package com.evberen.d3.ui.mainwindow.views.group;

import com.google.inject.Injector;
import com.evberen.common.core.components.group.model.SpeakerElement;
import com.evberen.d3.model.project.group.D3ElementalGroup;
import com.evberen.d3.model.project.group.D3InputGroup;
import com.evberen.d3.model.project.group.D3LineArray;
import com.evberen.d3.model.project.group.D3SingleSpeaker;
import com.evberen.d3.model.project.group.D3SpeakerElement;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.base.SpeakerType;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractSpeaker;
import com.evberen.d3.ui.mainwindow.views.group.layout.ElementalGroupView;
import com.evberen.d3.ui.mainwindow.views.group.layout.GroupSelectorLayoutPaneModel;
import com.evberen.d3.ui.mainwindow.views.group.layout.GroupView;
import com.evberen.d3.ui.mainwindow.views.group.layout.InputGroupView;
import com.evberen.d3.ui.mainwindow.views.group.layout.LineArrayView;
import com.evberen.d3.ui.mainwindow.views.group.layout.SimpleSpeakerView;
import com.evberen.d3.ui.mainwindow.views.group.layoutpanel.LayoutNode;
import com.evberen.d3.ui.mainwindow.views.group.layoutpanel.LayoutPane;

import java.util.List;

import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;

import org.apache.commons.math3.linear.RealMatrix;

public class TestToolBar extends HBox {

    /**
     * Returns desiredName followed by the smallest number from 1 upward that no GroupView in the
     * model shows as its text. For example, with ElementalGrp1 and ElementalGrp2 present it
     * returns ElementalGrp3, and with only ElementalGrp2 present it returns ElementalGrp1. Each
     * candidate rescans every node.
     */
    private final String findHighestGroupName(final GroupSelectorLayoutPaneModel layoutModel, String desiredName) {
        String name;
        int count = 1;

        name = desiredName + count;
        while (true) {
            boolean nameClash = false;

            for (LayoutNode node : layoutModel.nodes) {
                if (node instanceof GroupView gv) {
                    if (gv.text.get().equals(name)) {
                        nameClash = true;
                    }
                }
            }
            if (!nameClash)
                return name;

            name = desiredName + (++count);
        }
    }


    public TestToolBar(GroupSelectorLayoutPaneModel layoutModel, LayoutPane layoutPane, Injector injector) {
        super();
        setSpacing(10);
        setStyle("-fx-padding: 10");

        // Each button is an ordinary group view built on a placeholder domain group and the shared
        // button model, with its controls hidden so that only its label is shown.
        InputGroupView inputGroupView = new InputGroupView(new D3InputGroup("+ speaker", injector), GroupSelectorLayoutPaneModel.createButtonModel());
        inputGroupView.hideAllControls();
        inputGroupView.setId("addSimpleSpeaker");

        InputGroupView inputGroupView3 = new InputGroupView(new D3InputGroup("+ array", injector), GroupSelectorLayoutPaneModel.createButtonModel());
        inputGroupView3.hideAllControls();
        inputGroupView3.setId("addSpeakerArray");

        ElementalGroupView eGroup = new ElementalGroupView(new D3ElementalGroup("+ e group", injector), GroupSelectorLayoutPaneModel.createButtonModel());
        eGroup.hideAllControls();
        eGroup.setId("addElementalGroup");

        getChildren().addAll(eGroup,  inputGroupView, inputGroupView3);

        // The elemental group button is drawn at 0.2 opacity and the two speaker buttons at 0.02,
        // so they stay clickable while nearly invisible.
        eGroup.setOpacity(0.2);
        inputGroupView.setOpacity(0.02);
        inputGroupView3.setOpacity(0.02);

        inputGroupView.setOnMouseClicked(event -> {
            // The id and the name string both come from the current time in milliseconds, read
            // twice, so they can differ if the clock ticks between the two reads.
            SpeakerSetup speakerSetup = new SpeakerSetup(System.currentTimeMillis(), System.currentTimeMillis() + "", SpeakerType.LOUDSPEAKER);
            speakerSetup.setName("Speaker name");
            LayoutNode speaker = new SimpleSpeakerView(new D3SingleSpeaker(speakerSetup), layoutModel);
            layoutPane.addNode(speaker);
            layoutModel.clearGroupsForAdd();
        });;

        inputGroupView3.setOnMouseClicked(event -> {
            SpeakerSetup speakerSetup = new SpeakerSetup(System.currentTimeMillis(), System.currentTimeMillis() + "", SpeakerType.ARRAY);
            // All five elements share the one setup and get positions 0 to 4.
            List<SpeakerElement> list = List.of(
                    new D3SpeakerElement(speakerSetup, new ConcreteSpeaker("name1"), 0),
                    new D3SpeakerElement(speakerSetup, new ConcreteSpeaker("name2"), 1),
                    new D3SpeakerElement(speakerSetup, new ConcreteSpeaker("name3"), 2),
                    new D3SpeakerElement(speakerSetup, new ConcreteSpeaker("name4"), 3),
                    new D3SpeakerElement(speakerSetup, new ConcreteSpeaker("name5"), 4)
            );
            LayoutNode speaker = new LineArrayView(new D3LineArray(speakerSetup, list), layoutModel);
            layoutPane.addNode(speaker);
            layoutModel.clearGroupsForAdd();
        });;

        eGroup.setOnMouseClicked(event -> {
            // Only this button picks a fresh name on each click, one not yet shown by any group
            // view in the model.
            LayoutNode speaker = new ElementalGroupView(new D3ElementalGroup(findHighestGroupName(layoutModel, "ElementalGrp"), injector), layoutModel);
            layoutPane.addNode(speaker);
            layoutModel.clearGroupsForAdd();
        });
    }

    /**
     * Minimal speaker that only carries a name for the generated array elements; its tilt reads as
     * 0 and setting it has no effect.
     */
    private class ConcreteSpeaker extends AbstractSpeaker {
        public ConcreteSpeaker(String name) {
            // Arguments are evaluated left to right, so each instance advances the counter by two:
            // the first gets id 0 and name string "1", the next gets 2 and "3".
            super(counter++, counter++ +"");
            super.setName(name);
        }
        public double getTiltAngle() {
            return 0;
        }
        public void setTiltAngle(double v) {

        }
        public RealMatrix getRelativePositionMatrix() {
            return null;
        }
        public void setRelativePositionMatrix(RealMatrix position) {

        }
        public RealMatrix getAbsolutePositionMatrix() {
            return null;
        }
        public void setAbsolutePositionMatrix(RealMatrix position) {

        }
    }

    /**
     * Shared by all instances of the inner class and never reset, so ids keep rising across clicks
     * and toolbars.
     */
    private static int counter = 0;
}
