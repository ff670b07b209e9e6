package com.PelvoVia.General.Widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import com.PelvoVia.General.Service.ConfigureWidgetService;
import com.PelvoVia.General.Settings;
import com.PelvoVia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class GeneralWidgetTest {

    @Test
    public void updateDrawsTheButtonsFromTheSettings() {
        Application app = RuntimeEnvironment.getApplication();
        // The app's start asked for LicenseService (the sale notifications); only the services started here count.
        shadowOf(app).clearStartedServices();
        new Settings(app).getGeneral().setWidgetBtnFavVisible(false);

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(GeneralWidget.class, R.layout.widget_general);
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals(ConfigureWidgetService.class.getName(), update.getComponent().getClassName());
        Robolectric.buildService(ConfigureWidgetService.class, update).create().startCommand(0, 1);

        View widget = widgets.getViewFor(id);
        assertEquals(View.GONE, widget.findViewById(R.id.widget_btn_fav).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_btn_mark).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_btn_app).getVisibility());
    }
}
