package com.PelvoVia.CallRecorder.Service;

/**
 * Told by the call-recording service when a recording starts.
 */
public interface CallRecorderServiceListener {
    void onStartRecord();
}
