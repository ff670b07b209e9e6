package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.c;

public interface GoogleMap$InfoWindowAdapter {
    public View getInfoContents(c marker);

    public View getInfoWindow(c marker);
}
