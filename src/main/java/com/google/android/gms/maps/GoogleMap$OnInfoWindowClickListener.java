package com.google.android.gms.maps;

import com.google.android.gms.maps.model.c;

public interface GoogleMap$OnInfoWindowClickListener {
    public void onInfoWindowClick(c marker);
}
