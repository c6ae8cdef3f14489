package com.evberen.d3.ui.base.components.dialogs.spl.mics.tree;

import com.google.inject.Injector;
import com.evberen.d3.ui.base.components.EditableLabel;
import com.evberen.d3.ui.base.components.dialogs.spl.mics.MicrophonesWidgetFactory;
import com.evberen.d3.ui.base.components.dialogs.spl.mics.MicrophonesWidgetService;
import com.evberen.d3.ui.base.components.dialogs.spl.mics.model.AbstractItemModel;
import com.evberen.d3.ui.base.components.dialogs.spl.mics.model.ItemStyleAttributes;
import com.evberen.d3.ui.base.components.dialogs.spl.mics.model.MicrophoneItemModel;
import com.evberen.d3.ui.base.services.utils.ControlsFactoryUIService;

import javafx.beans.property.DoubleProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.TreeView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.converter.DoubleStringConverter;

/**
 * This class represents a TreeItem containing a microphone item. It has properties and behaviours
 * to show the SPL of this microphone and control some of its parameters. This is the leaf, meaning
 * that it cannot have any child.
 *
 */
public class MicrophoneItem extends AbstractItem {

    /** checkbox for the 'on' flag of this microphone */
    private CheckBox onCheckBox;
    /** Microphone icon shown in the item colour */
    private MicrophoneToggleButton colourMicButton;
    /** Label with the SPL of this microphone */
    private Label totalSplLabel;
    /** Button to toggle relative mode */
    private ToggleButton relativeModeButton;
    /** microphone name */
    private EditableLabel nameField;
    /** microphone coordinates */
    private TextField xField;
    private TextField yField;
    private TextField zField;
    /** delete the item */
    private Button deleteButton;

    /** reference to the service object */
    private MicrophonesWidgetService service;

    /**
     * Constructor. It creates part of the GUI and adds handlers.
     *
     * @param model the TreeItem model
     * @param treeView the parent TreeView
     * @param injector the injector providing the services and the widget factory
     */
    public MicrophoneItem(MicrophoneItemModel model, TreeView<AbstractItemModel> treeView, Injector injector) {
        super(model, treeView);
        service = injector.getInstance(MicrophonesWidgetService.class);
        ControlsFactoryUIService uiControlsFactory = injector.getInstance(ControlsFactoryUIService.class);
        MicrophonesWidgetFactory factory = injector.getInstance(MicrophonesWidgetFactory.class);
        // Layout
        VBox root = new VBox(0.0);// rows inter padding
        root.setPadding(new Insets(0.0));
        HBox topHbox = new HBox(3.0);// columns inter padding
        topHbox.setPadding(new Insets(0.0));
        topHbox.setAlignment(Pos.CENTER_LEFT);
        topHbox.setPrefWidth(100.0);
        root.getChildren().add(topHbox);
        // Microphone on button
        onCheckBox = factory.createCheckBox();
        // The check box and the model's on flag stay in sync both ways. The action handler writes
        // the model again.
        onCheckBox.selectedProperty().bindBidirectional(getModel().onProperty());
        onCheckBox.setOnAction(e -> getModel().setOn(onCheckBox.isSelected()));
        // Microphone colour icon
        ItemStyleAttributes itemStyleAttributes = getModel().getItemStyleAttributes();
        // A model without style attributes falls back to a black icon.
        if (itemStyleAttributes != null) {
            colourMicButton = factory.createColourMicButton(itemStyleAttributes.getColour());
        } else {
            colourMicButton = factory.createColourMicButton(Color.BLACK);
        }
        // SPL label
        totalSplLabel = factory.createTotalSplLabel();
        // Bound both ways, so any change to the label text would reach the model.
        totalSplLabel.textProperty().bindBidirectional(getModel().totalSplTextProperty());
        // Relative mode button
        relativeModeButton = factory.createRelativeModeButton();
        // Relative mode is pushed to the model only on a user click. Model changes do not update
        // the button's selected state.
        relativeModeButton.setOnAction(e -> getModel().setRelativeMode(relativeModeButton.isSelected()));
        // Microphone name
        nameField = factory.createEditableLabel(root, false);
        nameField.textProperty().bindBidirectional(model.nameProperty());
        // The name field takes the spare width, and the coordinate fields keep their own sizes.
        HBox.setHgrow(nameField, Priority.ALWAYS);
        // Microphone location
        xField = factory.createCoordinatesTextField();
        // A typed coordinate reaches the model on Enter or when the field loses the focus; text
        // that is not a number is replaced by the model's value.
        xField.setTextFormatter(createCoordinateFormatter(model.xProperty()));
        yField = factory.createCoordinatesTextField();
        yField.setTextFormatter(createCoordinateFormatter(model.yProperty()));
        zField = factory.createCoordinatesTextField();
        zField.setTextFormatter(createCoordinateFormatter(model.zProperty()));
        // Delete button
        deleteButton = factory.createDeleteMicButton();
        deleteButton.setOnAction(e -> getParent().getChildren().remove(this));
        // Layout
        topHbox.getChildren().addAll(
                onCheckBox,
                colourMicButton,
                totalSplLabel,
                relativeModeButton,
                nameField,
                xField,
                yField,
                zField,
                deleteButton
        );
        // The cell factory shows this graphic, so every control of the row must be added before
        // this point.
        setGraphic(root);
    }

    private static TextFormatter<Double> createCoordinateFormatter(DoubleProperty coordinate) {
        TextFormatter<Double> formatter = new TextFormatter<>(new DoubleStringConverter(), coordinate.get());
        formatter.valueProperty().addListener((obs, oldVal, value) -> {
            if (value != null)
                coordinate.set(value);
        });
        return formatter;
    }

    /**
     * Get the model.
     *
     * @return the model
     */
    public MicrophoneItemModel getModel() {
        // The value is always a MicrophoneItemModel because the constructor takes only that type.
        return (MicrophoneItemModel) getValue();
    }

    @Override
    public void initialize() {
        super.initialize();
    }


}
