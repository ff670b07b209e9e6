package com.PelvoVia.General.Service.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.PelvoVia.General.Activity.MainActivity;
import com.PelvoVia.General.Activity.MainFreeActivity;
import com.PelvoVia.General.Activity.NotificationMessageActivity;
import com.PelvoVia.R;
import com.PelvoVia.license.OfferActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A data message arrives, its notification is tapped: the activity that this starts. */
    private Intent pushAndTap(String... pairs) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) data.put(pairs[i], pairs[i + 1]);
        Robolectric.setupService(PelreLinFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data, null));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(PelreLinFirebaseMessagingService.Companion.getNOTIFY_ID());
        new NotificationsReceiver().onReceive(app, shadowOf(notification.contentIntent).getSavedIntent());
        return shadowOf(app).getNextStartedActivity();
    }

    /** The main screen that a tapped link push starts: it shows the free main screen, and answers what else it opened. */
    private Intent openedByLinkPush(String... pairs) {
        Intent main = pushAndTap(pairs);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, main).create();
        assertEquals(MainFreeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void linkPushesOpenTheirLinks() {
        for (String link : new String[]{"https://example.org/news", "https://example.com/sale"}) {
            Intent view = openedByLinkPush("action", "open_url", "url", link);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.parse(link), view.getData());
        }
        assertNull(openedByLinkPush("action", "open_url"));
    }

    @Test
    public void pushMessagesOpenTheirScreens() {
        Intent offer = pushAndTap("action", "open_screen", "screen_name", "license_screen");
        assertEquals(OfferActivity.class.getName(), offer.getComponent().getClassName());

        Intent message = pushAndTap("title", "New version", "body", "Marks in the widget");
        assertEquals(NotificationMessageActivity.class.getName(), message.getComponent().getClassName());
        NotificationMessageActivity activity = Robolectric.buildActivity(NotificationMessageActivity.class, message).setup().get();
        assertEquals("New version", ((TextView) activity.findViewById(R.id.notificationTitle)).getText().toString());
        assertEquals("Marks in the widget", ((TextView) activity.findViewById(R.id.notificationBody)).getText().toString());
    }
}
