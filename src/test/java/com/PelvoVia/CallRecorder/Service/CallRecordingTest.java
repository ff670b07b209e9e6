package com.PelvoVia.CallRecorder.Service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.PelvoVia.CallRecorder.Activity.CRActionsRecordActivity;
import com.PelvoVia.CallRecorder.DataModel.CREHelper;
import com.PelvoVia.General.Activity.ErrorActivity;
import com.PelvoVia.General.Activity.MainFreeActivity;
import com.PelvoVia.General.Providers.DBContentProviderManager;
import com.PelvoVia.General.Settings;
import com.PelvoVia.R;
import com.PelvoVia.RealTimeMicrophone;
import com.PelvoVia.analitics.amplitude.AmplitudeHelper;
import com.amplitude.api.Amplitude;
import com.amplitude.api.AmplitudeClient;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A call from the phone's call state to the file, the database row and the notifications, with
 * PelreLinService started and stopped by the call-state receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class CallRecordingTest {

    private static final String NUMBER = "5550123";

    private Application app;
    private Settings settings;
    private File incoming;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The app's start asked for LicenseService (the sale notifications); only the services started here count.
        shadowOf(app).clearStartedServices();
        settings = new Settings(app);
        settings.getCallRecord().setAutoConfigurationIsComplete(true);
        settings.getCallRecord().setFormatFile(app.getString(R.string.pref_TF_WAV_k));
        incoming = new File(settings.getOutputDir(), "Incoming");
        RealTimeMicrophone.install();
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    /** Rings, answers and starts the service the receiver asks for; null when it asks for none. */
    private ServiceController<PelreLinService> answerIncomingCall() {
        callState(TelephonyManager.EXTRA_STATE_RINGING);
        callState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        Intent start = shadowOf(app).getNextStartedService();
        assertNotNull(start);
        assertEquals(1, start.getIntExtra("TYPE_CALL", -1));
        ServiceController<PelreLinService> service =
                Robolectric.buildService(PelreLinService.class, start).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private void hangUp(ServiceController<PelreLinService> service) {
        callState(TelephonyManager.EXTRA_STATE_IDLE);
        assertPelreLinServiceStopped();
        service.destroy();
    }

    /** The service was asked to stop (the voice recorder is stopped too, at each call). */
    private void assertPelreLinServiceStopped() {
        Intent stopped;
        do {
            stopped = shadowOf(app).getNextStoppedService();
            assertNotNull(stopped);
        } while (!stopped.getComponent().getClassName().equals(PelreLinService.class.getName()));
    }

    private void callState(String state) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, NUMBER);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Cursor records() {
        return DBContentProviderManager.CallRecords.getData(app, null, null, null, null);
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    /** The recorder writes on its own thread: waits until it has written audio after the header. */
    private File[] recordedFiles() {
        return recordedFiles(incoming);
    }

    private File[] recordedFiles(File folder) {
        for (int i = 0; i < 1000; i++) {
            File[] files = files(folder);
            if (files.length == 1 && files[0].length() > 44)
                return files;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return files(folder);
    }

    private File[] incomingFiles() {
        return files(incoming);
    }

    private File[] files(File folder) {
        File[] files = folder.listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    public void incomingCallIsRecordedToWavFileAndRow() throws Exception {
        ServiceController<PelreLinService> service = answerIncomingCall();

        assertEquals(app.getString(R.string.notify_msg_CallRecorded),
                notification().extras.getString(Notification.EXTRA_TEXT));
        File[] files = recordedFiles();
        assertEquals(1, files.length);
        File file = files[0];
        assertTrue(file.getName(), file.getName().matches(
                "\\[" + NUMBER + "]_\\[" + NUMBER + "]_\\[\\d\\d-\\d\\d-\\d{4}]_\\[\\d\\d-\\d\\d-\\d\\d]\\.wav"));
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");

        hangUp(service);

        byte[] header = new byte[44];
        try (RandomAccessFile wav = new RandomAccessFile(file, "r")) {
            wav.readFully(header);
        }
        ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(header, 0, 4));
        assertEquals("WAVE", new String(header, 8, 4));
        assertEquals(file.length() - 8, buffer.getInt(4));
        assertEquals(file.length() - 44, buffer.getInt(40));
        assertTrue(file.length() > 44);

        try (Cursor cursor = records()) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(1, cursor.getInt(cursor.getColumnIndexOrThrow("CallType")));
            assertEquals(3000, cursor.getInt(cursor.getColumnIndexOrThrow("DurationRec")));
            assertEquals(file.length(), cursor.getLong(cursor.getColumnIndexOrThrow("FileSize")));
            assertEquals(file.getPath(), cursor.getString(cursor.getColumnIndexOrThrow("PathFile")));
            assertEquals(0, cursor.getInt(cursor.getColumnIndexOrThrow("Hide")));
        }
    }

    @Test
    public void phoneWithoutPresetRecordsItsCallsWithItsSettings() {
        // The bundled configurations have no preset for HUAWEI on this API level.
        ShadowBuild.setManufacturer("HUAWEI");
        settings.getCallRecord().setAutoConfigurationIsComplete(false);

        ServiceController<PelreLinService> service = answerIncomingCall();
        assertEquals(1, recordedFiles().length);
        hangUp(service);
        shadowOf(app).clearStartedServices();

        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, NUMBER));
        callState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(2, start.getIntExtra("TYPE_CALL", -1));
        service = Robolectric.buildService(PelreLinService.class, start).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, recordedFiles(new File(settings.getOutputDir(), "Outgoing")).length);
        hangUp(service);

        assertTrue(settings.getCallRecord().getAutoConfigurationIsComplete());
        assertEquals(app.getString(R.string.pref_TF_WAV_k), settings.getCallRecord().getFormatFile());
        try (Cursor cursor = records()) {
            assertEquals(2, cursor.getCount());
        }
    }

    /** What Amplitude keeps on the device: its events and identifys. */
    private static String amplitudeStore() throws Exception {
        Field db = AmplitudeClient.class.getDeclaredField("dbHelper");
        db.setAccessible(true);
        Object helper = db.get(Amplitude.getInstance());
        StringBuilder store = new StringBuilder();
        for (String table : new String[]{"getEvents", "getIdentifys"}) {
            Method get = helper.getClass().getDeclaredMethod(table, long.class, long.class);
            get.setAccessible(true);
            store.append(get.invoke(helper, -1L, -1L));
        }
        return store.toString();
    }

    @Test
    public void analyticsStartedWithTheAppGetTheRecordAndThePlan() throws Exception {
        String customId = FirebaseInstanceId.getInstance().getToken();
        assertEquals(customId, AppEventsLogger.getUserID());

        hangUp(answerIncomingCall());
        Robolectric.setupActivity(MainFreeActivity.class);

        String store = amplitudeStore();
        for (int i = 0; i < 1000 && !(store.contains("Record - Created") && store.contains("\"Plan\":\"Free\"")); i++) {
            Thread.sleep(10);
            store = amplitudeStore();
        }
        assertTrue(store, store.contains("\"Custom Id\":\"" + customId + "\""));
        assertTrue(store, store.contains("Record - Created"));
        assertTrue(store, store.contains("\"Plan\":\"Free\""));

        // The user's properties name the SpRecord account but never carry its token.
        settings.getGeneral().setUserEmailSpRecord("ann@mail.example");
        settings.getGeneral().setUserTokenSpRecord("token-of-ann");
        AmplitudeHelper.INSTANCE.identifyUser(app, settings);
        for (int i = 0; i < 1000 && !store.contains("ann@mail.example"); i++) {
            Thread.sleep(10);
            store = amplitudeStore();
        }
        assertTrue(store, store.contains("ann@mail.example"));
        assertFalse(store, store.contains("token-of-ann"));
    }

    @Test
    public void exceptedNumberIsNotRecorded() {
        DBContentProviderManager.Exceptions.insertException(app, CREHelper.createContentValues("Ann", NUMBER, 1, 1));

        hangUp(answerIncomingCall());

        assertEquals(0, incomingFiles().length);
        try (Cursor cursor = records()) {
            assertEquals(0, cursor.getCount());
        }
    }

    @Test
    public void recordingShorterThanDeleteSettingIsRemovedWithItsRow() throws Exception {
        settings.getCallRecord().setDurationRecordForDelInc(5);

        ServiceController<PelreLinService> service = answerIncomingCall();
        assertEquals(1, recordedFiles().length);
        hangUp(service);

        assertEquals(0, incomingFiles().length);
        try (Cursor cursor = records()) {
            assertEquals(0, cursor.getCount());
        }
    }

    @Test
    public void recorderOffInSettingsStartsNothing() {
        settings.getCallRecord().setPower(false);

        ServiceController<PelreLinService> service = answerIncomingCall();

        assertPelreLinServiceStopped();
        service.destroy();
        assertFalse(incoming.exists());
        try (Cursor cursor = records()) {
            assertEquals(0, cursor.getCount());
        }
    }

    @Test
    public void fileThatCannotBeCreatedShowsErrorNotification() throws Exception {
        // A plain file where the Incoming folder should be.
        incoming.getParentFile().mkdirs();
        assertTrue(incoming.createNewFile());

        ServiceController<PelreLinService> service = answerIncomingCall();

        Notification notification = notification();
        assertEquals(app.getString(R.string.notify_msg_ErrRec),
                notification.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ErrorActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getStringExtra("EXT_MESSAGE").contains(incoming.getPath()));
        service.destroy();
    }

    /** The intent that the notification's button at index sends. */
    private Intent button(int index) {
        return shadowOf(notification().actions[index].actionIntent).getSavedIntent();
    }

    /** The next service the app started of that class. */
    private Intent nextStarted(Class<?> cls) {
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
            assertNotNull(started);
        } while (!started.getComponent().getClassName().equals(cls.getName()));
        return started;
    }

    /** CRNotifyIntService carries out a button's (or the shake's) intent, bound to the service. */
    private void press(ServiceController<PelreLinService> service, Intent intent) {
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PelreLinService.class), service.get().onBind(intent));
        Robolectric.buildIntentService(CRNotifyIntService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void notificationButtonsAndShakeActOnTheCall() {
        settings.getCallRecord().setPauseBeforeRecordInc(60);
        settings.getCallRecord().setShakeAddMark(true);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowSensors.addSensor(accelerometer);
        ServiceController<PelreLinService> service = answerIncomingCall();

        // Waiting out the pause: Record starts the recording now.
        assertEquals(0, incomingFiles().length);
        press(service, button(0));
        service.withIntent(nextStarted(PelreLinService.class)).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, recordedFiles().length);
        int id = service.get().getIdRecord();

        // Comment opens the record's actions, Favourite marks the row, Mark and a shake add marks.
        press(service, button(1));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(CRActionsRecordActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(id, opened.getIntExtra("EXT_RECORD_ID", -1));
        press(service, button(2));
        try (Cursor cursor = DBContentProviderManager.CallRecords.getOfId(app, id)) {
            cursor.moveToFirst();
            assertEquals(1, cursor.getInt(cursor.getColumnIndexOrThrow("Favorite")));
        }
        press(service, button(3));
        for (int i = 0; i < 3; i++) {
            shadowSensors.sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 40}).build());
        }
        press(service, nextStarted(CRNotifyIntService.class));
        try (Cursor marks = DBContentProviderManager.CallRecordsComments.getOfCallRecordId(app, id)) {
            assertEquals(2, marks.getCount());
        }

        // Stop stops the service.
        press(service, button(0));
        assertPelreLinServiceStopped();
        service.destroy();
    }
}
