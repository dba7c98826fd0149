package com.valtalia.project;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/** Job 1, and the README's start command: MainActivity started from the launcher intent, and again. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private ActivityController<MainActivity> app;

    @After
    public void end() {
        AppHost.end(app);
    }

    @Test
    public void launcherStartsTheBridgeWithItsInterfacesSpeechAndChannels() {
        ShadowTextToSpeech.addLanguageAvailability(new Locale("pl", "PL"));
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("com.valtalia.project");
        app = AppHost.start(launcher);
        MainActivity activity = app.get();

        WebView webView = activity.getBridge().getWebView();
        assertNotNull(activity.getBridge().getPlugin("LocalNotifications"));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getSaveFormData());
        assertTrue(shadowOf(webView).getJavascriptInterface("AndroidTTS") instanceof MainActivity.TTSBridge);
        assertTrue(shadowOf(webView).getJavascriptInterface("AndroidWidget") instanceof MainActivity.WidgetBridge);

        TextToSpeech tts = AppHost.initSpeech();
        assertEquals(new Locale("pl", "PL"), shadowOf(tts).getCurrentLanguage());
        android.os.Bundle params = ReflectionHelpers.getField(tts, "mParams");
        assertEquals((int) (1.05f * 100), params.getInt("rate"));

        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        long[][] patterns = {{0, 250, 100, 250}, {0, 150, 50, 150}, {0, 200, 100, 200}, {0, 300, 150, 300}, {0, 250, 100, 250}};
        String[] ids = {MainActivity.CHANNEL_NOTIFICATIONS, MainActivity.CHANNEL_CHAT, MainActivity.CHANNEL_EMAIL,
            MainActivity.CHANNEL_REMINDERS, MainActivity.CHANNEL_LEAVES};
        for (int i = 0; i < ids.length; i++) {
            NotificationChannel channel = nm.getNotificationChannel(ids[i]);
            assertArrayEquals(patterns[i], channel.getVibrationPattern());
            String sound = i == 1 ? "chat_sound" : "notification_sound";
            assertEquals("android.resource://com.valtalia.project/raw/" + sound, channel.getSound().toString());
            // the sound the channel names is in the app's resources
            assertNotEquals(0, activity.getResources().getIdentifier(sound, "raw", "com.valtalia.project"));
        }

        // opened again after it was closed: the bridge compares the app's version with the stored one
        AppHost.end(app);
        app = AppHost.start(launcher);
        assertNotNull(app.get().getBridge().getWebView());
    }

    @Test
    public void speechFallsBackToTheDefaultLocaleWithoutPolish() {
        app = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        assertEquals(Locale.getDefault(), shadowOf(AppHost.initSpeech()).getCurrentLanguage());
    }
}
