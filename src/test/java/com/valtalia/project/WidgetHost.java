package com.valtalia.project;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The home screen's part: places widgets, taps them, and reads their rows through the services. */
final class WidgetHost {
    private WidgetHost() {}

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static int place(Class<? extends AppWidgetProvider> provider, int layout) {
        return shadowOf(AppWidgetManager.getInstance(context())).createWidget(provider, layout);
    }

    static View view(int widget) {
        return shadowOf(AppWidgetManager.getInstance(context())).getViewFor(widget);
    }

    /**
     * Robolectric hands an explicit broadcast to every receiver whose filter has its action, the
     * device only to the one it names: from here on, only this provider receives widget updates.
     */
    static void updatesReachOnly(Class<? extends AppWidgetProvider> provider) {
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        for (BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(update)) {
            if (receiver.getClass() != provider) context().unregisterReceiver(receiver);
        }
    }

    /** Taps a view of a widget and returns the activity intent that it started. */
    static Intent tap(View view) {
        view.performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static List<View> rows(Class<? extends RemoteViewsService> service, Intent intent) {
        RemoteViewsService.RemoteViewsFactory factory =
            Robolectric.buildService(service, intent).create().get().onGetViewFactory(intent);
        factory.onDataSetChanged();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            RemoteViews row = factory.getViewAt(i);
            row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD); // as the host's list adapter does
            rows.add(row.apply(context(), null));
        }
        return rows;
    }

    /** Taps a row's view as the list shows it, and returns the activity intent that it started. */
    static Intent tapRow(View widget, int list, View row, int target) {
        AbsListView listView = widget.findViewById(list);
        if (row.getParent() == null) {
            ReflectionHelpers.callInstanceMethod(ViewGroup.class, listView, "addViewInLayout",
                ClassParameter.from(View.class, row), ClassParameter.from(int.class, 0),
                ClassParameter.from(ViewGroup.LayoutParams.class, new AbsListView.LayoutParams(-1, -2)));
        }
        if (row.getId() == target) {
            listView.performItemClick(row, 0, 0);
        } else {
            row.findViewById(target).performClick();
        }
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
