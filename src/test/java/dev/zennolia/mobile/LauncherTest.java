/*
 * Covers GpuiShortcuts, which publishes launcher shortcuts from a JSON array, pins a single
 * shortcut and reports shortcut use. It also covers GpuiWidget, which renders a JSON snapshot into
 * a home-screen widget's views. Both run against Robolectric's shortcut and widget shadows, which
 * record what was published. The widget test also shows the snapshot is kept, so a widget placed
 * after an update already shows it.
 */
package dev.zennolia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import dev.zennolia.mobile.example.R;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Launcher shortcuts and the home-screen widget. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private Activity activity;

    @Before
    public void setUp() {
        TestApp.reset();
        activity = TestApp.launch(null).get();
    }

    @Test
    public void shortcuts() throws Exception {
        ShortcutManager manager = activity.getSystemService(ShortcutManager.class);
        // The second entry also sets longLabel; the trailing empty byte array is passed as is.
        GpuiShortcuts.set(activity, "[{\"id\":\"inbox\",\"label\":\"Inbox\",\"url\":\"zennolia-example://inbox\"},"
                + "{\"id\":\"new\",\"label\":\"New\",\"longLabel\":\"New message\",\"url\":\"zennolia-example://new\"}]",
                new byte[0]);
        List<ShortcutInfo> dynamic = manager.getDynamicShortcuts();
        // The JSON order is the rank.
        assertEquals(Map.of("inbox", 0, "new", 1),
                dynamic.stream().collect(Collectors.toMap(ShortcutInfo::getId, ShortcutInfo::getRank)));
        // Each shortcut's intent is expected to open GpuiActivity with the entry's url as its
        // data.
        Intent open = dynamic.stream().filter(s -> s.getId().equals("new")).findFirst().get().getIntent();
        assertEquals("zennolia-example://new", open.getDataString());
        assertEquals(GpuiActivity.class.getName(), open.getComponent().getClassName());

        // With the limit set to one per activity, a two-entry array is expected to throw
        // IllegalArgumentException.
        shadowOf(manager).setMaxShortcutCountPerActivity(1);
        assertThrows(IllegalArgumentException.class, () -> GpuiShortcuts.set(activity, "[{},{}]", new byte[0]));

        // Pinning is expected to succeed only after the shadow reports pin requests as supported.
        shadowOf(manager).setIsRequestPinShortcutSupported(true);
        assertTrue(GpuiShortcuts.pin(activity, "{\"id\":\"pinned\",\"label\":\"P\",\"url\":\"zennolia-example://p\"}",
                new byte[0]));
        assertEquals("pinned", manager.getPinnedShortcuts().get(0).getId());
        GpuiShortcuts.reportUsed(activity, "inbox");
        assertEquals(List.of("inbox"), shadowOf(manager).getReportedShortcutsUsed());
    }

    @Test
    public void widget() {
        Context context = TestApp.context();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        // createWidget places one instance and returns its id; placed is expected to count the
        // placed instances.
        int id = widgets.createWidget(GpuiWidget.class, R.layout.gpui_widget);
        assertEquals(1, GpuiWidget.placed(context));

        GpuiWidget.update(context, "{\"title\":\"Build\",\"body\":\"3 of 4\",\"progress\":0.75,"
                + "\"actions\":[{\"label\":\"Stop\",\"url\":\"zennolia-example://stop\"}]}");
        View view = widgets.getViewFor(id);
        assertEquals("Build", ((TextView) view.findViewById(R.id.gpui_widget_title)).getText().toString());
        assertEquals("3 of 4", ((TextView) view.findViewById(R.id.gpui_widget_body)).getText().toString());
        // A progress of 0.75 is expected as 750 on the bar, that is, the fraction times 1000.
        assertEquals(750, ((ProgressBar) view.findViewById(R.id.gpui_widget_progress)).getProgress());
        assertEquals("Stop", ((TextView) view.findViewById(R.id.gpui_widget_action_0)).getText().toString());
        // Only one action was given, so the second action slot is expected to be hidden.
        assertEquals(View.GONE, view.findViewById(R.id.gpui_widget_action_1).getVisibility());

        // A widget placed later shows the stored snapshot.
        View later = widgets.getViewFor(widgets.createWidget(GpuiWidget.class, R.layout.gpui_widget));
        assertEquals("Build", ((TextView) later.findViewById(R.id.gpui_widget_title)).getText().toString());
        assertEquals(2, GpuiWidget.placed(context));

        widgets.setRequestPinAppWidgetSupported(true);
        // requestPin is expected to return true once the shadow allows pin requests.
        assertTrue(GpuiWidget.requestPin(context));
    }
}
