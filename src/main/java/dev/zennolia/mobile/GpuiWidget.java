/*
 * Keeps a home-screen widget's content as one JSON string in private shared preferences and
 * renders it into RemoteViews for the placed instances. update stores the string and then redraws
 * the existing instances, and onUpdate redraws from the stored string when the system asks. Both
 * paths go through views, so the last stored snapshot is the widget's only state. update and
 * requestPin first check that the receiver is declared and throw IllegalStateException otherwise.
 */
package dev.zennolia.mobile;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import dev.zennolia.mobile.example.R;

import org.json.JSONArray;
import org.json.JSONObject;

/// The home-screen widget. Its content is a JSON snapshot
/// (title/body/progress/url/actions) handed over via
/// [`update`][GpuiWidget.update], persisted in shared preferences and
/// rendered into RemoteViews for every placed instance.
/// Declared opt-in by `widget` under `[package.metadata.android]`.
public final class GpuiWidget extends AppWidgetProvider {

    /**
     * Preference file and key holding the snapshot; views falls back to "{}" when nothing is
     * stored.
     */
    private static final String PREFS = "gpui_widget";
    private static final String CONTENT = "content";
    /**
     * Three button slots; entries in the actions array beyond the third are ignored.
     */
    private static final int[] ACTIONS = {
            R.id.gpui_widget_action_0,
            R.id.gpui_widget_action_1,
            R.id.gpui_widget_action_2,
    };

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        // Every id the system passes gets the same RemoteViews built from the stored snapshot.
        manager.updateAppWidget(ids, views(context));
    }

    /// Store a new content snapshot (a JSON document) and push it to every
    /// placed instance.
    public static void update(Context context, String json) {
        requireDeclared(context);
        // Committed synchronously, so the views call just below reads the new string.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(CONTENT, json)
                .commit(); // synchronous
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(component(context));
        // With no placed instances the snapshot is only stored, and onUpdate renders it later.
        if (ids.length > 0) {
            manager.updateAppWidget(ids, views(context));
        }
    }

    /// The current number of placed widget instances.
    public static int placed(Context context) {
        return AppWidgetManager.getInstance(context)
                .getAppWidgetIds(component(context)).length;
    }

    /// Ask the launcher to pin the widget. False when the launcher does not
    /// support pin requests or the request was not made.
    public static boolean requestPin(Context context) {
        requireDeclared(context);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Short-circuit evaluation means the pin request is made only when the launcher reports
        // support.
        return manager.isRequestPinAppWidgetSupported()
                && manager.requestPinAppWidget(component(context), null, null);
    }

    private static RemoteViews views(Context context) {
        JSONObject content;
        try {
            // Stored text that is not valid JSON renders as empty content instead of failing.
            content = new JSONObject(context.getSharedPreferences(PREFS,
                    Context.MODE_PRIVATE).getString(CONTENT, "{}"));
        } catch (Exception e) {
            content = new JSONObject();
        }
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.gpui_widget);
        views.setImageViewResource(R.id.gpui_widget_icon,
                context.getApplicationInfo().icon);

        String title = content.optString("title", "");
        // A missing or empty title falls back to the app's label.
        views.setTextViewText(R.id.gpui_widget_title, title.isEmpty()
                ? context.getApplicationInfo()
                        .loadLabel(context.getPackageManager())
                : title);
        String body = content.optString("body", "");
        views.setTextViewText(R.id.gpui_widget_body, body);
        // An empty body hides its view instead of leaving a blank line.
        views.setViewVisibility(R.id.gpui_widget_body,
                body.isEmpty() ? View.GONE : View.VISIBLE);

        if (content.has("progress")) {
            // Progress is scaled to a 0-1000 bar, so 0.4567 becomes 457, and a non-numeric value
            // reads as 0.
            int p = (int) Math.round(content.optDouble("progress", 0) * 1000);
            views.setProgressBar(R.id.gpui_widget_progress, 1000, p, false);
            views.setViewVisibility(R.id.gpui_widget_progress, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.gpui_widget_progress, View.GONE);
        }

        // The whole-widget click uses request code 0, and the buttons use 1 to 3, so each target
        // keeps its own PendingIntent.
        views.setOnClickPendingIntent(android.R.id.background,
                open(context, content.optString("url", ""), 0));

        JSONArray actions = content.optJSONArray("actions");
        int count = actions == null
                ? 0 : Math.min(actions.length(), ACTIONS.length);
        views.setViewVisibility(R.id.gpui_widget_actions,
                count == 0 ? View.GONE : View.VISIBLE);
        // Walks all three slots, so slots past count or holding non-object entries are hidden,
        // clearing buttons left over from an earlier snapshot.
        for (int i = 0; i < ACTIONS.length; i++) {
            JSONObject action = i < count ? actions.optJSONObject(i) : null;
            if (action == null) {
                views.setViewVisibility(ACTIONS[i], View.GONE);
                continue;
            }
            views.setViewVisibility(ACTIONS[i], View.VISIBLE);
            views.setTextViewText(ACTIONS[i], action.optString("label", ""));
            views.setOnClickPendingIntent(ACTIONS[i],
                    open(context, action.optString("url", ""), i + 1));
        }
        return views;
    }

    private static PendingIntent open(
            Context context, String url, int requestCode) {
        // Without a url the click launches the plain entry; otherwise the url
        // is delivered as a VIEW intent to the launcher activity.
        Intent intent;
        if (url.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        // The intent is aimed at the component from GpuiShortcuts.launcher and starts in a new
        // task.
        return PendingIntent.getActivity(context, requestCode,
                intent.setComponent(GpuiShortcuts.launcher(context))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
    }

    private static ComponentName component(Context context) {
        return new ComponentName(context, GpuiWidget.class);
    }

    /**
     * Looks up this receiver in the package; a missing declaration becomes an
     * IllegalStateException that names the setting to add.
     */
    private static void requireDeclared(Context context) {
        try {
            context.getPackageManager().getReceiverInfo(component(context), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("the app declares no widget: "
                    + "set `widget` under [package.metadata.android]");
        }
    }
}
