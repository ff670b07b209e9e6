/*
 * Single-method callback taking a marker and returning a boolean result to its caller.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;

public interface GoogleMap$OnMarkerClickListener {
    public boolean onMarkerClick(Marker marker);
}
