/*
 * Android helpers that open the dialer for a stored call record's subscriber number and read the
 * app's first install time.
 */
package com.PelvoVia.utils

import android.content.Context
import android.content.Intent
import android.net.Uri

import com.PelvoVia.CallRecorder.DataModel.CRCHelper
import com.PelvoVia.General.Providers.DBContentProviderManager

object Utils {

    fun callSubscriber(context: Context, idRecord: Int) {
        // Non-positive ids return before any provider query is made.
        if (idRecord <= 0) return

        val phoneSubscr = CRCHelper.getPhoneSubscr(DBContentProviderManager.CallRecords.getOfId(context, idRecord), true, true)
        // ACTION_DIAL only fills in the dialer; the user still places the call.
        val dialIntent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${phoneSubscr}"))
        context.startActivity(dialIntent)
    }

    fun getFirstInstallTime(context: Context): Long {
        // Flags of 0 request no extra package details; firstInstallTime is in epoch milliseconds.
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)

        return packageInfo.firstInstallTime
    }

}
