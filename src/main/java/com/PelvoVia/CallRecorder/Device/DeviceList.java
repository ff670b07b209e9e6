package com.PelvoVia.CallRecorder.Device;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import io.evsavia.configuration2.ConfigurationHelper;

/**
 * The recording presets of assets/ConfigurationsManual.json, as a list to choose from.
 */
public class DeviceList {

    public static class Device {
        public final String DISPLAY;
        final String manufacturer;

        Device(io.evsavia.configuration2.model.Device config) {
            manufacturer = config.getManufacturer();
            DISPLAY = config.getTitle();
        }
    }

    private final Context mContext;
    private List<Device> mDevices = new ArrayList<>();

    public DeviceList(Context context) {
        mContext = context;
    }

    public void generateDevices() {
        mDevices = new ArrayList<>();
        for (io.evsavia.configuration2.model.Device config : ConfigurationHelper.INSTANCE.fromAssetJSONFileDef(mContext))
            mDevices.add(new Device(config));
    }

    /** The index of the maker's preset, or -1. */
    public int findDeviceOfKey(String manufacturer, String model) {
        for (int i = 0; i < mDevices.size(); i++)
            if (manufacturer.equalsIgnoreCase(mDevices.get(i).manufacturer)) return i;
        return -1;
    }

    public CharSequence[] getTitle() {
        CharSequence[] titles = new CharSequence[mDevices.size()];
        for (int i = 0; i < titles.length; i++) titles[i] = mDevices.get(i).DISPLAY;
        return titles;
    }

    public List<Device> getDevices() {
        return mDevices;
    }
}
