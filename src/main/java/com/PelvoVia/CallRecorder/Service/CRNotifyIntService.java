package com.PelvoVia.CallRecorder.Service;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Vibrator;

import com.PelvoVia.CallRecorder.Activity.CRActionsRecordActivity;
import com.PelvoVia.CallRecorder.DataModel.CRCCHelper;
import com.PelvoVia.CallRecorder.DataModel.CRCHelper;
import com.PelvoVia.General.Providers.DBContentProviderManager;
import com.PelvoVia.General.Utils.Utils;

/**
 * Carries out the buttons of the recording notification and the shake ("ACTION"): 1 starts the
 * recording now, 2 stops it, 3 opens the record to comment it, 4 switches its favourite mark,
 * 5 adds a time mark. 3 to 5 reach the current record through the bound PelreLinService.
 */
public class CRNotifyIntService extends IntentService {

    public CRNotifyIntService() {
        super("CRNotifyIntService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final Context context = getApplicationContext();
        final int action = intent.getIntExtra("ACTION", 0);
        final boolean vibrate = intent.getBooleanExtra("VIBRATION_ADD_MARK", false);
        Intent service = new Intent(context, PelreLinService.class);

        switch (action) {
            case 1:
                service.putExtras(intent);
                Utils.startServiceFromSDK(context, service);
                break;
            case 2:
                context.stopService(service);
                break;
            case 3:
            case 4:
            case 5:
                context.bindService(service, new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        IPelreLinService pelreLinService =
                                (IPelreLinService) ((PelreLinServiceBinder<?>) binder).getService();
                        onAction(context, action, pelreLinService, vibrate);
                        context.unbindService(this);
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, 0);
                break;
        }
    }

    private static void onAction(Context context, int action, IPelreLinService service, boolean vibrate) {
        int idRecord = service.getIdRecord();
        if (idRecord <= 0) {
            return;
        }
        switch (action) {
            case 3:
                Intent edit = new Intent(context, CRActionsRecordActivity.class);
                edit.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                edit.putExtra("EXT_RECORD_ID", idRecord);
                context.startActivity(edit);
                break;
            case 4:
                int favorite = CRCHelper.getFavorite(
                        DBContentProviderManager.CallRecords.getOfId(context, idRecord), true, true);
                ContentValues cv = CRCHelper.createContentValues(null, null, -1, null, null, -1, -1, null,
                        favorite == 1 ? 0 : 1, -1, -1, null);
                DBContentProviderManager.CallRecords.updateRecord(context, cv, idRecord);
                context.sendBroadcast(new Intent("com.PelvoVia.Intent.action.ACTION_RECEIVER_UPDATE_NOTIFICATION"));
                break;
            case 5:
                DBContentProviderManager.CallRecordsComments.insert(context,
                        CRCCHelper.createContentValues(idRecord, (int) service.getDurationRecord(), ""));
                if (vibrate) {
                    Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    if (vibrator != null) {
                        vibrator.vibrate(70);
                    }
                }
                break;
        }
    }
}
