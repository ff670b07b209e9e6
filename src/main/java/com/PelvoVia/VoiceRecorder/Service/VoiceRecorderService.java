package com.PelvoVia.VoiceRecorder.Service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.PelvoVia.General.Providers.DBContentProviderManager;
import com.PelvoVia.General.Settings;
import com.PelvoVia.General.Utils.FileUtils;
import com.PelvoVia.General.Utils.NotificationUtils;
import com.PelvoVia.R;
import com.PelvoVia.VoiceRecorder.DataModel.VRCCHelper;
import com.PelvoVia.VoiceRecorder.DataModel.VRCHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import io.evsavia.recorder.base.MediaRecorderImpl;
import io.evsavia.recorder.base.RecorderBase;
import io.evsavia.recorder.base.WavRecorder;

/**
 * The voice recorder: a start records a memo into the dictaphone folder in the voice format of the
 * settings and lists it in VOICE_RECORDS; the stop (or the call recorder's stopService) finishes
 * the file and stores its size and duration. Its notification carries Record/Stop, Edit, Fav and
 * Mark.
 */
public class VoiceRecorderService extends Service {

    private static final String TAG = "VoiceRecorderService";
    public static final String ACTION_START_RECORD = "com.PelvoVia.VoiceRecorder.Service.action.START_RECORD";
    public static final String ACTION_STOP_RECORD = "com.PelvoVia.VoiceRecorder.Service.action.STOP_RECORD";
    public static final String ACTION_FAVORITE = "com.PelvoVia.VoiceRecorder.Service.action.FAVORITE";
    public static final String ACTION_ADD_MARK = "com.PelvoVia.VoiceRecorder.Service.action.ADD_MARK";
    public static final String ACTION_RECEIVER_UPDATE_NOTIFICATION = "com.PelvoVia.VoiceRecorder.Service.action.ACTION_RECEIVER_UPDATE_NOTIFICATION";
    private static final int NOTIFY_ID = 7;

    public enum ServiceState {
        STOP,
        RECORD
    }

    public enum NotifyButtonAction {
        StartRecord,
        StopRecord
    }

    private static volatile ServiceState sServiceState = ServiceState.STOP;
    private static boolean sFavorite;

    private Settings mSettings;
    private RecorderBase mRecorder;
    private int mIdRecord = -1;

