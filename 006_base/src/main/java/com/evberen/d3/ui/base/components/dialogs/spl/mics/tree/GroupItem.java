package com.evberen.d3.ui.base.components.dialogs.spl.mics.tree;

import com.google.inject.Injector;
import com.evberen.d3.ui.base.components.EditableLabel;
import com.evberen.d3.ui.base.components.dialogs.spl.mics.MicrophonesWidgetFactory;
import com.evberen.d3.ui.base.components.dialogs.spl.mics.MicrophonesWidgetService;
import com.evberen.d3.ui.base.components.dialogs.spl.mics.model.AbstractItemModel;
import com.evberen.d3.ui.base.components.dialogs.spl.mics.model.GroupItemModel;
import com.evberen.d3.ui.base.services.utils.ControlsFactoryUIService;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * This class represents a TreeItem containing a group item. It has properties and behaviours
 * to show the total SPL of this group and an 'on' flag.
 *
 */
public class GroupItem extends AbstractItem {

    /** checkbox for the 'on' flag of this group */
    private CheckBox onCheckBox;
    /** Microphone icon shown in the item colour */
    private MicrophoneToggleButton colourMicButton;
    /** Text label to show the total SPL of this group */
    private Label totalSplLabel;
    /** Editable text field */
    private EditableLabel nameField;
    /** button to plot the average SPL of this group */
    private Button plotAverageButton;

    protected MicrophonesWidgetService service;

    /**
     * Constructor.
     *
     * @param model the model
     * @param treeView the parent TreeView
     * @param injector the injector providing the services and the widget factory
     */
    public GroupItem(GroupItemModel model, TreeView<AbstractItemModel> treeView, Injector injector) {
        // Services are looked up from the injector rather than injected into fields, because the
        // item is created with new.
        super(model, treeView);
        service = injector.getInstance(MicrophonesWidgetService.class);
        ControlsFactoryUIService uiControlsFactory = injector.getInstance(ControlsFactoryUIService.class);
        MicrophonesWidgetFactory factory = injector.getInstance(MicrophonesWidgetFactory.class);
        // Layout
        VBox root = new VBox();
        root.setPadding(new Insets(3.0, 0.0, 0.0, 0.0));
        HBox topHbox = new HBox(3.0);
        topHbox.setPadding(new Insets(0.0));
        topHbox.setAlignment(Pos.CENTER_LEFT);
        topHbox.setPrefWidth(100.0);
        root.getChildren().add(topHbox);
        // Microphone on button
        onCheckBox = factory.createCheckBox();
        // The bidirectional binding already writes the selection to the model. The action handler
        // sets the same value again.
        onCheckBox.selectedProperty().bindBidirectional(getModel().onProperty());
        onCheckBox.setOnAction(e -> getModel().setOn(onCheckBox.isSelected()));
        // Microphone colour icon
        colourMicButton = factory.createColourMicButton(Color.BLACK);
        // Total SPL label
        totalSplLabel = factory.createTotalSplLabel();
        // The bidirectional binding means editing the label text would also write back into the
        // model's SPL text.
        totalSplLabel.textProperty().bindBidirectional(getModel().totalSplTextProperty());
        // Plot average button
        plotAverageButton = factory.createPlotAverageButton();
        // The button has no action yet, so clicking it does nothing.
        plotAverageButton.setOnAction(e -> {});
        // Item name
        nameField = factory.createEditableLabel(root, false);
        // The EditableLabel is bound to the model name, so renames go straight into the model.
        nameField.textProperty().bindBidirectional(model.nameProperty());
        HBox.setHgrow(nameField, Priority.ALWAYS);
        // Layout
        topHbox.getChildren().addAll(
                onCheckBox,
                colourMicButton,
                totalSplLabel,
                nameField,
                plotAverageButton
        );
        setGraphic(root);

        // Expand node
        setExpanded(true);
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    // Model
    public GroupItemModel getModel() {
        // The value is always a GroupItemModel because the constructor takes only that type.
        return (GroupItemModel) getValue();
    }

    // True if this group contains no microphones, directly or in its child groups
    private boolean isEmpty() {
        boolean result = true;
        for (TreeItem<AbstractItemModel> item : getChildren()) {
            if (item instanceof GroupItem) {
                // The non-short-circuit & still visits every child group. The result only turns
                // false when a non-group child is found at some depth. A group with no children
                // counts as empty.
                result = result & ((GroupItem) item).isEmpty();
            } else {
                result = false;
                break;
            }
        }
        return result;
    }
}
