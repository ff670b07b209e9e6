package com.PelvoVia.General;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.preference.PreferenceManager;

import com.PelvoVia.General.Utils.Utils;
import com.PelvoVia.R;

import java.io.File;

/**
 * Application settings, kept in the default SharedPreferences. The keys are the pref_*_k string
 * resources where they exist (the same keys the Google Drive settings file uses).
 */
public class Settings {

    private Context mContext;
    private SharedPreferences mPreferences;

    public Settings(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    public General getGeneral() {
        return new General();
    }

    public CallRecord getCallRecord() {
        return new CallRecord();
    }

    public VoiceRecord getVoiceRecord() {
        return new VoiceRecord();
    }

    // ------- directories

    /**
     * Root folder of the records, with a trailing separator.
     */
    public String getOutputDir() {
        File dir = mContext.getExternalFilesDir(null);
        if (dir == null) dir = mContext.getFilesDir();
        return Utils.normalDir(dir.getAbsolutePath());
    }

    public String getOutputDirInc() {
        return getOutputDir() + "Incoming" + File.separator;
    }

    public String getOutputDirOut() {
        return getOutputDir() + "Outgoing" + File.separator;
    }

    public String getOutputDirDict() {
        return getOutputDir() + "Dictaphone" + File.separator;
    }

    public String getOutputDirTemp() {
        return getOutputDir() + ".temp" + File.separator;
    }

    public String getOutputDirTempRecords() {
        return getOutputDirTemp() + "Records" + File.separator;
    }

    public String getOutputDirLogsFatal() {
        return getOutputDir() + "Logs" + File.separator + "Fatal" + File.separator;
    }

    public String getOutputDirLogsErrorRecord() {
        return getOutputDir() + "Logs" + File.separator + "ErrorRecord" + File.separator;
    }

    // ------- Google Drive state

    public boolean getInitTableDataCloud() {
        return getBoolean("InitTableDataCloud", false);
    }

    public void setInitTableDataCloud(boolean value) {
        putBoolean("InitTableDataCloud", value);
    }

    public boolean getIsChangeSettings() {
        return getBoolean("IsChangeSettings", false);
    }

    public void setIsChangeSettings(boolean value) {
        putBoolean("IsChangeSettings", value);
    }

    public boolean getNeedRunFullSync() {
        return getBoolean("NeedRunFullSync", false);
    }

    public void setNeedRunFullSync(boolean value) {
        putBoolean("NeedRunFullSync", value);
    }

    public String getGDIdFolderRoot() {
        return getString("GDIdFolderRoot", "");
    }

    public void setGDIdFolderRoot(String value) {
        putString("GDIdFolderRoot", value);
    }

    public String getGDIdFolderCallRecords() {
        return getString("GDIdFolderCallRecords", "");
    }

    public void setGDIdFolderCallRecords(String value) {
        putString("GDIdFolderCallRecords", value);
    }

    public String getGDIdFolderIncoming() {
        return getString("GDIdFolderIncoming", "");
    }

    public void setGDIdFolderIncoming(String value) {
        putString("GDIdFolderIncoming", value);
    }

    public String getGDIdFolderOutgoing() {
        return getString("GDIdFolderOutgoing", "");
    }

    public void setGDIdFolderOutgoing(String value) {
        putString("GDIdFolderOutgoing", value);
    }

    public String getGDIdFolderVoiceRecords() {
        return getString("GDIdFolderVoiceRecords", "");
    }

    public void setGDIdFolderVoiceRecords(String value) {
        putString("GDIdFolderVoiceRecords", value);
    }

    public String getGDIdFolderSettings() {
        return getString("GDIdFolderSettings", "");
    }

    public void setGDIdFolderSettings(String value) {
        putString("GDIdFolderSettings", value);
    }

    public String getGDIdFileSettings() {
        return getString("GDIdFileSettings", "");
    }

    public void setGDIdFileSettings(String value) {
        putString("GDIdFileSettings", value);
    }

    /**
     * Root URL of the Google Drive service that the sync talks to.
     */
    public String getGDRootUrl() {
        return getString("GDRootUrl", "https://www.googleapis.com/");
    }

    public void setGDRootUrl(String value) {
        putString("GDRootUrl", value);
    }

    // ------- storage

    private String key(int resId) {
        return mContext.getString(resId);
    }

    private boolean getBoolean(String key, boolean defValue) {
        return mPreferences.getBoolean(key, defValue);
    }

    private void putBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }

