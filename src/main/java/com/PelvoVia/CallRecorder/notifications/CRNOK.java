/*
 * Builds an ongoing notification with a main record or stop action and optional comment, favourite
 * and mark actions. Each action is a PendingIntent that starts CRNotifyIntService with an "ACTION"
 * code and the call's phone number and type. The constructor sets manualMode to false and
 * valuePause to 0, so as constructed build takes the non-manual branch, with the "ok" icons and
 * the start-record ticker. Tapping the body brings the app's launch activity forward with a custom
 * action. Each build creates new intents from the current field values.
 */
package com.PelvoVia.CallRecorder.notifications;

import android.app.Notification;
import android.app.PendingIntent;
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

public class CRNOK implements INotification<ProcessingBase> {

    /**
     * Supplies the Context for strings, drawables, the channel id and every intent.
     */
    ProcessingBase processingBase;
    /**
     * Chooses both the main action and the body text; a null value throws NullPointerException at
     * the first switch.
     */
    CallRecorderProcessing.NotifyButtonAction buttonAction;
    /**
     * The constructor sets this to false; when it is true, build uses the wait icons and the pause
     * ticker instead.
     */
    boolean manualMode = false;
    String phoneSubscr;
    int typeCall;
    /**
     * Read only in the manual branch, as the format argument of the pause ticker and as the test
     * that turns the ticker off when the value is zero or below.
     */
    int valuePause = 0;
    /**
     * True selects the amber favourite icon and false the grey one; the label is the same either
     * way.
     */
    boolean valueFav;
    /**
     * Not final: the manual branch of build can clear it, and the cleared value holds for later
     * build calls on the same object.
     */
    boolean tickerShow;
    /**
     * The three visibility flags decide whether the comment, favourite and mark actions are added;
     * the record or stop action is added on API 16 and above regardless.
     */
    boolean btnEditVisible;
    boolean btnFavVisible;
    boolean btnAddMarkVisible;

