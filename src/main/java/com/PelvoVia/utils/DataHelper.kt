/*
 * Reports whether cloud sources are set up. Two functions query the content provider for the
 * active cloud account of type 1, and one checks a stored token in Settings.
 */
package com.PelvoVia.utils

import android.content.Context

import com.PelvoVia.General.DataModel.CursorHelper
import com.PelvoVia.General.Providers.DBContentProviderManager
import com.PelvoVia.General.Settings

object DataHelper {

    fun googleCloudActivate(context: Context): Boolean {
        val cursorCloud = DBContentProviderManager.AccountsCloud.getOfTypeCloudIsActive(context, 1)
        // The account counts as active only when the _id read through CursorHelper is positive; 0
        // or less means inactive.
        return CursorHelper.getInt(cursorCloud, "_id", true, true) > 0
    }

    fun getGoogleCloudAccountName(context: Context): String {
        val cursorCloud = DBContentProviderManager.AccountsCloud.getOfTypeCloudIsActive(context, 1)
        return CursorHelper.getString(cursorCloud, "EMail", true, true)
    }

    fun spCloudActivate(settings: Settings): Boolean{
        val spToken = settings.general.userTokenSpRecord

        // A token made only of whitespace counts as not set.
        return spToken.trim().isNotEmpty()
    }

}
