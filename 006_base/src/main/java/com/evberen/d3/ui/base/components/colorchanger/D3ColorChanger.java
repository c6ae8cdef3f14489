/*
 * Supplies the light-theme settings used by the inherited color changer: the theme name "LIGHT",
 * an empty default root style, and the list of -d3- CSS color variables that can be edited. The
 * edited style list is saved to and read from the user config under "customLightTheme".
 */
package com.evberen.d3.ui.base.components.colorchanger;

import com.evberen.common.ui.utils.AbstractColorChanger;
import com.evberen.d3.core.config.D3UserConfig;

import java.util.List;

import javafx.stage.Stage;

public class D3ColorChanger extends AbstractColorChanger {

    /**
     * Shared user settings; saveConfig and loadConfig both use the key "customLightTheme", so a
     * style list saved here is what loadConfig returns later.
     */
    private D3UserConfig userConfig;

    public D3ColorChanger(Stage stage, D3UserConfig userConfig) {
        super(stage);
        this.userConfig = userConfig;
    }

    @Override
    public String getThemeName() {
        return "LIGHT";
    }

    @Override
    public void saveConfig(String styleList) {
        userConfig.setProperty("customLightTheme", styleList);
    }

    @Override
    public String loadConfig() {
        return userConfig.getProperty("customLightTheme");
    }

    @Override
    public String getDefaultRootStyle() {
        return "";
    }

    @Override
    public List<String> getCSSList() {
        // The editable looked-up color names; List.of keeps them in this order and returns an
        // immutable list.
        return List.of("-d3-white-color", 
            "-d3-black-color", 
            "-d3-color-base",
            "-d3-color-base-inverted",
            "-d3-background-color", 
            "-d3-toggle-selected-base", 
            "-d3-hover-base", 
            "-d3-button-selected-base",
            "-d3-border-color",
            "-d3-selection-color", 
            "-d3-mute-color", 
            "-d3-hide-color", 
            "-d3-polarity-color", 
            "-d3-solo-color", 
            "-d3-indeterminate-color", 
            "-d3-disabled-color",
            "-d3-green-color"
        );
    }
    
}