    private final BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The record may have been made favourite in the lists or the edit screen.
            sFavorite = VRCHelper.getFavorite(DBContentProviderManager.VoiceRecords.getOfId(context, mIdRecord), true, true) == 1;
            showNotification();
        }
    };

    public static ServiceState getServiceState() {
        return sServiceState;
    }

    /**
     * Shows the recorder's notification: Record (action StartRecord) or Stop, then Edit, Fav and
     * Mark when asked for.
     */
    public static void updateNotification(Context context, boolean isRecord, NotifyButtonAction action, boolean ticker,
                                          boolean edit, boolean fav, boolean addMark) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFY_ID, buildNotification(context, isRecord, action, ticker, edit, fav, addMark));
    }

    private static Notification buildNotification(Context context, boolean isRecord, NotifyButtonAction action, boolean ticker,
                                                  boolean edit, boolean fav, boolean addMark) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationUtils.INSTANCE.getChannelId(context));
        boolean start = action == NotifyButtonAction.StartRecord;
        builder.addAction(start ? R.drawable.ic_menu_record_red : R.drawable.ic_stop_light_blue_32dp,
                context.getString(start ? R.string.notify_btn_label_Rec : R.string.notify_btn_label_Stop),
                servicePendingIntent(context, 0, start ? ACTION_START_RECORD : ACTION_STOP_RECORD));
        Intent openApp = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent openAppPending = openApp == null ? null : PendingIntent.getActivity(context, 0, openApp, PendingIntent.FLAG_UPDATE_CURRENT);
        if (isRecord) {
            if (edit)
                builder.addAction(R.drawable.ic_edit_light_blue_24dp, context.getString(R.string.notify_btn_label_AddComment), openAppPending);
            if (fav)
                builder.addAction(sFavorite ? R.drawable.ic_favorite_amber_24px : R.drawable.ic_favorite_grey600_24dp,
                        context.getString(R.string.notify_btn_label_AddFav), servicePendingIntent(context, 1, ACTION_FAVORITE));
            if (addMark)
                builder.addAction(R.drawable.ic_new_mark_light_blue_24dp, context.getString(R.string.notify_btn_label_AddMark),
                        servicePendingIntent(context, 2, ACTION_ADD_MARK));
        }
        String text = context.getString(isRecord ? R.string.notify_msg_VoiceRecording : R.string.notify_msg_VoiceRecorderReady);
        if (ticker)
            builder.setTicker(text);
        return builder.setSmallIcon(isRecord ? R.drawable.ic_stat_notify_rec_ok_small_5 : R.drawable.ic_stat_notify_rec_wait_small_5)
                .setContentTitle(context.getString(R.string.notify_title_VoiceRecorder))
                .setContentText(text)
                .setContentIntent(openAppPending)
                .setOngoing(true)
                .setAutoCancel(false)
                .build();
    }

    private static PendingIntent servicePendingIntent(Context context, int requestCode, String action) {
        Intent intent = new Intent(context, VoiceRecorderService.class).setAction(action);
        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mSettings = new Settings(this);
        registerReceiver(mUpdateReceiver, new IntentFilter(ACTION_RECEIVER_UPDATE_NOTIFICATION));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null || intent.getAction() == null ? ACTION_START_RECORD : intent.getAction();
        if (ACTION_START_RECORD.equals(action)) {
            if (mRecorder == null)
                startRecord();
        } else if (ACTION_STOP_RECORD.equals(action)) {
            stopSelf();
        } else if (ACTION_FAVORITE.equals(action) && mIdRecord > 0) {
            sFavorite = !sFavorite;
            DBContentProviderManager.VoiceRecords.updateRecord(this,
                    VRCHelper.createContentValues(null, null, -1L, null, -1, null, sFavorite ? 1 : 0, null, -1, -1), mIdRecord);
            showNotification();
        } else if (ACTION_ADD_MARK.equals(action) && mIdRecord > 0 && mRecorder != null) {
            DBContentProviderManager.VoiceRecordsComments.insert(this,
                    VRCCHelper.createContentValues(mIdRecord, (int) mRecorder.getDuration(), ""));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mUpdateReceiver);
        stopRecord();
        super.onDestroy();
    }

    private void startRecord() {
        Settings.VoiceRecord vr = mSettings.getVoiceRecord();
        String format = vr.getFormatFile();
        File dir = new File(mSettings.getOutputDirDict());
        String name = String.format("[%s]_%s.%s", FileUtils.removeIllegalCVRChar(getString(R.string.txt_VoiceRecordLabel)),
                new SimpleDateFormat("[dd-MM-yyyy]_[HH-mm-ss]").format(new Date()), format);
        File file = new File(dir, name);
        try {
            if (!dir.exists() && !dir.mkdirs())
                throw new RecorderBase.RecorderException(getString(R.string.txt_ErrCreateDir, dir.getAbsolutePath()), 0);
            if (!file.createNewFile())
                throw new RecorderBase.RecorderException(getString(R.string.txt_FileIsExist, file.getPath()), 0);
            int channels = vr.getStereoChanel() ? 2 : 1;
            if (format.equals(getString(R.string.pref_TF_AMR_k))) {
                mRecorder = new MediaRecorderImpl(vr.getAudioSource(), MediaRecorder.OutputFormat.AMR_NB,
                        MediaRecorder.AudioEncoder.AMR_NB, channels, 8000, 12200, file.getPath());
            } else if (format.equals(getString(R.string.pref_TF_AAC_k))) {
                mRecorder = new MediaRecorderImpl(vr.getAudioSource(), MediaRecorder.OutputFormat.AAC_ADTS,
                        MediaRecorder.AudioEncoder.AAC, channels, Integer.parseInt(vr.getQualityAAC()), 96000, file.getPath());
            } else {
                mRecorder = new WavRecorder(this, mSettings.getCallRecord().getSerialLib(), mSettings.getCallRecord().getKeyLib(),
                        vr.getAudioSource(), Integer.parseInt(vr.getQualityWAV()),
                        channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO, file.getPath());
            }
            mRecorder.start();
            Uri uri = DBContentProviderManager.VoiceRecords.insertRecord(this,
                    VRCHelper.parseRecord(this, file.getPath(), false, 0, "", 0, 0));
            mIdRecord = Integer.parseInt(uri.getLastPathSegment());
        } catch (Exception e) {
            Log.e(TAG, "The memo could not be recorded", e);
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            if (mRecorder != null && mRecorder.isRecorded())
                mRecorder.stop();
            mRecorder = null;
            file.delete();
            stopSelf();
            return;
        }
        sServiceState = ServiceState.RECORD;
        sFavorite = false;
        startForeground(NOTIFY_ID, buildNotification(this, true, NotifyButtonAction.StopRecord,
                vr.getTickerNotification(), vr.getEditNotifBtn(), vr.getFavNotifBtn(), vr.getAddMarkNotifBtn()));
    }

    private void stopRecord() {
        if (mRecorder == null)
            return;
        mRecorder.stop();
        File file = new File(mRecorder.getFilePath());
        ContentValues cv = VRCHelper.createContentValues(null, null, file.length(), null, (int) mRecorder.getDuration(),
                null, -1, null, -1, -1);
        DBContentProviderManager.VoiceRecords.updateRecord(this, cv, mIdRecord);
        mRecorder = null;
        mIdRecord = -1;
        sServiceState = ServiceState.STOP;
        stopForeground(true);
        // The Record button stays in the notification when the settings keep it always shown.
        if (mSettings.getVoiceRecord().getAlwaysNotification())
            updateNotification(this, false, NotifyButtonAction.StartRecord, false, false, false, false);
    }

    private void showNotification() {
        if (mRecorder == null)
            return;
        Settings.VoiceRecord vr = mSettings.getVoiceRecord();
        updateNotification(this, true, NotifyButtonAction.StopRecord, false, vr.getEditNotifBtn(), vr.getFavNotifBtn(),
                vr.getAddMarkNotifBtn());
    }
}
