package com.PelvoVia.General.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.PelvoVia.General.Activity.MainActivity;
import com.PelvoVia.General.Activity.MainFreeActivity;
import com.PelvoVia.General.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainDialogFragmentTest {

    private static AlertDialog dialogOf(MainActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof MainDialogFragment) return (AlertDialog) ((MainDialogFragment) fragment).getDialog();
        throw new AssertionError("no main dialog");
    }

    @Test
    public void choosingADevicePresetOnlyHidesTheDialogFromThenOn() {
        new Settings(RuntimeEnvironment.getApplication()).getGeneral().setRulesAccept(true);
        MainActivity activity = Robolectric.buildActivity(MainFreeActivity.class).setup().get();
        Settings.CallRecord callRecord = activity.getSettings().getCallRecord();
        String format = callRecord.getFormatFile();
        int audioSource = callRecord.getAudioSourceInc();
        // The start after the rules shows the device presets.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = dialogOf(activity);
        dialog.getListView().performItemClick(null, 2, 2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(activity.getSettings().getGeneral().getShowDlgSettingsRecord());
        assertEquals(format, callRecord.getFormatFile());
        assertEquals(audioSource, callRecord.getAudioSourceInc());
    }
}
