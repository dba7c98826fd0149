package com.valtalia.project;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.capacitorjs.plugins.localnotifications.LocalNotificationsPlugin;
import com.getcapacitor.BridgeActivity;

import java.util.Locale;

public class MainActivity extends BridgeActivity {

    private TextToSpeech tts;
    /**
     * volatile so a change made in onResume or onPause on the main thread is seen by callers on
     * any thread.
     */
    private static volatile boolean inForeground = false;
    // Static reference so AiWidgetProvider can trigger voice without Intent + intercept
    private static MainActivity instance = null;

    // Optimistic timer override: WebView localStorage can be throttled in background,
    // causing stale current_tasks data. We track pending toggle so widget shows correct state.
    private static String pendingTimerTaskId = null;
    /**
     * These pending fields are written on the main thread and read in updateData, which runs on
     * the JavaScript bridge thread.
     */
    private static boolean pendingTimerActive = false;
    private static long pendingTimerUntil = 0;

    public static boolean isInForeground() { return inForeground; }

    // Notification channel IDs
    public static final String CHANNEL_NOTIFICATIONS = "valtalia_notifications";
    public static final String CHANNEL_CHAT = "valtalia_chat";
    public static final String CHANNEL_EMAIL = "valtalia_email";
    public static final String CHANNEL_REMINDERS = "valtalia_reminders";
    public static final String CHANNEL_LEAVES = "valtalia_leaves";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, because BridgeActivity builds the bridge
        // there and picks up only the plugins registered by then.
        registerPlugin(LocalNotificationsPlugin.class);
        super.onCreate(savedInstanceState);
        instance = this;
        configureWebViewForKeyboard();
        initTTS();
        createNotificationChannels();
        // Handle widget navigation intent for cold start
        handleWidgetNavigation(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleWidgetNavigation(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        inForeground = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        inForeground = false;
    }

    /**
     * Handles navigation intents from widget deep links.
     * Injects delayed JavaScript into the WebView that calls the matching window hooks.
     */
    private void handleWidgetNavigation(Intent intent) {
        if (intent == null) return;
        int tab = intent.getIntExtra("navigate_tab", -1);
        String account = intent.getStringExtra("account_type");
        String threadId = intent.getStringExtra("thread_id");

        boolean toggleTimer = intent.getBooleanExtra("toggle_timer", false);
        String taskId = intent.getStringExtra("task_id");
        String projectId = intent.getStringExtra("project_id");
        boolean composeEmail = intent.getBooleanExtra("compose_email", false);
        String chatUserId = intent.getStringExtra("chat_user_id");
        String chatUserName = intent.getStringExtra("chat_user_name");
        boolean toggleInka = intent.getBooleanExtra("toggle_inka", false);
        boolean openWorkDay = intent.getBooleanExtra("open_workday", false);
        String workDayId = intent.getStringExtra("workday_id");

        android.util.Log.d("WidgetNav", "handleWidgetNavigation tab=" + tab + " toggleTimer=" + toggleTimer + " toggleInka=" + toggleInka + " openWorkDay=" + openWorkDay + " taskId=" + taskId + " projectId=" + projectId + " compose=" + composeEmail);

        // Handle open workday — poll until the WebView hook is available
        if (openWorkDay) {
            // Extras are removed before the delayed work runs, so a later pass over the same
            // Intent object does not schedule it twice.
            intent.removeExtra("open_workday");
            intent.removeExtra("workday_id");
            // Backslashes are doubled before quotes are escaped, so the value fits inside a
            // single-quoted JS literal. Doing it the other way round would double the backslash
            // added for each quote. Example: a'b\c becomes a\'b\\c.
            final String safeWdId = workDayId != null ? workDayId.replace("\\", "\\\\").replace("'", "\\'") : "";
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                try {
                    android.webkit.WebView wv = getBridge().getWebView();
                    if (wv != null) {
                        // The script polls every 300 ms for the page hook and gives up once _a
                        // passes 30. That is 31 ticks, about 9.3 s of waiting after the 1500 ms
                        // post delay.
                        String js = "(function(){var _a=0;var _iv=setInterval(function(){_a++;" +
                            "if(window.__mobileOpenWorkDay){clearInterval(_iv);window.__mobileOpenWorkDay('" + safeWdId + "');}" +
                            "else if(_a>30){clearInterval(_iv);}},300);})();";
                        wv.evaluateJavascript(js, null);
                    }
                } catch (Exception e) {}
            }, 1500);
            // Stops here only when no tab is requested. With a tab, handling falls through to the
            // INKA, timer and tab branches below.
            if (tab < 0) return;
        }

