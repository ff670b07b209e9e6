/*
 * Callback contract with three drag notifications, each receiving the marker being dragged.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;

public interface GoogleMap$OnMarkerDragListener {
    public void onMarkerDrag(Marker marker);

    public void onMarkerDragEnd(Marker marker);

    public void onMarkerDragStart(Marker marker);
}
