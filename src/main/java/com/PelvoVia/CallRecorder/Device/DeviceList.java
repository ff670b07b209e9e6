package com.PelvoVia.CallRecorder.Device;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The recording presets of assets/ConfigurationsManual.json, as a list to choose from.
 */
public class DeviceList {

    public static class Device {
        String title;
        String manufacturer;
        public String DISPLAY;
    }

    private final Context mContext;
    private List<Device> mDevices = new ArrayList<>();

    public DeviceList(Context context) {
        mContext = context;
    }

    public void generateDevices() {
        try (InputStream in = mContext.getAssets().open("ConfigurationsManual.json")) {
            mDevices = new Gson().fromJson(new InputStreamReader(in, "UTF-8"), new TypeToken<List<Device>>() {}.getType());
        } catch (IOException e) {
            mDevices = new ArrayList<>();
        }
        for (Device device : mDevices) device.DISPLAY = device.title;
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
