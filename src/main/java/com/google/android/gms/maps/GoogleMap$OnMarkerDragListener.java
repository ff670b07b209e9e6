package com.google.android.gms.maps;

import com.google.android.gms.maps.model.c;

public interface GoogleMap$OnMarkerDragListener {
    public void onMarkerDrag(c marker);

    public void onMarkerDragEnd(c marker);

    public void onMarkerDragStart(c marker);
}
