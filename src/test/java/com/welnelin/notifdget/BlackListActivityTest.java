/*
 * Launches BlackListActivity through its full lifecycle, checks that its only visible text is the
 * title, then sends a tap outside its window and checks that the activity keeps running.
 */
package com.welnelin.notifdget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BlackListActivityTest {

    @Test
    public void showsItsLayoutAndStaysOpenOnATapOutside() {
        BlackListActivity activity = Robolectric.buildActivity(BlackListActivity.class).setup().get();
        assertEquals(List.of("Blacklisted apps"), Host.texts(activity.findViewById(android.R.id.content)));

        // The point (-100, -100) lies outside any window bounds, so the down and up pair is a
        // touch outside.
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -100, -100, 0));
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, -100, -100, 0));
        assertFalse(activity.isFinishing());
    }
}
