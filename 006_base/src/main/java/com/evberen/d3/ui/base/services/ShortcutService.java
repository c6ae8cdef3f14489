package com.evberen.d3.ui.base.services;

import com.evberen.common.config.Config;
import com.evberen.common.utils.ReflectionUtils;
import com.evberen.d3.core.config.D3AppConfig;
import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.core.config.annotations.Category;
import com.evberen.d3.core.config.annotations.Order;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.model.Shortcut;
import com.evberen.d3.ui.base.model.UIModel;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.collections.ObservableList;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service for handling shortcuts across the whole application.
 */
public class ShortcutService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ShortcutService.class);

    // group(2) - modifier key (e.g. 'ctrl', 'shift', 'alt', 'meta')
    // group(3) - main key: letter, number, special char ('+','-','.',',','/') or function key ('f1'-'f12')
    private static final Pattern SHORTCUT_KEY_PATTERN = Pattern.compile("((ctrl|shift|alt|meta)\\s*\\+\\s*)?([a-z0-9+\\-.,/]|f[1-9]|f1[0-2])", Pattern.CASE_INSENSITIVE);

    @Inject
    private UIModel uiModel;
    @Inject
    private D3AppConfig d3Config;
    @Inject
    private D3UserConfig userConfig;
    @Inject
    @Named("primaryStage")
    private Stage stage;
    /** Note that in this class we should use actionsBundle only to get Action's name. */
    @Inject
    @Named("Actions")
    private ResourceBundle actionsBundle;

    public void initShortcuts() {
        // setAll replaces any earlier list. System shortcuts come first, with user shortcuts
        // appended after them.
        uiModel.getShortcuts().setAll(createShortcuts(d3Config, Shortcut.ShortcutType.SYSTEM));
        uiModel.getShortcuts().addAll(createShortcuts(userConfig, Shortcut.ShortcutType.USER));

        // Accelerators belong to a scene, so they are registered each time the stage gets a new
        // scene. A scene already set before this call is not handled by this listener.
        stage.sceneProperty().addListener((obs, oldScene, scene) -> {
            if(scene != null) {
                uiModel.getShortcuts().forEach(sh -> registerSceneActionAccelerator(sh));
            }
        });
    }

    /**
     * Returns shortcut for given action otherwise null. This method depends on naming convention of keys for
     * Shortcuts. The shortcut preference ID must be <code>[actionId].shortcut</code>.
     */
    public Shortcut getActionShortcut(AbstractD3Action action) {
        String actionShortcutId = action.getActionId() + ".shortcut";
        // Returns the first match, which is a system shortcut if both types use the same id.
        return uiModel.getShortcuts().stream().filter(sh -> sh.getPreferenceId().equals(actionShortcutId)).findFirst().orElse(null);
    }

    private List<Shortcut> createShortcuts(Config config, Shortcut.ShortcutType type) {
        List<Shortcut> list = new ArrayList<>();
        for(String shortcutConfigId : config.propertyNames()) {
            //we suppose that all shortcuts end with ".shortcut"
            if(shortcutConfigId.endsWith(".shortcut")) {

                // replace changes every occurrence of ".shortcut" in the id, not only the suffix.
                String actionTextId = shortcutConfigId.replace(".shortcut", ".text");
                if(!actionsBundle.containsKey(actionTextId)) {
                    LOGGER.error("Skipping shortcut '{}'. Missing '{}' in Actions.properties file.", shortcutConfigId, actionTextId);
                    // continue looping
                    continue;
                }
                String actionText = actionsBundle.getString(actionTextId);

                String category = getShortcutCategory(shortcutConfigId);
                int order = getShortcutOrder(shortcutConfigId);

                Shortcut shortcut = new Shortcut(config, shortcutConfigId, type, actionText, category, order);
                // When the key changes, the old combination is dropped before the new one is added
                // so the action is not bound twice.
                shortcut.keyProperty().addListener((obs, oldKey, newKey) -> {
                    //remove old key accelerator
                    unregisterSceneActionAccelerator(oldKey);
                    //add accelerator for new key
                    registerSceneActionAccelerator(shortcut);
                });
                list.add(shortcut);
            }
        }
        return list;
    }

    private void registerSceneActionAccelerator(Shortcut sh) {
        // Shortcuts without a key or an action get no accelerator.
        if(sh.getKey() != null && sh.getAction() != null) {
            // A key combination already in the map is overwritten, so the shortcut registered last
            // wins.
            stage.getScene().getAccelerators().put(
                    KeyCombination.keyCombination(sh.getKey()),
                    ((Runnable)() -> shortcutInvoked(sh)));
        }

    }

    private void unregisterSceneActionAccelerator(String key) {
        if(key != null) {
            stage.getScene().getAccelerators().remove(KeyCombination.keyCombination(key));
        }
    }

    private void shortcutInvoked(Shortcut shortcut) {
        AbstractD3Action action = shortcut.getAction();
        // Disabled actions swallow the key press.
        if(!action.isDisabled()) {
            action.performAction();
        }
    }

    public ObservableList<Shortcut> getShortcuts() {
        return uiModel.getShortcuts();
    }

    public List<Shortcut> getUserShortcutsSorted() {
        return getUserShortcutsCategorized().values().stream()
                .flatMap(list -> list.stream())
                .collect(Collectors.toList());
    }
    /**
     * Returns user shortcuts grouped by category, each category list sorted by order.
     */
    public Map<String, List<Shortcut>> getUserShortcutsCategorized() {
        // LinkedHashMap keeps categories in the order they are first seen among the shortcuts.
        Map<String, List<Shortcut>> map = new LinkedHashMap<>();
        for(Shortcut shortcut : getShortcuts()) {
            if(!Shortcut.ShortcutType.USER.equals(shortcut.getType())) {
                continue;
            }
            String category = shortcut.getCategory();
            List<Shortcut> list = map.get(category);
            if(list == null) {
                list = new ArrayList<>();
                map.put(category, list);
            }
            list.add(shortcut);
        }
        // sort inner values by order
        for(List<Shortcut> list : map.values()) {
            // The sort is stable, so equal orders keep list order. Shortcuts without an Order
            // annotation (-1) come first.
            list.sort((s1, s2) -> Integer.compare(s1.getOrder(), s2.getOrder()));
        }
        return map;
    }

    /**
     * Checks whether shortcut matches {@link #SHORTCUT_KEY_PATTERN}
     */
    public boolean validateShortcut(String shortcut) {
        Matcher m = SHORTCUT_KEY_PATTERN.matcher(shortcut);
        return m.matches();
    }

    public String normalizeShortcut(String shortcut) {
        Matcher matcher = SHORTCUT_KEY_PATTERN.matcher(shortcut);
        StringBuilder result = new StringBuilder();
        // The pattern always has 3 groups, so only the full match decides. A non-matching input
        // yields an empty string.
        if(matcher.matches() && matcher.groupCount() == 3) {
            String auxKey = matcher.group(2);
            String mainKey = matcher.group(3);
            if(auxKey != null && mainKey != null) {
                // For example, "ctrl+s" becomes "CTRL + S".
                result.append(auxKey.toUpperCase());
                result.append(" + ");
                result.append(mainKey.toUpperCase());
            } else if(mainKey != null) {
                result.append(mainKey.toUpperCase());
            }
        }
        return result.toString();
    }

    public Shortcut getShortcut(String preferenceId) {
        for(Shortcut shortcut : getShortcuts()) {
            if(shortcut.getPreferenceId().equals(preferenceId)) {
                return shortcut;
            }
        }
        return null;
    }

    /**
     * Obtain main key for given shortcut (e.g. E, R, F, 1, 2, /).
     * @param shortcut
     * @return main key part of shortcut, or empty string if shortcut key is not in valid format.
     */
    public String getMainKey(Shortcut shortcut) {
        // The main key is returned as written in the config, without upper-casing.
        Matcher matcher = SHORTCUT_KEY_PATTERN.matcher(shortcut.getKey());
        if(matcher.matches() && matcher.groupCount() == 3) {
            return matcher.group(3);
        }
        return "";
    }

    public boolean isMatchingShortcut(KeyEvent keyEvent, String shortcutKey) {
        Matcher matcher = SHORTCUT_KEY_PATTERN.matcher(shortcutKey);
        if(matcher.matches() && matcher.groupCount() == 3) {
            String auxKey = matcher.group(2);
            if(auxKey != null) {
                // Modifiers are compared in upper case, so shortcutKey should be in normalised
                // form. A "meta" modifier is not checked against the event.
                if(auxKey.equals("SHIFT") && !keyEvent.isShiftDown()) {
                    return false;
                }
                if(auxKey.equals("CTRL") && !keyEvent.isControlDown()) {
                    return false;
                }
                if(auxKey.equals("ALT") && !keyEvent.isAltDown()) {
                    return false;
                }
            }

            String mainKey = matcher.group(3);
            if(mainKey != null) {
                if(keyEvent.getCode().isFunctionKey()) {
                    // Function keys compare by key name (e.g. "F5"), because their event text is
                    // empty.
                    return  mainKey.equals(keyEvent.getCode().getName());
                } else {
                    // Other keys compare the typed text, upper-cased.
                    return  mainKey.equals(keyEvent.getText().toUpperCase());
                }
            }
        }
        return false;
    }

    /**
     * Reads the {@link Category} annotation of the user config property with given key.
     * @param shortcutConfigId
     * @return shortcut category, or "uncategorised" if none is found
     */
    private String getShortcutCategory(String shortcutConfigId) {
        Category category = getAnnotation(shortcutConfigId, Category.class);
        return category != null ? category.value() : "uncategorised";
    }

    /**
     * Reads the {@link Order} annotation of the user config property with given key.
     * @param shortcutConfigId
     * @return order of shortcut in its category, or -1 if none is found
     */
    private int getShortcutOrder(String shortcutConfigId) {
        Order order = getAnnotation(shortcutConfigId, Order.class);
        return order != null ? order.value() : -1;
    }

    private <T extends Annotation> T getAnnotation(String shortcutConfigId, Class<T> annotationClass) {
        try {
            // Annotations are always read from D3UserConfig, whatever config the shortcut came
            // from.
            List<PropertyDescriptor> descs = ReflectionUtils.getAllPropertyDescriptors(D3UserConfig.class);
            for(PropertyDescriptor desc : descs ) {
                //check if property has Key annotation of given config shortcut id
                org.aeonbits.owner.Config.Key keyAnnotation = ReflectionUtils.hasAnnotation(D3UserConfig.class, desc, org.aeonbits.owner.Config.Key.class);
                if(keyAnnotation == null || !keyAnnotation.value().equals(shortcutConfigId)) {
                    continue;
                }

                // The first property whose Key matches wins. It returns null when that property
                // lacks the requested annotation.
                return ReflectionUtils.hasAnnotation(D3UserConfig.class, desc, annotationClass);
            }
        } catch (IntrospectionException | NoSuchFieldException e) {
            LOGGER.error("Error retrieving '" + annotationClass.getSimpleName() + "' value.", e);
        }
        return null;
    }
}
