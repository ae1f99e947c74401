/*
 * Checks the app's screens with no device online: the info tab's event list and LED tap, the log
 * tab, the phones tab, the devices tab's slot icons and permission gate, the tag and general
 * parameter pages, and the about tab's intents. Each test starts the activity through AppTest and
 * tells pages apart by the flipper's displayed child: 2 is the log, 3 phones, 4 devices, 5 about,
 * 6 parameters and 7 pairing.
 */
package com.dortedex.scoutplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dortedex.scoutplus23.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class ScreensTest extends AppTest {
    /**
     * A tag in slot 3 with the default parameters and a battery of 99.
     */
    static final String TAG = "ZippTag01/00:11:22:33:44:55/0,900,5,10,2.0,99";

    void type(int id, String s) {
        ((EditText) v(id)).setText(s);
    }

    @Test
    public void infoTabListsNewest29EventsAndLedTapWithoutLed() {
        start();
        // The start plus sixteen pause and resume pairs log 33 events, more than the 29 lines the
        // info tab keeps.
        for (int i = 0; i < 16; i++) {
            idleFor(1000);
            app.pause();
            idleFor(1000);
            app.resume();
        }
        idle();
        // Lines run newest first: the last resume's "App opened", then its pause.
        String[] lines = text(R.id.textViewEvent).split("\n");
        assertEquals(29, lines.length);
        // Each line starts with the time as yyyy/MM/dd HH:mm:ss, then two spaces and the text.
        String now = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis()));
        assertEquals(now + "  App opened", lines[0]);
        assertTrue(lines[1].endsWith("  App paused"));
        assertEquals(R.drawable.satellite, image(R.id.imageViewEvent));

        int logged = acts().size();
        // With no LED bound, the tap sets ledColor to 0, leaves actID at 19 and logs no act.
        tap(R.id.imageViewLED);
        assertEquals(0, prefs.getInt("ledColor", -1));
        assertEquals(19, prefs.getInt("actID", 0));
        assertEquals(logged, acts().size());
    }

    @Test
    public void logTabShowsEveryActWithAlternatingRows() {
        start();
        idleFor(1000);
        tap(R.id.btn_tab2);
        assertEquals(2, shown());
        List<View> rows = rows(R.id.listViewAction);
        // Only the start is logged: text "App opened", act number 0 and a 19-character time.
        assertEquals(1, rows.size());
        View row = rows.get(0);
        assertEquals("App opened", ((TextView) row.findViewById(R.id.textView03)).getText().toString());
        assertEquals("0", ((TextView) row.findViewById(R.id.textView02)).getText().toString());
        assertEquals(19, ((TextView) row.findViewById(R.id.textView01)).getText().length());

        tap(R.id.btn_tab4);
        // Three long presses open the general settings, and saving them unchanged logs "Settings
        // saved".
        v(R.id.btn_setup9).performLongClick();
        v(R.id.btn_setup9).performLongClick();
        v(R.id.btn_setup9).performLongClick();
        tap(R.id.textViewSaveP);
        tap(R.id.btn_tab2);
        rows = rows(R.id.listViewAction);
        assertEquals(2, rows.size());
        assertEquals("Settings saved", ((TextView) rows.get(0).findViewById(R.id.textView03)).getText().toString());
        // Row backgrounds alternate: the newest row is translucent, the next uses line1.
        assertEquals(R.drawable.translucent, shadowOf(rows.get(0).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.line1, shadowOf(rows.get(1).getBackground()).getCreatedFromResId());
    }

    Cursor clients() {
        return new ICDB(a).dump("client_data");
    }

    @Test
    public void phonesTabAddsTogglesRenamesAndDeletes() {
        start();
        tap(R.id.btn_tab3);
        assertEquals(3, shown());
        // The id "short" is refused, and no client row is written.
        type(R.id.editTextClientID, "short");
        tap(R.id.textViewAddClient);
        assertEquals(0, clients().getCount());

        type(R.id.editTextClientID, "phone12345");
        tap(R.id.textViewAddClient);
        Cursor c = clients();
        assertTrue(c.moveToFirst());
        // Column 1 holds type 'a', column 3 the title, column 4 the push flag (1 is on) and column
        // 6 the channel; here title and channel are both the typed id.
        assertEquals('a', c.getInt(1));
        assertEquals("phone12345", c.getString(3));
        assertEquals(1, c.getInt(4));
        assertEquals("phone12345", c.getString(6));

        View row = rows(R.id.listViewClient).get(0);
        assertEquals("phone12345", ((TextView) row.findViewById(R.id.editTextClient)).getText().toString());
        // Each tap flips column 4 and the push icon.
        row.findViewById(R.id.imageViewPush).performClick();
        c = clients();
        c.moveToFirst();
        assertEquals(0, c.getInt(4));
        assertEquals(R.drawable.pushoff, image(row.findViewById(R.id.imageViewPush)));
        row.findViewById(R.id.imageViewPush).performClick();
        c = clients();
        c.moveToFirst();
        assertEquals(1, c.getInt(4));

        ((EditText) row.findViewById(R.id.editTextClient)).setText("Grandma");
        c = clients();
        c.moveToFirst();
        assertEquals("Grandma", c.getString(3));

        // The list reuses the row for the next phone; the first one keeps its title.
        type(R.id.editTextClientID, "phone67890");
        tap(R.id.textViewAddClient);
        ListView l = (ListView) v(R.id.listViewClient);
        // Binding the reused row view to position 1 must not write into the first phone's title.
        l.getAdapter().getView(1, row, l);
        c = clients();
        c.moveToFirst();
        assertEquals("Grandma", c.getString(3));

        // Delete removes one client and its row, leaving one of each.
        row.findViewById(R.id.imageViewDelete).performClick();
        idle();
        assertEquals(1, clients().getCount());
        assertEquals(1, rows(R.id.listViewClient).size());
    }

    @Test
    public void devicesTabShowsSlotsAndOpensPairingOnceLocationIsGranted() {
        DevicesTest.bind(3, TAG);
        start();
        tap(R.id.btn_tab4);
        assertEquals(4, shown());
        // Unbound slots show their "2" icons, and slot 4, which is bound, shows icon_bed0.
        assertEquals(R.drawable.icon_led2, image(R.id.img_dev1));
        assertEquals(R.drawable.icon_bell2, image(R.id.img_dev2));
        assertEquals(R.drawable.icon_bed0, image(R.id.img_dev4));
        assertEquals(R.drawable.icon_window2, image(R.id.img_dev6));
        // Slot 4's label shows the set_ble string; slot 2's button is not clickable.
        assertEquals(a.getString(R.string.set_ble), text(R.id.txt_dev4));
        assertTrue(v(R.id.btn_setup1).isClickable());
        assertTrue(v(R.id.btn_setup4).isClickable());
        assertFalse(v(R.id.btn_setup2).isClickable());

        // Without location permission, the tap only requests ACCESS_COARSE_LOCATION and stays on
        // page 4.
        tap(R.id.btn_setup4);
        assertEquals(4, shown());
        ShadowActivity sa = shadowOf(a);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, sa.getLastRequestedPermission().requestedPermissions[0]);
        grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Once location is granted, slot 4 opens pairing with its bound device, and empty slot 1
        // opens it blank.
        tap(R.id.btn_setup4);
        assertEquals(7, shown());
        assertEquals("ZippTag01/00:11:22:33:44:55", text(R.id.TextViewDevice));
        tap(R.id.btn_tab4);
        tap(R.id.btn_setup1);
        assertEquals(7, shown());
        assertEquals("", text(R.id.TextViewDevice));
    }

    @Test
    public void tagParametersSaveOnlyPositiveNumbers() {
        DevicesTest.bind(3, TAG);
        grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        start();
        tap(R.id.btn_tab4);
        tap(R.id.btn_setup4);
        // A long press on the device image opens page 6 with only the tag rows visible. Fields P30
        // to P33 show 900, 5, 2.0 and 10, so P32 holds the fifth stored field and P33 the fourth.
        v(R.id.imageViewDevice).performLongClick();
        assertEquals(6, shown());
        assertEquals(View.VISIBLE, ((View) v(R.id.editTextP30).getParent().getParent()).getVisibility());
        assertEquals(View.GONE, ((View) v(R.id.editTextP0).getParent().getParent()).getVisibility());
        assertEquals("900", text(R.id.editTextP30));
        assertEquals("5", text(R.id.editTextP31));
        assertEquals("2.0", text(R.id.editTextP32));
        assertEquals("10", text(R.id.editTextP33));

        // Zero, a negative and a non-number each keep the page open, leave the descriptor
        // untouched and log no act 6.
        for (String bad : new String[]{"0", "-600", "x"}) {
            type(R.id.editTextP30, bad);
            tap(R.id.textViewSaveP);
            assertEquals(6, shown());
        }
        assertEquals(TAG, prefs.getString("00:11:22:33:44:55", null));
        assertFalse(acts().contains(6));

        type(R.id.editTextP30, "600");
        type(R.id.editTextP31, "4");
        type(R.id.editTextP32, "1.5");
        type(R.id.editTextP33, "20");
        // A decimal comma in the phone's locale does not reach the stored comma list.
        Locale.setDefault(Locale.GERMANY);
        tap(R.id.textViewSaveP);
        Locale.setDefault(Locale.US);
        assertEquals(4, shown());
        // Saved values go back in stored order, 600,4,20,1.5, with the battery 99 kept.
        assertEquals("ZippTag01/00:11:22:33:44:55/0,600,4,20,1.5,99", prefs.getString("00:11:22:33:44:55", null));
        assertTrue(acts().contains(6));
    }

    @Test
    public void generalSettingsOpenOnThirdLongPressAndSaveOnlyPositive() {
        start();
        tap(R.id.btn_tab4);
        // Only the third long press opens the settings page.
        v(R.id.btn_setup9).performLongClick();
        v(R.id.btn_setup9).performLongClick();
        assertEquals(4, shown());
        v(R.id.btn_setup9).performLongClick();
        assertEquals(6, shown());
        // para0 is shown in minutes: the stored 60000 shows as 1.
        assertEquals("1", text(R.id.editTextP0));
        assertEquals("44", text(R.id.editTextP1));

        // Zero is refused, and para0 keeps 60000.
        type(R.id.editTextP0, "0");
        tap(R.id.textViewSaveP);
        assertEquals(6, shown());
        assertEquals(60000, prefs.getInt("para0", 0));

        // 5 minutes is stored as 5 × 60000 = 300000; saving returns to page 4 and logs act 9.
        type(R.id.editTextP0, "5");
        type(R.id.editTextP1, "50");
        tap(R.id.textViewSaveP);
        assertEquals(4, shown());
        assertEquals(300000, prefs.getInt("para0", 0));
        assertEquals(50, prefs.getInt("para1", 0));
        assertTrue(acts().contains(9));
    }

    @Test
    public void aboutTabShowsVersionAndStartsLinks() {
        start();
        tap(R.id.btn_tab5);
        assertEquals(5, shown());
        // The about text ends with 1.0 and 1 on separate lines.
        assertEquals(a.getString(R.string.about1) + "1.0\n1", text(R.id.textViewApp));
        ShadowActivity sa = shadowOf(a);
        // Mail starts a SENDTO intent with its address, subject and body taken from string
        // resources. The two web links start VIEW intents to the URLs in strings.
        tap(R.id.textViewMail);
        Intent mail = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(a.getString(R.string.strContactEmail), mail.getDataString());
        assertEquals(a.getString(R.string.strEmailSubject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(a.getString(R.string.strEmailContent), mail.getStringExtra(Intent.EXTRA_TEXT));
        tap(R.id.textViewWeb);
        Intent web = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(a.getString(R.string.strContactUrl), web.getDataString());
        tap(R.id.textViewWeb2);
        assertEquals(a.getString(R.string.strContactHelp), sa.getNextStartedActivity().getDataString());
        assertNotEquals(mail, web);
    }
}
