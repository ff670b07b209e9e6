/*
 * Builds the persistent recording notification shared by the manual and automatic variants. Each
 * button sends an intent to CRNotifyIntService. An integer "ACTION" extra tells the buttons apart,
 * and most carry the call's number and type. Tapping the body brings the app's launch activity to
 * the front. Manual mode and buttonAction pick the icons, ticker and text, and the build is done
 * with NotificationCompat.
 */
package com.PelvoVia.CallRecorder.notifications

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.support.v4.app.NotificationCompat

import com.PelvoVia.CallRecorder.Service.CRNotifyIntService
import com.PelvoVia.CallRecorder.Service.CallRecorderService
import com.PelvoVia.General.Utils.NotificationUtils
import com.PelvoVia.R

import io.evsavia.services.processing.ProcessingBase

/**
 * Returns a built Notification and does not post it, so the caller must show it.
 */
fun genNotification(
    context: Context,
    phoneSubscr: String,
    typeCall: Int,
    buttonAction: CallRecorderService.NotifyButtonAction,
    valueFav: Boolean,
    tickerShow: Boolean,
    manualMode: Boolean,
    valuePause: Int,
    btnEditVisible: Boolean,
    btnFavVisible: Boolean,
    btnAddMarkVisible: Boolean
): Notification {
    val builder = NotificationCompat.Builder(context, NotificationUtils.getChannelId(context))
    // The !! throws if the package has no launch activity.
    val intentMain = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    // Assigning flags replaces any the launch intent already had and leaves only BROUGHT_TO_FRONT.
    intentMain.flags = Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
    intentMain.action = "com.PelvoVia.ACTION_SET_MODE_ACTIVITY_CALL_RECORDS"
    // All four intents target the same service and differ only in extras. Intent matching ignores
    // extras, so the distinct request codes 0 to 3 below are what keep them as separate
    // PendingIntents.
    val intentActStartStop = Intent(context, CRNotifyIntService::class.java)
    val intentAddComment = Intent(context, CRNotifyIntService::class.java)
    val intentAddFav = Intent(context, CRNotifyIntService::class.java)
    val intentAddMark = Intent(context, CRNotifyIntService::class.java)
    var actionLabel = ""
    val actionLabelAddComment = context.getString(R.string.notify_btn_label_AddComment)
    val actionLabelAddFav = context.getString(R.string.notify_btn_label_AddFav)
    val actionIconAddFav = if (valueFav) {
        @Suppress("DEPRECATION")
        R.drawable.ic_favorite_amber_24px
    } else {
        R.drawable.ic_favorite_grey600_24dp
    }
    val actionLabelAddMark = context.getString(R.string.notify_btn_label_AddMark)
    val actionIcon: Int
    // Codes 3, 4 and 5 go with the comment, favourite and mark buttons. Each sends the number,
    // call type and FORCED_START true.
    intentAddComment.putExtra("ACTION", 3)
    intentAddComment.putExtra(ProcessingBase.IntentKey.PHONE_NUMBER, phoneSubscr)
    intentAddComment.putExtra(ProcessingBase.IntentKey.TYPE_CALL, typeCall)
    intentAddComment.putExtra(ProcessingBase.IntentKey.FORCED_START, true)
    intentAddFav.putExtra("ACTION", 4)
    intentAddFav.putExtra(ProcessingBase.IntentKey.PHONE_NUMBER, phoneSubscr)
    intentAddFav.putExtra(ProcessingBase.IntentKey.TYPE_CALL, typeCall)
    intentAddFav.putExtra(ProcessingBase.IntentKey.FORCED_START, true)
    intentAddMark.putExtra("ACTION", 5)
    intentAddMark.putExtra(ProcessingBase.IntentKey.PHONE_NUMBER, phoneSubscr)
    intentAddMark.putExtra(ProcessingBase.IntentKey.TYPE_CALL, typeCall)
    intentAddMark.putExtra(ProcessingBase.IntentKey.FORCED_START, true)
    // StartRecord sends code 1 with the call data, while StopRecord sends only code 2. Any other
    // value leaves the label empty and the icon 0, yet that button is still added below.
    when (buttonAction) {
        CallRecorderService.NotifyButtonAction.StartRecord -> {
            intentActStartStop.putExtra("ACTION", 1)
            intentActStartStop.putExtra(ProcessingBase.IntentKey.PHONE_NUMBER, phoneSubscr)
            intentActStartStop.putExtra(ProcessingBase.IntentKey.TYPE_CALL, typeCall)
            intentActStartStop.putExtra(ProcessingBase.IntentKey.FORCED_START, true)
            actionLabel = context.getString(R.string.notify_btn_label_Rec)
            actionIcon = R.drawable.ic_menu_record_red
        }
        CallRecorderService.NotifyButtonAction.StopRecord -> {
            intentActStartStop.putExtra("ACTION", 2)
            actionLabel = context.getString(R.string.notify_btn_label_Stop)
            actionIcon = R.drawable.ic_stop_light_blue_32dp
        }
        else -> actionIcon = 0
    }
    // FLAG_CANCEL_CURRENT voids the previous PendingIntent with the same request code, so buttons
    // on an older notification stop working once a new one is built.
    val intentPendingActStartStop =
        PendingIntent.getService(context, 0, intentActStartStop, PendingIntent.FLAG_CANCEL_CURRENT)
    val intentPendingAddComment = PendingIntent.getService(
        context, 1, intentAddComment, PendingIntent.FLAG_CANCEL_CURRENT
    )
    val intentPendingAddFav =
        PendingIntent.getService(context, 2, intentAddFav, PendingIntent.FLAG_CANCEL_CURRENT)
    val intentPendingAddMark =
        PendingIntent.getService(context, 3, intentAddMark, PendingIntent.FLAG_CANCEL_CURRENT)

    // Buttons are attached only on Jelly Bean and later. The start/stop button is always added,
    // and the other three only when their visibility flag is true.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        builder.addAction(actionIcon, actionLabel, intentPendingActStartStop)
        if (btnEditVisible)
            builder.addAction(
                    R.drawable.ic_edit_light_blue_24dp,
                    actionLabelAddComment, intentPendingAddComment)
        if (btnFavVisible)
            builder.addAction(
                    actionIconAddFav,
                    actionLabelAddFav, intentPendingAddFav)
        if (btnAddMarkVisible)
            builder.addAction(
                    R.drawable.ic_new_mark_light_blue_24dp,
                    actionLabelAddMark, intentPendingAddMark)
    }

    // Request code 0 here does not clash with the start/stop service intent, because an activity
    // PendingIntent is kept apart from a service one.
    val intentPendingMain =
        PendingIntent.getActivity(context, 0, intentMain, PendingIntent.FLAG_UPDATE_CURRENT)

    // Only StartRecord gets the manual-control text, and both StopRecord and other values get the
    // call-recorded text.
    val textMsg = if (buttonAction == CallRecorderService.NotifyButtonAction.StartRecord) {
        context.getString(R.string.notify_msg_ManualControl)
    } else context.getString(R.string.notify_msg_CallRecorded)
    var showTicker = tickerShow
    val smallIcon: Int
    val largeIcon: Int
    val textMsgTicker: String
    if (manualMode) {
        smallIcon = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            R.drawable.ic_stat_notify_rec_wait_small_5
        } else {
            @Suppress("DEPRECATION")
            R.drawable.ic_stat_notify_rec_wait_small
        }
        largeIcon = R.drawable.ic_stat_notify_rec_wait_large
        // The pause value fills the ticker's format argument. For example, 3 gives the
        // pause-before-record message with 3, while 0 or a negative value then hides the ticker
        // even if tickerShow is true.
        textMsgTicker = context.getString(R.string.notify_msg_PauseBeforeRecord, valuePause)
        if (valuePause <= 0) showTicker = false
    } else {
        smallIcon = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            R.drawable.ic_stat_notify_rec_ok_small_5
        } else {
            @Suppress("DEPRECATION")
            R.drawable.ic_stat_notify_rec_ok_small
        }
        largeIcon = R.drawable.ic_stat_notify_rec_ok_large
        textMsgTicker = context.getString(R.string.notify_msg_StartCallRecord)
    }
    if (showTicker) {
        builder.setTicker(textMsgTicker)
    }
    // Ongoing with auto-cancel off, the notification cannot be swiped away and stays until the
    // code cancels or replaces it.
    builder.setLargeIcon(BitmapFactory.decodeResource(context.resources, largeIcon))
        .setSmallIcon(smallIcon)
        .setOngoing(true)
        .setAutoCancel(false)
        .setContentTitle(context.getString(R.string.app_name))
        .setContentText(textMsg)
        .setContentIntent(intentPendingMain)
    return builder.build()
}
