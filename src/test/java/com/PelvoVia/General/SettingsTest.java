package com.PelvoVia.General;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaRecorder;
import android.preference.PreferenceManager;

import com.PelvoVia.General.Utils.Settings_old_version;
import com.PelvoVia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void freshSettingsRecordCallsAndKeepWhatIsSet() {
        // Settings_old_version falls back to Settings when no legacy key is stored.
        Settings_old_version old = new Settings_old_version(context);
        assertTrue(old.getPower());
        assertEquals(context.getString(R.string.pref_ActionPelreLinAll_k), old.getActionInc());
        assertEquals(context.getString(R.string.pref_ActionPelreLinAll_k), old.getActionOut());
        assertEquals(context.getString(R.string.pref_TF_AMR_k), old.getFormatFile());
        assertEquals(0, old.getDurationRecordForDelInc());
        Settings settings = new Settings(context);
        assertEquals(MediaRecorder.OutputFormat.AMR_NB, settings.getCallRecord().getOutputFormat());
        assertTrue(settings.getOutputDirTemp().endsWith(File.separator));

        settings.getCallRecord().setPower(false);
        settings.getCallRecord().setFormatFile(context.getString(R.string.pref_TF_WAV_k));
        settings.getCallRecord().setActionInc(context.getString(R.string.pref_ActionCallOnlyContact_k));

        old = new Settings_old_version(context);
        assertFalse(old.getPower());
        assertEquals(context.getString(R.string.pref_TF_WAV_k), old.getFormatFile());
        assertEquals(context.getString(R.string.pref_ActionCallOnlyContact_k), old.getActionInc());
        assertEquals(context.getString(R.string.pref_ActionPelreLinAll_k), old.getActionOut());
    }

    @Test
    public void legacyKeysWinOverSettings() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.svAudioSourceInc_k), context.getString(R.string.svAS_VoiceCall_k))
                .putString(context.getString(R.string.svFolderSave_k), "/sdcard/records")
                .commit();

        Settings_old_version old = new Settings_old_version(context);
        assertEquals(MediaRecorder.AudioSource.VOICE_CALL, old.getAudioSourceInc());
        assertEquals(new Settings(context).getCallRecord().getAudioSourceOut(), old.getAudioSourceOut());
        assertEquals("/sdcard/records/", old.getOutputDir());
    }
}
