/*
 * Drives the app's Bluetooth handling through Robolectric's Bluetooth shadows, with the test
 * playing each device's side. bind() stores a device under a slot in preferences, as an earlier
 * run would have left it. startBound() then starts the app, which opens a gatt to each bound
 * device. connect() offers that device's services and reports the connection, send() pushes a
 * characteristic change into the app's own gatt callback, and online() reports a signal reading.
 * The tests cover scanning and pairing, the order of set-up operations on a tag, temperature
 * display and alerts, the bell button and battery, the LED plug, myBleDevice's descriptor round
 * trip and BTUtils' temperature conversion.
 */
package com.dortedex.scoutplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.dortedex.scoutplus23.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class DevicesTest extends AppTest {
    /**
     * Addresses of the three simulated devices; each test binds only the ones it needs.
     */
    static final String TAG = "00:11:22:33:44:55", LED = "00:11:22:33:44:50", BELL = "00:11:22:33:44:51";
    /**
     * Two temperature notification payloads. Per the assertions below, BASE shows 25.0°C ambient
     * and 29.8°C target on the tag page, and HOT converts to 25.0 ambient and about 32.32 target.
     */
    static final byte[] BASE = {0x00, 0x00, (byte) 0x80, 0x0C}, HOT = {0x64, 0x00, (byte) 0x80, 0x0C};

    /**
     * Expands a short id to a full UUID. Ids starting with f0 get one fixed suffix; every other id
     * gets the Bluetooth base UUID, so 00002a19 becomes 00002a19-0000-1000-8000-00805f9b34fb.
     */
    static UUID uuid(String s) {
        return UUID.fromString(s + (s.startsWith("f0") ? "-0451-4000-b000-000000000000" : "-0000-1000-8000-00805f9b34fb"));
    }

    /** A service as the device offers it: each characteristic readable, writable, notifying. */
    static BluetoothGattService service(String serv, String... chars) {
        // Builds the primary service with one characteristic per id, in the order given.
        BluetoothGattService s = new BluetoothGattService(uuid(serv), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String c : chars) {
            BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid(c),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            // Each characteristic gets a 00002902 client configuration descriptor, since enabling
            // notifications is a write to that descriptor; the set-up test checks it for aa01.
            ch.addDescriptor(new BluetoothGattDescriptor(uuid("00002902"),
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            s.addCharacteristic(ch);
        }
        return s;
    }

    static BluetoothGattService[] tagServices() {
        BluetoothGattService bat = service("0000180f", "00002a19");
        // The battery characteristic starts at 77, so the read during set-up has a value; the
        // configuration test then expects 77 in the saved descriptor in place of 99.
        bat.getCharacteristic(uuid("00002a19")).setValue(new byte[]{77});
        // Offers four services: f000ccc0, the f000aa00 service whose aa01 carries temperatures,
        // battery 0000180f and the 0000ffe0 button service.
        return new BluetoothGattService[]{service("f000ccc0", "f000ccc2"),
                service("f000aa00", "f000aa01", "f000aa02", "f000aa03"), bat, service("0000ffe0", "0000ffe1")};
    }

    /** A device bound to a slot by an earlier run, as the pairing page stores it. */
    static void bind(int slot, String descriptor) {
        // The second slash-separated field is the address. For example, "X/00:11:22:33:44:55/0"
        // gives 00:11:22:33:44:55, which becomes the preference key.
        String addr = descriptor.split("/")[1];
        Context app = RuntimeEnvironment.getApplication();
        // Writes two keys: bleAddress<slot> maps the slot to the address, and the address maps to
        // the whole descriptor. commit() writes synchronously, so the activity built next reads
        // both.
        app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE).edit()
                .putString("bleAddress" + slot, addr).putString(addr, descriptor).commit();
    }

    /** The gatt the app opened to the device at addr. */
    static BluetoothGatt gatt(String addr) {
        // Each connectGatt call on a device adds one gatt to the shadow's list. Taking the last
        // entry follows the app's latest connection after a reconnect.
        List<BluetoothGatt> g = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(addr)).getBluetoothGatts();
        return g.get(g.size() - 1);
    }

    /** The device accepts the app's connection and offers its services. */
    static BluetoothGatt connect(String addr, BluetoothGattService... services) {
        // Services are added before the connection is reported, so they are present when the app
        // asks for discovery. idle() then runs what the callbacks posted.
        BluetoothGatt g = gatt(addr);
        for (BluetoothGattService s : services) shadowOf(g).addDiscoverableService(s);
        shadowOf(g).notifyConnection(addr);
        idle();
        return g;
    }

    static BluetoothGattCharacteristic ch(BluetoothGatt g, String serv, String c) {
        return g.getService(uuid(serv)).getCharacteristic(uuid(c));
    }

    static void send(BluetoothGatt g, String serv, String c, byte[] value) {
        BluetoothGattCharacteristic ch = ch(g, serv, c);
        ch.setValue(value);
        // Calls the app's callback directly, as an incoming notification would, with the new value
        // already set on the characteristic.
        shadowOf(g).getGattCallback().onCharacteristicChanged(g, ch);
        idle();
    }

    static BluetoothGatt online(BluetoothGatt g) {
        // A successful reading of -50 marks the device as in range. The LED test shows the slot
        // icon turning to icon_led1 only after this call.
        shadowOf(g).getGattCallback().onReadRemoteRssi(g, -50, BluetoothGatt.GATT_SUCCESS);
        idle();
        return g;
    }

    MainActivity startBound() {
        // The permission is granted before start(), so no permission request stands between launch
        // and the app's Bluetooth work.
        grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        start();
        idle();
        return a;
    }

    String memo(int act) {
        Cursor c = new ICDB(a).dump("act_data");
        // The loop keeps overwriting memo, so when several rows share the act, the last one in
        // dump order wins; null means no row matched.
        String memo = null;
        while (c.moveToNext()) if (c.getInt(4) == act) memo = c.getString(2);
        c.close();
        return memo;
    }

    List<String> deviceRows() {
        List<String> l = new ArrayList<String>();
        // Each row's text reads RSSI/name/address, as the scan assertions below expect.
        for (View r : rows(R.id.listViewDevice)) l.add(((TextView) r.findViewById(R.id.textViewDevice)).getText().toString());
        return l;
    }

    @Test
    public void pairingScansBindsAutoPicksRestoresAndRemoves() {
        // Tab 4 then slot 4 opens the pairing page, flipper child 7. With nothing bound, it shows
        // the default battery of 99.
        startBound();
        tap(R.id.btn_tab4);
        tap(R.id.btn_setup4);
        assertEquals(7, shown());
        assertEquals("99", text(R.id.textViewBatteryT));
        // The app started exactly one LE scan; the test feeds that scan's callback adverts by
        // hand.
        BluetoothAdapter.LeScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
        BluetoothDevice tag = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(TAG);
        shadowOf(tag).setName("ZippTag01");
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:99");
        shadowOf(other).setName("bPoint_Plug9");
        // Two adverts from the tag and one from a device with another name prefix yield a single
        // row. Repeats of an address are merged, the row shows -60, and the other name is left
        // out.
        scan.onLeScan(tag, -60, new byte[0]);
        scan.onLeScan(tag, -61, new byte[0]);
        scan.onLeScan(other, -60, new byte[0]);
        idle();
        assertEquals(List.of("-60/ZippTag01/" + TAG), deviceRows());

        // Tapping the row binds the tag to slot 3. It stores the display name with "/0" and, under
        // the address, a descriptor with the default parameters 900,5,10,2.0,99.
        rows(R.id.listViewDevice).get(0).performClick();
        idle();
        assertEquals(TAG, prefs.getString("bleAddress3", null));
        assertEquals("ZippTag01/" + TAG + "/0", prefs.getString("bleDeviceName3", null));
        assertEquals("ZippTag01/" + TAG + "/0,900,5,10,2.0,99", prefs.getString(TAG, null));
        assertEquals("ZippTag01/" + TAG, text(R.id.TextViewDevice));

        // After 5 s with no new advert, the list shows only the no-new-device row; tapping that
        // row leaves slot 3 unchanged.
        idleFor(5000);
        List<String> none = deviceRows();
        assertEquals(List.of(a.getString(R.string.ble_no_new_discover)), none);
        rows(R.id.listViewDevice).get(0).performClick();
        assertEquals(TAG, prefs.getString("bleAddress3", null));

        BluetoothDevice near = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:56");
        shadowOf(near).setName("ZippTag02");
        // Search restarts scanning. The -40 advert from a second tag is bound to slot 3 without
        // any tap, and the first tag's descriptor is removed.
        tap(R.id.textViewSearch);
        scan.onLeScan(tag, -60, new byte[0]);
        scan.onLeScan(near, -40, new byte[0]);
        idle();
        // The list is laid out before the binding is checked.
        rows(R.id.listViewDevice);
        assertEquals("00:11:22:33:44:56", prefs.getString("bleAddress3", null));
        assertNull(prefs.getString(TAG, null));
        // A removed device is offered again by the next scan.
        tap(R.id.imageViewRemove);
        // After Remove, the same device's next advert is listed again and can be tapped to bind
        // it.
        scan.onLeScan(near, -60, new byte[0]);
        idle();
        assertEquals(List.of("-60/ZippTag02/00:11:22:33:44:56"), deviceRows());
        rows(R.id.listViewDevice).get(0).performClick();

        // A new activity reads the stored binding as a later run would: slot 4 shows icon_bed0,
        // and the pairing page shows the device.
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(R.id.btn_tab4);
        assertEquals(R.drawable.icon_bed0, image(R.id.img_dev4));
        tap(R.id.btn_setup4);
        assertEquals("ZippTag02/00:11:22:33:44:56", text(R.id.TextViewDevice));
        // Remove clears bleAddress3 and empties the shown device name.
        tap(R.id.imageViewRemove);
        assertNull(prefs.getString("bleAddress3", null));
        assertEquals("", text(R.id.TextViewDevice));
    }

    @Test
    public void tagIsConfiguredOneStepAtATimeThenLogsItsConnection() {
        // Slot 3 starts with the default tag parameters and a battery of 99.
        bind(3, "ZippTag01/" + TAG + "/0,900,5,10,2.0,99");
        startBound();
        BluetoothGatt g = gatt(TAG);
        // The app's real callback is kept, so the wrapper can pass each call on to it.
        final BluetoothGattCallback app = shadowOf(g).getGattCallback();
        final List<Runnable> held = new ArrayList<Runnable>();
        final List<String> done = new ArrayList<String>();
        // The device answers each operation only when the test lets it.
        shadowOf(g).setGattCallback(new BluetoothGattCallback() {
            // Connection, discovery and signal readings pass straight through. The three
            // completion callbacks are recorded, and their delivery is held.
            public void onConnectionStateChange(BluetoothGatt g, int s, int n) { app.onConnectionStateChange(g, s, n); }
            public void onServicesDiscovered(BluetoothGatt g, int s) { app.onServicesDiscovered(g, s); }
            public void onReadRemoteRssi(BluetoothGatt g, int r, int s) { app.onReadRemoteRssi(g, r, s); }
            public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int s) {
                // Characters 4 to 8 of the UUID are the short id; for example, f000ccc2-… gives
                // ccc2 and 00002a19-… gives 2a19.
                done.add("write " + c.getUuid().toString().substring(4, 8));
                held.add(() -> app.onCharacteristicWrite(g, c, s));
            }
            public void onCharacteristicRead(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int s) {
                done.add("read " + c.getUuid().toString().substring(4, 8));
                held.add(() -> app.onCharacteristicRead(g, c, s));
            }
            public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor d, final int s) {
                done.add("notify " + d.getCharacteristic().getUuid().toString().substring(4, 8));
                held.add(() -> app.onDescriptorWrite(g, d, s));
            }
        });
        connect(TAG, tagServices());
        // At most one completion may be waiting: a second held callback would mean the app started
        // an operation before the previous one finished. Running the held callback lets the app
        // issue its next operation.
        while (!held.isEmpty()) {
            assertEquals(1, held.size());
            held.remove(0).run();
        }
        idle();
        // Set-up order: three writes, the battery read, then notifications for the temperature and
        // battery characteristics.
        assertEquals(List.of("write ccc2", "write aa02", "write aa03", "read 2a19", "notify aa01", "notify 2a19"), done);
        // These are the exact bytes the app wrote to ccc2 and aa03, and the descriptor value that
        // turned on notifications for aa01.
        assertArrayEquals(new byte[]{(byte) 0x90, 0x01, (byte) 0x90, 0x01, 0, 0, 0x20, 0x03}, ch(g, "f000ccc0", "f000ccc2").getValue());
        assertArrayEquals(new byte[]{0x48}, ch(g, "f000aa00", "f000aa03").getValue());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                ch(g, "f000aa00", "f000aa01").getDescriptor(uuid("00002902")).getValue());
        // After set-up the descriptor is rewritten: 900 becomes 1000, and the 77 read from the
        // device replaces 99.
        assertEquals("ZippTag01/" + TAG + "/0,1000,5,10,2.0,77", prefs.getString(TAG, null));
        // Act 3 is logged for the connection, with name/address as its memo.
        assertEquals("ZippTag01/" + TAG, memo(3));
    }

    @Test
    public void tagShowsTemperaturesAndARiseRaisesTheAlert() {
        // The LED plug goes in slot 0 and is put online, so the tag's alert can switch it.
        bind(0, "bPoint_Plug01/" + LED + "/3");
        bind(3, "ZippTag01/" + TAG + "/0,900,5,10,2.0,99");
        startBound();
        BluetoothGatt led = online(connect(LED, service("0000f110", "0000f111")));
        BluetoothGatt tag = connect(TAG, tagServices());
        tap(R.id.btn_tab4);
        tap(R.id.btn_setup4);
        // One BASE notification sets both temperature fields on the tag page.
        send(tag, "f000aa00", "f000aa01", BASE);
        assertEquals("25.0°C", text(R.id.textViewT1));
        assertEquals("29.8°C", text(R.id.textViewT2));

        tap(R.id.btn_tab1);
        // Eight steady readings on the info tab leave actID at 19, its value throughout these
        // tests while nothing is alerting.
        for (int i = 0; i < 8; i++) send(tag, "f000aa00", "f000aa01", BASE);
        assertEquals(19, prefs.getInt("actID", 0));
        // The HOT reading that follows sets actID to 13, logs the tag's address as the memo, shows
        // image_room38 and writes 0x01 to the LED.
        send(tag, "f000aa00", "f000aa01", HOT);
        assertEquals(13, prefs.getInt("actID", 0));
        assertEquals(TAG, memo(13));
        assertEquals(R.drawable.image_room38, image(R.id.imageViewEvent));
        assertArrayEquals(new byte[]{0x01}, shadowOf(led).getLatestWrittenBytes());
        // After 60 s of looper time, the app writes 0x00 to the LED.
        idleFor(60000);
        assertArrayEquals(new byte[]{0x00}, shadowOf(led).getLatestWrittenBytes());
    }

    @Test
    public void bellShowsButtonAndBatteryThenAlertsAndIsAcknowledged() {
        // Slot 1 holds a type 1 device with a battery of 99.
        bind(1, "ZippTag07/" + BELL + "/1,99");
        startBound();
        BluetoothGatt bell = connect(BELL, tagServices());
        tap(R.id.btn_tab4);
        // Tab 4 leaves this slot unclickable; its listener still opens the page.
        tap(R.id.btn_setup2);
        // The button layout is visible on this device's page.
        assertEquals(View.VISIBLE, v(R.id.layoutBtn).getVisibility());
        // Value 1 on ffe1 shows icon_btn1, and 0 shows icon_btn0.
        send(bell, "0000ffe0", "0000ffe1", new byte[]{1});
        assertEquals(R.drawable.icon_btn1, image(R.id.imageViewButton));
        send(bell, "0000ffe0", "0000ffe1", new byte[]{0});
        assertEquals(R.drawable.icon_btn0, image(R.id.imageViewButton));
        // A battery notification of 42 updates the page and the descriptor's last field, giving
        // "/1,42".
        send(bell, "0000180f", "00002a19", new byte[]{42});
        assertEquals("42", text(R.id.textViewBatteryB));
        assertEquals("ZippTag07/" + BELL + "/1,42", prefs.getString(BELL, null));
        // Presses while the device page is showing leave actID at 19.
        assertEquals(19, prefs.getInt("actID", 0));

        // On the info tab, a press sets actID to 11, logs act 11 and shows image_1bell.
        tap(R.id.btn_tab1);
        send(bell, "0000ffe0", "0000ffe1", new byte[]{1});
        assertEquals(11, prefs.getInt("actID", 0));
        assertTrue(acts().contains(11));
        assertEquals(R.drawable.image_1bell, image(R.id.imageViewEvent));
        // Tapping the event image sets actID back to 19, logs act 19 and restores the satellite
        // image.
        tap(R.id.imageViewEvent);
        assertEquals(19, prefs.getInt("actID", 0));
        assertTrue(acts().contains(19));
        assertEquals(R.drawable.satellite, image(R.id.imageViewEvent));
    }

    @Test
    public void ledPlugSwitchesFromInfoTabAndColourButtons() {
        bind(0, "bPoint_Plug01/" + LED + "/3");
        startBound();
        // A colour tap before the services are known, and after the plug is removed, writes nothing.
        tap(R.id.btn_tab4);
        tap(R.id.btn_setup1);
        tap(R.id.imageViewLedR);
        BluetoothGatt led = connect(LED, service("0000f110", "0000f111"));
        // The latest write is 0x00, so the red tap made before the services were known wrote no
        // 0x01.
        assertArrayEquals(new byte[]{0x00}, shadowOf(led).getLatestWrittenBytes());
        tap(R.id.btn_tab4);
        // Connected but with no signal reading yet, the slot still shows icon_led0.
        assertEquals(R.drawable.icon_led0, image(R.id.img_dev1));
        tap(R.id.btn_tab1);
        // While the plug is not online, the LED tap leaves both ledColor and actID at 19.
        tap(R.id.imageViewLED);
        assertEquals(19, prefs.getInt("ledColor", 0));
        assertEquals(19, prefs.getInt("actID", 0));

        online(led);
        tap(R.id.btn_tab4);
        assertEquals(R.drawable.icon_led1, image(R.id.img_dev1));
        tap(R.id.btn_tab1);
        // Once online, each tap toggles the plug: first 0x01 with act 17, then 0x00 with act 18,
        // and both acts are logged.
        tap(R.id.imageViewLED);
        assertArrayEquals(new byte[]{0x01}, shadowOf(led).getLatestWrittenBytes());
        assertEquals(17, prefs.getInt("actID", 0));
        tap(R.id.imageViewLED);
        assertArrayEquals(new byte[]{0x00}, shadowOf(led).getLatestWrittenBytes());
        assertEquals(18, prefs.getInt("actID", 0));
        assertTrue(acts().containsAll(List.of(17, 18)));

        tap(R.id.btn_tab4);
        tap(R.id.btn_setup1);
        // The colour buttons write directly: red writes 0x01, and imageViewLedK writes 0x00.
        tap(R.id.imageViewLedR);
        assertArrayEquals(new byte[]{0x01}, shadowOf(led).getLatestWrittenBytes());
        tap(R.id.imageViewLedK);
        assertArrayEquals(new byte[]{0x00}, shadowOf(led).getLatestWrittenBytes());
        tap(R.id.imageViewRemove);
        tap(R.id.imageViewLedR);
    }

    /** Analysis, through a device's temperature notifications: fill, rise over para3, hold-off para2. */
    @Test
    public void analysisAlertsOnRiseAfterFillAndHoldsOff() throws InterruptedException {
        // Only messages whose what is 100 are recorded, by the actID in their data; any other
        // message is ignored.
        final List<Integer> alerts = new ArrayList<Integer>();
        Handler h = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message m) {
                if (m.what == 100) alerts.add(m.getData().getInt("actID"));
            }
        };
        String addr = "00:11:22:33:44:66";
        // The device is built directly, with this handler, and a descriptor whose fourth field is
        // 1 where the default has 10.
        myBleDevice d = new myBleDevice("T/" + addr + "/0,900,5,1,2.0,99",
                RuntimeEnvironment.getApplication(), h, BluetoothAdapter.getDefaultAdapter());
        // setActID(14) is the act the alert reports. onResume makes the device open its gatt,
        // which connect() then answers.
        d.setActID(14);
        d.onResume();
        idle();
        BluetoothGatt g = connect(addr, tagServices());
        byte[] hotter = {(byte) 0xC8, 0x00, (byte) 0x80, 0x0C};
        // Four BASE then five HOT readings give no alert; the sixth HOT reading gives one,
        // carrying act 14.
        for (int i = 0; i < 4; i++) send(g, "f000aa00", "f000aa01", BASE);
        for (int i = 0; i < 5; i++) send(g, "f000aa00", "f000aa01", HOT);
        assertEquals(List.of(), alerts);
        send(g, "f000aa00", "f000aa01", HOT);
        assertEquals(List.of(14), alerts);
        // Four more HOT readings right after the alert add nothing.
        for (int i = 0; i < 4; i++) send(g, "f000aa00", "f000aa01", HOT);
        assertEquals(1, alerts.size());
        // Thread.sleep lets real time pass, while idle() and idleFor only move the looper's clock.
        Thread.sleep(1000);
        send(g, "f000aa00", "f000aa01", HOT);
        assertEquals(1, alerts.size());
        // After that second, a repeated HOT reading still adds nothing; only the higher reading
        // adds a second alert.
        send(g, "f000aa00", "f000aa01", hotter);
        assertEquals(2, alerts.size());
    }

    @Test
    public void descriptorIsParsedAndWrittenBackInTheSameForm() {
        BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
        Context c = RuntimeEnvironment.getApplication();
        String t = "T/" + TAG + "/";
        // 905 comes back as 900, while the other fields survive as given.
        assertEquals(t + "0,900,7,3,1.5,80", new myBleDevice(t + "0,905,7,3,1.5,80", c, null, ad).getPara());
        // A bare type 0 is filled with the defaults 900,5,10,2.0,99.
        assertEquals(t + "0,900,5,10,2.0,99", new myBleDevice(t + "0", c, null, ad).getPara());
        // For type 1, only the last field, 55, is written back.
        assertEquals(t + "1,55", new myBleDevice(t + "1,0,0,0,0,55", c, null, ad).getPara());
        // Type 3 carries no parameters either way.
        assertEquals(t + "3", new myBleDevice(t + "3", c, null, ad).getPara());
    }

    @Test
    public void temperaturesConvertFromTheTagsBytes() {
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid("f000aa01"), 0, 0);
        ch.setValue(HOT);
        // The target conversion takes the ambient value as an input, which is why both target
        // checks pass 25.0.
        assertEquals(25.0, BTUtils.extractAmbientTemperature(ch), 1e-9);
        assertEquals(32.32, BTUtils.extractTargetTemperature(ch, 25.0), 0.01);
        ch.setValue(new byte[]{(byte) 0x9C, (byte) 0xFF, 0x00, (byte) 0x90});
        assertEquals(288.0, BTUtils.extractAmbientTemperature(ch), 1e-9);
        assertEquals(27.30, BTUtils.extractTargetTemperature(ch, 25.0), 0.01);
    }
}
