/*
 * Checks what the app pushes to phones by reading each push form that PushService collects. Before
 * each test the service is started and its received queue emptied. next() waits up to 10 s for
 * each form, skips forms for other channels, checks the 32-character sign and returns msg with
 * msg_type copied in. Tests add phones by typing an id, through ICDB, or by showing a QR code to
 * the camera preview. They then check the welcome (act 0), alert, status (act 80) and goodbye (act
 * 90) pushes.
 */
package com.dortedex.scoutplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothGatt;
import android.database.Cursor;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dortedex.scoutplus23.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import push.PushService;

/** The app's pushes, received by the push service stand-in in stubs/ (stubs/hosts points the push host here). */
public class PushTest extends AppTest {
    @Before
    public void startPushService() throws Exception {
        // The queue is cleared after start, so no form left from another test can satisfy next().
        PushService.start(80);
        PushService.received.clear();
    }

    /** The next push to channel, with its event; any other push before it is skipped. */
    static JSONObject next(String channel) throws Exception {
        Map<String, String> form;
        // Forms for other channels are consumed and dropped, so a later next() call can no longer
        // see them.
        do {
            form = PushService.received.poll(10, TimeUnit.SECONDS);
            assertNotNull("no push to " + channel, form);
        } while (!channel.equals(form.get("channel_id")));
        // Only the sign's length is checked, not its content.
        assertEquals(32, form.get("sign").length());
        JSONObject msg = new JSONObject(form.get("msg"));
        msg.put("msg_type", form.get("msg_type"));
        return msg;
    }

    static int act(JSONObject msg) throws Exception {
        // The message's description is itself JSON, and its Act field gives the push's kind.
        return new JSONObject(msg.getString("description")).getInt("Act");
    }

    View row(String title) {
        for (View r : rows(R.id.listViewClient)) {
            if (title.equals(((TextView) r.findViewById(R.id.editTextClient)).getText().toString())) return r;
        }
        // Fails with the title when no row shows it.
        throw new AssertionError(title);
    }

    void add(String id) {
        ((EditText) v(R.id.editTextClientID)).setText(id);
        tap(R.id.textViewAddClient);
    }

    @Test
    public void phonesGetWelcomeAlertsOnlyWithPushOnAndGoodbye() throws Exception {
        // The bell is bound and connected, so a button press can raise an alert.
        DevicesTest.bind(1, "ZippTag07/" + DevicesTest.BELL + "/1,99");
        start();
        idle();
        BluetoothGatt bell = DevicesTest.connect(DevicesTest.BELL, DevicesTest.tagServices());
        tap(R.id.btn_tab3);
        add("phone11111");
        assertEquals(0, act(next("phone11111")));
        add("phone22222");
        assertEquals(0, act(next("phone22222")));
        // Turns pushes off for the second phone.
        row("phone22222").findViewById(R.id.imageViewPush).performClick();

        tap(R.id.btn_tab1);
        DevicesTest.send(bell, "0000ffe0", "0000ffe1", new byte[]{1});
        // The first phone gets alert act 11 with an empty title.
        JSONObject alert = next("phone11111");
        assertEquals(11, act(alert));
        assertEquals("", alert.getString("title"));
        // After a 500 ms wait, no form left in the queue is addressed to the second phone.
        Thread.sleep(500);
        for (Map<String, String> form : PushService.received) {
            assertTrue(form.toString(), !"phone22222".equals(form.get("channel_id")));
        }

        tap(R.id.btn_tab3);
        row("phone11111").findViewById(R.id.imageViewDelete).performClick();
        // Deleting a phone sends it act 90.
        assertEquals(90, act(next("phone11111")));
    }

    @Test
    public void statusLoopPushesEveryIntervalAndAnIPhoneGetsItsOwnForm() throws Exception {
        start();
        // The first character is the client type, then come the name up to ":" and the channel up
        // to "@"; the QR test shows "aKitchen:qr-channel-0001@hover" stored as name Kitchen and
        // channel qr-channel-0001.
        new ICDB(a).addClient("iMyPad:ios-channel-0001@hover");
        // A type i client's welcome carries msg_type 1 and an aps field.
        JSONObject welcome = next("ios-channel-0001");
        assertEquals(0, act(welcome));
        assertEquals("1", welcome.getString("msg_type"));
        assertTrue(welcome.has("aps"));
        // After 60 s of looper time, the status loop pushes act 80 with the current actID, 19.
        idleFor(60000);
        JSONObject status = new JSONObject(next("ios-channel-0001").getString("description"));
        assertEquals(80, status.getInt("Act"));
        assertEquals(19, status.getInt("actID"));
    }

    @Test
    public void scanAddsThePhoneInTheQrCode() throws Exception {
        grant(Manifest.permission.CAMERA);
        start();
        tap(R.id.btn_tab3);
        tap(R.id.textViewScan);
        // The scan page is flipper child 8.
        assertEquals(8, shown());
        // The phone's part: a back camera, and the preview surface coming up.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) v(R.id.SurfaceView01)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
            cb.surfaceCreated(holder);
            cb.surfaceChanged(holder, 0, 480, 640);
        }
        // The camera is read from the activity's private mCamera field so the test can drive its
        // callbacks.
        java.lang.reflect.Field f = MainActivity.class.getDeclaredField("mCamera");
        f.setAccessible(true);
        Camera camera = (Camera) f.get(a);
        ShadowCamera sc = shadowOf(camera);
        assertTrue(sc.isPreviewing());

        // One 640x480 preview frame in the camera's default NV21 layout: 307200 luma bytes plus
        // half as many chroma bytes, 460800 in all.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 0xFF);
        // An all-white frame decodes to nothing, so the page stays on 8.
        idleFor(500);
        sc.invokeAutoFocusCallback(true, camera);
        sc.invokePreviewCallback(frame);
        assertEquals(8, shown());

        // The 200x200 code is drawn dark into the luma plane at rows 140 to 339 and columns 220 to
        // 419, so its centre falls at 320,240, the middle of the frame.
        BitMatrix qr = new QRCodeWriter().encode("aKitchen:qr-channel-0001@hover", BarcodeFormat.QR_CODE, 200, 200);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                if (qr.get(x, y)) frame[(112 + 28 + y) * 640 + 192 + 28 + x] = 0;
            }
        }
        idleFor(300);
        sc.invokeAutoFocusCallback(true, camera);
        sc.invokePreviewCallback(frame);
        idle();
        // Decoding returns to the phones page (3), stores the name and channel taken from the code
        // and sends that channel a welcome.
        assertEquals(3, shown());
        Cursor c = new ICDB(a).dump("client_data");
        assertTrue(c.moveToFirst());
        assertEquals("Kitchen", c.getString(3));
        assertEquals("qr-channel-0001", c.getString(6));
        row("Kitchen");
        assertEquals(0, act(next("qr-channel-0001")));
        // No type i client was created along the way.
        assertNull(new ICDB(a).getClientId('i'));
    }
}
