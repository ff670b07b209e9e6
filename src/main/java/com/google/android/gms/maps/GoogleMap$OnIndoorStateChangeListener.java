package com.google.android.gms.maps;

import com.google.android.gms.maps.model.b_2;

public interface GoogleMap$OnIndoorStateChangeListener {
    public void onIndoorBuildingFocused();

    public void onIndoorLevelActivated(b_2 level);
}
