/*
 * Checks that Robolectric starts the manifest's App class and that App's static accessors all
 * point to it: the instance, the application context, and a handler bound to the main looper.
 */
package com.welnelin.notifdget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startsFromTheManifestWithItsStaticsSet() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        assertSame(RuntimeEnvironment.getApplication(), App.getInstance());
        assertSame(App.getInstance().getApplicationContext(), App.context);
        // The handler must post to the main looper, so work handed to it runs when tests idle that
        // looper.
        assertEquals(Looper.getMainLooper(), App.getHandler().getLooper());
    }
}
