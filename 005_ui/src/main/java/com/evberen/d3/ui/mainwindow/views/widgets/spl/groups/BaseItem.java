/*
 * Builds the shared two-row layout for one group row and exposes its controls to subclasses. The
 * top row holds a stretching spacer and the mute and solo buttons. The bottom row holds the
 * polarity button, the gain and delay spinners and a gain meter. Controls come from injected
 * factories, and subclasses attach behaviour to the protected fields and insert content into the
 * top row. Spinner editing is reported to the UI model's interaction indicators. The solo button
 * stays disabled while SPL is unavailable, and the mute, solo and polarity controls start out
 * hidden.
 */
package com.evberen.d3.ui.mainwindow.views.widgets.spl.groups;

import com.google.inject.Injector;
import com.evberen.common.javafx.components.unitsspinner.AbstractSpinner;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.services.utils.ControlsFactoryUIService;
import com.evberen.d3.ui.mainwindow.views.widgets.spl.sources.SourcesWidgetFactory;

import eu.hansolo.medusa.Gauge;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Spinner;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public abstract class BaseItem extends VBox {

    protected UIModel uiModel;

    protected final ToggleButton polarityButton;
    protected final Spinner<Double> delaySpinner;

    protected final ToggleButton muteButton;

    protected final ToggleButton soloButton;

    protected final Gauge gainMeter;
    protected final Spinner<Double> gainSpinner;

    /**
     * Top row, kept protected so subclasses can insert content at index 0, before the spacer and
     * button box.
     */
    protected HBox topHbox = new HBox(3);

    public BaseItem(Injector injector) {

        //<editor-fold defaultstate="collapsed" desc="delegate code">
        uiModel = injector.getInstance(UIModel.class);
        ControlsFactoryUIService uiControlsFactory = injector.getInstance(ControlsFactoryUIService.class);
        SourcesWidgetFactory factory = injector.getInstance(SourcesWidgetFactory.class);

        setPadding(new Insets(0));
        getStyleClass().add("speaker-item");

        setSpacing(2.0);

        topHbox.setPadding(new Insets(0));
        topHbox.setAlignment(Pos.CENTER_LEFT);
        topHbox.setPrefWidth(100);
        // The top row is added before the bottom row, so it appears above it in this vertical box.
        this.getChildren().add(topHbox);

        gainMeter = uiControlsFactory.createGainLimitMeter();
        gainMeter.getStyleClass().add("gain-meter");

        polarityButton = factory.createPolarityButton();

        polarityButton.setOnAction((ae) -> {
        });

        HBox botHbox = new HBox(0);
        botHbox.setPadding(new Insets(0));
        botHbox.setAlignment(Pos.CENTER_LEFT);
        botHbox.setPrefWidth(100);
        this.getChildren().add(botHbox);

        //<editor-fold defaultstate="collapsed" desc="buttons">
        muteButton = factory.createMuteButton();
        soloButton = factory.createSoloButton();

        HBox buttonBox = new HBox(6);
        buttonBox.setAlignment(Pos.CENTER);
        buttonBox.setPadding(new Insets(0));
        buttonBox.getChildren().addAll(muteButton, soloButton);
        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="spinners">
        gainSpinner = factory.createGainSpinner();
        // Responsive sizing: grow and right-align inside remaining space
        GridPane.setHgrow(gainSpinner, Priority.ALWAYS);
        GridPane.setHalignment(gainSpinner, HPos.RIGHT);

        delaySpinner = factory.createDelaySpinner();
        //</editor-fold>

        HBox spinnerBox = new HBox(3);
        spinnerBox.setPadding(new Insets(0));
        // This sets an HBox grow constraint on spinnerBox itself, so inside botHbox it takes the
        // spare width and pushes the gain meter to the right edge.
        spinnerBox.setHgrow(spinnerBox, Priority.ALWAYS);
        spinnerBox.setAlignment(Pos.CENTER_RIGHT);
        spinnerBox.getChildren().addAll(gainSpinner, delaySpinner);

        // Spacer to push [buttonBox] to the far right within [topHbox]
        StackPane space = new StackPane();
        javafx.scene.layout.HBox.setHgrow(space, Priority.ALWAYS);

        // Child order matters here: the growing spacer must come before buttonBox so the buttons
        // end up on the right.
        topHbox.getChildren().addAll(space, buttonBox);

        botHbox.getChildren().addAll(polarityButton, spinnerBox, gainMeter);

        // Only AbstractSpinner instances expose an edit-in-progress property; other spinner types
        // get no listener. Each edit start calls beginInteraction and each edit end calls
        // endInteraction, so the two calls stay paired.
        for (final Spinner<?> spinner : new Spinner[]{gainSpinner, delaySpinner}) {
            if (spinner instanceof AbstractSpinner<?> abstractSpinner) {
                //Hack to indicate input editing event, if any of the spinner is edited, all other should not handle onSHow/onHide events
                abstractSpinner.editInProgressProperty().addListener((obs, wasEditing, isEditing) -> {
                    if (isEditing) {
                        uiModel.getIndicators().beginInteraction();
                    } else {
                        uiModel.getIndicators().endInteraction();
                    }
                });
            }
        }

        // After this binding, setDisable on soloButton throws, because the property is bound;
        // change the binding instead.
        soloButton.disableProperty().bind(uiModel.getIndicators().splAvailableProperty().not());

        //hidden controls
        soloButton.setVisible(false);
        muteButton.setVisible(false);
        polarityButton.setVisible(false);
        //</editor-fold>
    }
}
