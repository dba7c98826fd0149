package com.valtalia.project;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 8 to 12: the five widgets placed on a home screen, their rows and their taps. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("valtalia_widget_data", Context.MODE_PRIVATE);

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int color(View view, int id) {
        return ((TextView) view.findViewById(id)).getCurrentTextColor();
    }

    private static int drawable(View view, int id) {
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tasksWidgetShowsSectionsTasksAndTheRunningTimerInTheTheme() {
        prefs.edit().putString("theme", "dark").putString("current_tasks", "[{\"type\":\"section\",\"name\":\"Dziś\"},"
            + "{\"id\":\"t1\",\"pid\":\"p1\",\"name\":\"Raport\",\"date\":\"17.12\",\"active\":true,\"elapsed\":90},"
            + "{\"id\":\"t2\",\"name\":\"Faktury\"}]").commit();
        View widget = WidgetHost.view(WidgetHost.place(TasksWidgetProvider.class, R.layout.widget_tasks));
        assertEquals(0xFF818CF8, color(widget, R.id.widget_tasks_title));
        assertEquals(R.drawable.widget_bg, shadowOf(widget.getBackground()).getCreatedFromResId());
        assertEquals(0, WidgetHost.tap(widget.findViewById(R.id.widget_tasks_title)).getIntExtra("navigate_tab", -1));

        List<View> rows = WidgetHost.rows(TasksWidgetService.class, new Intent());
        assertEquals(3, rows.size());
        assertEquals("Dziś", text(rows.get(0), R.id.section_title));
        View running = rows.get(1);
        assertEquals("Raport", text(running, R.id.task_name));
        assertEquals("17.12", text(running, R.id.task_date));
        assertEquals(0xFFE2E8F0, color(running, R.id.task_name));
        assertEquals(R.drawable.ic_widget_pause, drawable(running, R.id.task_timer_btn));
        Chronometer timer = running.findViewById(R.id.task_timer);
        assertEquals(View.VISIBLE, timer.getVisibility());
        assertEquals(SystemClock.elapsedRealtime() - 90_000, timer.getBase());
        View stopped = rows.get(2);
        assertEquals(View.GONE, stopped.findViewById(R.id.task_date).getVisibility());
        assertEquals(View.GONE, stopped.findViewById(R.id.task_timer).getVisibility());
        assertEquals(R.drawable.ic_widget_play, drawable(stopped, R.id.task_timer_btn));

        Intent open = WidgetHost.tapRow(widget, R.id.widget_tasks_list, running, R.id.task_item_root);
        assertEquals(0, open.getIntExtra("navigate_tab", -1));
        assertEquals("t1", open.getStringExtra("task_id"));
        Intent toggle = WidgetHost.tapRow(widget, R.id.widget_tasks_list, running, R.id.task_timer_btn);
        assertTrue(toggle.getBooleanExtra("toggle_timer", false));
        assertEquals("p1", toggle.getStringExtra("project_id"));
    }

    @Test
    public void activityWidgetShowsWorkersAndOpensTheirChat() {
        prefs.edit().putString("active_workers", "[{\"userId\":\"u7\",\"name\":\"Ola\",\"task\":\"Raport\"}]").commit();
        View widget = WidgetHost.view(WidgetHost.place(ActivityWidgetProvider.class, R.layout.widget_activity));
        assertEquals(0xFF4F46E5, color(widget, R.id.widget_activity_title));
        List<View> rows = WidgetHost.rows(ActivityWidgetService.class, new Intent());
        assertEquals("Ola", text(rows.get(0), R.id.activity_name));
        assertEquals("Raport", text(rows.get(0), R.id.activity_task));
        Intent chat = WidgetHost.tapRow(widget, R.id.widget_activity_list, rows.get(0), R.id.activity_item_root);
        assertEquals(2, chat.getIntExtra("navigate_tab", -1));
        assertEquals("u7", chat.getStringExtra("chat_user_id"));
        assertEquals("Ola", chat.getStringExtra("chat_user_name"));
    }

    @Test
    public void aiWidgetPulsesWhileActiveAndATapTogglesTheVoice() {
        View widget = WidgetHost.view(WidgetHost.place(AiWidgetProvider.class, R.layout.widget_ai));
        assertEquals(R.drawable.widget_ai_bg, drawable(widget, R.id.widget_ai_bg));
        assertEquals(0xFFA5B4FC, color(widget, R.id.widget_ai_label));
        assertTrue(WidgetHost.tap(widget).getBooleanExtra("toggle_inka", false));

        AiWidgetProvider.setActive(context, true);
        assertEquals(R.drawable.widget_ai_bg_active, drawable(widget, R.id.widget_ai_bg));
        assertEquals(0xFFEF4444, color(widget, R.id.widget_ai_label));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(R.drawable.widget_ai_bg_active_pulse, drawable(widget, R.id.widget_ai_bg));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(R.drawable.widget_ai_bg_active, drawable(widget, R.id.widget_ai_bg));

        AiWidgetProvider.setActive(context, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(R.drawable.widget_ai_bg, drawable(widget, R.id.widget_ai_bg));
    }

    @Test
    public void businessMailWidgetShowsThreadsBadgeAndCompose() {
        prefs.edit().putInt("unread_count", 3).putString("recent_threads", "[{\"id\":\"m1\",\"sender\":\"Ala\","
            + "\"subject\":\"Oferta\",\"date\":\"9:15\",\"unread\":true,\"preview\":\"Dzień dobry\"},"
            + "{\"id\":\"m2\",\"sender\":\"Jan\",\"subject\":\"Re: Oferta\",\"unread\":false}]").commit();
        View widget = WidgetHost.view(WidgetHost.place(MailWidgetProvider.class, R.layout.widget_mail));
        assertEquals("MAILE FIRMOWE", text(widget, R.id.widget_mail_title));
        assertEquals("3", text(widget, R.id.widget_mail_badge));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_mail_badge).getVisibility());
        Intent compose = WidgetHost.tap(widget.findViewById(R.id.widget_mail_compose));
        assertEquals(1, compose.getIntExtra("navigate_tab", -1));
        assertTrue(compose.getBooleanExtra("compose_email", false));

        List<View> rows = WidgetHost.rows(MailWidgetService.class, new Intent());
        assertEquals(2, rows.size());
        View unread = rows.get(0);
        assertEquals("Ala", text(unread, R.id.mail_sender));
        assertEquals("Oferta", text(unread, R.id.mail_subject));
        assertEquals("9:15", text(unread, R.id.mail_date));
        assertEquals("Dzień dobry", text(unread, R.id.mail_preview));
        assertEquals(R.layout.widget_mail_item_unread, unread.getTag(android.R.id.widget_frame));
        assertEquals(R.layout.widget_mail_item, rows.get(1).getTag(android.R.id.widget_frame));
        Intent open = WidgetHost.tapRow(widget, R.id.widget_mail_list, unread, R.id.mail_item_root);
        assertEquals(1, open.getIntExtra("navigate_tab", -1));
        assertEquals("m1", open.getStringExtra("thread_id"));
        assertNotEquals("personal", open.getStringExtra("account_type"));
    }

    @Test
    public void personalMailWidgetReadsThePersonalListAndTitle() {
        prefs.edit().putString("recent_threads", "[{\"id\":\"b1\"}]")
            .putString("personal_threads", "[{\"id\":\"p1\",\"sender\":\"Mama\",\"subject\":\"Obiad\"}]").commit();
        int id = WidgetHost.place(MailPersonalWidgetProvider.class, R.layout.widget_mail);
        View widget = WidgetHost.view(id);
        assertEquals("MAILE PRYWATNE", text(widget, R.id.widget_mail_title));
        assertEquals(View.GONE, widget.findViewById(R.id.widget_mail_badge).getVisibility());
        prefs.edit().putString("personal_email_address", "ja@example.com").putInt("personal_unread_count", 2).commit();
        new MailPersonalWidgetProvider().onUpdate(context, AppWidgetManager.getInstance(context), new int[] {id});
        assertEquals("ja@example.com", text(widget, R.id.widget_mail_title));
        assertEquals("2", text(widget, R.id.widget_mail_badge));

        List<View> rows = WidgetHost.rows(MailWidgetService.class, new Intent().putExtra("account_type", "personal"));
        assertEquals(1, rows.size());
        assertEquals("Mama", text(rows.get(0), R.id.mail_sender));
        Intent open = WidgetHost.tapRow(widget, R.id.widget_mail_list, rows.get(0), R.id.mail_item_root);
        assertEquals("personal", open.getStringExtra("account_type"));
        assertEquals("p1", open.getStringExtra("thread_id"));
    }
}
