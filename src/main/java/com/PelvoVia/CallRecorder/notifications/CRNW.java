/*
 * Builds an ongoing manual-control notification. Its main action asks CRNotifyIntService for
 * ACTION 1 with the phone number, call type and forced-start flag, and the optional comment,
 * favourite and mark actions send ACTION 3, 4 and 5 with the same data. It takes a Context
 * directly and is fixed to manual mode with StartRecord. As a result it shows the wait icons, the
 * manual-control text and a ticker built from the pause value. Tapping the body brings the app's
 * launch activity forward.
 */
package com.PelvoVia.CallRecorder.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.PelvoVia.CallRecorder.Service.CRNotifyIntService;
import com.PelvoVia.CallRecorder.Service.CallRecorderProcessing;
import com.PelvoVia.General.Utils.NotificationUtils;
import com.PelvoVia.R;

import io.evsavia.notifications.INotification;
import io.evsavia.services.processing.ProcessingBase;

import org.jetbrains.annotations.NotNull;

public class CRNW implements INotification<ProcessingBase> {
    /**
     * Supplies the Context for every string, drawable, channel id and intent, and is held for the
     * object's lifetime.
     */
    Context context;
    /**
     * Set to StartRecord here and not touched by the constructor, so as constructed build takes
     * the StartRecord path in both switches.
     */
    CallRecorderProcessing.NotifyButtonAction buttonAction = CallRecorderProcessing.NotifyButtonAction.StartRecord;
    /**
     * True, so build uses the wait icons and the pause ticker.
     */
    boolean manualMode = true;
    String phoneSubscr;
    int typeCall;
    /**
     * Filled from cPauseBeforeRec and passed as the format argument of the pause ticker; a value
     * of zero or below turns the ticker off.
     */
    int valuePause;
    boolean valueFav;
    /**
     * Not final: build clears it when valuePause is zero or below, and later build calls on the
     * same object keep it cleared.
     */
    boolean tickerShow;
    boolean btnEditVisible;
    boolean btnFavVisible;
    boolean btnAddMarkVisible;

    /**
     * Example: cPauseBeforeRec 3 with tickerShow true gives a ticker formatted from
     * notify_msg_PauseBeforeRecord and 3, while cPauseBeforeRec 0 gives no ticker whatever
     * tickerShow says.
     */
    public CRNW(Context context, String phoneSubscr, int typeCall, boolean valueFav, boolean tickerShow, int cPauseBeforeRec, boolean btnEditVisible, boolean btnFavVisible, boolean btnAddMarkVisible) {
        this.context = context;
        this.phoneSubscr = phoneSubscr;
        this.typeCall = typeCall;
        this.valueFav = valueFav;
        this.tickerShow = tickerShow;
        this.manualMode = true;
        this.valuePause = cPauseBeforeRec;
        this.btnEditVisible = btnEditVisible;
        this.btnFavVisible = btnFavVisible;
        this.btnAddMarkVisible = btnAddMarkVisible;
    }

    @Override
    @NotNull
    public Notification build() {
        return genNotification();
    }

