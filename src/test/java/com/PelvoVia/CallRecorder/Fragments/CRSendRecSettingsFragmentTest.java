package com.PelvoVia.CallRecorder.Fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.RadioGroup;

import com.PelvoVia.General.Activity.SettingsActivity;
import com.PelvoVia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CRSendRecSettingsFragmentTest {

    private static final int[] GROUPS = {R.id.fssr_rg_my_quality_inc, R.id.fssr_rg_companion_quality_inc,
            R.id.fssr_rg_my_quality_out, R.id.fssr_rg_companion_quality_out};

    /** The report opened from the settings screen, with the first n rating groups answered. */
    private static View openReport(SettingsActivity activity, int answered) {
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.settings_container);
        Preference report = settings.findPreference(activity.getString(R.string.pref_SendRecSettings_k));
        report.getOnPreferenceClickListener().onPreferenceClick(report);
        activity.getFragmentManager().executePendingTransactions();
        View view = activity.getFragmentManager().findFragmentById(R.id.settings_container).getView();
        for (int i = 0; i < answered; i++) {
            RadioGroup group = view.findViewById(GROUPS[i]);
            group.check(group.getChildAt(i % 2).getId());
        }
        return view;
    }

    @Test
    public void sendOffersTheReportWithTheRatingsAndTheRecordingSettings() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View view = openReport(activity, 4);
        view.<android.widget.EditText>findViewById(R.id.fssr_comment).setText("echo");
        view.findViewById(R.id.fssr_btn_send).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"feedback@app-vendor.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Format: amr"));
        assertTrue(text, text.contains("'Well'") && text.contains("'Badly'"));
        assertTrue(text, text.contains("Comment: echo"));
    }

    @Test
    public void untouchedRatingGroupsSendTheirCheckedDefault() {
        String[] incoming = {"'Well'. Собеседника слышно 'Well'", "'Well'. Собеседника слышно 'Badly'"};
        int[] answered = {0, 3};
        for (int i = 0; i < answered.length; i++) {
            SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            openReport(activity, answered[i]).findViewById(R.id.fssr_btn_send).performClick();

            Intent chooser = shadowOf(activity).getNextStartedActivity();
            String text = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
            assertTrue(text, text.contains("Incoming quality: Себя слышно " + incoming[i]));
            assertTrue(text, text.contains("Outgoing quality: Себя слышно 'Well'. Собеседника слышно 'Well'"));
        }
    }
}
