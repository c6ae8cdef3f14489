/*
 * Wizard that appends the device-choosing page to the base page sequence, titles itself from the
 * bundle, and labels its finish button Add.
 */
package com.evberen.d3.ui.base.components.wizards.inserts;

import com.google.inject.Injector;
import com.evberen.d3.ui.base.components.wizards.base.AbstractD3Wizard;
import com.evberen.d3.ui.base.components.wizards.base.panes.AbstractD3Pane;

import java.io.IOException;
import java.util.List;

import javafx.fxml.FXMLLoader;

import javax.inject.Inject;

public class InsertAudioDeviceWizard extends AbstractD3Wizard {

    /**
     * Key in the wizard properties map; putting a library id under it makes the device page
     * preselect that device and its product series.
     */
    public static final Object LIBRARY_ID = "libraryId";

    @Inject
    public InsertAudioDeviceWizard(Injector injector) throws Exception {
        super(injector,
              "com/martinaudio/d3/ui/base/components/wizards/inserts/InsertAudioDeviceWizard",
              "com/evberen/d3/ui/base/components/wizards/inserts/InsertAudioDeviceWizard.css");
        setTitle(getBundle().getString("choosedevicetypepane.header.text"));
        setResizable(true);
        setFinishButtonText("Add");
    }

    @Override
    protected List<AbstractD3Pane> createWizardPaneSequence() throws IOException {
        List<AbstractD3Pane> sequence = super.createWizardPaneSequence();
        FXMLLoader fxmlLoader = getInjector().getInstance(FXMLLoader.class);
        // The page is created with new, so its @Inject fields are filled only by the injectMembers
        // call below, which must run before the page is entered.
        ChooseAudioDevicePane choosePane = new ChooseAudioDevicePane(fxmlLoader, getBundle(), getStylesheet());
        getInjector().injectMembers(choosePane);
        sequence.add(choosePane);
        return sequence;
    }
}
