package com.PelvoVia.General;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.MediaRecorder;
import android.preference.PreferenceManager;

import com.PelvoVia.General.Utils.Settings_old_version;
import com.PelvoVia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();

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
