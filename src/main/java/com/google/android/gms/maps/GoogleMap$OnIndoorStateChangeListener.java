/*
 * Callback contract for indoor focus changes; only level activation receives the building
 * involved.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.IndoorBuilding;

public interface GoogleMap$OnIndoorStateChangeListener {
    public void onIndoorBuildingFocused();

    public void onIndoorLevelActivated(IndoorBuilding building);
}
