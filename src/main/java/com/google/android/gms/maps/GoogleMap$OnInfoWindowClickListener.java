/*
 * Single-method callback invoked with the marker whose info window was clicked.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;

public interface GoogleMap$OnInfoWindowClickListener {
    public void onInfoWindowClick(Marker marker);
}
