/*
 * Builds a resizable, closable dialog that shows sample controls in their plain, disabled,
 * read-only, default and selected states, so the dialog stylesheet's effect on each state can be
 * checked by eye. Each control type gets its own horizontal row, and the rows are stacked
 * vertically as the dialog's content.
 */
package com.evberen.d3.ui.mainmenu.debug;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Displays a synthetic dialog with the application controls in their
 * normal, disabled and other states.
 */
public class ControlsShowcaseDialog extends Dialog<Void> {

	public ControlsShowcaseDialog() {
		// A path without a scheme is resolved as a classpath resource, so the CSS file has to sit
		// in that package on the classpath; the style class added below gives that CSS a hook on
		// this pane.
		getDialogPane().getStylesheets().add("com/evberen/d3/ui/mainmenu/debug/ControlsShowcaseDialog.css");
		setTitle("JavaFX Control Showcase");
		setResizable(true);

		getDialogPane().getStyleClass().add("showcase-dialog-pane");
		// Without any button type the user could not close the dialog, so CLOSE is what makes it
		// dismissible.
		getDialogPane().getButtonTypes().add(ButtonType.CLOSE);

		// Labels
		Label label1 = new Label("Label");
		Label label2 = new Label("Disabled Label");
		label2.setDisable(true);
		HBox labels = new HBox(new Node[]{label1, label2});

		// TextBoxes
		TextField textField1 = new TextField("TextField");
		TextField textField2 = new TextField("Disabled TextField");
		textField2.setDisable(true);
		TextField textField3 = new TextField("ReadOnly TextField");
		textField3.setEditable(false);
		HBox textBoxes = new HBox(new Node[]{textField1, textField2, textField3});

		// ComboBox
		ObservableList<String> stringsItems = FXCollections.observableArrayList("Item1", "Item2", "Item3", "Item4");
		// All three combo boxes share one items list, so a change to stringsItems shows up in each
		// of them.
		ComboBox<String> comboBox1 = new ComboBox(stringsItems);
		ComboBox<String> comboBox2 = new ComboBox(stringsItems);
		comboBox2.setDisable(true);
		ComboBox<String> comboBox3 = new ComboBox(stringsItems);
		comboBox3.setEditable(false);
		HBox comboBoxes = new HBox(new Node[]{comboBox1, comboBox2, comboBox3});

		// Radio Buttons
		ToggleGroup radioBtnGroup = new ToggleGroup();
		RadioButton radioButton1 = new RadioButton("RadioButton");
		// Radio buttons in one ToggleGroup exclude each other; the disabled middle one stays in
		// the group but cannot be picked by the user.
		radioButton1.setToggleGroup(radioBtnGroup);
		RadioButton radioButton2 = new RadioButton("RadioButton");
		radioButton2.setDisable(true);
		radioButton2.setToggleGroup(radioBtnGroup);
		RadioButton radioButton3 = new RadioButton("RadioButton");
		radioButton3.setToggleGroup(radioBtnGroup);
		HBox radioButtons = new HBox(new Node[]{radioButton1, radioButton2, radioButton3});

		// Buttons
		Button button1 = new Button("Button");
		Button button2 = new Button("Disabled Button");
		button2.setDisable(true);
		Button button3 = new Button("Default Button");
		// The default button fires on Enter and carries the default CSS pseudo-class, which is
		// what this row shows off.
		button3.setDefaultButton(true);
		HBox buttons = new HBox(new Node[]{button1, button2, button3});

		// Toggle Buttons
		ToggleButton toggleButton1 = new ToggleButton("ToggleButton");
		ToggleButton toggleButton2 = new ToggleButton("Disabled ToggleButton");
		toggleButton2.setDisable(true);
		ToggleButton toggleButton3 = new ToggleButton("Toggled ToggleButton");
		// Starts selected so the pressed look can be compared with the unselected button beside
		// it.
		toggleButton3.setSelected(true);
		HBox toggleButtons = new HBox(new Node[]{toggleButton1, toggleButton2, toggleButton3});

		// TextArea
		TextArea textArea = new TextArea("Testing TextArea");
		// Read-only with wrapping, so long text breaks at the area's width instead of scrolling
		// sideways.
		textArea.setEditable(false);
		textArea.setWrapText(true);
		HBox textAreas = new HBox(new Node[]{textArea});

		// Rows appear from top to bottom in this order.
		VBox controlsLayout = new VBox(new Node[]{labels, textBoxes, comboBoxes, radioButtons, buttons, toggleButtons, textAreas});

		// Put the layout in the dialog pane.
		getDialogPane().setContent(controlsLayout);
	}

}
