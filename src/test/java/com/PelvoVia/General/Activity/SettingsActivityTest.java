package com.PelvoVia.General.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaRecorder;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import com.PelvoVia.General.Settings;
import com.PelvoVia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

import io.evsavia.configuration2.ConfigurationHelper;
import io.evsavia.configuration2.model.Device;
import net.pelrelin.sprecord.ApiHelper;
import server.sprecord.SpRecordServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private static PreferenceFragment fragmentOf(SettingsActivity activity) {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.settings_container);
    }

    @Test
    public void formatAndStorageDaysChosenOnTheScreenAreWhatSettingsAnswers() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment fragment = fragmentOf(activity);

        ((ListPreference) fragment.findPreference(activity.getString(R.string.pref_CRFileType_k))).setValueIndex(1);
        ((ListPreference) fragment.findPreference(activity.getString(R.string.pref_AutoClearDayCR_k))).setValueIndex(5);

        Settings settings = new Settings(activity);
        assertEquals(activity.getString(R.string.pref_TF_AAC_k), settings.getCallRecord().getFormatFile());
        assertEquals(MediaRecorder.OutputFormat.AAC_ADTS, settings.getCallRecord().getOutputFormat());
        assertEquals(30, settings.getCallRecord().getStorageDayRecords());
        assertEquals(0, settings.getVoiceRecord().getStorageDayRecords());
    }

    @Test
    public void storageRulesOpenTheStorageSectionAndItsDevicePresetApplies() {
        MainActivity main = Robolectric.buildActivity(MainFreeActivity.class).setup().get();
        main.startSettingsActivityStorageRules();
        Intent intent = shadowOf(main).getNextStartedActivity();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        PreferenceFragment fragment = fragmentOf(activity);

        assertEquals(activity.getString(R.string.pref_ScreenStorage_k), fragment.getPreferenceScreen().getKey());
        assertNotNull(fragment.findPreference(activity.getString(R.string.pref_GoogleDriveAccount_k)));

        // the device list of the recording section (ConfigHelper's keys and values)
        SettingsActivity whole = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListPreference devices = (ListPreference) fragmentOf(whole).findPreference(whole.getString(R.string.pref_DevicePreset_k));
        Device device = ConfigurationHelper.INSTANCE.fromAssetJSONFileDef(whole).get(1);
        assertEquals(device.getTitle(), devices.getEntries()[1]);
        devices.getOnPreferenceChangeListener().onPreferenceChange(devices, devices.getEntryValues()[1]);
        Settings.CallRecord callRecord = new Settings(whole).getCallRecord();
        assertEquals(device.getFormatFile(), callRecord.getFormatFile());
        assertEquals(device.getAudioSourceOut(), callRecord.getAudioSourceOut());
        assertEquals(device.getPauseBeforeRecOut(), callRecord.getPauseBeforeRecordOut());
    }

    @Test
    public void spRecordEmailEnteredOnTheScreenStoresTheTokenTheServiceHandsOut() throws Exception {
        SpRecordServer server = new SpRecordServer(0, Files.createTempDirectory("sprecord").toFile());
        try {
            SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            Settings.General general = new Settings(activity).getGeneral();
            general.setUrlSpRecord("http://127.0.0.1:" + server.getPort() + "/");

            ((EditTextPreference) fragmentOf(activity).findPreference(activity.getString(R.string.pref_UserEmailSpRecord_k)))
                    .setText("ann@mail.example");

            String token = ApiHelper.INSTANCE.api(activity)
                    .getTokenByEMail(general.getPartnerSpRecord(), "ann@mail.example").execute().body().getData().getId();
            for (int i = 0; i < 2000 && general.getUserTokenSpRecord().isEmpty(); i++)
                Thread.sleep(10);
            assertEquals(token, general.getUserTokenSpRecord());
        } finally {
            server.stop();
        }
    }
}