    /**
     * phoneSubscr and typeCall are copied into every action intent, while the visibility flags
     * only decide which actions are attached.
     */
    public CRNOK(ProcessingBase processing, CallRecorderProcessing.NotifyButtonAction buttonAction, String phoneSubscr, int typeCall, boolean valueFav, boolean tickerShow, boolean btnEditVisible, boolean btnFavVisible, boolean btnAddMarkVisible) {
        this.processingBase = processing;
        this.buttonAction = buttonAction;
        this.phoneSubscr = phoneSubscr;
        this.typeCall = typeCall;
        this.valueFav = valueFav;
        this.tickerShow = tickerShow;
        this.manualMode = false;
        this.valuePause = 0;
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
        NotificationCompat.Builder okNotifyBuilder = new NotificationCompat.Builder(processingBase.getContext(), NotificationUtils.INSTANCE.getChannelId(processingBase.getContext()));
        // Intent для запуска по нажатию  (переход в окно программы)
        final Intent backIntent = processingBase.getContext().getPackageManager().getLaunchIntentForPackage(processingBase.getContext().getPackageName());
        backIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // setFlags replaces the flags the launch intent came with, and setAction replaces its
        // launcher action with this custom string.
        backIntent.setAction("com.PelvoVia.ACTION_SET_MODE_ACTIVITY_CALL_RECORDS");
        // Intent для запуска/остановки записи по нажатию
        final Intent macIntent = new Intent(processingBase.getContext(), CRNotifyIntService.class);
        // Intents для запуска по нажатию кнопок действий
        final Intent comntIntent = new Intent(processingBase.getContext(), CRNotifyIntService.class);
        final Intent favrIntent = new Intent(processingBase.getContext(), CRNotifyIntService.class);
        // All four intents target the same service and differ only in extras, which
        // Intent.filterEquals ignores, so the separate request codes 0 to 3 below are what keep
        // their pending intents apart.
        final Intent mrkrInt = new Intent(processingBase.getContext(), CRNotifyIntService.class);
        // Параметры кнопок действий
        String buttonActionLabel = "";
        String buttonCommentLabel;
        String buttonFavLabel;
        String buttonAddMarkLabel;

        // Проставляем надписи для кнопок
        buttonCommentLabel = processingBase.getContext().getString(R.string.notify_btn_label_AddComment);
        buttonFavLabel = processingBase.getContext().getString(R.string.notify_btn_label_AddFav);
        int iconFavId = valueFav ? R.drawable.ic_favorite_amber_24px : R.drawable.ic_favorite_grey600_24dp;
        buttonAddMarkLabel = processingBase.getContext().getString(R.string.notify_btn_label_AddMark);
        // Stays 0, with an empty label, if buttonAction matches neither case of the switch below.
        int buttonActionIconId = 0;

        // Установка данных в intent комментария
        comntIntent.putExtra("ACTION", 3);
        // Action code 3 is sent with the phone number, call type and forced-start flag under the
        // ProcessingBase.IntentKey names; the favourite (4) and mark (5) intents get the same
        // three extras.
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

        // StartRecord sends ACTION 1 with the call data and uses the record label and red icon;
        // StopRecord sends ACTION 2 alone, so the service gets no phone number or call type for a
        // stop.
        switch (buttonAction) {
            case StartRecord:
                macIntent.putExtra("ACTION", 1);
                macIntent.putExtra(ProcessingBase.IntentKey.INSTANCE.getPHONE_NUMBER(), phoneSubscr);
                macIntent.putExtra(ProcessingBase.IntentKey.INSTANCE.getTYPE_CALL(), typeCall);
                macIntent.putExtra(ProcessingBase.IntentKey.INSTANCE.getFORCED_START(), true);
                buttonActionLabel = processingBase.getContext().getString(R.string.notify_btn_label_Rec);
                buttonActionIconId = R.drawable.ic_menu_record_red;
                break;
            case StopRecord:
                macIntent.putExtra("ACTION", 2);
                buttonActionLabel = processingBase.getContext().getString(R.string.notify_btn_label_Stop);
                buttonActionIconId = R.drawable.ic_stop_light_blue_32dp;
                break;
        }
        // Pending
        final PendingIntent macPendingIntent = PendingIntent.getService(processingBase.getContext(), 0, macIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // FLAG_CANCEL_CURRENT cancels any matching pending intent before creating a new one, so
        // action buttons on an earlier notification built with the same request code stop working.
        final PendingIntent comntPendingIntent = PendingIntent.getService(processingBase.getContext(), 1, comntIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        final PendingIntent favrPendingIntent = PendingIntent.getService(processingBase.getContext(), 2, favrIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        final PendingIntent mrkrPendingIntent = PendingIntent.getService(processingBase.getContext(), 3, mrkrInt, PendingIntent.FLAG_CANCEL_CURRENT);
        // Назначаем кнопки действий
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Кнопка действия записи
            okNotifyBuilder.addAction(buttonActionIconId, buttonActionLabel, macPendingIntent);
            // The order of the added actions is record, comment, favourite, mark; each optional
            // action is skipped when its flag is false.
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
        PendingIntent stopReplIntPending = PendingIntent.getActivity(processingBase.getContext(), 0, backIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Назначение текста уведомления на панели "шторки" и в строке состояния
        String msgNotifyText;
        String msgNotifyTicker;
        // Цель сообщения
        switch (buttonAction) {
            // StartRecord selects the manual-control text, and StopRecord or any other value falls
            // to the default recorded-call text.
            case StartRecord:
                // Отображение сообщения в строке состояния и на панели "шторки"
                msgNotifyText = processingBase.getContext().getString(R.string.notify_msg_ManualControl);
                break;
            default:
                msgNotifyText = processingBase.getContext().getString(R.string.notify_msg_CallRecorded);
        }

        // For both icon sets, the "_5" small drawables are used from API 21 (Lollipop) on.
        int smallIconResId;
        int largeIconResId;
        // цель иконки
        if (manualMode) {
            // Иконка в строке состояния
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                smallIconResId = R.drawable.ic_stat_notify_rec_wait_small_5;
            } else {
                smallIconResId = R.drawable.ic_stat_notify_rec_wait_small;
            }
            // Иконка на панели "шторки"
            largeIconResId = R.drawable.ic_stat_notify_rec_wait_large;
            // Сообщение для тикера
            msgNotifyTicker = processingBase.getContext().getString(R.string.notify_msg_PauseBeforeRecord, valuePause);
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
            msgNotifyTicker = processingBase.getContext().getString(R.string.notify_msg_StartCallRecord);
        }
        // In the manual branch a valuePause of zero or below has already cleared tickerShow by
        // this point, so no pause ticker is shown.
        if (tickerShow) {
            // Отображение сообщения в строке состояния и на панели "шторки"
            okNotifyBuilder.setTicker(msgNotifyTicker);
        }

        // Установка различных флагов
        // Иконка на панели "шторки"
        okNotifyBuilder.
                setLargeIcon(BitmapFactory.decodeResource(processingBase.getContext().getResources(), largeIconResId))
                // Иконка в строке состояния
                .setSmallIcon(smallIconResId)
                // уведомление нельзя убрать
                .setOngoing(true)
                // Не убирать автоматически при нажатии
                .setAutoCancel(false)
                // Заголовок уведомления
                .setContentTitle(processingBase.getContext().getString(R.string.app_name))
                // Текст уведомления
                .setContentText(msgNotifyText);
        // Интент по нажатию на уведомление
        okNotifyBuilder.setContentIntent(stopReplIntPending);
        // setOngoing(true) with setAutoCancel(false) keeps the notification up after taps and
        // swipes; it goes away only when the code that posted it cancels or replaces it.
        return okNotifyBuilder.build();
    }
}
