/*
 * Wizard like the device wizard, but its device page offers only sub ids, because an anonymous
 * subclass of the page overrides populateDeviceList. It reuses the device wizard's stylesheet and
 * title key, and also labels its finish button Add.
 */
package com.evberen.d3.ui.base.components.wizards.inserts;

import com.google.inject.Injector;
import com.evberen.d3.ui.base.components.wizards.base.AbstractD3Wizard;
import com.evberen.d3.ui.base.components.wizards.base.panes.AbstractD3Pane;

import java.io.IOException;
import java.util.List;

import javafx.fxml.FXMLLoader;

import javax.inject.Inject;

public class InsertSubArrayWizard extends AbstractD3Wizard {

    @Inject
    public InsertSubArrayWizard(Injector injector) throws Exception {
        super(injector,
              "com/martinaudio/d3/ui/base/components/wizards/inserts/InsertSubArrayWizard",
              "com/evberen/d3/ui/base/components/wizards/inserts/InsertAudioDeviceWizard.css");
        setTitle(getBundle().getString("choosedevicetypepane.header.text"));
        setResizable(true);
        setFinishButtonText("Add");
    }

    @Override
    protected List<AbstractD3Pane> createWizardPaneSequence() throws IOException {
        List<AbstractD3Pane> sequence = super.createWizardPaneSequence();

        FXMLLoader fxmlLoader = getInjector().getInstance(FXMLLoader.class);
        // The override runs on each page entry in place of displayAllDevices, so the id pool,
        // category lists and filters all work over sub ids.
        ChooseAudioDevicePane choosePane = new ChooseAudioDevicePane(fxmlLoader, getBundle(), getStylesheet()) {
            @Override
            protected void populateDeviceList() {
                service.displayAllSubs();
            }
        };
        // Injection also fills the protected service field that the override uses.
        getInjector().injectMembers(choosePane);
        sequence.add(choosePane);

        return sequence;
    }
}
