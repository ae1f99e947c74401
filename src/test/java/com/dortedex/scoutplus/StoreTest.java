/*
 * Robolectric tests of ICDB storage: activity counts binned by half hour, raw temperature rows,
 * and client rows keyed by id with a type letter, title and state.
 */
package com.dortedex.scoutplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ICDB's store calls, including those no screen uses yet. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    ICDB db = new ICDB(RuntimeEnvironment.getApplication());

    static long at(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(2026, Calendar.MARCH, 3, hour, minute, 0);
        // With seconds and milliseconds zeroed, two calls with the same hour and minute give equal
        // times.
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void drawCountsOpensAndAct5PerHalfHourWithTheMaxLast() {
        int[] empty = db.draw();
        // 48 half-hour bins plus a last slot that holds the largest bin; with no rows that slot
        // reads 1.
        assertEquals(49, empty.length);
        assertEquals(1, empty[48]);
        db.SaveAct(at(0, 10), 0, 1, "");
        db.SaveAct(at(0, 20), 0, 5, "");
        db.SaveAct(at(13, 45), 0, 1, "");
        db.SaveAct(at(13, 45), 0, 2, "");
        int[] count = db.draw();
        assertEquals(2, count[0]);
        assertEquals(0, count[26]);
        // 13:45 lands in bin 13*2+1 = 27, and only the act 1 row is counted there, not act 2.
        assertEquals(1, count[27]);
        assertEquals(2, count[48]);
    }

    @Test
    public void rawTemperaturesAreSavedRoundedAndCleared() {
        db.SaveT(at(8, 0), 36.456, 25.1);
        Cursor c = db.dump("raw_data");
        assertTrue(c.moveToFirst());
        assertEquals(at(8, 0), c.getLong(1));
        // Values come back as two-decimal text: 36.456 rounds to "36.46" and 25.1 pads to "25.10".
        assertEquals("36.46", c.getString(2));
        assertEquals("25.10", c.getString(3));
        db.clearT();
        assertFalse(db.dump("raw_data").moveToFirst());
    }

    @Test
    public void addClientSplitsTitleFromIdAndRefusesOthers() {
        assertThrows(NullPointerException.class, () -> db.addClient("aShort:id@hover"));
        assertThrows(NullPointerException.class, () -> db.addClient("xLongEnough:channel-01@hover"));
        db.addClient("aLongEnough:channel-01@other");
        assertEquals(0, db.dump("client_data").getCount());

        db.addClient("aKitchen:channel-01@hover");
        db.addClient("aHall:channel-02@hover");
        db.addClient("iMyPad:channel-03@hover");
        // This reuses channel-01, so it replaces that row's title and leaves three rows.
        db.addClient("aKitchen2:channel-01@hover");
        Cursor c = db.dump("client_data");
        assertEquals(3, c.getCount());
        db.setClientState("channel-02", 0);
        // The result is a JSON array of ids for the letter; channel-02 is left out once its state
        // is 0.
        assertEquals("[\"channel-01\"]", db.getClientId('a'));
        assertEquals("[\"channel-03\"]", db.getClientId('i'));
        db.delClient('i', "channel-03");
        assertNull(db.getClientId('i'));
        c = db.dump("client_data");
        while (c.moveToNext()) if (c.getString(6).equals("channel-01")) assertEquals("Kitchen2", c.getString(3));
    }
}