        // Handle toggle INKA voice — inject JS after short delay
        if (toggleInka) {
            android.util.Log.d("WidgetNav", "toggleInka=true, injecting JS in 1500ms");
            intent.removeExtra("toggle_inka");
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                try {
                    android.webkit.WebView wv = getBridge().getWebView();
                    if (wv != null) {
                        String js = "(function(){var _a=0;var _iv=setInterval(function(){_a++;" +
                            "if(window.__toggleInkaVoice){clearInterval(_iv);window.__toggleInkaVoice();}" +
                            "else if(_a>30){clearInterval(_iv);}},300);})();";
                        wv.evaluateJavascript(js, null);
                    }
                } catch (Exception e) {}
            }, 1500);
            // Same rule as the workday branch: a tab request still falls through to the navigation
            // below.
            if (tab < 0) return;
        }

        // Handle timer toggle — apply instant optimistic update to widget SharedPreferences
        // (which the widget reads directly), then let the WebView sync the backend
        if (toggleTimer && taskId != null && !taskId.isEmpty()) {
            optimisticToggleTimer(taskId);
            // Push app to background instantly — optimistic update is visible on widget
            moveTaskToBack(true);
            overridePendingTransition(0, 0);
            // Trigger the timer toggle in the WebView after a short delay
            final String safeTaskId = taskId.replace("\\", "\\\\").replace("'", "\\'");
            final String safeProjId = projectId != null ? projectId.replace("\\", "\\\\").replace("'", "\\'") : "";
            // After 800 ms the script polls up to about 9.3 s for the click handler. Once it has
            // run, timer syncs fire at 500, 1500 and 3000 ms and a widget data sync at 2000 ms.
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                try {
                    android.webkit.WebView wv = getBridge().getWebView();
                    if (wv != null) {
                        // Toggle the timer, then force several timer syncs and a widget data sync
                        String js = "(function(){var _a=0;var _iv=setInterval(function(){_a++;" +
                            "if(window.handleMobileTimeTrackingClick){clearInterval(_iv);" +
                            "window.handleMobileTimeTrackingClick('" + safeTaskId + "','" + safeProjId + "');" +
                            "setTimeout(function(){if(window.__forceTimerSync)window.__forceTimerSync();},500);" +
                            "setTimeout(function(){if(window.__forceTimerSync)window.__forceTimerSync();},1500);" +
                            "setTimeout(function(){if(window.__forceTimerSync)window.__forceTimerSync();},3000);" +
                            "setTimeout(function(){if(window.syncWidgetData)window.syncWidgetData();},2000);" +
                            "}" +
                            "else if(_a>30){clearInterval(_iv);}},300);})();";
                        wv.evaluateJavascript(js, null);
                    }
                } catch (Exception e) {}
            }, 800);
            intent.removeExtra("toggle_timer");
            intent.removeExtra("task_id");
            intent.removeExtra("project_id");
            // This always returns, so a navigate_tab on the same Intent is ignored whenever a
            // timer toggle is handled.
            return;
        }

        if (tab < 0) return;

        // Inject navigation via JavaScript — works reliably even after cold start
        // The 2000 ms delay gives the page time to load after a cold start. mobileSetTab runs
        // first and every follow-up step is delayed behind it. The personal-account click at 500
        // ms comes before the thread open at 800 ms.
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
            try {
                android.webkit.WebView wv = getBridge().getWebView();
                if (wv != null) {
                    String js = "if(window.mobileSetTab){window.mobileSetTab(" + tab + ");}";
                    if ("personal".equals(account)) {
                        js += "setTimeout(function(){" +
                            "var btn=document.querySelector('.m-email-account-btn[data-account=\"personal\"]');" +
                            "if(btn)btn.click();},500);";
                    }
                    if (threadId != null && !threadId.isEmpty()) {
                        String safeId = threadId.replace("\\", "\\\\").replace("'", "\\'");
                        js += "setTimeout(function(){if(window.__mobileEmailOpenThread){window.__mobileEmailOpenThread('" + safeId + "');}},800);";
                    }
                    if (composeEmail) {
                        // Compose polls at most 11 times (about 3.3 s) after its 800 ms delay.
                        // Chat below polls at most 16 times (about 4.8 s).
                        js += "setTimeout(function(){var _try=0;var _iv=setInterval(function(){_try++;" +
                            "if(window.__mobileComposeEmail){clearInterval(_iv);window.__mobileComposeEmail();}" +
                            "else if(_try>10){clearInterval(_iv);}},300);},800);";
                    }
                    if (chatUserId != null && !chatUserId.isEmpty()) {
                        String safeUid = chatUserId.replace("\\", "\\\\").replace("'", "\\'");
                        // A missing user name is passed as an empty string rather than left out,
                        // so the hook always gets two arguments.
                        String safeUname = chatUserName != null ? chatUserName.replace("\\", "\\\\").replace("'", "\\'") : "";
                        js += "setTimeout(function(){var _try=0;var _iv=setInterval(function(){_try++;" +
                            "if(window.__mobileOpenChat){clearInterval(_iv);window.__mobileOpenChat('" + safeUid + "','" + safeUname + "');}" +
                            "else if(_try>15){clearInterval(_iv);}},300);},800);";
                    }
                    wv.evaluateJavascript(js, null);
                }
            } catch (Exception e) {}
        }, 2000);

        // Clear extras so they don't re-trigger
        intent.removeExtra("navigate_tab");
        intent.removeExtra("thread_id");
        intent.removeExtra("compose_email");
        intent.removeExtra("chat_user_id");
        intent.removeExtra("chat_user_name");
    }

    /**
     * Optimistically update the widget data in SharedPreferences so the widget
     * shows the correct timer state immediately (before WebView wakes up to sync).
     */
    private void optimisticToggleTimer(String taskId) {
        try {
            android.content.SharedPreferences prefs = getApplicationContext()
                    .getSharedPreferences("valtalia_widget_data", android.content.Context.MODE_PRIVATE);
            String json = prefs.getString("current_tasks", "[]");
            org.json.JSONArray arr = new org.json.JSONArray(json);
            // Determine if the target timer is currently active
            boolean willBeActive = true;
            for (int i = 0; i < arr.length(); i++) {
                org.json.JSONObject obj = arr.getJSONObject(i);
                if (taskId.equals(obj.optString("id", ""))) {
                    willBeActive = !obj.optBoolean("active", false);
                    break;
                }
            }
            // Toggle: set this one to willBeActive, all others to false (single timer rule)
            for (int i = 0; i < arr.length(); i++) {
                org.json.JSONObject obj = arr.getJSONObject(i);
                // Entries without a type count as tasks. Entries of any other type keep their
                // active flag.
                if ("task".equals(obj.optString("type", "task"))) {
                    if (taskId.equals(obj.optString("id", ""))) {
                        obj.put("active", willBeActive);
                    } else {
                        obj.put("active", false);
                    }
                }
            }
            // apply() writes to disk in the background, but the in-memory prefs already hold the
            // new value, so forceRefresh below reads it.
            String toggled = arr.toString();
            prefs.edit().putString("current_tasks", toggled).apply();
            // The bridge's cache follows prefs, so the page's unchanged list is not skipped later
            WidgetBridge.dataCache.put("current_tasks", toggled);
            // Refresh widget immediately
            TasksWidgetProvider.forceRefresh(getApplicationContext());
            // Store pending override — next updateData from WebView will be corrected
            // to prevent stale timers from reappearing
            pendingTimerTaskId = taskId;
            pendingTimerActive = willBeActive;
            // For the next 8000 ms, current_tasks pushed by the WebView is rewritten to match this
            // toggle, as shown in WidgetBridge.updateData.
            pendingTimerUntil = System.currentTimeMillis() + 8000; // 8s window
            android.util.Log.d("WidgetNav", "optimisticToggle taskId=" + taskId + " active=" + willBeActive);
        } catch (Exception e) {
            android.util.Log.e("WidgetNav", "optimisticToggle error", e);
        }
    }

    private void configureWebViewForKeyboard() {
        try {
            WebView webView = getBridge().getWebView();
            if (webView != null) {
                WebSettings settings = webView.getSettings();

                // Enable JavaScript (required for most web apps)
                settings.setJavaScriptEnabled(true);

                // Enable form data saving/autofill
                settings.setSaveFormData(true);
            }
        } catch (Exception e) {
            // WebView not ready yet - settings are skipped
        }
    }

    private void createNotificationChannels() {
        // Notification channels exist only from API 26. Before that, nothing is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);

            // Custom notification sound
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
            // Sound URIs point at raw resources in this package, so the files must exist under
            // res/raw with these names.
            Uri customSound = Uri.parse("android.resource://" + getPackageName() + "/raw/notification_sound");

            // Powiadomienia O PROJEKTACH (standardowe)
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_NOTIFICATIONS,
                "Powiadomienia VALTALIA",
                NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("Powiadomienia o projektach i zadaniach");
            channel.setSound(customSound, audioAttributes);
            channel.enableVibration(true);
            // The pattern alternates delay and vibration: start at 0 ms, buzz 250 ms, pause 100
            // ms, buzz 250 ms.
            channel.setVibrationPattern(new long[]{0, 250, 100, 250});
            // Once a channel exists on a device, later calls with the same id do not change its
            // sound, vibration or importance. Changing those needs a new channel id.
            manager.createNotificationChannel(channel);

            // Kanał CZATU - inny dźwięk
            Uri chatSound = Uri.parse("android.resource://" + getPackageName() + "/raw/chat_sound");
            NotificationChannel chatChannel = new NotificationChannel(
                CHANNEL_CHAT,
                "Wiadomości czatu",
                NotificationManager.IMPORTANCE_HIGH
            );
            chatChannel.setDescription("Powiadomienia o nowych wiadomościach");
            chatChannel.setSound(chatSound, audioAttributes);
            chatChannel.enableVibration(true);
            chatChannel.setVibrationPattern(new long[]{0, 150, 50, 150});
            manager.createNotificationChannel(chatChannel);

            // Kanał EMAIL
            NotificationChannel emailChannel = new NotificationChannel(
                CHANNEL_EMAIL,
                "Nowe wiadomości email",
                NotificationManager.IMPORTANCE_HIGH
            );
            emailChannel.setDescription("Powiadomienia o nowych emailach");
            emailChannel.setSound(customSound, audioAttributes);
            emailChannel.enableVibration(true);
            emailChannel.setVibrationPattern(new long[]{0, 200, 100, 200});
            manager.createNotificationChannel(emailChannel);

            // Kanał PRZYPOMNIEŃ
            NotificationChannel remindersChannel = new NotificationChannel(
                CHANNEL_REMINDERS,
                "Przypomnienia",
                NotificationManager.IMPORTANCE_HIGH
            );
            remindersChannel.setDescription("Przypomnienia o zadaniach i terminach");
            remindersChannel.setSound(customSound, audioAttributes);
            remindersChannel.enableVibration(true);
            remindersChannel.setVibrationPattern(new long[]{0, 300, 150, 300});
            manager.createNotificationChannel(remindersChannel);

            // Kanał URLOPÓW do zatwierdzenia
            NotificationChannel leavesChannel = new NotificationChannel(
                CHANNEL_LEAVES,
                "Urlopy do zatwierdzenia",
                NotificationManager.IMPORTANCE_HIGH
            );
            leavesChannel.setDescription("Powiadomienia o wnioskach urlopowych");
            leavesChannel.setSound(customSound, audioAttributes);
            leavesChannel.enableVibration(true);
            leavesChannel.setVibrationPattern(new long[]{0, 250, 100, 250});
            manager.createNotificationChannel(leavesChannel);
        }
    }

    private void initTTS() {
        // Bridge TTS + Widget functions immediately for instant response
        try {
            WebView webView = getBridge().getWebView();
            if (webView != null) {
                // Both interfaces are added right away. If getting the WebView throws, the same
                // registration is retried once 2000 ms later.
                webView.addJavascriptInterface(new TTSBridge(), "AndroidTTS");
                webView.addJavascriptInterface(new WidgetBridge(), "AndroidWidget");
            }
        } catch (Exception e) {
            // WebView not ready yet, use short delay
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                try {
                    WebView webView = getBridge().getWebView();
                    if (webView != null) {
                        webView.addJavascriptInterface(new TTSBridge(), "AndroidTTS");
                        webView.addJavascriptInterface(new WidgetBridge(), "AndroidWidget");
                    }
                } catch (Exception ignored) {}
            }, 2000);
        }

        tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    // Polish is tried first. Missing data or no support falls back to the device
                    // default locale.
                    Locale polish = new Locale("pl", "PL");
                    int result = tts.setLanguage(polish);

                    // The speech rate is set only after a successful init. On failure the engine
                    // is kept, but no language or rate is set.
                    if (result == TextToSpeech.LANG_MISSING_DATA ||
                        result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        tts.setLanguage(Locale.getDefault());
                    }

                    tts.setSpeechRate(1.05f);
                }
            }
        });
    }

    /**
     * Static method called by AiWidgetProvider to trigger voice toggle in WebView.
     * Uses a static reference to the running MainActivity instance,
     * bypassing Android's background activity launch restrictions.
     *
     * @return true if JavaScript was successfully dispatched, false if instance not ready
     */
    public static boolean tryToggleInka() {
        // A finishing or destroyed activity is dropped, so later calls fail fast until onCreate
        // sets instance again.
        if (instance == null || instance.isFinishing() || instance.isDestroyed()) {
            instance = null;
            return false;
        }
        try {
            if (instance.getBridge() == null) return false;
            android.webkit.WebView wv = instance.getBridge().getWebView();
            if (wv == null) return false;
            // WebView calls must run on its UI thread, so the script is posted there. A true
            // result means it was dispatched, not that the hook ran. The script itself polls for
            // the hook for about 9.3 s.
            instance.runOnUiThread(() -> {
                String js = "(function(){var _a=0;var _iv=setInterval(function(){_a++;" +
                    "if(window.__toggleInkaVoice){clearInterval(_iv);window.__toggleInkaVoice();}" +
                    "else if(_a>30){clearInterval(_iv);}},300);})();";
                wv.evaluateJavascript(js, null);
            });
            return true;
        } catch (Exception e) {
            instance = null;
            return false;
        }
    }

    @Override
    public void onDestroy() {
        // The static reference is cleared before teardown, so tryToggleInka does not reach a dying
        // activity.
        instance = null;
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }

    /**
     * JavaScript interface for TTS callable from WebView
     */
    public class TTSBridge {
        @JavascriptInterface
        public void speak(String text) {
            if (tts != null && text != null && !text.isEmpty()) {
                // QUEUE_FLUSH cuts off anything still being spoken. Null or empty text is ignored.
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "valtalia-tts");
            }
        }

        @JavascriptInterface
        public void stop() {
            if (tts != null) {
                tts.stop();
            }
        }
    }

    /**
     * Widget data bridge - JS calls this to pass data to the widgets' SharedPreferences
     * ("valtalia_widget_data").
     */
    public class WidgetBridge {
        // Cache to detect unchanged data and skip redundant SharedPreferences writes
        private static final java.util.HashMap<String, String> dataCache = new java.util.HashMap<>();
        /**
         * Both caches are static, so they are shared by every WidgetBridge and last as long as the
         * process. They hold the last value written through this bridge.
         */
        private static final java.util.HashMap<String, Integer> intCache = new java.util.HashMap<>();

        @JavascriptInterface
        public void updateData(String key, String jsonValue) {
            // Handle INKA widget active state (boolean)
            if ("inka_active".equals(key)) {
                // Only the exact string "true" means active. Null or anything else means inactive.
                // This key is not cached or stored in valtalia_widget_data.
                boolean isActive = "true".equals(jsonValue);
                android.content.Context appCtx = getApplicationContext();
                AiWidgetProvider.setActive(appCtx, isActive);
                return;
            }

            // Fast path for theme: update ONLY theme, then fully refresh the widgets
            if ("theme".equals(key)) {
                String prevT = dataCache.get("theme");
                // An unchanged theme skips both the write and the full widget rebuild.
                if (prevT != null && prevT.equals(jsonValue)) return; // unchanged, skip everything
                dataCache.put("theme", jsonValue);
                android.content.SharedPreferences prefs = getApplicationContext()
                        .getSharedPreferences("valtalia_widget_data", android.content.Context.MODE_PRIVATE);
                prefs.edit().putString("theme", jsonValue).apply();
                runOnUiThread(this::fullRefreshWidgets);
                return;
            }

            // Override current_tasks timer state if there's a pending optimistic toggle.
            // WebView localStorage can be throttled in background, sending stale data.
            // This ensures widget reflects the user's intended toggle until WebView
            // catches up with the actual backend sync.
            String valueToStore = jsonValue;
            // The override applies only to current_tasks and only before pendingTimerUntil. After
            // that the field stays set but the time check stops it.
            if ("current_tasks".equals(key) && pendingTimerTaskId != null
                    && System.currentTimeMillis() < pendingTimerUntil) {
                try {
                    org.json.JSONArray arr = new org.json.JSONArray(jsonValue);
                    for (int i = 0; i < arr.length(); i++) {
                        org.json.JSONObject obj = arr.getJSONObject(i);
                        // Uses the same rule as optimisticToggleTimer: entries without a type
                        // count as tasks, and every task other than the pending one is forced
                        // inactive.
                        if ("task".equals(obj.optString("type", "task"))) {
                            if (pendingTimerTaskId.equals(obj.optString("id", ""))) {
                                obj.put("active", pendingTimerActive);
                            } else {
                                obj.put("active", false);
                            }
                        }
                    }
                    valueToStore = arr.toString();
                } catch (Exception e) { /* use original jsonValue */ }
            }

            // Skip if data hasn't changed (prevents redundant widget refreshes)
            String prev = dataCache.get(key);
            // The comparison uses the value after any override. A stale payload rewritten into the
            // cached value is therefore skipped.
            if (prev != null && prev.equals(valueToStore)) return;
            dataCache.put(key, valueToStore);
            android.content.SharedPreferences prefs = getApplicationContext().getSharedPreferences("valtalia_widget_data", android.content.Context.MODE_PRIVATE);
            prefs.edit().putString(key, valueToStore).apply();
            android.util.Log.d("WidgetBridge", "updateData key=" + key + " len=" + (valueToStore != null ? valueToStore.length() : 0));
            runOnUiThread(this::lightRefreshWidgets);
        }

        @JavascriptInterface
        public void updateInt(String key, int value) {
            // Skip if unchanged
            Integer prev = intCache.get(key);
            // The Integer is unboxed against an int, so this compares values, not object identity.
            if (prev != null && prev == value) return;
            intCache.put(key, value);
            android.content.SharedPreferences prefs = getApplicationContext().getSharedPreferences("valtalia_widget_data", android.content.Context.MODE_PRIVATE);
            prefs.edit().putInt(key, value).apply();
            android.util.Log.d("WidgetBridge", "updateInt key=" + key + " value=" + value);
            runOnUiThread(this::lightRefreshWidgets);
        }

        @JavascriptInterface
        public String readData(String key) {
            android.content.SharedPreferences prefs = getApplicationContext().getSharedPreferences("valtalia_widget_data", android.content.Context.MODE_PRIVATE);
            // Any missing key returns "[]", even for keys that do not hold lists.
            return prefs.getString(key, "[]");
        }

        /**
         * Only the list data is reloaded, through each widget's collection adapter. Both mail
         * providers share the widget_mail_list view id.
         */
        private void lightRefreshWidgets() {
            // Notify ListViews to reload data without recreating RemoteViews (prevents flashing)
            android.content.Context ctx = getApplicationContext();
            android.appwidget.AppWidgetManager wm = android.appwidget.AppWidgetManager.getInstance(ctx);
            int[] taskIds = wm.getAppWidgetIds(new android.content.ComponentName(ctx, TasksWidgetProvider.class));
            for (int id : taskIds) {
                wm.notifyAppWidgetViewDataChanged(id, R.id.widget_tasks_list);
            }
            int[] actIds = wm.getAppWidgetIds(new android.content.ComponentName(ctx, ActivityWidgetProvider.class));
            for (int id : actIds) {
                wm.notifyAppWidgetViewDataChanged(id, R.id.widget_activity_list);
            }
            int[] mailIds = wm.getAppWidgetIds(new android.content.ComponentName(ctx, MailWidgetProvider.class));
            for (int id : mailIds) {
                wm.notifyAppWidgetViewDataChanged(id, R.id.widget_mail_list);
            }
            int[] mailPersIds = wm.getAppWidgetIds(new android.content.ComponentName(ctx, MailPersonalWidgetProvider.class));
            for (int id : mailPersIds) {
                wm.notifyAppWidgetViewDataChanged(id, R.id.widget_mail_list);
            }
        }

        private void fullRefreshWidgets() {
            // Full refresh — recreates RemoteViews (needed for theme changes)
            android.content.Context ctx = getApplicationContext();
            android.appwidget.AppWidgetManager wm = android.appwidget.AppWidgetManager.getInstance(ctx);
            // Only these four providers are rebuilt here. AiWidgetProvider is updated through
            // setActive instead.
            Class<?>[] providers = {
                TasksWidgetProvider.class,
                ActivityWidgetProvider.class,
                MailWidgetProvider.class,
                MailPersonalWidgetProvider.class
            };
            for (Class<?> p : providers) {
                android.content.ComponentName cn = new android.content.ComponentName(ctx, p);
                int[] ids = wm.getAppWidgetIds(cn);
                // Providers with no placed widgets get no broadcast.
                if (ids != null && ids.length > 0) {
                    android.content.Intent intent = new android.content.Intent(ctx, p);
                    // ACTION_APPWIDGET_UPDATE with the ids makes each provider run onUpdate and
                    // rebuild its RemoteViews, which picks up the new theme.
                    intent.setAction(android.appwidget.AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    intent.putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                    ctx.sendBroadcast(intent);
                }
            }
        }
    }
}
