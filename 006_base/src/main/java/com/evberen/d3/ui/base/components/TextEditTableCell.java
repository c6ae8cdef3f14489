package com.evberen.d3.ui.base.components;

import javafx.scene.control.TableCell;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.util.StringConverter;
import javafx.util.converter.DefaultStringConverter;

/**
 * A table cell edited in a text field. Unlike the standard text field cell, the edit is also
 * committed when the field loses the focus, and a value is committed only when
 * {@link #validate(Object)} accepts it; otherwise the field is marked with the style class
 * {@code error} and stays in edit mode. Escape cancels the edit.
 *
 * @param <S> type of the table items
 * @param <T> type of the cell value
 */
public class TextEditTableCell<S, T> extends TableCell<S, T> {

    private static final String ERROR_STYLE_CLASS = "error";

    private final StringConverter<T> converter;
    private TextField textField;

    public TextEditTableCell(StringConverter<T> converter) {
        this.converter = converter;
        getStyleClass().add("text-edit-table-cell");
    }

    /**
     * @return a cell editing plain strings
     */
    public static <S> TextEditTableCell<S, String> createStringEditCell() {
        return new TextEditTableCell<>(new DefaultStringConverter());
    }

    /**
     * Checks an edited value before it is committed.
     *
     * @return true if the value may be committed
     */
    protected boolean validate(T item) {
        return true;
    }

    @Override
    public void startEdit() {
        // Editing needs the cell, its table and, when one is set, its column all editable. A cell
        // outside a table never edits.
        if (!isEditable() || getTableView() == null || !getTableView().isEditable()
                || (getTableColumn() != null && !getTableColumn().isEditable())) {
            return;
        }
        super.startEdit();
        // The field is shown only when super.startEdit() has put the cell into edit mode.
        if (isEditing()) {
            TextField field = getTextField();
            field.setText(toText(getItem()));
            // The field is reused across edits, so an error mark from a rejected value is cleared
            // before a new edit starts.
            field.getStyleClass().remove(ERROR_STYLE_CLASS);
            setText(null);
            setGraphic(field);
            field.selectAll();
            field.requestFocus();
        }
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        setText(toText(getItem()));
        setGraphic(null);
    }

    @Override
    protected void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);
        if (empty) {
            setText(null);
            setGraphic(null);
        } else if (isEditing() && textField != null) {
            textField.setText(toText(item));
            setText(null);
            setGraphic(textField);
        } else {
            setText(toText(item));
            setGraphic(null);
        }
    }

    private TextField getTextField() {
        if (textField == null) {
            textField = new TextField();
            textField.setOnAction(ae -> {
                tryCommit();
                ae.consume();
            });
            textField.setOnKeyPressed(ke -> {
                if (ke.getCode() == KeyCode.ESCAPE) {
                    cancelEdit();
                    ke.consume();
                }
            });
            // Cancelling removes the field before it loses the focus, so the isEditing() check
            // keeps a cancelled edit from being committed.
            textField.focusedProperty().addListener((obs, wasFocused, focused) -> {
                if (!focused && isEditing()) {
                    tryCommit();
                }
            });
            // Any change to the text clears the error mark until the next commit attempt.
            textField.textProperty().addListener((obs, oldText, newText) -> textField.getStyleClass().remove(ERROR_STYLE_CLASS));
        }
        return textField;
    }

    private void tryCommit() {
        T value = converter.fromString(textField.getText());
        if (validate(value)) {
            commitEdit(value);
        } else if (!textField.getStyleClass().contains(ERROR_STYLE_CLASS)) {
            textField.getStyleClass().add(ERROR_STYLE_CLASS);
        }
    }

    private String toText(T item) {
        return converter.toString(item);
    }
}
