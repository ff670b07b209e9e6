package com.PelvoVia.VoiceRecorder.Loaders;

import android.content.Context;
import android.support.v4.content.CursorLoader;

import com.PelvoVia.General.Providers.DBContentProviderManager;
import com.PelvoVia.General.Settings;

/**
 * The voice records with their cloud and mark columns (isChild), or one group row per value of
 * the settings' group column, whose _id is below 1.
 */
public class VoiceRecordsLoader extends CursorLoader {

    public VoiceRecordsLoader(Context context, boolean isChild, String where, String order) {
        this(context, isChild, where, null, order);
    }

    public VoiceRecordsLoader(Context context, boolean isChild, String where, String[] args, String order) {
        super(context, DBContentProviderManager.uri(DBContentProviderManager.VoiceRecords.LIST,
                        isChild ? null : groupCol(context)),
                isChild ? null : new String[]{"-min(VOICE_RECORDS._id) as _id", groupCol(context)},
                where, args, order);
    }

    /** The group column; the day value_1 stands for DateTimeRec, as in VoiceRecordsFragment. */
    private static String groupCol(Context context) {
        String group = new Settings(context).getVoiceRecord().getGroupCol();
        return "DateTimeRec".equals(group) ? "value_1" : group;
    }
}
