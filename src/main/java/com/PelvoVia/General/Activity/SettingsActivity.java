package com.PelvoVia.General.Activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;

import com.PelvoVia.CallRecorder.Fragments.CRSendRecSettingsFragment;
import com.PelvoVia.CallRecorder.configurations.ConfigHelperKt;
import com.PelvoVia.General.Core.CVRApplication;
import com.PelvoVia.General.Providers.DBContentProviderManager;
import com.PelvoVia.General.Settings;
import com.PelvoVia.General.Utils.GoogleAccountAuthorization;
import com.PelvoVia.General.Utils.WorkerUtils;
import com.PelvoVia.R;
import com.PelvoVia.ads.AdsFactory;

import java.io.IOException;
import java.util.List;

import io.evsavia.configuration2.ConfigurationHelper;
import io.evsavia.configuration2.model.Device;
import net.pelrelin.sprecord.ApiHelper;
import net.pelrelin.sprecord.RequestResponse;

/**
 * The settings screen: the preferences Settings reads (xml/preferences), opened whole or at one of
 * its sections, and the recording-quality report.
 */
public class SettingsActivity extends AppCompatActivity implements CRSendRecSettingsFragment.OnFragmentInteractionListener {

    /** Key of the section (pref_Screen*_k) the screen opens at. */
    public static final String EXTRA_SCREEN = "EXTRA_SCREEN";
    private static final int REQUEST_GOOGLE_ACCOUNT = 1;

    public static void startActivity(Context context, String screenKey) {
        context.startActivity(new Intent(context, SettingsActivity.class).putExtra(EXTRA_SCREEN, screenKey));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.title_activity_settings);

        if (savedInstanceState == null) {
            SettingsFragment fragment = new SettingsFragment();
            Bundle args = new Bundle();
            args.putString(EXTRA_SCREEN, getIntent().getStringExtra(EXTRA_SCREEN));
            fragment.setArguments(args);
            getFragmentManager().beginTransaction().add(R.id.settings_container, fragment).commit();
        }
    }

    public void showSendRecSettings() {
        getFragmentManager().beginTransaction()
                .replace(R.id.settings_container, CRSendRecSettingsFragment.newInstance())
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_GOOGLE_ACCOUNT && resultCode == RESULT_OK)
            onGoogleAccountChosen(GoogleAccountAuthorization.getEMailForResultIntent(data));
    }

    /** Hook of the cloud section: the chosen Google account is stored in AccountsCloud (Drive sync). */
    protected void onGoogleAccountChosen(final String email) {
        if (TextUtils.isEmpty(email)) return;
        // the token is fetched off the main thread; the chosen account becomes the one active Drive account
        new Thread(new Runnable() {
            @Override
            public void run() {
                String token = null;
                try {
                    token = GoogleAccountAuthorization.fetchToken(SettingsActivity.this, REQUEST_GOOGLE_ACCOUNT,
                            email, GoogleAccountAuthorization.SCOPE);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Uri accounts = DBContentProviderManager.uri("AccountsCloud");
                ContentValues values = new ContentValues();
                values.put("IsActive", 0);
                getContentResolver().update(accounts, values, "TypeCloud = 1", null);
                values.put("IsActive", 1);
                values.put("Token", token == null ? "" : token);
                if (getContentResolver().update(accounts, values, "TypeCloud = 1 and EMail = ?", new String[]{email}) == 0) {
                    values.put("TypeCloud", 1);
                    values.put("EMail", email);
                    getContentResolver().insert(accounts, values);
                }
                // the new account gets its cloud rows and a full sync (records both ways, the cloud's settings imported)
                new Settings(SettingsActivity.this).setNeedRunFullSync(true);
                WorkerUtils.INSTANCE.runInitWork(SettingsActivity.this);
                WorkerUtils.INSTANCE.checkAndRunActionFullSyncGoogleDriveWork(SettingsActivity.this, true, false, true);
            }
        }).start();
    }

    /** Hook of the cloud section: the SpRecord e-mail was changed; its token is fetched (SpRecord sync). */
    protected void onSpRecordEmailChanged(final String email) {
        final Settings.General general = new Settings(this).getGeneral();
        // the service answers the e-mail's token off the main thread; an e-mail it refuses leaves no token
        new Thread(new Runnable() {
            @Override
            public void run() {
                String token = "";
                try {
                    RequestResponse answer = ApiHelper.INSTANCE.api(SettingsActivity.this)
                            .getTokenByEMail(general.getPartnerSpRecord(), email).execute().body();
                    if (answer != null && Boolean.TRUE.equals(answer.getSuccess()) && answer.getData().getId() != null)
                        token = answer.getData().getId();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                general.setUserTokenSpRecord(token);
            }
        }).start();
    }

    public static class SettingsFragment extends PreferenceFragment implements
            Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener,
            SharedPreferences.OnSharedPreferenceChangeListener {

        private List<Device> mDevices;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);

            ListPreference devices = (ListPreference) findPreference(getString(R.string.pref_DevicePreset_k));
            mDevices = ConfigurationHelper.INSTANCE.fromAssetJSONFileDef(getActivity());
            devices.setEntries(ConfigHelperKt.devicesToListKey(mDevices));
            devices.setEntryValues(ConfigHelperKt.devicesToListValue(mDevices));
            devices.setOnPreferenceChangeListener(this);
            findPreference(getString(R.string.pref_SendRecSettings_k)).setOnPreferenceClickListener(this);
            findPreference(getString(R.string.pref_GoogleDriveAccount_k)).setOnPreferenceClickListener(this);

            String screen = getArguments() != null ? getArguments().getString(EXTRA_SCREEN) : null;
            if (screen != null)
                setPreferenceScreen((PreferenceScreen) findPreference(screen));
            AdsFactory.INSTANCE.createNativeAdsSettingsItem(getActivity(), getPreferenceScreen());
        }

        @Override
        public void onResume() {
            super.onResume();
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            SettingsActivity activity = (SettingsActivity) getActivity();
            if (preference.getKey().equals(getString(R.string.pref_SendRecSettings_k)))
                activity.showSendRecSettings();
            else
                GoogleAccountAuthorization.pickUserAccount(activity, REQUEST_GOOGLE_ACCOUNT);
            return true;
        }

        /** A device preset chosen from the list is applied to the recording settings. */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            for (Device device : mDevices)
                if (String.valueOf(device.getGid()).equals(newValue))
                    ConfigHelperKt.applyConfig(new Settings(getActivity()), device);
            getActivity().recreate();
            return false;
        }

        /** A setting of the screen marks the settings for the next sync; the storage days schedule the cleanup, the SpRecord e-mail its account. */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
            if (findPreference(key) != null)
                new Settings(getActivity()).setIsChangeSettings(true);
            if (key.equals(getString(R.string.pref_AutoClearDayCR_k)) || key.equals(getString(R.string.pref_AutoClearDayVR_k)))
                CVRApplication.prepareApplication(getActivity());
            else if (key.equals(getString(R.string.pref_UserEmailSpRecord_k)))
                ((SettingsActivity) getActivity()).onSpRecordEmailChanged(preferences.getString(key, ""));
        }
    }
}
