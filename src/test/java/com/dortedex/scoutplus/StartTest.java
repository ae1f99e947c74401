/*
 * Robolectric tests of MainActivity start-up. One checks the first tab, the action list and the
 * stored defaults through helpers inherited from AppTest; the other answers the Bluetooth enable
 * request by declining it.
 */
package com.dortedex.scoutplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class StartTest extends AppTest {
    @Test
    public void startsOnInfoTabWithDefaults() {
        start();
        assertEquals(1, shown());
        assertEquals(java.util.List.of(1), acts());
        assertEquals(60000, prefs.getInt("para0", 0));
        assertEquals(44, prefs.getInt("para1", 0));
        assertEquals(19, prefs.getInt("actID", 0));
        // A fallback of -1 here tells a stored 0 apart from a missing key.
        assertEquals(0, prefs.getInt("ledColor", -1));
    }

    @Test
    public void bluetoothOffAsksAndDecliningCloses() {
        ActivityController<MainActivity> ac = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity sa = shadowOf(ac.get());
        // The shadow records the intent that the activity started for a result, so the test can
        // reply to it.
        Intent ask = sa.getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        // Replying RESULT_CANCELED to the enable request must make the activity finish.
        sa.receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertTrue(ac.get().isFinishing());
    }
}
