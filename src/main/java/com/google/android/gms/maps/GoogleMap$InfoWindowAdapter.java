/*
 * Callback contract that supplies views for a marker's info window, each method receiving that
 * marker.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.Marker;

public interface GoogleMap$InfoWindowAdapter {
    public View getInfoContents(Marker marker);

    public View getInfoWindow(Marker marker);
}
