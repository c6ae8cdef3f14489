/*
 * Fills in the application-specific updater id, application id and update product path that the
 * Install4J update base class asks for. It routes the base class's results back into the app:
 * update availability is set on the UI model's indicators, and whether minor updates are enabled
 * is read from the user configuration.
 */
package com.evberen.d3.ui.base.services;

import com.evberen.common.core.services.Install4JService;
import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.ui.base.model.UIModel;

import javax.inject.Inject;

public class D3Install4JService extends Install4JService {

    private static final String INSTALL4J_UPDATER_ID = "1190";
    private static final String INSTALL4J_DISPLAY3_ID = "2105";
    private static final String UPDATE_PRODUCT_PATH = "d3";

    @Inject
    private UIModel uiModel;
    @Inject
    private D3UserConfig userConfig;

    @Override
    protected String getUpdaterId() {
        return INSTALL4J_UPDATER_ID;
    }

    @Override
    protected String getApplicationId() {
        return INSTALL4J_DISPLAY3_ID;
    }

    @Override
    protected String getUpdateProductPath() {
        return UPDATE_PRODUCT_PATH;
    }

    @Override
    protected void setUpdateAvailable(boolean available) {
        uiModel.getIndicators().setUpdateAvailable(available);
    }

    @Override
    protected boolean isMinorUpdateEnabled() {
        return userConfig.receiveMinorUpdates();
    }
}
