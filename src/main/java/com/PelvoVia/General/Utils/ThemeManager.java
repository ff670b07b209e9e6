package com.PelvoVia.General.Utils;

import android.content.Context;

import com.PelvoVia.General.Settings;

/**
 * The theme chosen in the settings.
 */
public class ThemeManager {

    /**
     * @return 1 for the light theme, 2 for the dark one
     */
    public static int getUsingThemeId(Settings settings, Context context) {
        return settings.getGeneral().getThemeApp() == 2 ? 2 : 1;
    }
}