    private int getInt(String key, int defValue) {
        return mPreferences.getInt(key, defValue);
    }

    private void putInt(String key, int value) {
        mPreferences.edit().putInt(key, value).apply();
    }

    private long getLong(String key, long defValue) {
        return mPreferences.getLong(key, defValue);
    }

    private void putLong(String key, long value) {
        mPreferences.edit().putLong(key, value).apply();
    }

    private String getString(String key, String defValue) {
        return mPreferences.getString(key, defValue);
    }

    private void putString(String key, String value) {
        mPreferences.edit().putString(key, value == null ? "" : value).apply();
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Settings shared by the call recorder and the voice recorder.
     */
    public class General {

        public boolean getFlagSettingsDifferentFromDefault() {
            return getBoolean(key(R.string.pref_FlagSettingsDifferentFromDefault_k), false);
        }

        public void setFlagSettingsDifferentFromDefault(boolean value) {
            putBoolean(key(R.string.pref_FlagSettingsDifferentFromDefault_k), value);
        }

        /**
         * Shake acceleration, in m/s² beyond gravity, that counts as one movement.
         */
        public int getShakeSensitivityValue() {
            return getInt(key(R.string.pref_ShakeSensitivityValue_k), 10);
        }

        public void setShakeSensitivityValue(int value) {
            putInt(key(R.string.pref_ShakeSensitivityValue_k), value);
        }

        public int getShakeNumberMovements() {
            return getInt(key(R.string.pref_ShakeNumberMovements_k), 3);
        }

        public void setShakeNumberMovements(int value) {
            putInt(key(R.string.pref_ShakeNumberMovements_k), value);
        }

        /**
         * Longest time, in ms, that the movements of one shake may take.
         */
        public int getShakeDuration() {
            return getInt(key(R.string.pref_ShakeDuration_k), 1000);
        }

        public void setShakeDuration(int value) {
            putInt(key(R.string.pref_ShakeDuration_k), value);
        }

        /**
         * 1 - light, 2 - dark.
         */
        public int getThemeApp() {
            return getInt(key(R.string.pref_ThemeApp_k), 1);
        }

        public void setThemeApp(int value) {
            putInt(key(R.string.pref_ThemeApp_k), value);
        }

        public String getFont() {
            return getString(key(R.string.pref_Font_k), "");
        }

        public void setFont(String value) {
            putString(key(R.string.pref_Font_k), value);
        }

        public boolean getHideMediaResources() {
            return getBoolean(key(R.string.pref_HideMediaResources_k), false);
        }

        public void setHideMediaResources(boolean value) {
            putBoolean(key(R.string.pref_HideMediaResources_k), value);
        }

        public boolean getNoCreateRecordsIfNoExist() {
            return getBoolean(key(R.string.pref_NoCreateRecordsIfNoExist_k), false);
        }

        public void setNoCreateRecordsIfNoExist(boolean value) {
            putBoolean(key(R.string.pref_NoCreateRecordsIfNoExist_k), value);
        }

        public boolean getHideFolderDataRecords() {
            return getBoolean(key(R.string.pref_HideFolderDataRecords_k), false);
        }

        public void setHideFolderDataRecords(boolean value) {
            putBoolean(key(R.string.pref_HideFolderDataRecords_k), value);
        }

        public boolean getShowNotifyAutoClearDay() {
            return getBoolean(key(R.string.pref_ShowNotifyAutoClearDay_k), true);
        }

        public void setShowNotifyAutoClearDay(boolean value) {
            putBoolean(key(R.string.pref_ShowNotifyAutoClearDay_k), value);
        }

        public boolean getLogs() {
            return getBoolean(key(R.string.pref_Logs_k), false);
        }

        public void setLogs(boolean value) {
            putBoolean(key(R.string.pref_Logs_k), value);
        }

        public boolean getWidgetBtnFavVisible() {
            return getBoolean(key(R.string.pref_WidgetBtnFavVisible_k), true);
        }

        public void setWidgetBtnFavVisible(boolean value) {
            putBoolean(key(R.string.pref_WidgetBtnFavVisible_k), value);
        }

        public boolean getWidgetBtnAddMarkVisible() {
            return getBoolean(key(R.string.pref_WidgetBtnAddMarkVisible_k), true);
        }

        public void setWidgetBtnAddMarkVisible(boolean value) {
            putBoolean(key(R.string.pref_WidgetBtnAddMarkVisible_k), value);
        }

        public boolean getWidgetBtnEditVisible() {
            return getBoolean(key(R.string.pref_WidgetBtnEditVisible_k), true);
        }

        public void setWidgetBtnEditVisible(boolean value) {
            putBoolean(key(R.string.pref_WidgetBtnEditVisible_k), value);
        }

        public boolean getWidgetBtnAppVisible() {
            return getBoolean(key(R.string.pref_WidgetBtnAppVisible_k), true);
        }

        public void setWidgetBtnAppVisible(boolean value) {
            putBoolean(key(R.string.pref_WidgetBtnAppVisible_k), value);
        }

        /**
         * 1 - light, 2 - dark.
         */
        public int getWidgetTheme() {
            return getInt(key(R.string.pref_WidgetTheme_k), 1);
        }

        public void setWidgetTheme(int value) {
            putInt(key(R.string.pref_WidgetTheme_k), value);
        }

        public boolean getAutoSyncGoogleDrive() {
            return getBoolean(key(R.string.pref_AutoSyncGoogleDrive_k), false);
        }

        public void setAutoSyncGoogleDrive(boolean value) {
            putBoolean(key(R.string.pref_AutoSyncGoogleDrive_k), value);
        }

        public boolean getSyncGoogleDriveOnlyWiFi() {
            return getBoolean(key(R.string.pref_SyncGoogleDriveOnlyWiFi_k), false);
        }

        public void setSyncGoogleDriveOnlyWiFi(boolean value) {
            putBoolean(key(R.string.pref_SyncGoogleDriveOnlyWiFi_k), value);
        }

        public boolean getSyncGoogleDriveOnlyFavorite() {
            return getBoolean(key(R.string.pref_SyncGoogleDriveOnlyFavorite_k), false);
        }

        public void setSyncGoogleDriveOnlyFavorite(boolean value) {
            putBoolean(key(R.string.pref_SyncGoogleDriveOnlyFavorite_k), value);
        }

        public boolean getShowNotifyGoogleDrive() {
            return getBoolean(key(R.string.pref_ShowNotifyGoogleDrive_k), true);
        }

        public void setShowNotifyGoogleDrive(boolean value) {
            putBoolean(key(R.string.pref_ShowNotifyGoogleDrive_k), value);
        }

        /**
         * Empty means the language of the device.
         */
        public String getLanguage() {
            return getString(key(R.string.pref_Language_k), "");
        }

        public void setLanguage(String value) {
            putString(key(R.string.pref_Language_k), value);
        }

        public boolean getRatingAccept() {
            return getBoolean(key(R.string.pref_RatingAccept_k), false);
        }

        public void setRatingAccept(boolean value) {
            putBoolean(key(R.string.pref_RatingAccept_k), value);
        }

        public long getRatingDateLater() {
            return getLong(key(R.string.pref_RatingDateLater_k), 0);
        }

        public void setRatingDateLater(long value) {
            putLong(key(R.string.pref_RatingDateLater_k), value);
        }

        public boolean getShowOfferDlgBuyFullVersion() {
            return getBoolean("ShowOfferDlgBuyFullVersion", true);
        }

        public void setShowOfferDlgBuyFullVersion(boolean value) {
            putBoolean("ShowOfferDlgBuyFullVersion", value);
        }

        public long getLaterDateShowDlgBuyFullVersion() {
            return getLong("LaterDateShowDlgBuyFullVersion", 0);
        }

        public void setLaterDateShowDlgBuyFullVersion(long value) {
            putLong("LaterDateShowDlgBuyFullVersion", value);
        }

        /**
         * The app's versionCode last seen by the main screen; 0 on a fresh install.
         */
        public int getVersionCode() {
            return getInt("VersionCode", 0);
        }

        public void setVersionCode(int value) {
            putInt("VersionCode", value);
        }

        public boolean getShowDlgSettingsRecord() {
            return getBoolean("ShowDlgSettingsRecord", true);
        }

        public void setShowDlgSettingsRecord(boolean value) {
            putBoolean("ShowDlgSettingsRecord", value);
        }

        public boolean getRulesAccept() {
            return getBoolean("RulesAccept", false);
        }

        public void setRulesAccept(boolean value) {
            putBoolean("RulesAccept", value);
        }

        public boolean getLicensePurchased() {
            return getBoolean("LicensePurchased", false);
        }

        public void setLicensePurchased(boolean value) {
            putBoolean("LicensePurchased", value);
        }

        public long getLicenseExpiryDateTime() {
            return getLong("LicenseExpiryDateTime", 0);
        }

        public void setLicenseExpiryDateTime(long value) {
            putLong("LicenseExpiryDateTime", value);
        }

        public boolean getShowDiscountOne() {
            return getBoolean("ShowDiscountOne", true);
        }

        public void setShowDiscountOne(boolean value) {
            putBoolean("ShowDiscountOne", value);
        }

        public boolean getShowDiscountTwo() {
            return getBoolean("ShowDiscountTwo", true);
        }

        public void setShowDiscountTwo(boolean value) {
            putBoolean("ShowDiscountTwo", value);
        }

        public boolean getShowDiscountThree() {
            return getBoolean("ShowDiscountThree", true);
        }

        public void setShowDiscountThree(boolean value) {
            putBoolean("ShowDiscountThree", value);
        }

        public boolean getShowDiscountFour() {
            return getBoolean("ShowDiscountFour", true);
        }

        public void setShowDiscountFour(boolean value) {
            putBoolean("ShowDiscountFour", value);
        }

        public boolean getShowDiscountFive() {
            return getBoolean("ShowDiscountFive", true);
        }

        public void setShowDiscountFive(boolean value) {
            putBoolean("ShowDiscountFive", value);
        }

        public boolean getSendEventIdentifyUser() {
            return getBoolean("SendEventIdentifyUser", true);
        }

        public void setSendEventIdentifyUser(boolean value) {
            putBoolean("SendEventIdentifyUser", value);
        }

        public String getUserEmailSpRecord() {
            return getString("UserEmailSpRecord", "");
        }

        public void setUserEmailSpRecord(String value) {
            putString("UserEmailSpRecord", value);
        }

        public String getUserTokenSpRecord() {
            return getString("UserTokenSpRecord", "");
        }

        public void setUserTokenSpRecord(String value) {
            putString("UserTokenSpRecord", value);
        }

        public String getUserPhoneNumberSpRecord() {
            return getString("UserPhoneNumberSpRecord", "");
        }

        public void setUserPhoneNumberSpRecord(String value) {
            putString("UserPhoneNumberSpRecord", value);
        }

        public boolean getSyncSpRecordOnlyWiFi() {
            return getBoolean("SyncSpRecordOnlyWiFi", false);
        }

        public void setSyncSpRecordOnlyWiFi(boolean value) {
            putBoolean("SyncSpRecordOnlyWiFi", value);
        }

        /** The SpRecord service's base URL (ends with '/'); its real address is not in the sources. */
        public String getUrlSpRecord() {
            return getString("UrlSpRecord", "https://api.sprecord.example/");
        }

        public void setUrlSpRecord(String value) {
            putString("UrlSpRecord", value);
        }

        public String getPartnerSpRecord() {
            return getString("PartnerSpRecord", "YOUR_SPRECORD_PARTNER");
        }

        public void setPartnerSpRecord(String value) {
            putString("PartnerSpRecord", value);
        }
    }

    /**
     * Call recorder settings.
     */
    public class CallRecord {

        public boolean getPower() {
            return getBoolean("CRPower", true);
        }

        public void setPower(boolean value) {
            putBoolean("CRPower", value);
        }

        /**
         * One of pref_TF_AMR_k, pref_TF_AAC_k, pref_TF_WAV_k, pref_TF_WAV_NATIVE_k; the first three
         * are also the file extension.
         */
        public String getFormatFile() {
            return getString(key(R.string.pref_CRFileType_k), key(R.string.pref_TF_AMR_k));
        }

        public void setFormatFile(String value) {
            putString(key(R.string.pref_CRFileType_k), value);
        }

        /**
         * Sampling rate in Hz, as text.
         */
        public String getQualityAAC() {
            return getString(key(R.string.pref_CRQualityAAC_k), "22050");
        }

        public void setQualityAAC(String value) {
            putString(key(R.string.pref_CRQualityAAC_k), value);
        }

        /**
         * Sampling rate in Hz, as text.
         */
        public String getQualityWAV() {
            return getString(key(R.string.pref_CRQualityWAV_k), "16000");
        }

        public void setQualityWAV(String value) {
            putString(key(R.string.pref_CRQualityWAV_k), value);
        }

        public boolean getStereoChanel() {
            return getBoolean(key(R.string.pref_CRStereoChannel_k), false);
        }

        public void setStereoChanel(boolean value) {
            putBoolean(key(R.string.pref_CRStereoChannel_k), value);
        }

        /**
         * A MediaRecorder.AudioSource value.
         */
        public int getAudioSourceInc() {
            return getInt(key(R.string.pref_AudioSourceInc_k), MediaRecorder.AudioSource.MIC);
        }

        public void setAudioSourceInc(int value) {
            putInt(key(R.string.pref_AudioSourceInc_k), value);
        }

        public int getAudioSourceOut() {
            return getInt(key(R.string.pref_AudioSourceOut_k), MediaRecorder.AudioSource.MIC);
        }

        public void setAudioSourceOut(int value) {
            putInt(key(R.string.pref_AudioSourceOut_k), value);
        }

        /**
         * Records of at most this many seconds are deleted; 0 keeps them all.
         */
        public int getDurationRecordForDelInc() {
            return getInt(key(R.string.pref_DurationRecordForDelInc_k), 0);
        }

        public void setDurationRecordForDelInc(int value) {
            putInt(key(R.string.pref_DurationRecordForDelInc_k), value);
        }

        public int getDurationRecordForDelOut() {
            return getInt(key(R.string.pref_DurationRecordForDelOut_k), 0);
        }

        public void setDurationRecordForDelOut(int value) {
            putInt(key(R.string.pref_DurationRecordForDelOut_k), value);
        }

        /**
         * One of pref_ActionPelreLinAll_k, pref_ActionCallNoRecAll_k, pref_ActionCallOnlyContact_k,
         * pref_ActionCallNoOnlyContact_k.
         */
        public String getActionInc() {
            return getString(key(R.string.pref_ActionInc_k), key(R.string.pref_ActionPelreLinAll_k));
        }

        public void setActionInc(String value) {
            putString(key(R.string.pref_ActionInc_k), value);
        }

        public String getActionOut() {
            return getString(key(R.string.pref_ActionOut_k), key(R.string.pref_ActionPelreLinAll_k));
        }

        public void setActionOut(String value) {
            putString(key(R.string.pref_ActionOut_k), value);
        }

        /**
         * Days a record is kept; 0 keeps it for ever.
         */
        public int getStorageDayRecords() {
            return getInt(key(R.string.pref_AutoClearDayCR_k), 0);
        }

        public void setStorageDayRecords(int value) {
            putInt(key(R.string.pref_AutoClearDayCR_k), value);
        }

        public boolean getShowDlgSaveRecord() {
            return getBoolean(key(R.string.pref_ShowDlgSaveRecord_k), false);
        }

        public void setShowDlgSaveRecord(boolean value) {
            putBoolean(key(R.string.pref_ShowDlgSaveRecord_k), value);
        }

        public boolean getShakeStartRec() {
            return getBoolean(key(R.string.pref_CRShakeStartRec_k), false);
        }

        public void setShakeStartRec(boolean value) {
            putBoolean(key(R.string.pref_CRShakeStartRec_k), value);
        }

        /**
         * Seconds to wait before the recording starts.
         */
        public int getPauseBeforeRecordInc() {
            return getInt(key(R.string.pref_ValPauseBeforeRecordInc_k), 0);
        }

        public void setPauseBeforeRecordInc(int value) {
            putInt(key(R.string.pref_ValPauseBeforeRecordInc_k), value);
        }

        public int getPauseBeforeRecordOut() {
            return getInt(key(R.string.pref_ValPauseBeforeRecordOut_k), 0);
        }

        public void setPauseBeforeRecordOut(int value) {
            putInt(key(R.string.pref_ValPauseBeforeRecordOut_k), value);
        }

        /**
         * A column of the call records table.
         */
        public String getSortCol() {
            return getString(key(R.string.pref_CRSortField_k), "DateTimeRec");
        }

        public void setSortCol(String value) {
            putString(key(R.string.pref_CRSortField_k), value);
        }

        /**
         * pref_SortAsc_k or pref_SortDesc_k.
         */
        public String getSortType() {
            return getString(key(R.string.pref_CRSortType_k), key(R.string.pref_SortDesc_k));
        }

        public void setSortType(String value) {
            putString(key(R.string.pref_CRSortType_k), value);
        }

        public String getGroupCol() {
            return getString(key(R.string.pref_CRGroupField_k), "DateTimeRec");
        }

        public void setGroupCol(String value) {
            putString(key(R.string.pref_CRGroupField_k), value);
        }

        /**
         * One of pref_Notify_onlyNotify_k, pref_Notify_notifyAndVibro_k,
         * pref_Notify_notifyAndLongVibro_k.
         */
        public String getNotifyErrorRecord() {
            return getString(key(R.string.pref_NotifyErrRecord_k), key(R.string.pref_Notify_onlyNotify_k));
        }

        public void setNotifyErrorRecord(String value) {
            putString(key(R.string.pref_NotifyErrRecord_k), value);
        }

        public boolean getTickerNotification() {
            return getBoolean(key(R.string.pref_TickerNotificationCR_k), true);
        }

        public void setTickerNotification(boolean value) {
            putBoolean(key(R.string.pref_TickerNotificationCR_k), value);
        }

        public boolean getShakeAddMark() {
            return getBoolean(key(R.string.pref_CRShakeAddMark_k), false);
        }

        public void setShakeAddMark(boolean value) {
            putBoolean(key(R.string.pref_CRShakeAddMark_k), value);
        }

        public boolean getVibrationStartRec() {
            return getBoolean(key(R.string.pref_CRVibrationStartRec_k), false);
        }

        public void setVibrationStartRec(boolean value) {
            putBoolean(key(R.string.pref_CRVibrationStartRec_k), value);
        }

        public boolean getShowPhotoContact() {
            return getBoolean(key(R.string.pref_ShowPhotoContact_k), true);
        }

        public void setShowPhotoContact(boolean value) {
            putBoolean(key(R.string.pref_ShowPhotoContact_k), value);
        }

        public boolean getEditNotifBtn() {
            return getBoolean(key(R.string.pref_CRBtnEditVisible_k), true);
        }

        public void setEditNotifBtn(boolean value) {
            putBoolean(key(R.string.pref_CRBtnEditVisible_k), value);
        }

        public boolean getFavNotifBtn() {
            return getBoolean(key(R.string.pref_CRBtnFavVisible_k), true);
        }

        public void setFavNotifBtn(boolean value) {
            putBoolean(key(R.string.pref_CRBtnFavVisible_k), value);
        }

        public boolean getAddMarkNotifBtn() {
            return getBoolean(key(R.string.pref_CRBtnAddMarkVisible_k), true);
        }

        public void setAddMarkNotifBtn(boolean value) {
            putBoolean(key(R.string.pref_CRBtnAddMarkVisible_k), value);
        }

        public boolean getIconRecStatus() {
            return getBoolean(key(R.string.pref_IconRecStatus_k), true);
        }

        public void setIconRecStatus(boolean value) {
            putBoolean(key(R.string.pref_IconRecStatus_k), value);
        }

        public boolean getFlagAutoRescan() {
            return getBoolean(key(R.string.pref_CRFlagAutoRescan_k), false);
        }

        public void setFlagAutoRescan(boolean value) {
            putBoolean(key(R.string.pref_CRFlagAutoRescan_k), value);
        }

        /**
         * One of pref_CRAutoClearType_all_k, pref_CRAutoClearType_only_device_k,
         * pref_CRAutoClearType_only_cloud_k.
         */
        public String getCRAutoClearType() {
            return getString(key(R.string.pref_CRAutoClearType_k), key(R.string.pref_CRAutoClearType_all_k));
        }

        public void setCRAutoClearType(String value) {
            putString(key(R.string.pref_CRAutoClearType_k), value);
        }

        public boolean getAudioWarning() {
            return getBoolean("CRAudioWarning", false);
        }

        public boolean getAutoConfigurationIsComplete() {
            return getBoolean("AutoConfigurationIsComplete", false);
        }

        public void setAutoConfigurationIsComplete(boolean value) {
            putBoolean("AutoConfigurationIsComplete", value);
        }

        /**
         * Serial of the recording library's licence; 0 when none was received.
         */
        public Long getSerialLib() {
            return getLong("SerialLib", 0);
        }

        public void setSerialLib(Long value) {
            putLong("SerialLib", value == null ? 0 : value);
        }

        public String getKeyLib() {
            return getString("KeyLib", "");
        }

        public void setKeyLib(String value) {
            putString("KeyLib", value);
        }

        /**
         * MediaRecorder.OutputFormat for the file format.
         */
        public int getOutputFormat() {
            String format = getFormatFile();
            if (format.equals(key(R.string.pref_TF_AMR_k))) return MediaRecorder.OutputFormat.AMR_NB;
            if (format.equals(key(R.string.pref_TF_AAC_k))) return MediaRecorder.OutputFormat.AAC_ADTS;
            return MediaRecorder.OutputFormat.DEFAULT;
        }

        /**
         * MediaRecorder.AudioEncoder for the file format.
         */
        public int getAudioEncoder() {
            String format = getFormatFile();
            if (format.equals(key(R.string.pref_TF_AMR_k))) return MediaRecorder.AudioEncoder.AMR_NB;
            if (format.equals(key(R.string.pref_TF_AAC_k))) return MediaRecorder.AudioEncoder.AAC;
            return MediaRecorder.AudioEncoder.DEFAULT;
        }

        /**
         * In Hz: 8000 for AMR, else the quality of the format.
         */
        public int getAudioSamplingRate() {
            String format = getFormatFile();
            if (format.equals(key(R.string.pref_TF_AMR_k))) return 8000;
            if (format.equals(key(R.string.pref_TF_AAC_k))) return parseInt(getQualityAAC());
            return parseInt(getQualityWAV());
        }

        /**
         * In bit/s; 0 leaves the encoder's default.
         */
        public int getAudioEncodingBitRate() {
            String format = getFormatFile();
            if (format.equals(key(R.string.pref_TF_AMR_k))) return 12200;
            if (format.equals(key(R.string.pref_TF_AAC_k))) return 96000;
            return 0;
        }
    }

    /**
     * Voice recorder settings.
     */
    public class VoiceRecord {

        public String getFormatFile() {
            return getString(key(R.string.pref_VRFileType_k), key(R.string.pref_TF_AMR_k));
        }

        public void setFormatFile(String value) {
            putString(key(R.string.pref_VRFileType_k), value);
        }

        public String getQualityAAC() {
            return getString(key(R.string.pref_VRQualityAAC_k), "22050");
        }

        public void setQualityAAC(String value) {
            putString(key(R.string.pref_VRQualityAAC_k), value);
        }

        public String getQualityWAV() {
            return getString(key(R.string.pref_VRQualityWAV_k), "16000");
        }

        public void setQualityWAV(String value) {
            putString(key(R.string.pref_VRQualityWAV_k), value);
        }

        public boolean getStereoChanel() {
            return getBoolean(key(R.string.pref_VRStereoChannel_k), false);
        }

        public void setStereoChanel(boolean value) {
            putBoolean(key(R.string.pref_VRStereoChannel_k), value);
        }

        public int getAudioSource() {
            return getInt(key(R.string.pref_VRAudioSource_k), MediaRecorder.AudioSource.MIC);
        }

        public void setAudioSource(int value) {
            putInt(key(R.string.pref_VRAudioSource_k), value);
        }

        public int getStorageDayRecords() {
            return getInt(key(R.string.pref_AutoClearDayVR_k), 0);
        }

        public void setStorageDayRecords(int value) {
            putInt(key(R.string.pref_AutoClearDayVR_k), value);
        }

        public String getSortCol() {
            return getString(key(R.string.pref_VRSortField_k), "DateTimeRec");
        }

        public void setSortCol(String value) {
            putString(key(R.string.pref_VRSortField_k), value);
        }

        public String getSortType() {
            return getString(key(R.string.pref_VRSortType_k), key(R.string.pref_SortDesc_k));
        }

        public void setSortType(String value) {
            putString(key(R.string.pref_VRSortType_k), value);
        }

        public String getGroupCol() {
            return getString(key(R.string.pref_VRGroupField_k), "DateTimeRec");
        }

        public void setGroupCol(String value) {
            putString(key(R.string.pref_VRGroupField_k), value);
        }

        public boolean getAlwaysNotification() {
            return getBoolean(key(R.string.pref_AlwaysNotificationVR_k), false);
        }

        public void setAlwaysNotification(boolean value) {
            putBoolean(key(R.string.pref_AlwaysNotificationVR_k), value);
        }

        public boolean getTickerNotification() {
            return getBoolean(key(R.string.pref_TickerNotificationVR_k), true);
        }

        public void setTickerNotification(boolean value) {
            putBoolean(key(R.string.pref_TickerNotificationVR_k), value);
        }

        public boolean getShakeAddMark() {
            return getBoolean(key(R.string.pref_VRShakeAddMark_k), false);
        }

        public void setShakeAddMark(boolean value) {
            putBoolean(key(R.string.pref_VRShakeAddMark_k), value);
        }

        public boolean getEditNotifBtn() {
            return getBoolean(key(R.string.pref_VRBtnEditVisible_k), true);
        }

        public void setEditNotifBtn(boolean value) {
            putBoolean(key(R.string.pref_VRBtnEditVisible_k), value);
        }

        public boolean getFavNotifBtn() {
            return getBoolean(key(R.string.pref_VRBtnFavVisible_k), true);
        }

        public void setFavNotifBtn(boolean value) {
            putBoolean(key(R.string.pref_VRBtnFavVisible_k), value);
        }

        public boolean getAddMarkNotifBtn() {
            return getBoolean(key(R.string.pref_VRBtnAddMarkVisible_k), true);
        }

        public void setAddMarkNotifBtn(boolean value) {
            putBoolean(key(R.string.pref_VRBtnAddMarkVisible_k), value);
        }

        public boolean getFlagAutoRescan() {
            return getBoolean(key(R.string.pref_VRFlagAutoRescan_k), false);
        }

        public void setFlagAutoRescan(boolean value) {
            putBoolean(key(R.string.pref_VRFlagAutoRescan_k), value);
        }
    }
}
