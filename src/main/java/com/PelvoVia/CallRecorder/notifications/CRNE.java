/*
 * Builds an error notification that cancels itself when tapped and opens, through ACTION_VIEW, a
 * help URI read from resources. build always asks for a ticker. The icons, accent colour and texts
 * come from resources through the ProcessingBase context.
 */
package com.PelvoVia.CallRecorder.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.PelvoVia.General.Utils.NotificationUtils;
import com.PelvoVia.R;

import io.evsavia.notifications.INotification;
import io.evsavia.services.processing.ProcessingBase;

import org.jetbrains.annotations.NotNull;

public class CRNE implements INotification<ProcessingBase> {

    /**
     * Supplies the Context for every string, drawable, colour, channel id and pending intent used
     * below.
     */
    private ProcessingBase processingBase;

    public CRNE(ProcessingBase processing) {
        processingBase = processing;
    }

    @Override
    @NotNull
    public Notification build() {
        // genErrorNotification is called only from here, so a ticker is always requested.
        return genErrorNotification(true);
    }

    /**
     * Формирование нотификации об ошибке
     *  @param _showTicker флаг отображения тикера
     */
    private Notification genErrorNotification(boolean _showTicker) {
        // Builder
        NotificationCompat.Builder errNotifyBuilder = new NotificationCompat.Builder(processingBase.getContext(), NotificationUtils.INSTANCE.getChannelId(processingBase.getContext()));
        // Intent для запуска по нажатию онлайн-справка о записи звонков
        Intent errNotifyIntent = new Intent(Intent.ACTION_VIEW);
        errNotifyIntent.setData(Uri.parse(processingBase.getContext().getString(R.string.URI_BR_HELP_CENTER_SEC_HELP_REC)));
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching pending intent that already
        // exists and refreshes its data instead of creating a new one.
        PendingIntent errNotifyPendingIntent = PendingIntent.getActivity(processingBase.getContext(), 0, errNotifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Тикер
        if (_showTicker) {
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
