// Stand-in for Play services' connection result.
package com.google.android.gms.common;

import android.app.PendingIntent;

public class ConnectionResult {
    private final PendingIntent resolution;

    public ConnectionResult(int statusCode, PendingIntent resolution) {
        this.resolution = resolution;
    }

    public boolean hasResolution() {
        return resolution != null;
    }
}
