package com.dortedex.scoutplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.Context;
import android.database.Cursor;
import android.widget.ViewFlipper;

import com.dortedex.scoutplus23.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsOnInfoTabWithDefaults() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(1, ((ViewFlipper) a.findViewById(R.id.viewFlipper1)).getDisplayedChild());
        Cursor c = new ICDB(a).getLog();
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(4));
        c.close();
        SharedPreferences p = a.getSharedPreferences(a.getString(R.string.app_name), Context.MODE_PRIVATE);
        assertEquals(60000, p.getInt("para0", 0));
        assertEquals(44, p.getInt("para1", 0));
        assertEquals(19, p.getInt("actID", 0));
        assertEquals(0, p.getInt("ledColor", -1));
    }

    @Test
    public void bluetoothOffAsksAndDecliningCloses() {
        ActivityController<MainActivity> ac = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity sa = shadowOf(ac.get());
        Intent ask = sa.getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        sa.receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertTrue(ac.get().isFinishing());
    }
}