    /**
     * Обычное оповещение (отображается в "шторке").
     */
    private Notification genNotification() {
        // Builder
        NotificationCompat.Builder okNotifyBuilder = new NotificationCompat.Builder(context, NotificationUtils.INSTANCE.getChannelId(context));
        // Intent для запуска по нажатию  (переход в окно программы)
        final Intent backIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        backIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // setFlags replaces the launch intent's flags with FLAG_ACTIVITY_BROUGHT_TO_FRONT, and
        // setAction replaces its launcher action with this custom string.
        backIntent.setAction("com.PelvoVia.ACTION_SET_MODE_ACTIVITY_CALL_RECORDS");
        // Intent для запуска/остановки записи по нажатию
        final Intent macIntent = new Intent(context, CRNotifyIntService.class);
        // Intents для запуска по нажатию кнопок действий
        final Intent comntIntent = new Intent(context, CRNotifyIntService.class);
        final Intent favrIntent = new Intent(context, CRNotifyIntService.class);
        // The four intents share the service component and differ only in extras, which
        // Intent.filterEquals ignores, so the separate request codes 0 to 3 below keep their
        // pending intents apart.
        final Intent mrkrInt = new Intent(context, CRNotifyIntService.class);
        // Параметры кнопок действий
        String buttonActionLabel = "";
        // Проставляем надписи для кнопок
        String buttonCommentLabel = context.getString(R.string.notify_btn_label_AddComment);
        String buttonFavLabel = context.getString(R.string.notify_btn_label_AddFav);
        int iconFavId = valueFav ? R.drawable.ic_favorite_amber_24px : R.drawable.ic_favorite_grey600_24dp;
        String buttonAddMarkLabel = context.getString(R.string.notify_btn_label_AddMark);
        // Stays 0, with an empty label, only if buttonAction matches neither case of the switch
        // below.
        int buttonActionIconId = 0;

        // Установка данных в intent комментария
        comntIntent.putExtra("ACTION", 3);
        // Action code 3 is sent with the phone number, call type and forced-start flag under the
        // ProcessingBase.IntentKey names; the favourite (4) and mark (5) intents repeat these
        // extras.
        comntIntent.putExtra(ProcessingBase.IntentKey.INSTANCE.getPHONE_NUMBER(), phoneSubscr);
        comntIntent.putExtra(ProcessingBase.IntentKey.INSTANCE.getTYPE_CALL(), typeCall);
        comntIntent.putExtra(ProcessingBase.IntentKey.INSTANCE.getFORCED_START(), true);
        // Установка данных в intent избранного
        favrIntent.putExtra("ACTION", 4);
        favrIntent.putExtra(ProcessingBase.IntentKey.INSTANCE.getPHONE_NUMBER(), phoneSubscr);
        favrIntent.putExtra(ProcessingBase.IntentKey.INSTANCE.getTYPE_CALL(), typeCall);
        favrIntent.putExtra(ProcessingBase.IntentKey.INSTANCE.getFORCED_START(), true);
        // Установка данных в intent метки
        mrkrInt.putExtra("ACTION", 5);
        mrkrInt.putExtra(ProcessingBase.IntentKey.INSTANCE.getPHONE_NUMBER(), phoneSubscr);
        mrkrInt.putExtra(ProcessingBase.IntentKey.INSTANCE.getTYPE_CALL(), typeCall);
        mrkrInt.putExtra(ProcessingBase.IntentKey.INSTANCE.getFORCED_START(), true);

        // With StartRecord the main action carries ACTION 1 plus the call data, with the record
        // label and red icon; StopRecord sends ACTION 2 alone.
        switch (buttonAction) {
            case StartRecord:
                macIntent.putExtra("ACTION", 1);
                macIntent.putExtra(ProcessingBase.IntentKey.INSTANCE.getPHONE_NUMBER(), phoneSubscr);
                macIntent.putExtra(ProcessingBase.IntentKey.INSTANCE.getTYPE_CALL(), typeCall);
                macIntent.putExtra(ProcessingBase.IntentKey.INSTANCE.getFORCED_START(), true);
                buttonActionLabel = context.getString(R.string.notify_btn_label_Rec);
                buttonActionIconId = R.drawable.ic_menu_record_red;
                break;
            case StopRecord:
                macIntent.putExtra("ACTION", 2);
                buttonActionLabel = context.getString(R.string.notify_btn_label_Stop);
                buttonActionIconId = R.drawable.ic_stop_light_blue_32dp;
                break;
        }
        // Pending
        final PendingIntent macPendingIntent = PendingIntent.getService(context, 0, macIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // FLAG_CANCEL_CURRENT cancels any matching pending intent before creating a new one, so
        // action buttons on an earlier notification built with the same request code stop working.
        final PendingIntent comntPendingIntent = PendingIntent.getService(context, 1, comntIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        final PendingIntent favrPendingIntent = PendingIntent.getService(context, 2, favrIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        final PendingIntent mrkrPendingIntent = PendingIntent.getService(context, 3, mrkrInt, PendingIntent.FLAG_CANCEL_CURRENT);
        // Назначаем кнопки действий
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Кнопка действия записи
            okNotifyBuilder.addAction(buttonActionIconId, buttonActionLabel, macPendingIntent);
            // The record action is added on API 16 and above whatever the flags; the comment,
            // favourite and mark actions follow only when their flags are set.
            if (btnEditVisible)
                // Кнопка действия коментария
                okNotifyBuilder.addAction(R.drawable.ic_edit_light_blue_24dp, buttonCommentLabel, comntPendingIntent);
            if (btnFavVisible)
                // Кнопка действия добавления в список "Избранное"
                okNotifyBuilder.addAction(iconFavId, buttonFavLabel, favrPendingIntent);
            if (btnAddMarkVisible)
                // Кнопка действия добавления метки
                okNotifyBuilder.addAction(R.drawable.ic_new_mark_light_blue_24dp, buttonAddMarkLabel, mrkrPendingIntent);
        }

        // Назначаем intent для панели "шторки"
        PendingIntent stopReplIntPending = PendingIntent.getActivity(context, 0, backIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Назначение текста уведомления на панели "шторки" и в строке состояния
        String msgNotifyText;
        String msgNotifyTicker;
        // Цель сообщения
        switch (buttonAction) {
            // StartRecord selects the manual-control text, and the default branch selects the
            // recorded-call text.
            case StartRecord:
                // Отображение сообщения в строке состояния и на панели "шторки"
                msgNotifyText = context.getString(R.string.notify_msg_ManualControl);
                break;
            default:
                msgNotifyText = context.getString(R.string.notify_msg_CallRecorded);
        }

        int smallIconResId;
        int largeIconResId;
        // цель иконки
        if (manualMode) {
            // Иконка в строке состояния
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // From API 21 the "_5" wait drawable becomes the small icon.
                smallIconResId = R.drawable.ic_stat_notify_rec_wait_small_5;
            } else {
                smallIconResId = R.drawable.ic_stat_notify_rec_wait_small;
            }
            // Иконка на панели "шторки"
            largeIconResId = R.drawable.ic_stat_notify_rec_wait_large;
            // Сообщение для тикера
            msgNotifyTicker = context.getString(R.string.notify_msg_PauseBeforeRecord, valuePause);
            // Отображение типа уведомления (тикер или классика)
            if (valuePause <= 0) tickerShow = false;
        } else {
            // Иконка в строке состояния
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                smallIconResId = R.drawable.ic_stat_notify_rec_ok_small_5;
            } else {
                smallIconResId = R.drawable.ic_stat_notify_rec_ok_small;
            }
            // Иконка на панели "шторки"
            largeIconResId = R.drawable.ic_stat_notify_rec_ok_large;
            // Сообщение для тикера
            msgNotifyTicker = context.getString(R.string.notify_msg_StartCallRecord);
        }
        // If valuePause was zero or below, tickerShow has already been cleared by the time this
        // check runs.
        if (tickerShow) {
            // Отображение сообщения в строке состояния и на панели "шторки"
            okNotifyBuilder.setTicker(msgNotifyTicker);
        }

        // Установка различных флагов
        // Иконка на панели "шторки"
        okNotifyBuilder.
                setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIconResId))
                // Иконка в строке состояния
                .setSmallIcon(smallIconResId)
                // уведомление нельзя убрать
                .setOngoing(true)
                // Не убирать автоматически при нажатии
                .setAutoCancel(false)
                // Заголовок уведомления
                .setContentTitle(context.getString(R.string.app_name))
                // Текст уведомления
                .setContentText(msgNotifyText);
        // Интент по нажатию на уведомление
        okNotifyBuilder.setContentIntent(stopReplIntPending);
        // setOngoing(true) with setAutoCancel(false) keeps the notification up after taps and
        // swipes; only cancelling or replacing it from code removes it.
        return okNotifyBuilder.build();
    }
}
