/*
 * Database helpers that format dates in the app's DB pattern and queue record ids for cloud sync,
 * optionally starting the sync worker.
 */
package com.PelvoVia.General.Utils

import android.content.ContentValues
import android.content.Context
import com.PelvoVia.CallRecorder.DataModel.CRSpRecordCHelper
import com.PelvoVia.General.Const
import com.PelvoVia.General.Providers.DBContentProviderManager
import java.text.SimpleDateFormat
import java.util.Date

object DBUtils {

    fun convertDateToDateDB(date: Date): String {
        // Creating the formatter on each call avoids sharing a SimpleDateFormat, which is not
        // thread-safe.
        val sdf = SimpleDateFormat(Const.DateTimeFormatDB)
        return sdf.format(date)
    }

    fun addIdsForSpRecordSync(context: Context, ids: IntArray, runWorker: Boolean) {
        val cvArr = arrayOfNulls<ContentValues>(ids.size)
        for (i in ids.indices)
            cvArr[i] = CRSpRecordCHelper.createContentValues(ids[i], null)

        // An empty id array skips the insert, but the worker still runs when runWorker is true.
        if (cvArr.isNotEmpty())
            DBContentProviderManager.CRSpRecordCloud.bulkInsert(context, cvArr)
        if (runWorker)
            WorkerUtils.runSyncSpRecordWork(true, false)
    }
}
