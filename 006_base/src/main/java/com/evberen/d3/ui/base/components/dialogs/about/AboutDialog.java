/*
 * Supplies the about dialog's version, web page link, support email and image to
 * AbstractAboutDialog, reading the text values from D3AppConfig, which it looks up through the
 * injector.
 */
package com.evberen.d3.ui.base.components.dialogs.about;

import com.google.inject.Injector;
import com.evberen.common.javafx.utils.FxUtils;
import com.evberen.common.ui.dialogs.about.AbstractAboutDialog;
import com.evberen.d3.core.config.D3AppConfig;

import javafx.scene.image.Image;
import javafx.stage.Stage;

import javax.inject.Inject;
import javax.inject.Named;

public class AboutDialog extends AbstractAboutDialog {

    private D3AppConfig appConfig;

    @Inject
    public AboutDialog(@Named("primaryStage") Stage primaryStage, Injector injector) throws Exception {
        super(primaryStage, "com/martinaudio/d3/ui/base/components/dialogs/about/AboutDialog", injector);
    }

    @Override
    public void initialize() {
        // Looked up before super.initialize() so the getters, which all read appConfig, have it
        // from base initialisation onwards.
        appConfig = getInjector().getInstance(D3AppConfig.class);
        super.initialize();
    }

    @Override
    protected String getVersion() {
        return appConfig.getVersion();
    }

    @Override
    protected String getWebPageLink() {
        return appConfig.getWebpageLink();
    }

    @Override
    protected String getSupportEmail() {
        return appConfig.getSupportEmail();
    }

    @Override
    protected Image getAppImage() {
        // Loaded relative to the AboutDialog class, so the image sits beside it on the classpath.
        return FxUtils.loadImage(AboutDialog.class, "display3.png");
    }
}
