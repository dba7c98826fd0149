package com.valtalia.project;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Jobs 2 to 7: MainActivity's intents, the AI and tasks widget broadcasts, and the page bridges. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("valtalia_widget_data", Context.MODE_PRIVATE);
    private ActivityController<MainActivity> app;

    @After
    public void end() {
        AppHost.end(app);
    }

    private Intent intent() {
        return new Intent(context, MainActivity.class);
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void deepLinkCallsTheTabAndEachHookWithEscapedValuesAfterTwoSeconds() {
        Intent link = intent().putExtra("navigate_tab", 1).putExtra("account_type", "personal")
            .putExtra("thread_id", "t'1\\x").putExtra("compose_email", true)
            .putExtra("chat_user_id", "u1").putExtra("chat_user_name", "O'Neil");
        app = AppHost.start(link);
        assertNull(AppHost.lastScript(app.get()));
        idleFor(2000);
        String js = AppHost.lastScript(app.get());
        assertTrue(js, js.startsWith("if(window.mobileSetTab){window.mobileSetTab(1);}"));
        assertTrue(js, js.contains("data-account=\"personal\"]');if(btn)btn.click();},500);"));
        assertTrue(js, js.contains("window.__mobileEmailOpenThread('t\\'1\\\\x');}},800);"));
        assertTrue(js, js.contains("window.__mobileComposeEmail();"));
        assertTrue(js, js.contains("window.__mobileOpenChat('u1','O\\'Neil');"));
        Intent handled = app.get().getIntent();
        for (String extra : new String[] {"navigate_tab", "thread_id", "compose_email", "chat_user_id", "chat_user_name"}) {
            assertFalse(extra, handled.hasExtra(extra));
        }
    }

    @Test
    public void deepLinkWithoutHooksOnlySetsTheTab() {
        app = AppHost.start(intent());
        app.newIntent(intent().putExtra("navigate_tab", 2).putExtra("account_type", "business"));
        idleFor(2000);
        assertEquals("if(window.mobileSetTab){window.mobileSetTab(2);}", AppHost.lastScript(app.get()));
    }

    @Test
    public void openWorkDayPollsForTheHook() {
        app = AppHost.start(intent());
        Intent open = intent().putExtra("open_workday", true).putExtra("workday_id", "w'7");
        app.newIntent(open);
        assertFalse(open.hasExtra("open_workday"));
        idleFor(1500);
        String js = AppHost.lastScript(app.get());
        assertTrue(js, js.contains("if(window.__mobileOpenWorkDay){clearInterval(_iv);window.__mobileOpenWorkDay('w\\'7');}"));
        assertTrue(js, js.contains("},300);"));
    }

    @Test
    public void voiceToggleFromTheIntentTheRunningActivityAndTheWidget() {
        String poll = "if(window.__toggleInkaVoice){clearInterval(_iv);window.__toggleInkaVoice();}";
        app = AppHost.start(intent().putExtra("toggle_inka", true));
        idleFor(1500);
        assertTrue(AppHost.lastScript(app.get()).contains(poll));

        app.newIntent(intent().putExtra("navigate_tab", 3));
        idleFor(2000);
        assertTrue(MainActivity.tryToggleInka());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppHost.lastScript(app.get()).contains(poll));

        // The widget's broadcast flips the flag and toggles in the running activity
        int widget = WidgetHost.place(AiWidgetProvider.class, R.layout.widget_ai);
        app.newIntent(intent().putExtra("navigate_tab", 3));
        idleFor(2000);
        context.sendBroadcast(new Intent("com.valtalia.project.TOGGLE_VOICE").setClass(context, AiWidgetProvider.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("inka_active", false));
        assertTrue(AppHost.lastScript(app.get()).contains(poll));
        assertEquals(0xFFEF4444, ((TextView) WidgetHost.view(widget).findViewById(R.id.widget_ai_label)).getCurrentTextColor());

        // With the app gone, the broadcast flips the flag back and launches the app to toggle
        AppHost.end(app);
        app = null;
        assertFalse(MainActivity.tryToggleInka());
        context.sendBroadcast(new Intent("com.valtalia.project.TOGGLE_VOICE").setClass(context, AiWidgetProvider.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("inka_active", true));
        Intent launched = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launched.getComponent().getClassName());
        assertTrue(launched.getBooleanExtra("toggle_inka", false));
    }

    @Test
    public void timerToggleFlipsTheTaskStopsTheOthersAndHoldsForEightSeconds() throws Exception {
        String tasks = "[{\"type\":\"section\",\"name\":\"Dziś\",\"active\":true},"
            + "{\"id\":\"t1\",\"name\":\"A\",\"active\":false},{\"id\":\"t2\",\"name\":\"B\",\"active\":true}]";
        app = AppHost.start(intent());
        MainActivity.WidgetBridge bridge = app.get().new WidgetBridge();
        bridge.updateData("current_tasks", tasks); // the page's list before the toggle
        int widget = WidgetHost.place(TasksWidgetProvider.class, R.layout.widget_tasks);

        context.sendBroadcast(new Intent(TasksWidgetProvider.ACTION_TOGGLE_TIMER).setClass(context, TasksWidgetProvider.class)
            .putExtra("task_id", "t1").putExtra("project_id", "p'1"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent toggle = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(toggle.getBooleanExtra("toggle_timer", false));

        Intent again = new Intent(toggle);
        app.newIntent(toggle);
        shadowOf(Looper.getMainLooper()).idle();
        JSONArray stored = new JSONArray(prefs.getString("current_tasks", ""));
        assertTrue(stored.getJSONObject(0).getBoolean("active"));
        assertTrue(stored.getJSONObject(1).getBoolean("active"));
        assertFalse(stored.getJSONObject(2).getBoolean("active"));
        assertTrue(shadowOf(app.get()).isTaskMovedToBack());
        assertFalse(toggle.hasExtra("toggle_timer"));
        assertTrue(WidgetHost.rows(TasksWidgetService.class, new Intent()).get(1)
            .findViewById(R.id.task_timer).getVisibility() == View.VISIBLE);
        idleFor(800);
        assertTrue(AppHost.lastScript(app.get()).contains("window.handleMobileTimeTrackingClick('t1','p\\'1');"));

        // The page's hook never ran: after 8 s its unchanged list is taken as it is
        Thread.sleep(8000); // the window runs on the wall clock
        bridge.updateData("current_tasks", tasks);
        assertEquals(tasks, prefs.getString("current_tasks", ""));
        // Within 8 s of a toggle a stale list from the page is rewritten to the toggle
        app.newIntent(again);
        bridge.updateData("current_tasks", tasks);
        assertEquals(stored.toString(), prefs.getString("current_tasks", ""));
    }

    @Test
    public void speechSpeaksFlushingTheQueueIgnoresEmptyTextAndStops() {
        app = AppHost.start(intent());
        MainActivity.TTSBridge speech = app.get().new TTSBridge();
        ShadowTextToSpeech tts = shadowOf(AppHost.initSpeech());
        speech.speak("Dzień dobry");
        assertEquals("Dzień dobry", tts.getLastSpokenText());
        assertEquals(TextToSpeech.QUEUE_FLUSH, tts.getQueueMode());
        speech.speak("");
        speech.speak(null);
        assertEquals(1, tts.getSpokenTextList().size());
        speech.stop();
        assertTrue(tts.isStopped());
    }

    @Test
    public void widgetDataFromThePageIsStoredOnceAndDrivesTheWidgets() {
        app = AppHost.start(intent());
        MainActivity.WidgetBridge bridge = app.get().new WidgetBridge();
        assertEquals("[]", bridge.readData("active_workers"));
        bridge.updateData("active_workers", "[{\"name\":\"Ola\"}]");
        assertEquals("[{\"name\":\"Ola\"}]", bridge.readData("active_workers"));
        // an unchanged value is not written again
        prefs.edit().putString("active_workers", "[]").commit();
        bridge.updateData("active_workers", "[{\"name\":\"Ola\"}]");
        assertEquals("[]", bridge.readData("active_workers"));
        bridge.updateInt("unread_count", 4);
        prefs.edit().putInt("unread_count", 0).commit();
        bridge.updateInt("unread_count", 4);
        assertEquals(0, prefs.getInt("unread_count", -1));
        bridge.updateInt("unread_count", 5);
        assertEquals(5, prefs.getInt("unread_count", -1));

        int tasks = WidgetHost.place(TasksWidgetProvider.class, R.layout.widget_tasks);
        int ai = WidgetHost.place(AiWidgetProvider.class, R.layout.widget_ai);
        WidgetHost.updatesReachOnly(TasksWidgetProvider.class);
        bridge.updateData("theme", "dark");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("dark", prefs.getString("theme", ""));
        assertEquals(0xFF818CF8, ((TextView) WidgetHost.view(tasks).findViewById(R.id.widget_tasks_title)).getCurrentTextColor());
        bridge.updateData("inka_active", "true");
        assertTrue(prefs.getBoolean("inka_active", false));
        assertEquals(0xFFEF4444, ((TextView) WidgetHost.view(ai).findViewById(R.id.widget_ai_label)).getCurrentTextColor());
        bridge.updateData("inka_active", "false");
        assertEquals(0xFFA5B4FC, ((TextView) WidgetHost.view(ai).findViewById(R.id.widget_ai_label)).getCurrentTextColor());
    }
}
