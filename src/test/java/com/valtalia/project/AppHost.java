package com.valtalia.project;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

/** Starts and ends MainActivity as the device does, with a WebView of a phone's version. */
final class AppHost {
    private AppHost() {}

    static ActivityController<MainActivity> start(Intent intent) {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return app;
    }

    /** MainActivity keeps its foreground state in static fields: the next test must see it ended. */
    static void end(ActivityController<MainActivity> app) {
        if (app != null) app.pause().stop().destroy();
    }

    /** The speech engine reports that it is ready, as the device's engine does. */
    static TextToSpeech initSpeech() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    static String lastScript(MainActivity activity) {
        WebView webView = activity.getBridge().getWebView();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }
}
