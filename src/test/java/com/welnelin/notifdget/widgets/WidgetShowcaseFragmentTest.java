/*
 * Checks the preview page of the configuration screen, which draws a sample widget with two sample
 * notifications for one widget id. Preferences written straight to that widget's file change the
 * preview with no further call, so the fragment follows the stored values themselves.
 */
package com.welnelin.notifdget.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welnelin.notifdget.App;
import com.welnelin.notifdget.Host;
import com.welnelin.notifdget.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetShowcaseFragmentTest {

    /**
     * The preview is built for this id without placing a widget first.
     */
    private static final int WIDGET_ID = 5;
    private final Host host = new Host();
    /**
     * Built in a field initializer, so JUnit's new instance per test gives each test a fresh
     * activity and preview fragment.
     */
    private final WidgetShowcaseFragment preview = Host.page(host.configure(WIDGET_ID).get(), WidgetShowcaseFragment.class);

    private View find(int id) {
        return preview.getView().findViewById(id);
    }

    private List<List<String>> rows() {
        return Host.rows((ListView) find(R.id.list));
    }

    @Test
    public void showsTheTwoSamplesAndFollowsEveryPreferenceChange() {
        List<List<String>> rows = rows();
        assertEquals(2, rows.size());
        assertTrue(rows.toString(), rows.get(0).contains("Normal notification") && rows.get(1).contains("Big Text"));
        assertEquals(View.VISIBLE, find(R.id.action_clear_all_notifications).getVisibility());

        App.getWidgetPreferences(WIDGET_ID).edit().putBoolean("widgetExpandedNotifications", false)
                .putString("widgetClockSize", "small").putBoolean("widgetShowClock", false)
                .putBoolean("widgetShowClearAll", false).putBoolean("widgetShowSettings", false).commit();

        assertTrue(rows().get(1).contains("Collapsed notification"));
        float small = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, host.app.getResources().getDisplayMetrics());
        // small maps to 36dp; the half-pixel tolerance covers rounding of the pixel size.
        assertEquals(small, ((TextView) find(R.id.clock)).getTextSize(), 0.5f);
        assertEquals(View.GONE, find(R.id.clock_container).getVisibility());
        assertEquals(View.GONE, find(R.id.action_clear_all_notifications).getVisibility());
        assertEquals(View.GONE, find(R.id.action_go_to_settings).getVisibility());
    }

    @Test
    public void tappingASampleActionSendsItsIntent() {
        ListView list = (ListView) find(R.id.list);
        // Position 1 is the Big Text sample, the one with two action buttons.
        View sample = list.getAdapter().getView(1, null, list);
        ViewGroup actions = (ViewGroup) sample.findViewById(Resources.getSystem().getIdentifier("actions", "id", "android"));
        assertEquals(2, actions.getChildCount());
        actions.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The action's intent is a broadcast, recorded once the main looper runs.
        assertEquals(1, shadowOf(host.app).getBroadcastIntents().size());
    }
}
