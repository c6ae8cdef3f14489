/*
 * Text field that looks like a plain label with a transparent background until a double click
 * makes it editable. Making it editable clears the inline style, focuses the field and selects its
 * text. Enter, Escape or loss of focus switch editing off again.
 */
package com.evberen.d3.ui.base.components;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

public class EditableLabel extends TextField {

    public EditableLabel(String text){
        super(text);

        setEditable(false);

        // Because the style is bound, calling setStyle elsewhere would throw. A null style while
        // editable lets the normal text field look show through.
        this.styleProperty().bind(
                Bindings.when(editableProperty())
                    .then((String)null)
                    .otherwise(
                        "-fx-background-color: transparent;"
                    )
        );

        setOnAction(e -> setEditable(false));            
        setOnKeyPressed(e -> {
            if(KeyCode.ESCAPE.equals(e.getCode())){
                setEditable(false);
            }
        });

        setOnMouseClicked(me -> {
            if(me.getClickCount() > 1) {
                setEditable(true);
            }
        });

        editableProperty().addListener((obs, oldValue, editable) -> {
            if(editable) {
                requestFocus();
                selectAll();
            }
        });

        focusedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if(newValue == false){
					deselect();
					setEditable(false);
				}
				
			}
		});

        getStyleClass().add("editable-label");
    }	
    

}
