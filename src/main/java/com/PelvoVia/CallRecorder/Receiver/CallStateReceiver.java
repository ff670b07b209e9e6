package com.PelvoVia.CallRecorder.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.PelvoVia.CallRecorder.Service.PelreLinService;
import com.PelvoVia.General.Utils.Utils;

import io.evsavia.services.processing.ProcessingBase;

/**
 * Starts the call-recording service when a call is answered or dialled, and stops it when the call
 * ends. An off-hook that follows ringing is incoming; any other one is outgoing.
 */
public class CallStateReceiver extends BroadcastReceiver {

    private static boolean sRinging = false;
    private static String sNumber = "";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            sNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            return;
        }
        if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
            return;
        }

        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            sRinging = true;
            sNumber = number;
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            Intent service = new Intent(context, PelreLinService.class);
            service.putExtra(ProcessingBase.IntentKey.INSTANCE.getPHONE_NUMBER(),
                    number != null ? number : sNumber);
            service.putExtra(ProcessingBase.IntentKey.INSTANCE.getTYPE_CALL(), sRinging ?
                    ProcessingBase.TypeCall.INSTANCE.getINC() : ProcessingBase.TypeCall.INSTANCE.getOUT());
            service.putExtra(ProcessingBase.IntentKey.INSTANCE.getFORCED_START(), false);
            Utils.startServiceFromSDK(context, service);
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            context.stopService(new Intent(context, PelreLinService.class));
            sRinging = false;
            sNumber = "";
        }
    }
}
