/*
 * Builds a modal utility-style About dialog whose layout comes from AboutDialog.fxml. The
 * constructor takes HostServices and an FXMLLoader from the Guice injector, sets the title from
 * the bundle key dialog.title, and loads the FXML with this object as controller. During that load
 * the loader calls initialize, which fills the injected controls from the four abstract getters.
 * Because this happens inside this class's constructor, subclass getters run before the subclass
 * constructor body, so they must not rely on subclass fields set there.
 */
package com.evberen.common.ui.dialogs.about;

import com.google.inject.Injector;
import com.evberen.common.ui.dialogs.AbstractBundleDialog;

import java.io.IOException;

import javafx.application.HostServices;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract public class AbstractAboutDialog extends AbstractBundleDialog<Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractAboutDialog.class);

    /**
     * These controls are instantiated by JFXML
     */
    @FXML
    private Label versionLabel;
    @FXML
    private Hyperlink maWebLink;
    @FXML
    private Hyperlink maEmailLink;

    @FXML
    private ImageView appLogoImageView;

    /**
     * Stored before the FXML load; the link handlers from initialize read it whenever a link is
     * clicked.
     */
    private HostServices hostServices;
    private Injector injector;

    protected abstract String getVersion();

    protected abstract String getWebPageLink();

    protected abstract String getSupportEmail();

    protected abstract Image getAppImage();

    public AbstractAboutDialog(Stage stage, String bundlePath, Injector injector) throws Exception {
        super(stage, bundlePath);

        this.injector = injector;

        hostServices = injector.getInstance(HostServices.class);

        initStyle(StageStyle.UTILITY);

        initModality(Modality.APPLICATION_MODAL);

        setTitle(getBundle().getString("dialog.title"));

        FXMLLoader fxmlLoader = injector.getInstance(FXMLLoader.class);

        try {
            // Resolved relative to this class's package, so every subclass shares the same FXML
            // file wherever the subclass lives.
            fxmlLoader.setLocation(AbstractAboutDialog.class.getResource("AboutDialog.fxml"));
            // Using the existing dialog pane as root lets an fx:root-based FXML fill it in place
            // instead of creating a separate pane.
            fxmlLoader.setRoot(getDialogPane());
            fxmlLoader.setController(this);
            fxmlLoader.setResources(getBundle());
            //Note this load must occur AFTER initializing the root!
            fxmlLoader.load();

            // Added only after a successful load, so if the FXML fails the error is logged, the
            // constructor still returns, and the dialog has no Close button.
            ButtonType closeButtonType = new ButtonType("Close", ButtonBar.ButtonData.CANCEL_CLOSE);
            getDialogPane().getButtonTypes().addAll(closeButtonType);
        } catch (IOException e) {
            LOGGER.error("Cannot open About dialog!!!", e);
        }
    }

    public void initialize() {

        versionLabel.setText(this.getVersion());
        maWebLink.setOnAction(event -> hostServices.showDocument(this.getWebPageLink()));
        maEmailLink.setText(this.getSupportEmail());
        // The mailto: prefix makes the platform open the address in a mail client rather than as a
        // web page.
        maEmailLink.setOnAction(event -> hostServices.showDocument("mailto:" + this.getSupportEmail()));

        appLogoImageView.setImage(getAppImage());
    }

    protected Injector getInjector() {
        return injector;
    }
}
