package com.PelvoVia.General.Service.deprecated;

import android.app.IntentService;
import com.PelvoVia.General.Core.CVRApplication;
import com.PelvoVia.General.Utils.Utils;
import com.PelvoVia.R;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import java.io.IOException;
import java.io.InputStream;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Background IntentService that also acts as a GoogleApiClient connection listener and as the
 * progress listener for MediaHttpUploader uploads.
 */
public class SyncGoogleDriveIService extends IntentService
    implements
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener,
    MediaHttpUploaderProgressListener {

  /**
   * Target of importSettings. This is com.PelvoVia.General.Settings, a different type
   * from the unqualified Settings created in importSettings, which resolves to this package. It
   * must be set before importSettings runs, since every step dereferences it.
   */
  private com.PelvoVia.General.Settings mSettings;

  /**
   * Reads a settings stream and copies its values into mSettings, then calls
   * CVRApplication.prepareApplication. This method owns the stream and always closes it, even when
   * parsing or applying fails. Exceptions propagate to the caller.
   */
  private void importSettings(InputStream is) throws IOException, XmlPullParserException {

    try {
      // Parsing runs first, so a stream that fails here throws before any field of mSettings has
      // changed.
      Settings settings = new Settings();
      settings.parseForMap(is);

      // Both flavour flags are read once, before any value is applied. Every field below is then
      // applied or skipped consistently for the whole import.
      boolean isPelreLinFree = Utils.isPelreLinFree(CVRApplication.getTypeApplication());
      boolean isVoiceRecFree = Utils.isVoiceRecFree(CVRApplication.getTypeApplication());

      // Each field passes its own current value as the second argument of getValue. If getValue
      // falls back to that argument for a key the file lacks, the field is rewritten with the
      // value it already holds. The key strings come from string resources, so the file must use
      // the same resource values to match.
      mSettings.getGeneral().setFlagSettingsDifferentFromDefault(
          settings.getValue(getString(R.string.pref_FlagSettingsDifferentFromDefault_k),
          mSettings.getGeneral().getFlagSettingsDifferentFromDefault()));

      mSettings.getGeneral().setShakeSensitivityValue(
          settings.getValue(getString(R.string.pref_ShakeSensitivityValue_k),
          mSettings.getGeneral().getShakeSensitivityValue()));

      mSettings.getGeneral().setShakeNumberMovements(
          settings.getValue(getString(R.string.pref_ShakeNumberMovements_k),
          mSettings.getGeneral().getShakeNumberMovements()));

      mSettings.getGeneral().setShakeDuration(
          settings.getValue(getString(R.string.pref_ShakeDuration_k),
          mSettings.getGeneral().getShakeDuration()));

      mSettings.getGeneral().setThemeApp(settings.getValue(getString(R.string.pref_ThemeApp_k),
          mSettings.getGeneral().getThemeApp()));

      mSettings.getGeneral().setFont(
          settings.getValue(getString(R.string.pref_Font_k), mSettings.getGeneral().getFont()));

      mSettings.getGeneral().setHideMediaResources(
          settings.getValue(getString(R.string.pref_HideMediaResources_k),
          mSettings.getGeneral().getHideMediaResources()));

      mSettings.getGeneral().setNoCreateRecordsIfNoExist(
          settings.getValue(getString(R.string.pref_NoCreateRecordsIfNoExist_k),
          mSettings.getGeneral().getNoCreateRecordsIfNoExist()));

      mSettings.getGeneral().setHideFolderDataRecords(
          settings.getValue(getString(R.string.pref_HideFolderDataRecords_k),
          mSettings.getGeneral().getHideFolderDataRecords()));

      mSettings.getGeneral().setShowNotifyAutoClearDay(
          settings.getValue(getString(R.string.pref_ShowNotifyAutoClearDay_k),
          mSettings.getGeneral().getShowNotifyAutoClearDay()));

      mSettings.getGeneral().setLogs(
          settings.getValue(getString(R.string.pref_Logs_k), mSettings.getGeneral().getLogs()));

      mSettings.getGeneral().setWidgetBtnFavVisible(
          settings.getValue(getString(R.string.pref_WidgetBtnFavVisible_k),
          mSettings.getGeneral().getWidgetBtnFavVisible()));

      mSettings.getGeneral().setWidgetBtnAddMarkVisible(
          settings.getValue(getString(R.string.pref_WidgetBtnAddMarkVisible_k),
          mSettings.getGeneral().getWidgetBtnAddMarkVisible()));

      mSettings.getGeneral().setWidgetBtnEditVisible(
          settings.getValue(getString(R.string.pref_WidgetBtnEditVisible_k),
          mSettings.getGeneral().getWidgetBtnEditVisible()));

      mSettings.getGeneral().setWidgetBtnAppVisible(
          settings.getValue(getString(R.string.pref_WidgetBtnAppVisible_k),
          mSettings.getGeneral().getWidgetBtnAppVisible()));

      mSettings.getGeneral().setWidgetTheme(
          settings.getValue(getString(R.string.pref_WidgetTheme_k),
          mSettings.getGeneral().getWidgetTheme()));

      mSettings.getGeneral().setAutoSyncGoogleDrive(
          settings.getValue(getString(R.string.pref_AutoSyncGoogleDrive_k),
          mSettings.getGeneral().getAutoSyncGoogleDrive()));

      mSettings.getGeneral().setSyncGoogleDriveOnlyWiFi(
          settings.getValue(getString(R.string.pref_SyncGoogleDriveOnlyWiFi_k),
          mSettings.getGeneral().getSyncGoogleDriveOnlyWiFi()));

      mSettings.getGeneral().setSyncGoogleDriveOnlyFavorite(
          settings.getValue(getString(R.string.pref_SyncGoogleDriveOnlyFavorite_k),
          mSettings.getGeneral().getSyncGoogleDriveOnlyFavorite()));

      mSettings.getGeneral().setShowNotifyGoogleDrive(
          settings.getValue(getString(R.string.pref_ShowNotifyGoogleDrive_k),
          mSettings.getGeneral().getShowNotifyGoogleDrive()));

      mSettings.getGeneral().setLanguage(
          settings.getValue(getString(R.string.pref_Language_k), mSettings.getGeneral().getLanguage()));

      // Call recording fields use keys distinct from the voice recording keys further down, even
      // where the setter names match.
      mSettings.getCallRecord().setFormatFile(
          settings.getValue(getString(R.string.pref_CRFileType_k),
          mSettings.getCallRecord().getFormatFile()));

      mSettings.getCallRecord().setQualityAAC(
          settings.getValue(getString(R.string.pref_CRQualityAAC_k),
          mSettings.getCallRecord().getQualityAAC()));

      mSettings.getCallRecord().setQualityWAV(
          settings.getValue(getString(R.string.pref_CRQualityWAV_k),
          mSettings.getCallRecord().getQualityWAV()));

      // Key and setter names differ in spelling here and elsewhere, for example
      // pref_AutoClearDayCR_k feeding setStorageDayRecords. The pairing is fixed by these lines,
      // not by the names.
      mSettings.getCallRecord().setStereoChanel(
          settings.getValue(getString(R.string.pref_CRStereoChannel_k),
          mSettings.getCallRecord().getStereoChanel()));

      mSettings.getCallRecord().setAudioSourceInc(
          settings.getValue(getString(R.string.pref_AudioSourceInc_k),
          mSettings.getCallRecord().getAudioSourceInc()));

      mSettings.getCallRecord().setAudioSourceOut(
          settings.getValue(getString(R.string.pref_AudioSourceOut_k),
          mSettings.getCallRecord().getAudioSourceOut()));

      // When Utils.isPelreLinFree is true for the application type, these seven fields are not read
      // from the file and keep their current values.
      if (!isPelreLinFree) {
        // Setters run one after another. If a getValue call throws part way through, the fields
        // already set keep their imported values, the rest keep their old ones, and
        // prepareApplication is not reached.
        mSettings.getCallRecord().setDurationRecordForDelInc(
            settings.getValue(getString(R.string.pref_DurationRecordForDelInc_k),
            mSettings.getCallRecord().getDurationRecordForDelInc()));

        mSettings.getCallRecord().setDurationRecordForDelOut(
            settings.getValue(getString(R.string.pref_DurationRecordForDelOut_k),
            mSettings.getCallRecord().getDurationRecordForDelOut()));

        mSettings.getCallRecord().setActionInc(
            settings.getValue(getString(R.string.pref_ActionInc_k),
            mSettings.getCallRecord().getActionInc()));

        mSettings.getCallRecord().setActionOut(
            settings.getValue(getString(R.string.pref_ActionOut_k),
            mSettings.getCallRecord().getActionOut()));

        mSettings.getCallRecord().setStorageDayRecords(
            settings.getValue(getString(R.string.pref_AutoClearDayCR_k),
            mSettings.getCallRecord().getStorageDayRecords()));

        mSettings.getCallRecord().setShowDlgSaveRecord(
            settings.getValue(getString(R.string.pref_ShowDlgSaveRecord_k),
            mSettings.getCallRecord().getShowDlgSaveRecord()));

        mSettings.getCallRecord().setShakeStartRec(
            settings.getValue(getString(R.string.pref_CRShakeStartRec_k),
            mSettings.getCallRecord().getShakeStartRec()));
      }

      // These remaining call recording fields sit outside the isPelreLinFree check and are imported
      // for every application type.
      mSettings.getCallRecord().setPauseBeforeRecordInc(
          settings.getValue(getString(R.string.pref_ValPauseBeforeRecordInc_k),
          mSettings.getCallRecord().getPauseBeforeRecordInc()));

      mSettings.getCallRecord().setPauseBeforeRecordOut(
          settings.getValue(getString(R.string.pref_ValPauseBeforeRecordOut_k),
          mSettings.getCallRecord().getPauseBeforeRecordOut()));

      mSettings.getCallRecord().setSortCol(
          settings.getValue(getString(R.string.pref_CRSortField_k),
          mSettings.getCallRecord().getSortCol()));

      mSettings.getCallRecord().setSortType(
          settings.getValue(getString(R.string.pref_CRSortType_k),
          mSettings.getCallRecord().getSortType()));

      mSettings.getCallRecord().setGroupCol(
          settings.getValue(getString(R.string.pref_CRGroupField_k),
          mSettings.getCallRecord().getGroupCol()));

      mSettings.getCallRecord().setNotifyErrorRecord(
          settings.getValue(getString(R.string.pref_NotifyErrRecord_k),
          mSettings.getCallRecord().getNotifyErrorRecord()));

      mSettings.getCallRecord().setTickerNotification(
          settings.getValue(getString(R.string.pref_TickerNotificationCR_k),
          mSettings.getCallRecord().getTickerNotification()));

      mSettings.getCallRecord().setShakeAddMark(
          settings.getValue(getString(R.string.pref_CRShakeAddMark_k),
          mSettings.getCallRecord().getShakeAddMark()));

      mSettings.getCallRecord().setVibrationStartRec(
          settings.getValue(getString(R.string.pref_CRVibrationStartRec_k),
          mSettings.getCallRecord().getVibrationStartRec()));

      mSettings.getCallRecord().setShowPhotoContact(
          settings.getValue(getString(R.string.pref_ShowPhotoContact_k),
          mSettings.getCallRecord().getShowPhotoContact()));

      mSettings.getCallRecord().setEditNotifBtn(
          settings.getValue(getString(R.string.pref_CRBtnEditVisible_k),
          mSettings.getCallRecord().getEditNotifBtn()));

      mSettings.getCallRecord().setFavNotifBtn(
          settings.getValue(getString(R.string.pref_CRBtnFavVisible_k),
          mSettings.getCallRecord().getFavNotifBtn()));

      mSettings.getCallRecord().setAddMarkNotifBtn(
          settings.getValue(getString(R.string.pref_CRBtnAddMarkVisible_k),
          mSettings.getCallRecord().getAddMarkNotifBtn()));

      mSettings.getCallRecord()
          .setIconRecStatus(settings.getValue(getString(R.string.pref_IconRecStatus_k),
              mSettings.getCallRecord().getIconRecStatus()));

      mSettings.getCallRecord().setFlagAutoRescan(
          settings.getValue(getString(R.string.pref_CRFlagAutoRescan_k),
          mSettings.getCallRecord().getFlagAutoRescan()));

      mSettings.getCallRecord().setCRAutoClearType(
          settings.getValue(getString(R.string.pref_CRAutoClearType_k),
          mSettings.getCallRecord().getCRAutoClearType()));

      // Voice recording fields use the VR-prefixed keys.
      mSettings.getVoiceRecord().setFormatFile(
          settings.getValue(getString(R.string.pref_VRFileType_k),
          mSettings.getVoiceRecord().getFormatFile()));

      mSettings.getVoiceRecord().setQualityAAC(
          settings.getValue(getString(R.string.pref_VRQualityAAC_k),
          mSettings.getVoiceRecord().getQualityAAC()));

      mSettings.getVoiceRecord().setQualityWAV(
          settings.getValue(getString(R.string.pref_VRQualityWAV_k),
          mSettings.getVoiceRecord().getQualityWAV()));

      mSettings.getVoiceRecord().setStereoChanel(
          settings.getValue(getString(R.string.pref_VRStereoChannel_k),
          mSettings.getVoiceRecord().getStereoChanel()));

      mSettings.getVoiceRecord().setAudioSource(
          settings.getValue(getString(R.string.pref_VRAudioSource_k),
          mSettings.getVoiceRecord().getAudioSource()));

      // When Utils.isVoiceRecFree is true, the voice recording storage days are not imported and
      // keep their current value. All other voice recording fields are imported regardless.
      if (!isVoiceRecFree) {
        mSettings.getVoiceRecord().setStorageDayRecords(
            settings.getValue(getString(R.string.pref_AutoClearDayVR_k),
            mSettings.getVoiceRecord().getStorageDayRecords()));
      }

      mSettings.getVoiceRecord().setSortCol(
          settings.getValue(getString(R.string.pref_VRSortField_k),
          mSettings.getVoiceRecord().getSortCol()));

      mSettings.getVoiceRecord().setSortType(
          settings.getValue(getString(R.string.pref_VRSortType_k),
          mSettings.getVoiceRecord().getSortType()));

      mSettings.getVoiceRecord().setGroupCol(
          settings.getValue(getString(R.string.pref_VRGroupField_k),
          mSettings.getVoiceRecord().getGroupCol()));

      mSettings.getVoiceRecord().setAlwaysNotification(
          settings.getValue(getString(R.string.pref_AlwaysNotificationVR_k),
              mSettings.getVoiceRecord().getAlwaysNotification()));

      mSettings.getVoiceRecord().setTickerNotification(
          settings.getValue(getString(R.string.pref_TickerNotificationVR_k),
              mSettings.getVoiceRecord().getTickerNotification()));

      mSettings.getVoiceRecord().setShakeAddMark(
          settings.getValue(getString(R.string.pref_VRShakeAddMark_k),
          mSettings.getVoiceRecord().getShakeAddMark()));

      mSettings.getVoiceRecord().setEditNotifBtn(
          settings.getValue(getString(R.string.pref_VRBtnEditVisible_k),
          mSettings.getVoiceRecord().getEditNotifBtn()));

      mSettings.getVoiceRecord().setFavNotifBtn(
          settings.getValue(getString(R.string.pref_VRBtnFavVisible_k),
          mSettings.getVoiceRecord().getFavNotifBtn()));

      mSettings.getVoiceRecord().setAddMarkNotifBtn(
          settings.getValue(getString(R.string.pref_VRBtnAddMarkVisible_k),
          mSettings.getVoiceRecord().getAddMarkNotifBtn()));

      mSettings.getVoiceRecord().setFlagAutoRescan(
          settings.getValue(getString(R.string.pref_VRFlagAutoRescan_k),
          mSettings.getVoiceRecord().getFlagAutoRescan()));

      // Runs only after every applicable field has been set and no exception was thrown, so it
      // sees the full imported configuration.
      CVRApplication.prepareApplication(getApplicationContext());

    } finally {
      // The null check only guards the close. The stream was already passed to parseForMap before
      // this point.
      if (is != null) is.close();
    }
  }
  
}
