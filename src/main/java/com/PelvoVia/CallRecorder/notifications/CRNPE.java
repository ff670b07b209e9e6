/*
 * Builds an error notification that cancels itself when tapped and opens ErrorActivity, carrying
 * the error message, the comment and the report's path and text as extras. The ticker follows the
 * constructor flag. The icons, accent colour and texts come from resources through the
 * ProcessingBase context.
 */
package com.PelvoVia.CallRecorder.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.PelvoVia.General.Activity.ErrorActivity;
import com.PelvoVia.General.Core.ErrorReporter;
import com.PelvoVia.General.Utils.NotificationUtils;
import com.PelvoVia.R;

import io.evsavia.notifications.INotification;
import io.evsavia.services.processing.ProcessingBase;

import org.jetbrains.annotations.NotNull;

public class CRNPE implements INotification<ProcessingBase> {

    private ProcessingBase processingBase;
    private final String messageErr;
    private final String commentErr;
    /**
     * Must not be null, because build reads getPath and getText from it to fill the intent.
     */
    private final ErrorReporter.Report report;
    /**
     * When false, no ticker is set and only the notification entry appears.
     */
    private final boolean tickerShow;

    public CRNPE(ProcessingBase processing, String messageErr, String commentErr, ErrorReporter.Report report, boolean tickerShow) {
        this.processingBase = processing;
        this.messageErr = messageErr;
        this.commentErr = commentErr;
        this.report = report;
        this.tickerShow = tickerShow;
    }

    @Override
    @NotNull
    public Notification build() {
        return genErrorNotification();
    }

    /**
     * Формирование нотификации об ошибке
     */
    private Notification genErrorNotification() {
        // Builder
        NotificationCompat.Builder errNotifyBuilder = new NotificationCompat.Builder(processingBase.getContext(), NotificationUtils.INSTANCE.getChannelId(processingBase.getContext()));
        // Intent для запуска при нажатии - только ошибка
        Intent errNotifyIntent = new Intent(processingBase.getContext(), ErrorActivity.class);
        // Установка данных об ошибке в intent
        errNotifyIntent.putExtra("EXT_MESSAGE", messageErr);
        // The keys are plain strings, so ErrorActivity must read the same names: EXT_MESSAGE,
        // EXT_COMMENT, EXT_PATH_REPORT and EXT_TEXT_REPORT.
        errNotifyIntent.putExtra("EXT_COMMENT", commentErr);
        errNotifyIntent.putExtra("EXT_PATH_REPORT", report.getPath());
        // The pending intent below uses request code 0 with FLAG_UPDATE_CURRENT, so each build
        // replaces the extras of any matching pending intent already created, and every
        // notification that holds it opens ErrorActivity with the latest values.
        errNotifyIntent.putExtra("EXT_TEXT_REPORT", report.getText());
        // Pending
        PendingIntent errNotifyPendingIntent = PendingIntent.getActivity(processingBase.getContext(), 0, errNotifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Тикер
        if (tickerShow) {
            errNotifyBuilder.setTicker(processingBase.getContext().getString(R.string.notify_msg_ErrRec));
        }
        // Иконки
        int smallIconResId;
        // From API 21 the "_5" small icon and the primary accent colour are used; older versions
        // get the other small icon and no colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            smallIconResId = R.drawable.ic_stat_notify_rec_err_small_5;
            errNotifyBuilder.setColor(processingBase.getContext().getResources().getColor(R.color.clr_primary));
        } else {
            smallIconResId = R.drawable.ic_stat_notify_rec_err_small;
        }
        // Установка различных флагов
        errNotifyBuilder
                .setLargeIcon(BitmapFactory.decodeResource(processingBase.getContext().getResources(), R.drawable.ic_stat_notify_rec_err_large))
                .setSmallIcon(smallIconResId)
                .setAutoCancel(true)
                .setContentTitle(processingBase.getContext().getString(R.string.notify_msg_ErrRec))
                .setContentText(processingBase.getContext().getString(R.string.notify_msg_ClickOpenError))
                .setContentIntent(errNotifyPendingIntent);
        // Auto-cancel removes the notification once the user taps it.
        return errNotifyBuilder.build();
    }
}
