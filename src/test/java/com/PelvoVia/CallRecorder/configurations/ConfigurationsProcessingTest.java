package com.PelvoVia.CallRecorder.configurations;

import android.app.Application;

import com.PelvoVia.General.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Auto-configuration from assets/ConfigurationsManual.json by maker and API level (sdk 35 here).
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationsProcessingTest {

    private Settings configure(String manufacturer) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowBuild.setManufacturer(manufacturer);
        Settings settings = new Settings(app);
        new ConfigurationsProcessing(settings, app).configure();
        assertTrue(settings.getCallRecord().getAutoConfigurationIsComplete());
        return settings;
    }

    @Test
    public void knownMakerGetsItsEntryForItsApi() {
        Settings settings = configure("samsung");

        // "Samsung, Android 7-9": WAV from the recognition source, 1 s before outgoing calls.
        assertEquals("wav", settings.getCallRecord().getFormatFile());
        assertEquals(6, settings.getCallRecord().getAudioSourceInc());
        assertEquals(1, settings.getCallRecord().getPauseBeforeRecordOut());
        assertEquals("16000", settings.getCallRecord().getQualityWAV());
    }

    @Test
    public void unknownMakerGetsTheDefault() {
        Settings settings = configure("acme");

        // "Android 6-8 (A)": AAC from the communication source.
        assertEquals("aac", settings.getCallRecord().getFormatFile());
        assertEquals(7, settings.getCallRecord().getAudioSourceInc());
        assertEquals(2, settings.getCallRecord().getPauseBeforeRecordOut());
    }
}
