/*
 * Hands widget events to ConfigureWidgetService, started through Utils.startServiceFromSDK,
 * instead of updating views in the provider itself. onUpdate passes the whole batch of widget ids.
 * onAppWidgetOptionsChanged passes one id together with the new options bundle. The enable,
 * disable and delete callbacks do nothing.
 */
package com.PelvoVia.General.Widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.PelvoVia.General.Service.ConfigureWidgetService;
import com.PelvoVia.General.Utils.Utils;

public class GeneralWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // обновление виджетов выполняет сервис
        Intent intent = new Intent(context, ConfigureWidgetService.class);
        // This path uses the plural ids key, while the options path below uses the singular id
        // key.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        Utils.startServiceFromSDK(context, intent);
    }

    @Override
    public void onEnabled(Context context) {

    }

    @Override
    public void onDisabled(Context context) {

    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // передаём сервису новые параметры виджета
        Intent intent = new Intent(context, ConfigureWidgetService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Every key of the new options bundle is copied into the same intent next to the widget
        // id.
        intent.putExtras(newOptions);

        Utils.startServiceFromSDK(context, intent);
    }
}
