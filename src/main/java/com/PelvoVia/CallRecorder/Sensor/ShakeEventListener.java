package com.PelvoVia.CallRecorder.Sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Reports a shake: numberMovements accelerations above sensitivity (m/s², gravity left out) within
 * duration milliseconds.
 */
public class ShakeEventListener implements SensorEventListener {

    public interface OnShakeListener {
        void onShake();
    }

    private final OnShakeListener mListener;
    private final int mSensitivity;
    private final int mNumberMovements;
    private final int mDuration;

    private long mFirstMovementTime;
    private int mMovements;

    public ShakeEventListener(OnShakeListener listener, int sensitivity, int numberMovements, int duration) {
        mListener = listener;
        mSensitivity = sensitivity;
        mNumberMovements = numberMovements;
        mDuration = duration;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        double acceleration = Math.sqrt(x * x + y * y + z * z) - 9.81f;

        if (acceleration < mSensitivity) {
            return;
        }

        long now = System.currentTimeMillis();
        if (mMovements == 0 || now - mFirstMovementTime > mDuration) {
            mFirstMovementTime = now;
            mMovements = 0;
        }
        mMovements++;

        if (mMovements >= mNumberMovements) {
            mMovements = 0;
            mListener.onShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
