package com.PelvoVia.General.Service;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import com.PelvoVia.CallRecorder.Service.CRNotifyIntService;
import com.PelvoVia.General.Settings;
import com.PelvoVia.R;

/**
 * Draws the home-screen widgets from the widget settings (visible buttons, theme) and sends their
 * buttons to the recording's notification service: favourite, add mark, edit; the last opens the app.
 */
public class ConfigureWidgetService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            int[] ids = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            if (ids == null && intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID))
                ids = new int[]{intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)};
            if (ids != null) {
                AppWidgetManager manager = AppWidgetManager.getInstance(this);
                RemoteViews views = buildViews(new Settings(this).getGeneral());
                for (int id : ids)
                    manager.updateAppWidget(id, views);
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private RemoteViews buildViews(Settings.General general) {
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_general);
        views.setInt(R.id.widget_root, "setBackgroundResource",
                general.getWidgetTheme() == THEME_DARK ? R.color.widget_background_dark : R.color.widget_background_light);
        setButton(views, R.id.widget_btn_fav, general.getWidgetBtnFavVisible(), actionIntent(ACTION_FAVORITE));
        setButton(views, R.id.widget_btn_mark, general.getWidgetBtnAddMarkVisible(), actionIntent(ACTION_ADD_MARK));
        setButton(views, R.id.widget_btn_edit, general.getWidgetBtnEditVisible(), actionIntent(ACTION_COMMENT));
        Intent app = getPackageManager().getLaunchIntentForPackage(getPackageName());
        setButton(views, R.id.widget_btn_app, general.getWidgetBtnAppVisible(),
                app == null ? null : PendingIntent.getActivity(this, 0, app, PendingIntent.FLAG_UPDATE_CURRENT));
        return views;
    }

    private PendingIntent actionIntent(int action) {
        Intent intent = new Intent(this, CRNotifyIntService.class).putExtra("ACTION", action);
        return PendingIntent.getService(this, action, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static void setButton(RemoteViews views, int id, boolean visible, PendingIntent onClick) {
        views.setViewVisibility(id, visible ? View.VISIBLE : View.GONE);
        if (onClick != null)
            views.setOnClickPendingIntent(id, onClick);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private static final int THEME_DARK = 2;
    // CRNotifyIntService's "ACTION" values
    private static final int ACTION_COMMENT = 3;
    private static final int ACTION_FAVORITE = 4;
    private static final int ACTION_ADD_MARK = 5;
}
