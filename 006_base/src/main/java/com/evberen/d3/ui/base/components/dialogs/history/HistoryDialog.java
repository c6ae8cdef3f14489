/*
 * Shows the command service's command queue in a resizable modal list and keeps the list selection
 * and the service's current command index in step both ways. Picking an entry calls undoRedo with
 * that entry's position. A change of the service's index moves the selection to match. The list
 * field is assigned while the content is built, so the constructor must build the content before
 * it touches the selection. The dialog pane is replaced by one without a button bar, so the list
 * fills the whole window.
 */
package com.evberen.d3.ui.base.components.dialogs.history;

import com.google.inject.Injector;
import com.evberen.d3.core.commands.Command;
import com.evberen.d3.core.services.commands.CommandManagerService;
import com.evberen.d3.ui.base.components.dialogs.base.AbstractD3Dialog;
import com.evberen.d3.ui.base.model.UIModel;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.StringConverter;

import javax.inject.Inject;
import javax.inject.Named;

public class HistoryDialog extends AbstractD3Dialog<Void> {

    private CommandManagerService commandService;
    private ListView<Command> commandListView;

    @Inject
    public HistoryDialog(@Named("primaryStage") Stage primaryStage, Injector injector, UIModel uiModel) throws Exception {
        super(
                primaryStage,
                "com/martinaudio/d3/ui/base/components/dialogs/history/HistoryDialog",
                "com/evberen/d3/ui/base/components/dialogs/history/HistoryDialog.css");

        // The service comes from the injector at construction time rather than through a field
        // injection.
        commandService = injector.getInstance(CommandManagerService.class);

        setTitle(getBundle().getString("HistoryDialog.title.text"));
        initStyle(StageStyle.DECORATED);
        initModality(Modality.APPLICATION_MODAL);
        setResizable(true);

        // CLOSE has the cancel-close role, which JavaFX needs before the window's own close
        // control can dismiss the dialog, even though no button bar is drawn.
        getDialogPane().getButtonTypes().addAll(ButtonType.CLOSE);

        final Pane content = createContent();
        getDialogPane().setContent(content);
        getDialogPane().setPadding(new Insets(0, 0, 0, 0));

        setOnHiding(event -> dispose());

        // This needs commandListView, which createContent() above assigns. It seeds the selection
        // from the service's current index.
        commandListView.getSelectionModel().select(this.commandService.getCurrentCommandIndex());
        // A programmatic select here also fires the selection listener set up in
        // createCommandListView when the selected item changes, which then calls undoRedo with
        // that same index.
        commandService.currentCommandIndexProperty().addListener((obs, oldIndex, newIndex) -> {
            commandListView.getSelectionModel().select(newIndex.intValue());
        });
    }

    private void dispose() {}

    @Override
    protected DialogPane createDialogPane() {
        DialogPane dialogPane = new DialogPane() {
            @Override
            protected Node createButtonBar() {
                // Returning null leaves the pane with no button row.
                return null;
            }
        };
        return dialogPane;
    }

    private Pane createContent() {
        final StackPane layout = new StackPane();
        ListView<Command> listView = createCommandListView();
        layout.getChildren().add(listView);
        return layout;
    }

    private ListView<Command> createCommandListView() {
        // The list view is backed directly by the service's queue, so commands added to or removed
        // from it appear without extra wiring.
        this.commandListView = new ListView<>(this.commandService.getCommandQueue());
        commandListView.setEditable(false);

        commandListView.setCellFactory(view -> {
            TextFieldListCell<Command> cell = new TextFieldListCell<>();

            cell.setConverter(new StringConverter<Command>() {
                @Override
                public String toString(Command command) {
                    if (command != null) {
                        return command.toString();
                    } else {
                        return "";
                    }
                }

                @Override
                public Command fromString(String string) {
                    // The list is not editable, so fromString just hands back the cell's current
                    // item.
                    return cell.getItem();
                }
            });
            return cell;
        });

        commandListView.getSelectionModel().selectedItemProperty().addListener((obs, oldSel, newSel) -> {
            if (newSel != null) {
                Command selCmd = newSel;
                // indexOf gives the first matching position. For example, selecting the third
                // entry passes 2 to undoRedo.
                int cmdIndex = commandListView.getItems().indexOf(selCmd);
                commandService.undoRedo(cmdIndex);
            }
        });

        return commandListView;
    }
}
