package com.PelvoVia.General.util;

import android.app.Activity;
import android.widget.Toast;

/**
 * Shows a short message to the user.
 */
public class MessageDisplay {

    public static void showMessage(Activity activity, String message) {
        if (activity == null) return;
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
