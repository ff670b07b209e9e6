/*
 * Reads settings stored under an older set of keys in the default SharedPreferences, and lets
 * those keys be cleared afterwards. The key names come from string resources and are trimmed in
 * the constructor. Most getters return the stored value if present and otherwise fall back to the
 * matching value from the current Settings object. Callers therefore get a usable value whether or
 * not the old key exists. Audio sources are stored as strings and are translated into
 * MediaRecorder constants. removeAllKey deletes every key this class reads in one commit.
 */
package com.PelvoVia.General.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.preference.PreferenceManager;

import com.PelvoVia.General.Settings;
import com.PelvoVia.R;

public class Settings_old_version {

	private Context mContext;
	private SharedPreferences preferences;
	/**
	 * Current settings, used only as the source of fallback values when an old key is missing.
	 */
	private Settings mSettings;
		
	private String KEY_POWER;
	private String KEY_AUDIOSOURCE_INC;
	private String KEY_AUDIOSOURCE_OUT;
	private String KEY_FILETYPE;
	private String KEY_OUTPUT_DIR;
	private String KEY_SHOW_DLG_SAVE_RECORD;
	private String KEY_ACTION_INC;
	private String KEY_ACTION_OUT;
	private String KEY_AUTOCLEAR_DAY;
	private String KEY_LANGUAGE;
	private String KEY_HIDE_MEDIA_RESOURCES;
	private String KEY_RULES_ACCEPT;
	private String KEY_DURATION_RECORD_FOR_DEL;
	private String KEY_QUALITY_AAC;

	public Settings_old_version(Context context) {
		mContext = context;
		preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		mSettings = new Settings(mContext);
		
		// Each key field is filled once here and shared by the getters and removeAllKey, so both
		// sides work on exactly the same names.
		KEY_POWER = mContext.getString(R.string.svPower_k).trim();
		KEY_AUDIOSOURCE_INC = mContext.getString(R.string.svAudioSourceInc_k).trim();
		KEY_AUDIOSOURCE_OUT = mContext.getString(R.string.svAudioSourceOut_k).trim();
		KEY_FILETYPE = mContext.getString(R.string.svFileType_k).trim();
		KEY_OUTPUT_DIR = mContext.getString(R.string.svFolderSave_k).trim();
		KEY_SHOW_DLG_SAVE_RECORD = mContext.getString(R.string.svShowDlgSaveRecord_k).trim();
		KEY_ACTION_INC = mContext.getString(R.string.svActionInc_k).trim();
		KEY_ACTION_OUT = mContext.getString(R.string.svActionOut_k).trim();
		KEY_AUTOCLEAR_DAY = mContext.getString(R.string.svAutoClearDay_k).trim();
		KEY_LANGUAGE = mContext.getString(R.string.svLanguage_k).trim();
		KEY_HIDE_MEDIA_RESOURCES = mContext.getString(R.string.svHideMediaResources_k).trim();
		KEY_RULES_ACCEPT = mContext.getString(R.string.svRulesAccept_k).trim();
		KEY_DURATION_RECORD_FOR_DEL = mContext.getString(R.string.svDurationRecordForDel_k).trim();
		KEY_QUALITY_AAC = mContext.getString(R.string.svQualityAAC_k).trim();
	}
	
	public boolean getPower() {
		return preferences.getBoolean(KEY_POWER, mSettings.getCallRecord().getPower());
	}

	public String getFormatFile() {
		// The trim applies to the fallback value as well as to a stored one.
		return preferences.getString(KEY_FILETYPE, mSettings.getCallRecord().getFormatFile()).trim();
	}

	public String getQualityAAC() {
		return preferences.getString(KEY_QUALITY_AAC, mSettings.getCallRecord().getQualityAAC());
	}

	public int getAudioSourceInc() {
		// An empty string stands for a missing key. That case returns the current call-record
		// audio source instead of going through getAudioSource.
		String sAudioSource = preferences.getString(KEY_AUDIOSOURCE_INC, "");
		if (sAudioSource.equals("")) {
			return mSettings.getCallRecord().getAudioSourceInc();
		} else
			return getAudioSource(sAudioSource);
	}

	public int getAudioSourceOut() {
		String sAudioSource = preferences.getString(KEY_AUDIOSOURCE_OUT, "");
		if (sAudioSource.equals("")) {
			return mSettings.getCallRecord().getAudioSourceOut();
		} else
			return getAudioSource(sAudioSource);
	}

