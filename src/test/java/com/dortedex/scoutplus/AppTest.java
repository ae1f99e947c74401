/*
 * Base class for the app's Robolectric tests. start() turns the default Bluetooth adapter on,
 * builds MainActivity through setup() and keeps the controller, the activity and the app's
 * preferences in fields that the helpers below read. tap() and rows() drain the main looper, so
 * work a listener posts has finished before a test asserts. idleFor() moves the looper's clock
 * forward so timed work comes due. acts() reads the act_data table through ICDB.
 */
package com.dortedex.scoutplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dortedex.scoutplus23.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as Android does, with Bluetooth on, and taps its views. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    ActivityController<MainActivity> app;
    MainActivity a;
    SharedPreferences prefs;

    MainActivity start() {
        // The adapter is set to enabled before setup(), so it already reads as on while the
        // activity is created and resumed.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app = Robolectric.buildActivity(MainActivity.class).setup();
        a = app.get();
        // This is the same preferences file DevicesTest.bind writes, named by the app_name string,
        // so tests can check what the app stored.
        prefs = a.getSharedPreferences(a.getString(R.string.app_name), Context.MODE_PRIVATE);
        return a;
    }

    static void grant(String permission) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(permission);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    View v(int id) {
        return a.findViewById(id);
    }

    void tap(int id) {
        // performClick runs the listener at once, and idle() then runs whatever that listener
        // posted to the main looper.
        v(id).performClick();
        idle();
    }

    String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    int shown() {
        return ((ViewFlipper) v(R.id.viewFlipper1)).getDisplayedChild();
    }

    static int image(View v) {
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    int image(int id) {
        return image(v(id));
    }

    /** The list's rows, laid out as the screen shows them. */
    List<View> rows(int listId) {
        ListView l = (ListView) v(listId);
        // populateItems measures and lays out the adapter's rows; until that happens,
        // getChildCount is zero and no rows come back.
        shadowOf(l).populateItems();
        List<View> rows = new ArrayList<View>();
        for (int i = 0; i < l.getChildCount(); i++) rows.add(l.getChildAt(i));
        return rows;
    }

    /** Logged acts, newest first. */
    List<Integer> acts() {
        List<Integer> acts = new ArrayList<Integer>();
        // Column 4 of each act_data row holds the act number that the tests compare against.
        Cursor c = new ICDB(a).dump("act_data");
        while (c.moveToNext()) acts.add(c.getInt(4));
        c.close();
        return acts;
    }
}
