package com.PelvoVia.CallRecorder.Loaders;

import android.content.Context;
import android.support.v4.content.CursorLoader;

import com.PelvoVia.General.Providers.DBContentProviderManager;

/**
 * The call records of a list tab, with their cloud, mark and SpRecord columns.
 */
public class CallRecordsLoader extends CursorLoader {

    public CallRecordsLoader(Context context, String where, String orderBy) {
        super(context, DBContentProviderManager.uri(DBContentProviderManager.CallRecords.LIST), null, where, null,
                orderBy);
    }
}