	/**
	 * Compares the stored text with each audio-source key resource in turn. For example, a value
	 * equal to the svAS_Mic_k string returns MediaRecorder.AudioSource.MIC, and any unmatched text
	 * returns DEFAULT.
	 */
	private int getAudioSource(String source){
		if (source.equals(mContext.getString(R.string.svAS_Def_k)))
			return MediaRecorder.AudioSource.DEFAULT;
		else if (source.equals(mContext.getString(R.string.svAS_VoiceCall_k))) 
			return MediaRecorder.AudioSource.VOICE_CALL;
		else if (source.equals(mContext.getString(R.string.svAS_VoiceDownlink_k))) 
			return MediaRecorder.AudioSource.VOICE_DOWNLINK;
		else if (source.equals(mContext.getString(R.string.svAS_VoiceUplink_k))) 
			return MediaRecorder.AudioSource.VOICE_UPLINK;
		else if (source.equals(mContext.getString(R.string.svAS_Mic_k))) 
			return MediaRecorder.AudioSource.MIC;
		else if (source.equals(mContext.getString(R.string.svAS_VoiceCommunication_k))) 
			return MediaRecorder.AudioSource.VOICE_COMMUNICATION;
		else
			return MediaRecorder.AudioSource.DEFAULT;
	}
	
	public String getOutputDir() {
		// Unlike the other getters there is no fallback from Settings here: a missing key passes
		// an empty string to Utils.normalDir.
		String outDir = preferences.getString(KEY_OUTPUT_DIR,"");
		return Utils.normalDir(outDir);
	}
	
	public boolean getShowDlgSaveRecord() {
		return preferences.getBoolean(KEY_SHOW_DLG_SAVE_RECORD, mSettings.getCallRecord().getShowDlgSaveRecord());
	}

	public Boolean getHideMediaResources() {
		return preferences.getBoolean(KEY_HIDE_MEDIA_RESOURCES, 
				mSettings.getGeneral().getHideMediaResources());
	}

	public String getActionInc() {
		return preferences.getString(KEY_ACTION_INC, mSettings.getCallRecord().getActionInc());
	}
	
	public String getActionOut() {
		return preferences.getString(KEY_ACTION_OUT, mSettings.getCallRecord().getActionOut());
	}

	public int getDayAutoClear() {
		String sDay = preferences.getString(KEY_AUTOCLEAR_DAY, "");
		// Three cases are handled. A missing key falls back to the storage days from current
		// settings, a non-blank string is parsed as the day count, and a whitespace-only value
		// such as "  " gives 0.
		if (sDay.equals("")){
			return  mSettings.getCallRecord().getStorageDayRecords();
		} else if (sDay!=null && !sDay.trim().equals("")){
			return Integer.valueOf(sDay);
		} else {
			return 0;
		}
	}

	public String getLanguage() {
		Settings settings = new Settings(mContext);
		return preferences.getString(KEY_LANGUAGE, settings.getGeneral().getLanguage());
	}
	
	public Boolean getRulesAccept() {
		return preferences.getBoolean(KEY_RULES_ACCEPT, 
				mSettings.getGeneral().getRulesAccept());
	}
	
	public int getDurationRecordForDelInc() {
		return preferences.getInt(KEY_DURATION_RECORD_FOR_DEL,
				mSettings.getCallRecord().getDurationRecordForDelInc());
	}

	public int getDurationRecordForDelOut() {
		return preferences.getInt(KEY_DURATION_RECORD_FOR_DEL,
				mSettings.getCallRecord().getDurationRecordForDelOut());
	}

	/***
	 * удаляет ненужные записи из SharedPreferences
	 */
	public void removeAllKey(){
		// All removals go into one editor and are written together by the commit at the end, which
		// writes synchronously.
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(KEY_POWER);
		editor.remove(KEY_AUDIOSOURCE_INC);
		editor.remove(KEY_AUDIOSOURCE_OUT);
		editor.remove(KEY_FILETYPE);
		editor.remove(KEY_OUTPUT_DIR);
		editor.remove(KEY_SHOW_DLG_SAVE_RECORD);
		editor.remove(KEY_ACTION_INC);
		editor.remove(KEY_ACTION_OUT);
		editor.remove(KEY_AUTOCLEAR_DAY);
		editor.remove(KEY_LANGUAGE);
		editor.remove(KEY_HIDE_MEDIA_RESOURCES);
		editor.remove(KEY_RULES_ACCEPT);
		editor.remove(KEY_DURATION_RECORD_FOR_DEL);
		editor.remove(KEY_QUALITY_AAC);
		editor.commit();
	}


}
