package com.PelvoVia.CallRecorder.Loaders;

import android.content.Context;
import android.support.v4.content.CursorLoader;

import com.PelvoVia.General.Providers.DBContentProviderManager;

/**
 * The exceptions (isChild) or one group row per Type, whose _id is below 1.
 */
public class ExceptionsLoader extends CursorLoader {

    public ExceptionsLoader(Context context, boolean isChild, String where, String sort) {
        super(context, DBContentProviderManager.uri("Exceptions", isChild ? null : "Type"),
                isChild ? null : new String[]{"-min(_id) as _id", "Type"}, where, null, sort);
    }
}
