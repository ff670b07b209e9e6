package com.PelvoVia.VoiceRecorder.Service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The voice recorder's service; the call recorder stops it when a call starts.
 */
public class VoiceRecorderService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
