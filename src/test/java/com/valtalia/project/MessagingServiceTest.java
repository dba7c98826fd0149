package com.valtalia.project;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 13: new-mail pushes handed to the service as FCM hands them. */
@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("valtalia_widget_data", Context.MODE_PRIVATE);
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);

    private static RemoteMessage push(String... data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("valtalia@fcm.googleapis.com");
        for (int i = 0; i < data.length; i += 2) message.addData(data[i], data[i + 1]);
        return message.build();
    }

    private static void receive(RemoteMessage message) {
        Robolectric.buildService(ValtaliaMessagingService.class).create().get().onMessageReceived(message);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void businessMailPushTopsTheListRaisesTheCountRefreshesTheWidgetAndNotifies() throws Exception {
        prefs.edit().putInt("unread_count", 2)
            .putString("recent_threads", "[{\"id\":\"m1\",\"subject\":\"stary\"},{\"id\":\"m0\"}]").commit();
        int widget = WidgetHost.place(MailWidgetProvider.class, R.layout.widget_mail);
        WidgetHost.updatesReachOnly(MailWidgetProvider.class);
        PushNotificationsPlugin.staticBridge = null; // the app is not running

        RemoteMessage message = push("type", "mail_new", "threadId", "m1", "sender", "Ala", "subject", "Oferta", "preview", "Dzień dobry");
        receive(message);

        assertSame(message, PushNotificationsPlugin.lastMessage);
        JSONArray threads = new JSONArray(prefs.getString("recent_threads", ""));
        assertEquals(2, threads.length());
        assertEquals("Oferta", threads.getJSONObject(0).getString("subject"));
        assertEquals("Dzień dobry", threads.getJSONObject(0).getString("preview"));
        assertTrue(threads.getJSONObject(0).getBoolean("unread"));
        assertEquals("m0", threads.getJSONObject(1).getString("id"));
        assertEquals(3, prefs.getInt("unread_count", 0));
        assertEquals("3", ((TextView) WidgetHost.view(widget).findViewById(R.id.widget_mail_badge)).getText().toString());

        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(MainActivity.CHANNEL_EMAIL, notification.getChannelId());
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        assertEquals("Nowy mail: Ala", shadowOf(notification).getContentTitle().toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("navigate_tab", -1));
        assertEquals("business", open.getStringExtra("account_type"));
        assertEquals("m1", open.getStringExtra("thread_id"));
    }

    @Test
    public void personalPushInTheForegroundKeepsTwentyFiveTakesTheGivenCountAndDoesNotNotify() throws Exception {
        JSONArray full = new JSONArray();
        for (int i = 0; i < 25; i++) full.put(new org.json.JSONObject().put("id", "p" + i));
        prefs.edit().putInt("personal_unread_count", 1).putString("personal_threads", full.toString()).commit();
        ActivityController<MainActivity> app = AppHost.start(new Intent(context, MainActivity.class));
        try {
            receive(push("type", "chat", "threadId", "x"));
            assertEquals(full.toString(), prefs.getString("personal_threads", ""));

            receive(push("type", "mail_new", "accountType", "personal", "threadId", "new", "unreadCount", "7"));
            JSONArray threads = new JSONArray(prefs.getString("personal_threads", ""));
            assertEquals(25, threads.length());
            assertEquals("new", threads.getJSONObject(0).getString("id"));
            assertEquals("p23", threads.getJSONObject(24).getString("id"));
            assertEquals(7, prefs.getInt("personal_unread_count", 0));
            assertEquals("[]", prefs.getString("recent_threads", "[]"));
            assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        } finally {
            AppHost.end(app);
        }
    }
}
