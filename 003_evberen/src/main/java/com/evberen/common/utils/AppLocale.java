package com.evberen.common.utils;

import java.util.Locale;

/**
 * The program runs in one fixed locale (US English), so numbers are written and read with a "."
 * whatever the system settings are. The system locales found at start-up stay available for
 * information.
 */
public final class AppLocale {

    public static final Locale APP_LOCALE = Locale.US;

    /**
     * The class is initialised before the body of forceAppLocale runs, so these hold the locales
     * from before that call.
     */
    private static final Locale SYSTEM_LOCALE = Locale.getDefault(Locale.Category.FORMAT);
    private static final Locale SYSTEM_DISPLAY_LOCALE = Locale.getDefault(Locale.Category.DISPLAY);

    private AppLocale() {
    }

    /**
     * Sets the program locale as the default for every category; call it before anything formats
     * numbers.
     */
    public static void forceAppLocale() {
        // setDefault(Locale) also sets the default for every Locale.Category.
        Locale.setDefault(APP_LOCALE);
    }

    /**
     * The system's format locale, as it was before {@link #forceAppLocale()}.
     */
    public static Locale getSystemLocale() {
        return SYSTEM_LOCALE;
    }

    /**
     * The system's display locale, as it was before {@link #forceAppLocale()}.
     */
    public static Locale getSystemDisplayLocale() {
        return SYSTEM_DISPLAY_LOCALE;
    }

}
