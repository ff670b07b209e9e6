package com.google.android.gms.maps;

import com.google.android.gms.maps.model.c;

public interface GoogleMap$OnMarkerClickListener {
    public boolean onMarkerClick(c marker);
}
