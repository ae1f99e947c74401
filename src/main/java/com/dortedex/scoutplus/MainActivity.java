/*
 * Runs the app's single screen: a ViewFlipper of pages for an event summary, the full event log,
 * push clients, six Bluetooth LE device slots, an about page, parameter forms, a pairing page and
 * a QR-scanning camera page. The static handler built in init_Message is the hub. Each myBleDevice
 * is given it and posts numbered messages, which the handler turns into SharedPreferences writes,
 * ICDB log rows, sounds, LED writes and a redraw of whichever page lastTab marks as open. AppData
 * holds the timing and signal parameters, the current act and LED state, slot addresses and each
 * device's parameter string, and pushData reports the act and LED state through ICDB every para0
 * ms. onCreate must build the handler before the devices and Runnables that use it, and the tab
 * listener leaves the old page through doOnExitTabs before opening the new one.
 */
package com.dortedex.scoutplus;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.dortedex.scoutplus23.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class MainActivity extends Activity {
    /**
     * Request code for the system dialog that asks to switch Bluetooth on; onActivityResult closes
     * the activity when the user cancels it.
     */
    private final static int REQUEST_ENABLE_BT = 1;
    /**
     * Request code passed with runtime permission requests from askPermission.
     */
    private final static int MY_PERMISSIONS_REQUEST = 1;
    /**
     * Replaced by init_Message on each onCreate and handed to every myBleDevice, so device
     * messages and the activity's own redraw requests all pass through one queue on the thread
     * that created it.
     */
    public static Handler handler = null;
    /**
     * Loop counter for doTab4; after its loop it holds deviceCount, so that method's switch starts
     * at case 6.
     */
    private int bleNumber;
    /**
     * Preferences file named after the app_name string. Keys used here are para0, para1, actID,
     * ledColor, bleAddress0 to bleAddress5, bleDeviceName0 to bleDeviceName5 and bleAddrList, plus
     * one entry per paired device address holding that device's parameter string.
     */
    private SharedPreferences AppData;
    private View RootView, tempView;
    /**
     * Child indices shown through setDisplayedChild: 1 event summary, 2 log list, 3 clients, 4
     * device slots, 5 about, 6 parameter form, 7 pairing, 8 camera.
     */
    private ViewFlipper viewFlipperRoot;
    /**
     * View id of the button whose page is open, or 0 before the first one. The click listener
     * skips a tap on the same id, the handler redraws only this page, and device acts are dropped
     * while it is a pairing button.
     */
    private int lastTab;
    /**
     * Set by the handler when a device reports states 11 to 15; cleared by LED taps that move the
     * act away from 11 to 15 or from 17.
     */
    public boolean alertOn = false;
    /**
     * Last act chosen by tapping the LED image (17 or 18), 0 until the first tap; refreshTab1
     * reads it only when ledColor is 19.
     */
    public int lastLedAct = 0;
    private WriteQueue writeQueue = new WriteQueue();
    private ICDB LocalDB = null;
    /**
     * False until the first layout pass after doSetup10 has sized the preview, so the surface
     * callback and layout listener are added once.
     */
    private boolean initCamera;
    private int msTimeZone;
    /**
     * 1 pins the event image to the room picture in the handler's message 4; 0 lets it alternate
     * between the two satellite frames.
     */
    private int roomAlert = 0;
    /**
     * Index of the next satellite frame, 0 or 1.
     */
    private int satelliteFrame = 0;
    /**
     * Open camera between surfaceCreated and surfaceDestroyed, or null; TakePic, surfaceChanged
     * and the focus callback do nothing while it is null, including after a failed open.
     */
    private Camera mCamera = null;
    /**
     * Fixed preview size requested in surfaceCreated; onPreviewFrame reads each frame with these
     * dimensions.
     */
    private int CameraWidth = 640;
    private int CameraHeight = 480;
    /**
     * The 256 by 256 scan window is centred in the 640 by 480 frame: left (640 - 256) / 2 = 192
     * and top (480 - 256) / 2 = 112.
     */
    private int ScanTop = 112;
    private int ScanLeft = 192;
    private int ScanWidth = 64 * 4;
    private int ScanHeight = 64 * 4;
    /**
     * Device being edited on the pairing page. When slot 0 holds a device, the handler also points
     * this at it as states 11 to 16 arrive, and messages 4, 5 and 6 update the screen only for the
     * device whose address matches it.
     */
    private myBleDevice bleDeviceNow;
    /**
     * Type for the pairing page and the scan filter. It indexes iconType (tag, bell, button and
     * LED icons for 0 to 3) and picks which of layoutTag, layoutBtn or layoutLed is shown; the
     * scan callback matches one name prefix for type 3 and another for every other type.
     */
    private int bleDeviceType;
    private BluetoothAdapter mBluetoothAdapter;
    private boolean mScanning;
    /**
     * Length of one LE scan in milliseconds; the stop Runnable is posted this far ahead.
     */
    private final long SCAN_PERIOD = 5000;
    /**
     * Formats log timestamps, which are epoch milliseconds, with Locale.US digits.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
    /**
     * Scan results as "rssi/name/address" strings backing the pairing list. The adapter holds this
     * same list, so it is cleared and filled in place and the adapter is notified afterwards.
     */
    private List<String> ListData = new ArrayList<String>();
    private final int deviceCount = 6;
    /**
     * Address per slot, index 0 to 5, or null when empty; slot i uses button btn_setup(i+1) and
     * act id i + 10. doSetup6 puts "" here for a slot whose device is still being picked.
     */
    private String[] bleAddress = new String[deviceCount];
    /**
     * Addresses picked in this process. The scan callback leaves them out of the results, and the
     * list is saved comma-joined under bleAddrList whenever it changes.
     */
    private ArrayList<String> bleAddrList = new ArrayList<String>();
    /**
     * Device objects keyed by address; a slot being paired keeps its new device under the "" key
     * until an address is picked.
     */
    private HashMap<String, myBleDevice> bleDevices = new HashMap<String, myBleDevice>();
    /**
     * Action names indexed by the action code stored in column 4 of the log cursor.
     */
    private String[] mActionType;
    /**
     * Milliseconds between pushData runs and before LEDoff after an alert. It is stored in
     * preferences, 60000 by default, and edited in minutes on the parameter form.
     */
    private int para0 = 60000;
    private int mpara0 = 0;
    /**
     * Signal threshold for auto-picking a scanned device, 44 by default; the value 45 also mutes
     * playMP3.
     */
    private int para1 = 44;

    /**
     * Builds the handler, writes default preferences on first run, wires the page buttons, creates
     * the three Runnables and rebuilds the device of each stored slot. All setup buttons start
     * unclickable, and doTab4 enables the slot buttons it offers.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        LocalDB = new ICDB(this);
        if (LocalDB != null) {
            // Its result is not kept here. msTimeZone below is getTimezoneOffset minutes times
            // 60000, so a zone eight hours ahead of UTC gives -480 minutes, or -28800000 ms.
            LocalDB.GetDeviceID();
            // get timezone offset value
            msTimeZone = new Date().getTimezoneOffset() * 60000;
        } else {
            Toast.makeText(getApplication(), "LocalDB Error!", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Must run before the devices are built below, since each myBleDevice receives the handler
        // as it stands at that moment.
        init_Message();
        AppData = getSharedPreferences(this.getResources().getString(R.string.app_name), MODE_PRIVATE);
        // Defaults are written only when para0 is missing, so values saved from the parameter form
        // survive later starts: 60000 ms, 44, act 19 and LED colour 0.
        if (!AppData.contains("para0")) {
            AppData.edit().putInt("para0", para0).putInt("para1", para1)
                    .putInt("actID", 19).putInt("ledColor", 0).commit();
        }
        // 0 means no page yet; onResume treats it as the first start and opens tab 1.
        lastTab = 0;
        View.OnClickListener btnListener;
        RootView = findViewById(R.id.RootLayout);
        viewFlipperRoot = (ViewFlipper) findViewById(R.id.viewFlipper1);
        // A tap on the button that is already open is ignored. Otherwise the old page is left
        // first, the long-press counter of btn_setup9 is reset, and lastTab becomes the new id
        // only after the page has opened. A return before that, for a missing permission or an
        // unknown id, leaves lastTab unchanged, so the next tap tries again.
        btnListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id != lastTab) {
                    doOnExitTabs(lastTab);
                    findViewById(R.id.btn_setup9).setTag(0);
                    switch (id) {
                        case R.id.btn_tab1:
                            doTab1();
                            break;
                        case R.id.btn_tab2:
                            doTab2();
                            break;
                        case R.id.btn_tab3:
                            doTab3();
                            break;
                        case R.id.btn_tab4:
                            doTab4();
                            break;
                        case R.id.btn_tab5:
                            doTab5();
                            break;
                        case R.id.btn_setup1:
                        case R.id.btn_setup2:
                        case R.id.btn_setup3:
                        case R.id.btn_setup4:
                        case R.id.btn_setup5:
                        case R.id.btn_setup6:
                            // Scanning for LE devices needs location permission on Android 6 and
                            // later. askPermission returns true when it had to ask, and then the
                            // tap is dropped.
                            if (askPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                                return;
                            }
                            doSetup6(id);
                            break;
                        case R.id.btn_setup7:
                        case R.id.btn_setup8:
                        case R.id.btn_setup9:
                            break;
                        case R.id.btn_setup0:
                            doSetup0(id);
                            break;
                        case R.id.btn_setup10:
                            // The camera page starts its capture loop here: TakePic runs 500 ms
                            // later to focus and grab one frame.
                            if (askPermission(Manifest.permission.CAMERA)) {
                                return;
                            }
                            doSetup10();
                            handler.postDelayed(TakePic, 500);
                            break;
                        default:
                            return;
                    }
                    lastTab = id;
                }
            }
        };
        // Counts long presses in the view's tag: 0 goes to 1, 1 goes to 2, and the third press
        // opens the general parameter form. Any tab change in between resets the tag to 0 through
        // the click listener.
        findViewById(R.id.btn_setup9).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int i = (Integer) v.getTag();
                if (++i < 3) {
                    v.setTag(i);
                } else {
                    doSetup0(R.id.btn_setup0);
                    // Makes the form the open page, so the next tab tap leaves it and device acts
                    // are handled normally.
                    lastTab = R.id.btn_setup0;
                }
                return true;
            }
        });
        findViewById(R.id.btn_tab1).setOnClickListener(btnListener);
        findViewById(R.id.btn_tab2).setOnClickListener(btnListener);
        findViewById(R.id.btn_tab3).setOnClickListener(btnListener);
        findViewById(R.id.btn_tab4).setOnClickListener(btnListener);
        findViewById(R.id.btn_tab5).setOnClickListener(btnListener);
        findViewById(R.id.btn_setup0).setOnClickListener(btnListener);
        findViewById(R.id.btn_setup1).setOnClickListener(btnListener);
        findViewById(R.id.btn_setup2).setOnClickListener(btnListener);
        findViewById(R.id.btn_setup3).setOnClickListener(btnListener);
        findViewById(R.id.btn_setup4).setOnClickListener(btnListener);
        findViewById(R.id.btn_setup5).setOnClickListener(btnListener);
        findViewById(R.id.btn_setup6).setOnClickListener(btnListener);
        findViewById(R.id.btn_setup7).setOnClickListener(btnListener);
        findViewById(R.id.btn_setup8).setOnClickListener(btnListener);
        findViewById(R.id.btn_setup9).setOnClickListener(btnListener);
        findViewById(R.id.btn_setup10).setOnClickListener(btnListener);
        // setOnClickListener makes a view clickable, so the setup buttons are switched off after
        // their listener is set. callOnClick still runs the listener on an unclickable view, which
        // is how the tab buttons and the handler open these pages.
        findViewById(R.id.btn_setup0).setClickable(false);
        findViewById(R.id.btn_setup1).setClickable(false);
        findViewById(R.id.btn_setup2).setClickable(false);
        findViewById(R.id.btn_setup3).setClickable(false);
        findViewById(R.id.btn_setup4).setClickable(false);
        findViewById(R.id.btn_setup5).setClickable(false);
        findViewById(R.id.btn_setup6).setClickable(false);
        findViewById(R.id.btn_setup7).setClickable(false);
        findViewById(R.id.btn_setup8).setClickable(false);
        findViewById(R.id.btn_setup9).setClickable(false);
        findViewById(R.id.btn_setup10).setClickable(false);
        // Starts autofocus; the focus callback then asks for one preview frame to decode.
        TakePic = new Runnable() {
            @Override
            public void run() {
                if (mCamera != null) mCamera.autoFocus(mAutoFocusCallBack);
            }
        };
        // Switches the slot 0 LED off if it is online.
        LEDoff = new Runnable() {
            @Override
            public void run() {
                // Also clears later queued runs. An alert at 0 s schedules an off at 60 s and a
                // second alert at 30 s schedules one at 90 s; the run at 60 s removes the one at
                // 90 s.
                handler.removeCallbacks(LEDoff);
                if (bleAddress[0] != null) {
                    myBleDevice bleLED = bleDevices.get(bleAddress[0]);
                    if (bleLED.isOnline()) bleLED.writeLED(myBleDevice.colorK);
                }
            }
        };

        // Sends the current act and LED colour, with the device id, through LocalDB.pushAll as a
        // JSON object whose Act field is 80.
        pushData = new Runnable() {
            @Override
            public void run() {
                try {
                    // Removing pending runs first keeps a single timer chain: when pushData is
                    // posted while a delayed run is waiting, the new run deletes it and schedules
                    // the next one para0 ms later.
                    handler.removeCallbacks(pushData);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("Act", 80);
                    jsonObject.put("masterID", LocalDB.GetDeviceID());
                    jsonObject.put("actID", AppData.getInt("actID", 19));
                    jsonObject.put("ledColor", AppData.getInt("ledColor", 0));
                    LocalDB.pushAll(jsonObject.toString());
                } catch (Exception e) {
                } finally {
                    // Reschedules itself every para0 ms, also after an exception.
                    handler.postDelayed(this, para0);
                }
            }
        };
        // startDiscovery begins a classic discovery; the adapter is kept for LE scans and passed
        // to every device.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mBluetoothAdapter.startDiscovery();
        // Read back from preferences, so the defaults above or the values saved on the form
        // replace the field initialisers.
        para0 = AppData.getInt("para0", 0);
        para1 = AppData.getInt("para1", 0);
        // Each stored slot address gets a device built from the parameter string saved under that
        // address, or from a fallback whose last '/' field is negative, and slot i reports act id
        // i + 10.
        bleDevices.clear();
        for (int i = 0; i < deviceCount; i++) {
            bleAddress[i] = AppData.getString("bleAddress" + i, null);
            if (bleAddress[i] != null) {
                String bleDeviceInfo = AppData.getString(bleAddress[i], "none/00:00:00:00:00/-1");
                myBleDevice bleDevice = new myBleDevice(bleDeviceInfo, getApplicationContext(), handler, mBluetoothAdapter);
                bleDevice.setActID(i + 10);
                bleDevices.put(bleAddress[i], bleDevice);
            }
        }
        mActionType = getResources().getStringArray(R.array.actionArray);
    }

    /**
     * Only the Bluetooth enable request is handled: cancelling it closes the activity, and any
     * other result keeps it.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                if (resultCode == RESULT_CANCELED) {
                    finish();
                    return;
                }
                break;
        }
    }

    /**
     * Message 1 logs action 1 through the handler. With Bluetooth off, the enable dialog is shown
     * and nothing else runs until the next resume.
     */
    public void onResume() {
        super.onResume();
        handler.sendEmptyMessage(1);
        // 檢查BLE連線狀態
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!mBluetoothAdapter.isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        } else {
            // With no device picked in this process, tab 1 is opened, and if it is already open
            // the tab listener ignores the tap. Otherwise only the first start and the camera page
            // are handled; the camera page restarts the capture loop that onPause stopped.
            if (bleAddrList.isEmpty()) {
                findViewById(R.id.btn_tab1).callOnClick();
            } else
                switch (lastTab) {
                    case 0:
                        findViewById(R.id.btn_tab1).callOnClick();
                        handler.postDelayed(TakePic, 500);
                        break;
                    case R.id.btn_setup10:
                        handler.postDelayed(TakePic, 500);
                        break;
                }
            if (bleDevices != null) {
                for (Object key : bleDevices.keySet()) {
                    bleDevices.get(key).onResume();
                }
            }
            // Starts or restarts the push chain; because pushData removes its own pending runs,
            // repeated resumes still leave one chain.
            handler.post(pushData);
        }
    }

    /**
     * pushData keeps running while paused, and only onDestroy cancels it. Leaving the page stops a
     * scan or the capture loop, and message 2 logs action 2.
     */
    protected void onPause() {
        if (bleDevices != null) {
            for (Object key : bleDevices.keySet()) {
                bleDevices.get(key).onPause();
            }
        }
        doOnExitTabs(lastTab);
        handler.sendEmptyMessage(2);
        super.onPause();
    }

    /**
     * Stops the push chain and the devices, resets lastTab and logs action 0 through the handler;
     * with lastTab at 0, the redraw that follows touches no page.
     */
    protected void onDestroy() {
        handler.removeCallbacks(pushData);
        if (bleDevices != null) {
            for (Object key : bleDevices.keySet()) {
                bleDevices.get(key).onDestroy();
            }
        }
        lastTab = 0;
        handler.sendEmptyMessage(0);
        mBluetoothAdapter = null;
        super.onDestroy();
    }

    /**
     * Plays a raw sound unless para1 is 45. Each player releases itself on completion, so
     * overlapping alerts each own their player. MediaPlayer.create returns null when the resource
     * cannot be played.
     */
    private void playMP3(int mp3) {
        if (para1 != 45) {
            final MediaPlayer mp = MediaPlayer.create(this, mp3);
            if (mp == null) return;
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            mp.start();
        }
    }

    /**
     * Releases what an open page holds: the LE scan on the btn_setup5 page and the pending TakePic
     * on the camera page.
     */
    private void doOnExitTabs(int lastId) {
        switch (lastId) {
            case R.id.btn_setup5:
                scanLeDevice(false);
                break;
            case R.id.btn_setup10:
                handler.removeCallbacks(TakePic);
                break;
        }
    }

    /**
     * Shows the event summary. ledColor is forced to 0 when slot 0 is empty and to 19 when its
     * device is offline, before refreshTab1 picks the icons.
     */
    private void doTab1() {
        viewFlipperRoot.setDisplayedChild(1);
        if (bleAddress[0] == null) {
            AppData.edit().putInt("ledColor", 0).commit();
        } else {
            if (!bleDevices.get(bleAddress[0]).isOnline())
                AppData.edit().putInt("ledColor", 19).commit();
        }
        refreshTab1();
        // Tapping the event picture acts like tapping the LED picture.
        findViewById(R.id.imageViewEvent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.imageViewLED).callOnClick();
            }
        });
        // Steps the act: 11 to 15 clear to 19 and are logged and stored at once, 17 goes to 18, 18
        // or 19 go to 17 with white light, and any other act keeps its value. Every path except 18
        // or 19 sends colorK, which is off. Example: act 19 becomes 17, the LED turns white, and
        // LEDoff switches it off 720000 ms (12 minutes) later; the next tap gives 18 and turns it
        // off.
        findViewById(R.id.imageViewLED).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int act = AppData.getInt("actID", 19);
                byte[] ledColor = myBleDevice.colorK;
                switch (act) {
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                        act = 19;
                        LocalDB.SaveAct(System.currentTimeMillis(), 0, act, "");
                        AppData.edit().putInt("actID", act).commit();
                        alertOn = false;
                        break;
                    case 17:
                        alertOn = false;
                        act = 18;
                        lastLedAct = 18;
                        break;
                    case 18:
                    case 19:
                        act = 17;
                        lastLedAct = 17;
                        ledColor = myBleDevice.colorW;
                        break;
                }
                // Without an LED slot nothing is written to a device, and a change made from 17,
                // 18 or 19 is not stored.
                if (bleAddress[0] == null) {
                    AppData.edit().putInt("ledColor", 0).commit();
                } else {
                    myBleDevice bleLED = bleDevices.get(bleAddress[0]);
                    if (bleLED.isOnline()) {
                        LocalDB.SaveAct(System.currentTimeMillis(), 0, act, "");
                        AppData.edit().putInt("actID", act).commit();
                        bleLED.writeLED(ledColor);
                        handler.postDelayed(LEDoff, 720000);
                    } else {
                        // An offline LED keeps the stored act unchanged and marks ledColor 19.
                        AppData.edit().putInt("ledColor", 19).commit();
                    }
                }
                refreshTab1();
            }
        });
    }

    /**
     * Rebuilds the summary text from the log cursor, then picks the event icon from actID and the
     * LED icon from ledColor.
     */
    private void refreshTab1() {
        String Event = "";
        int i = 0;
        Cursor c = LocalDB.getLog();
        try {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                // i is raised before the check, so the loop stops when it reaches 30 and at most
                // 29 rows are shown.
                if (++i >= 30) break;
                // Column 1 holds the time in milliseconds and column 4 an action code used as an
                // index into mActionType. An exception here stops the loop but keeps the text
                // built so far.
                Event +=
                        sdf.format(new Date(c.getLong(1))) + "  "
                                + mActionType[c.getInt(4)] + "\n";
                c.moveToNext();
            }
        } catch (Exception e) {
        }
        // Closed outside the try, so a failed read still releases the cursor.
        c.close();
        ((TextView) findViewById(R.id.textViewEvent)).setText(Event);
        // This local shadows the field alertOn, so the field set by alerts does not affect this
        // icon.
        boolean alertOn;
        // The event icon follows actID: 11 to 15 each have a picture, and any other value shows
        // the satellite.
        switch (AppData.getInt("actID", 19)) {
            case 11:
                i = R.drawable.image_1bell;
                alertOn = false;
                break;
            case 12:
                i = R.drawable.image_2button;
                alertOn = false;
                break;
            case 13:
                i = R.drawable.image_room38;
                alertOn = true;
                // roomAlert is set only by act 13 and cleared only by the default branch; 11, 12,
                // 14 and 15 leave it as it was.
                roomAlert = 1;
                break;
            case 14:
                i = R.drawable.image_4door;
                alertOn = false;
                break;
            case 15:
                i = R.drawable.image_5window;
                alertOn = false;
                break;
            default:
                i = R.drawable.satellite;
                alertOn = false;
                roomAlert = 0;
                break;
        }
        ((ImageView) findViewById(R.id.imageViewEvent)).setImageResource(i);
        // The LED icon follows ledColor: 11 to 15 show colour pictures, 17 and 18 show light2, and
        // 0 or unknown values show light1. For 19, lastLedAct 17 or 0 gives light1, while 18 or 19
        // gives light2, or light1 when the local alertOn is true, which happens only for actID 13.
        switch (AppData.getInt("ledColor", 0)) {
            case 11:
                i = R.drawable.image_led_r;
                break;
            case 12:
                i = R.drawable.image_led_g;
                break;
            case 13:
                i = R.drawable.image_led_b;
                break;
            case 14:
                i = R.drawable.image_led_c;
                break;
            case 15:
                i = R.drawable.image_led_m;
                break;
            case 17:
                i = R.drawable.light2;
                break;
            case 18:
                i = R.drawable.light2;
                break;
            // For 19 with lastLedAct other than 17, 18, 19 or 0, control falls into default.
            case 19:
                if (lastLedAct == 17) {
                    i = R.drawable.light1;
                    if (alertOn) {
                        i = R.drawable.light1;
                    }
                    break;
                } else if (lastLedAct == 18) {
                    i = R.drawable.light2;
                    if (alertOn) {
                        i = R.drawable.light1;
                    }
                    break;
                } else if (lastLedAct == 19) {
                    i = R.drawable.light2;
                    if (alertOn) {
                        i = R.drawable.light1;
                    }
                    break;
                } else if (lastLedAct == 0) {
                    i = R.drawable.light1;
                    break;
                }
            default:
                i = R.drawable.light1;
        }
        ((ImageView) findViewById(R.id.imageViewLED)).setImageResource(i);
    }

    /**
     * Shows the whole log in a list. The CursorAdapter is created with auto-requery, so the rows
     * follow changes the database reports.
     */
    private void doTab2() {
        viewFlipperRoot.setDisplayedChild(2);
        // The previous adapter's cursor is closed before a new one replaces it.
        if (((ListView) findViewById(R.id.listViewAction)).getAdapter() != null)
            ((CursorAdapter) ((ListView) findViewById(R.id.listViewAction)).getAdapter()).changeCursor(null);
        ((ListView) findViewById(R.id.listViewAction)).setAdapter(
                new CursorAdapter(this, LocalDB.getLog(), true) {

                    @SuppressLint("InflateParams")
                    @Override
                    public View newView(Context context, Cursor cursor, ViewGroup parent) {
                        // The holder is stored in the row's tag, so bindView finds the text views
                        // without searching.
                        ViewHolder holder = new ViewHolder();
                        View inflate = getLayoutInflater().inflate(R.layout.listitem_action, null);
                        inflate.setTag(holder);
                        holder.item1 = (TextView) inflate.findViewById(R.id.textView01);
                        holder.item2 = (TextView) inflate.findViewById(R.id.textView02);
                        holder.item3 = (TextView) inflate.findViewById(R.id.textView03);
                        return inflate;
                    }

                    @Override
                    public void bindView(View view, Context context, Cursor cursor) {
                        ViewHolder holder = (ViewHolder) view.getTag();
                        // Column 1 is formatted as a date, column 3 is shown as text and column 4
                        // is mapped through mActionType.
                        holder.item1.setText(sdf.format(new Date(cursor.getLong(1))));
                        holder.item2.setText(cursor.getString(3));
                        holder.item3.setText(mActionType[cursor.getInt(4)]);
                        // Rows alternate backgrounds by position: 0 translucent, 1 line1, 2
                        // translucent.
                        view.setBackgroundResource(cursor.getPosition() % 2 == 0
                                ? R.drawable.translucent
                                : R.drawable.line1);

                    }

                    class ViewHolder {
                        TextView item1;
                        TextView item2;
                        TextView item3;
                    }
                }
        );
    }

    /**
     * Shows the push client list and wires adding a client by typed id or by QR scan. Each change
     * calls doTab3 again, which binds the listeners anew and replaces the adapter with a fresh
     * cursor.
     */
    private void doTab3() {
        viewFlipperRoot.setDisplayedChild(3);
        findViewById(R.id.textViewAddClient).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String s = ((EditText) findViewById(R.id.editTextClientID)).getText().toString();
                // The client id is built from the typed text: "12" becomes "a12:12@hover".
                // addClient refuses a short id by throwing; nothing is stored then.
                try {
                    LocalDB.addClient("a" + s + ":" + s + "@hover");
                    // A successful add queues pushData 5 s later, which restarts the push chain
                    // from there.
                    handler.postDelayed(pushData, 5000);
                } catch (Exception e) {
                }
                // Rebuilt on a later turn of the message loop, after this click returns.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        doTab3();
                    }
                });
            }
        });
        findViewById(R.id.textViewScan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera page opens only while fewer than 10 clients are listed.
                if (((ListView) findViewById(R.id.listViewClient)).getCount() < 10) {
                    findViewById(R.id.btn_setup10).callOnClick();
                }
            }
        });
        if (((ListView) findViewById(R.id.listViewClient)).getAdapter() != null)
            ((CursorAdapter) ((ListView) findViewById(R.id.listViewClient)).getAdapter()).changeCursor(null);
        ((ListView) findViewById(R.id.listViewClient)).setAdapter(
                new CursorAdapter(this, LocalDB.dump("client_data"), true) {
                    @SuppressLint("InflateParams")
                    @Override
                    public View newView(Context context, Cursor cursor, ViewGroup parent) {
                        ViewHolder holder = new ViewHolder();
                        View inflate = getLayoutInflater().inflate(R.layout.listitem_client, null);
                        inflate.setTag(holder);
                        holder.item1 = (ImageView) inflate.findViewById(R.id.imageViewPush);
                        holder.item2 = (EditText) inflate.findViewById(R.id.editTextClient);
                        holder.item3 = (ImageView) inflate.findViewById(R.id.imageViewDelete);
                        return inflate;
                    }

                    @Override
                    public void bindView(View view, Context context, Cursor cursor) {
                        // Listeners are replaced at every bind and capture this row's clientID, so
                        // a reused row acts on the client it now shows.
                        final ViewHolder holder = (ViewHolder) view.getTag();
                        boolean pushOn = cursor.getInt(4) == 1;
                        final String clientID = cursor.getString(6);
                        holder.item1.setImageResource(pushOn ? R.drawable.pushon : R.drawable.pushoff);
                        holder.item1.setSelected(pushOn);
                        holder.item1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The selected state mirrors the stored flag: a selected icon
                                // stores 0 and turns off, and an unselected one stores 1 and turns
                                // on.
                                boolean b = v.isSelected();
                                LocalDB.setClientState(clientID, b ? 0 : 1);
                                ((ImageView) v).setImageResource(b ? R.drawable.pushoff : R.drawable.pushon);
                                v.setSelected(!b);
                            }
                        });
                        // A reused row drops the watcher of the client it showed before, so setText
                        // saves no title under that client.
                        holder.item2.removeTextChangedListener(holder.watcher);
                        holder.item2.setText(cursor.getString(3));
                        holder.item2.addTextChangedListener(holder.watcher = new TextWatcher() {
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                // Clearing the field keeps the old title, since empty text is not
                                // saved.
                                if (s.length() <= 0) return;
                                LocalDB.setClientTitle(clientID, s.toString());
                            }
                        });
                        // The row key from column 1 is carried in the delete icon's drawing cache
                        // background colour, read back on click and passed with clientID to
                        // delClient.
                        holder.item3.setDrawingCacheBackgroundColor(cursor.getInt(1));
                        holder.item3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int t = v.getDrawingCacheBackgroundColor();
                                LocalDB.delClient(t, clientID);
                                doTab3();
                            }
                        });

                    }

                    // The watcher is kept so the next bind can remove it.
                    class ViewHolder {
                        ImageView item1;
                        EditText item2;
                        ImageView item3;
                        TextWatcher watcher;
                    }
                }
        );
    }

    /**
     * Shows the six slots. Addresses are reloaded from preferences, which also drops a ""
     * placeholder left by a pairing page that picked nothing.
     */
    private void doTab4() {
        viewFlipperRoot.setDisplayedChild(4);
        ListData.clear();
        bleNumber = 0;
        while (bleNumber < deviceCount) {
            bleAddress[bleNumber] = AppData.getString("bleAddress" + bleNumber, null);
            bleNumber++;
        }
        // The loop leaves bleNumber at 6, so the switch enters at case 6 and falls through each
        // case. Every slot gets its label and an icon ending in 2 when empty, 1 when its device is
        // online and 0 when offline. Among the buttons, btn_setup1 and btn_setup4 end up clickable
        // and the others do not.
        switch (bleNumber) {
            case 6:
                findViewById(R.id.btn_setup6).setClickable(false);
                ((TextView) findViewById(R.id.txt_dev6)).setText(getString(R.string.set_ble));
                ((ImageView) RootView.findViewById(R.id.img_dev6)).setImageResource(
                        bleAddress[5] == null ? R.drawable.icon_window2 : bleDevices.get(bleAddress[5]).isOnline() ? R.drawable.icon_window1 : R.drawable.icon_window0
                );
            case 5:
                findViewById(R.id.btn_setup5).setClickable(false);
                ((TextView) findViewById(R.id.txt_dev5)).setText(getString(R.string.set_ble));
                ((ImageView) RootView.findViewById(R.id.img_dev5)).setImageResource(
                        bleAddress[4] == null ? R.drawable.icon_door2 : bleDevices.get(bleAddress[4]).isOnline() ? R.drawable.icon_door1 : R.drawable.icon_door0
                );
            case 4:
                findViewById(R.id.btn_setup4).setClickable(true);
                ((TextView) findViewById(R.id.txt_dev4)).setText(getString(R.string.set_ble));
                ((ImageView) RootView.findViewById(R.id.img_dev4)).setImageResource(
                        bleAddress[3] == null ? R.drawable.icon_bed2 : bleDevices.get(bleAddress[3]).isOnline() ? R.drawable.icon_bed1 : R.drawable.icon_bed0
                );
            case 3:
                findViewById(R.id.btn_setup3).setClickable(false);
                ((TextView) findViewById(R.id.txt_dev3)).setText(getString(R.string.set_ble));
                ((ImageView) RootView.findViewById(R.id.img_dev3)).setImageResource(
                        bleAddress[2] == null ? R.drawable.icon_button2 : bleDevices.get(bleAddress[2]).isOnline() ? R.drawable.icon_button1 : R.drawable.icon_button0
                );
            case 2:
                findViewById(R.id.btn_setup2).setClickable(false);
                ((TextView) findViewById(R.id.txt_dev2)).setText(getString(R.string.set_ble));
                ((ImageView) RootView.findViewById(R.id.img_dev2)).setImageResource(
                        bleAddress[1] == null ? R.drawable.icon_bell2 : bleDevices.get(bleAddress[1]).isOnline() ? R.drawable.icon_bell1 : R.drawable.icon_bell0
                );
            case 1:
                findViewById(R.id.btn_setup1).setClickable(true);
                ((TextView) findViewById(R.id.txt_dev1)).setText(getString(R.string.set_ble));
                ((ImageView) RootView.findViewById(R.id.img_dev1)).setImageResource(
                        bleAddress[0] == null ? R.drawable.icon_led2 : bleDevices.get(bleAddress[0]).isOnline() ? R.drawable.icon_led1 : R.drawable.icon_led0
                );
            case 0:
                if (!findViewById(R.id.btn_setup1).isClickable()) {
                    findViewById(R.id.btn_setup1).setClickable(true);
                    ((TextView) findViewById(R.id.txt_dev1)).setText(getString(R.string.add_ble));
                    ((ImageView) RootView.findViewById(R.id.img_dev1)).setImageResource(R.drawable.icon_add);
                }
        }
    }

    /**
     * Shows the app's version name and code, and a lookup failure leaves the text as it was. The
     * three links open the mail app or a browser with targets taken from string resources.
     */
    private void doTab5() {
        viewFlipperRoot.setDisplayedChild(5);
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            ((TextView) findViewById(R.id.textViewApp)).setText(
                    getString(R.string.about1) + info.versionName + "\n" + info.versionCode
            );
        } catch (Exception e) {
        }
        findViewById(R.id.textViewMail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(getString(R.string.strContactEmail));
                Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                it.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.strEmailSubject));
                it.putExtra(Intent.EXTRA_TEXT, getString(R.string.strEmailContent));
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(it);
            }
        });
        findViewById(R.id.textViewWeb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = getString(R.string.strContactUrl);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
        findViewById(R.id.textViewWeb2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = getString(R.string.strContactHelp);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
    }

    /**
     * Returns true when a runtime request had to be made, so the caller drops its action and the
     * user taps again after answering. Returns false when the permission is held, or on Android
     * before 6, where permissions are granted at install.
     */
    private boolean askPermission(String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                // The toast appears when no rationale is recommended, which covers the first
                // request and a permission the user has barred from being asked again.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    Toast.makeText(getApplication(), getString(R.string.requestPermissions), Toast.LENGTH_LONG).show();
                }
                // request permission
                ActivityCompat.requestPermissions(this,
                        new String[]{permission},
                        MY_PERMISSIONS_REQUEST);
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the parameter form for a tag slot (3 to 5) or the general settings, with only the
     * matching group visible; any other id goes back to tab 4. The Save listener writes the values
     * to the device or to preferences, logs the change and returns to tab 4.
     */
    private void doSetup0(final int setupID) {
        viewFlipperRoot.setDisplayedChild(6);
        // setupID is either a device slot index (3..5) or the id of btn_setup0
        switch (setupID) {
            case 3: {
                // The device's parameter string is split on '/' and its third field on ','; fields
                // 1, 2, 4 and 3 fill the form's first to fourth boxes.
                String[] s = bleDevices.get(bleAddress[setupID]).getPara().split("/");
                s = s[2].split(",");
                ((EditText) findViewById(R.id.editTextP30)).setText(s[1]);
                ((EditText) findViewById(R.id.editTextP31)).setText(s[2]);
                ((EditText) findViewById(R.id.editTextP32)).setText(s[4]);
                ((EditText) findViewById(R.id.editTextP33)).setText(s[3]);
                ((View) findViewById(R.id.editTextP0).getParent().getParent()).setVisibility(View.GONE);
                ((View) findViewById(R.id.editTextP30).getParent().getParent()).setVisibility(View.VISIBLE);
                ((View) findViewById(R.id.editTextP40).getParent().getParent()).setVisibility(View.GONE);
                ((View) findViewById(R.id.editTextP50).getParent().getParent()).setVisibility(View.GONE);
            }
            break;
            case 4: {
                String[] s = bleDevices.get(bleAddress[setupID]).getPara().split("/");
                s = s[2].split(",");
                ((EditText) findViewById(R.id.editTextP40)).setText(s[1]);
                ((EditText) findViewById(R.id.editTextP41)).setText(s[2]);
                ((EditText) findViewById(R.id.editTextP42)).setText(s[4]);
                ((EditText) findViewById(R.id.editTextP43)).setText(s[3]);
                ((View) findViewById(R.id.editTextP0).getParent().getParent()).setVisibility(View.GONE);
                ((View) findViewById(R.id.editTextP30).getParent().getParent()).setVisibility(View.GONE);
                ((View) findViewById(R.id.editTextP40).getParent().getParent()).setVisibility(View.VISIBLE);
                ((View) findViewById(R.id.editTextP50).getParent().getParent()).setVisibility(View.GONE);
            }
            break;
            case 5: {
                String[] s = bleDevices.get(bleAddress[setupID]).getPara().split("/");
                s = s[2].split(",");
                ((EditText) findViewById(R.id.editTextP50)).setText(s[1]);
                ((EditText) findViewById(R.id.editTextP51)).setText(s[2]);
                ((EditText) findViewById(R.id.editTextP52)).setText(s[4]);
                ((EditText) findViewById(R.id.editTextP53)).setText(s[3]);
                ((View) findViewById(R.id.editTextP0).getParent().getParent()).setVisibility(View.GONE);
                ((View) findViewById(R.id.editTextP30).getParent().getParent()).setVisibility(View.GONE);
                ((View) findViewById(R.id.editTextP40).getParent().getParent()).setVisibility(View.GONE);
                ((View) findViewById(R.id.editTextP50).getParent().getParent()).setVisibility(View.VISIBLE);
            }
            break;
            case R.id.btn_setup0:
                ((EditText) findViewById(R.id.editTextP0)).setText("" + AppData.getInt("para0", 0) / 60000);
                ((EditText) findViewById(R.id.editTextP1)).setText("" + AppData.getInt("para1", 0));
                ((View) findViewById(R.id.editTextP0).getParent().getParent()).setVisibility(View.VISIBLE);
                ((View) findViewById(R.id.editTextP30).getParent().getParent()).setVisibility(View.GONE);
                ((View) findViewById(R.id.editTextP40).getParent().getParent()).setVisibility(View.GONE);
                ((View) findViewById(R.id.editTextP50).getParent().getParent()).setVisibility(View.GONE);
                break;
            default:
                findViewById(R.id.btn_tab4).callOnClick();
                return;
        }
        findViewById(R.id.textViewSaveP).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any parse failure, and any zero or negative value, throws; the catch swallows
                // it, so nothing is saved and the form stays open.
                try {
                    switch (setupID) {
                        case 3: {
                            int para30 = Integer.valueOf(((EditText) findViewById(R.id.editTextP30)).getText().toString()) / 10;
                            int para31 = Integer.valueOf(((EditText) findViewById(R.id.editTextP31)).getText().toString());
                            int para32 = Integer.valueOf(((EditText) findViewById(R.id.editTextP33)).getText().toString()) * 1000;
                            float para33 = Float.valueOf(((EditText) findViewById(R.id.editTextP32)).getText().toString());
                            // throw null raises a NullPointerException, which is caught below like
                            // any other rejection.
                            if (para30 * para31 * para32 * para33 <= 0.0f) throw null;
                            // Example: P30 = 50, P31 = 3, P33 = 2, P32 = 1.5 gives
                            // "/0,5,3,2000,1.5". Formatted in Locale.US, so the %.1f field keeps
                            // its decimal point in every locale.
                            String s3 = String.format(Locale.US, "/0,%d,%d,%d,%.1f", para30, para31, para32, para33);
                            // The device builds its full string from this fragment. Reading it
                            // back stores exactly that string under the device's address, and the
                            // log records it as action 6, 7 or 8 for slots 3, 4 and 5.
                            bleDevices.get(bleAddress[setupID]).setPara(s3);
                            s3 = bleDevices.get(bleAddress[setupID]).getPara();
                            AppData.edit()
                                    .putString(bleAddress[setupID], s3)
                                    .commit();
                            LocalDB.SaveAct(System.currentTimeMillis(), 0, 6, s3);
                        }
                        break;
                        case 4: {
                            int para40 = Integer.valueOf(((EditText) findViewById(R.id.editTextP40)).getText().toString()) / 10;
                            int para41 = Integer.valueOf(((EditText) findViewById(R.id.editTextP41)).getText().toString());
                            int para42 = Integer.valueOf(((EditText) findViewById(R.id.editTextP43)).getText().toString()) * 1000;
                            float para43 = Float.valueOf(((EditText) findViewById(R.id.editTextP42)).getText().toString());
                            if (para40 * para41 * para42 * para43 <= 0.0f) throw null;
                            String s4 = String.format(Locale.US, "/0,%d,%d,%d,%.1f", para40, para41, para42, para43);
                            bleDevices.get(bleAddress[setupID]).setPara(s4);
                            s4 = bleDevices.get(bleAddress[setupID]).getPara();
                            AppData.edit()
                                    .putString(bleAddress[setupID], s4)
                                    .commit();
                            LocalDB.SaveAct(System.currentTimeMillis(), 0, 7, s4);
                        }
                        break;
                        case 5: {
                            int para50 = Integer.valueOf(((EditText) findViewById(R.id.editTextP50)).getText().toString()) / 10;
                            int para51 = Integer.valueOf(((EditText) findViewById(R.id.editTextP51)).getText().toString());
                            int para52 = Integer.valueOf(((EditText) findViewById(R.id.editTextP53)).getText().toString()) * 1000;
                            float para53 = Float.valueOf(((EditText) findViewById(R.id.editTextP52)).getText().toString());
                            if (para50 * para51 * para52 * para53 <= 0.0f) throw null;
                            String s5 = String.format(Locale.US, "/0,%d,%d,%d,%.1f", para50, para51, para52, para53);
                            bleDevices.get(bleAddress[setupID]).setPara(s5);
                            s5 = bleDevices.get(bleAddress[setupID]).getPara();
                            AppData.edit()
                                    .putString(bleAddress[setupID], s5)
                                    .commit();
                            LocalDB.SaveAct(System.currentTimeMillis(), 0, 8, s5);
                        }
                        break;
                        case R.id.btn_setup0:
                            // Minutes become milliseconds: 2 gives 120000, and with para1 at 44
                            // the log text is "120000,44".
                            int N0 = Integer.valueOf(((EditText) findViewById(R.id.editTextP0)).getText().toString()) * 60000;
                            int N1 = Integer.valueOf(((EditText) findViewById(R.id.editTextP1)).getText().toString());
                            if (N0 * N1 <= 0) throw null;
                            AppData.edit()
                                    .putInt("para0", N0)
                                    .putInt("para1", N1)
                                    .commit();
                            // The fields are refreshed from the stored values. pushData uses the
                            // new para0 for its next reschedule, and later alerts use it for
                            // LEDoff.
                            para0 = AppData.getInt("para0", 0);
                            para1 = AppData.getInt("para1", 0);
                            LocalDB.SaveAct(System.currentTimeMillis(), 0, 9, String.format("%d,%d", N0, N1));
                            break;
                    }
                    // lastTab is not btn_tab4 here, so the tap opens tab 4.
                    findViewById(R.id.btn_tab4).callOnClick();
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Shows the camera page; the first call also registers the surface callback and sizes the
     * preview once layout has run.
     */
    private void doSetup10() {
        viewFlipperRoot.setDisplayedChild(8);
        if (!initCamera) {
            SurfaceHolder holder = ((SurfaceView) findViewById(R.id.SurfaceView01)).getHolder();
            // Push buffers are required for a camera preview on old Android versions and are
            // ignored by newer ones.
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            holder.addCallback(mySurfaceHolderCallback);
            ViewTreeObserver vto = viewFlipperRoot.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed at once, so the sizing runs on one layout pass only.
                    viewFlipperRoot.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    tempView = RootView.findViewById(R.id.CameraLayout);
                    int w = tempView.getWidth();
                    int h = tempView.getHeight();
                    tempView = RootView.findViewById(R.id.PreViewLayout);
                    RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) tempView.getLayoutParams();
                    p.width = w;
                    // The preview spans the container width with a 640:480 height, matching the
                    // portrait-rotated frame, so a 1080-wide container gives 1440. With a
                    // container 1200 high, (1440 - 1200) / -2 = -120, so equal negative margins
                    // crop 120 pixels at the top and at the bottom.
                    p.height = CameraWidth * w / CameraHeight;
                    w = (p.height - h) / -2;
                    p.topMargin = w;
                    p.bottomMargin = w;
                    tempView.setLayoutParams(p);
                    initCamera = true;
                }
            });
        }
    }

    /**
     * Shows the pairing page for slots 0 to 5 and wires scanning, picking, removal, the type
     * picker and the LED test buttons. Each slot has a default type: slot 0 LED, slot 1 bell, slot
     * 2 button, and slots 3 to 5 tag.
     */
    private void doSetup6(int id) {
        viewFlipperRoot.setDisplayedChild(7);
        int[] iconType = new int[]{
                R.drawable.icon_tag1,
                R.drawable.icon_bell1,
                R.drawable.icon_button1,
                R.drawable.icon_led1
        };
        final int bleID;
        switch (id) {
            case R.id.btn_setup1:
                bleID = 0;
                bleDeviceType = 3;
                break;
            case R.id.btn_setup2:
                bleID = 1;
                bleDeviceType = 1;
                break;
            case R.id.btn_setup3:
                bleID = 2;
                bleDeviceType = 2;
                break;
            case R.id.btn_setup4:
                bleID = 3;
                bleDeviceType = 0;
                break;
            case R.id.btn_setup5:
                bleID = 4;
                bleDeviceType = 0;
                break;
            case R.id.btn_setup6:
                bleID = 5;
                bleDeviceType = 0;
                break;
            default:
                // Posted so that tab 4 opens after the tab listener has stored lastTab for this
                // click.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.btn_tab4).callOnClick();
                    }
                });
                return;
        }
        // A filled slot reuses its device; an empty one gets a fresh device built from "//" and
        // the type, with empty name and address.
        bleDeviceNow = (bleAddress[bleID] == null) ? new myBleDevice("//" + bleDeviceType, getApplicationContext(), handler, mBluetoothAdapter) : bleDevices.get(bleAddress[bleID]);
        findViewById(R.id.imageViewDevice).setTag(bleDeviceNow);
        // A long press on a tag that has an address opens its parameter form. Only slots 3 to 5
        // have one, and doSetup0 sends the other ids back to tab 4.
        findViewById(R.id.imageViewDevice).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                myBleDevice d = (myBleDevice) v.getTag();
                if (!d.getDeviceAddress().isEmpty())
                    if (d.getDeviceType() == 0) {
                        doSetup0(bleID);
                        lastTab = R.id.btn_setup0;
                    }
                return true;
            }
        });
        bleDeviceType = bleDeviceNow.getDeviceType();
        // A device reporting a negative type takes the slot's "" placeholder in bleAddress and
        // bleDevices, falls back to the slot's default type and has that type's layout disabled.
        if (bleDeviceType < 0) {
            bleAddress[bleID] = "";
            bleDevices.put("", bleDeviceNow);
            switch (bleID) {
                case 0:
                    bleDeviceType = 3;
                    findViewById(R.id.layoutLed).setEnabled(false);
                    break;
                case 1:
                case 2:
                    bleDeviceType = bleID;
                    findViewById(R.id.layoutBtn).setEnabled(false);
                    break;
                case 3:
                case 4:
                case 5:
                    bleDeviceType = 0;
                    findViewById(R.id.layoutTag).setEnabled(false);
                    break;
            }
        }
        findViewById(R.id.layoutTag).setVisibility(bleDeviceType == 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.layoutBtn).setVisibility(bleDeviceType == 1 || bleDeviceType == 2 ? View.VISIBLE : View.GONE);
        findViewById(R.id.layoutLed).setVisibility(bleDeviceType == 3 ? View.VISIBLE : View.GONE);
        // Tags (type 0) and bells or buttons (types 1 and 2) show a battery level taken from the
        // last ',' field of the parameter string, so "...,72" shows 72. LEDs show none.
        if (bleDeviceType < 1) {
            String s = bleDeviceNow.getPara();
            s = s.substring(s.lastIndexOf(",") + 1);
            int mBatteryLevel = Integer.valueOf(s);
            ((ImageView) findViewById(R.id.imageViewBatteryT)).setImageLevel(mBatteryLevel);
            ((TextView) findViewById(R.id.textViewBatteryT)).setText("" + mBatteryLevel);
        } else if (bleDeviceType < 3) {
            String s = bleDeviceNow.getPara();
            s = s.substring(s.lastIndexOf(",") + 1);
            int mBatteryLevel = Integer.valueOf(s);
            ((ImageView) findViewById(R.id.imageViewBatteryB)).setImageLevel(mBatteryLevel);
            ((TextView) findViewById(R.id.textViewBatteryB)).setText("" + mBatteryLevel);
        }
        findViewById(R.id.textViewSearch).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.imageViewDevice)).setImageResource(iconType[bleDeviceType]);
        String bleDeviceNameNow = bleDeviceNow.getDeviceName();
        String bleAddressNow = bleDeviceNow.getDeviceAddress();
        String bleDeviceName = "";
        // The label "name/address" and the remove icon appear only once the device has an address.
        if (!bleAddressNow.isEmpty()) {
            bleDeviceName = bleDeviceNameNow + "/" + bleAddressNow;
        }
        ((TextView) findViewById(R.id.TextViewDevice)).setText(bleDeviceName);
        findViewById(R.id.imageViewRemove).setVisibility(bleDeviceName.isEmpty() ? View.GONE : View.VISIBLE);
        // Unpairs the device. It is shut down and cleared, its address leaves the map, the picked
        // list and preferences, the slot keys are reset, and a new scan starts.
        findViewById(R.id.imageViewRemove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanLeDevice(false);
                findViewById(R.id.textViewSearch).setVisibility(View.GONE);
                String addr = bleDeviceNow.getDeviceAddress();
                bleDeviceNow.onDestroy();
                bleDeviceNow.setDeviceAddress("");
                bleDevices.remove(addr);
                bleAddrList.remove(addr);
                // List.toString gives "[a, b]", so stripping the brackets and spaces stores "a,b".
                String aList = bleAddrList.toString().replace("[", "").replace("]", "").replace(" ", "");
                AppData.edit().remove(addr).putString("bleAddrList", aList).commit();
                findViewById(R.id.textViewSearch).setVisibility(View.VISIBLE);
                // The slot's name entry is reset to "//-1".
                AppData.edit()
                        .remove("bleAddress" + bleID)
                        .putString("bleDeviceName" + bleID, "/" + "/-1")
                        .commit();
                bleAddress[bleID] = null;
                ((TextView) findViewById(R.id.TextViewDevice)).setText("");
                findViewById(R.id.imageViewRemove).setVisibility(View.GONE);
                scanLeDevice(bleDeviceType >= 0);
            }
        });
        findViewById(R.id.textViewSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stopping first cancels the running scan; the new scan then clears the list and
                // restarts the 5 s timer.
                scanLeDevice(false);
                scanLeDevice(bleDeviceType >= 0);
            }
        });
        // Opening the page starts a scan at once.
        findViewById(R.id.textViewSearch).callOnClick();
        ((ListView) findViewById(R.id.listViewDevice)).setAdapter(
                new ArrayAdapter<String>(this, 0, ListData) {
                    @SuppressLint("InflateParams")
                    public View getView(int position, View v, ViewGroup parent) {
                        if (v == null) {
                            v = getLayoutInflater().inflate(R.layout.listitem_device, null);
                        }
                        String d = getItem(position);
                        ((TextView) v.findViewById(R.id.textViewDevice)).setText(d);
                        v.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A pick stops the scan, ignores the "no new device" row and shuts
                                // down any device this slot had before.
                                scanLeDevice(false);
                                String info = ((TextView) v.findViewById(R.id.textViewDevice)).getText().toString();
                                if (info.equals(getString(R.string.ble_no_new_discover))) return;
                                String bleDeviceName;
                                String bleAddressName;
                                String addr0 = bleDeviceNow.getDeviceAddress();
                                if (!addr0.isEmpty()) {
                                    bleDeviceNow.onDestroy();
                                    bleDevices.remove(addr0);
                                    bleAddrList.remove(addr0);
                                }
                                // list entries are "rssi/name/address"
                                String device = info.substring(info.indexOf("/") + 1);
                                // Example: "-52/Tag1/AB" gives device "Tag1/AB", address "AB" and
                                // name "Tag1".
                                bleAddressName = device.substring(device.lastIndexOf("/") + 1);
                                bleDeviceName = device.substring(0, device.indexOf("/"));
                                // The same object keeps serving the slot under its new address and
                                // is given the page's bleDeviceType and act id slot + 10.
                                bleDeviceNow.setDeviceAddress(bleAddressName);
                                bleDeviceNow.setDeviceName(bleDeviceName);
                                bleDeviceNow.setDeviceType(bleDeviceType);
                                bleAddrList.add(bleAddressName);
                                bleDevices.put(bleAddressName, bleDeviceNow);
                                String aList = bleAddrList.toString().replace("[", "").replace("]", "").replace(" ", "");
                                // Saves the picked list, the device's parameter string under its
                                // address, the slot address and the slot name as
                                // "name/address/type".
                                AppData.edit()
                                        .remove(addr0)
                                        .putString("bleAddrList", aList)
                                        .putString(bleAddressName, bleDeviceNow.getPara())
                                        .commit();
                                ((TextView) findViewById(R.id.TextViewDevice)).setText(device);
                                bleAddress[bleID] = bleAddressName;
                                AppData.edit()
                                        .putString("bleAddress" + bleID, bleAddress[bleID])
                                        .putString("bleDeviceName" + bleID, device + "/" + bleDeviceType)
                                        .commit();
                                bleDeviceNow.setActID(bleID + 10);
                                // Connects the device; the new scan then clears the list for the
                                // next pick.
                                bleDeviceNow.onResume();
                                findViewById(R.id.imageViewRemove).setVisibility(View.VISIBLE);
                                scanLeDevice(true);
                            }
                        });
                        // auto-select a device whose signal is stronger than the para1 threshold
                        int i = d.indexOf("/");
                        // The number between '-' and the first '/' is compared with para1:
                        // "-40/..." gives 40, below 44, so the row picks itself, while "-52/..."
                        // does not. A row with no '/' after its first character is skipped.
                        if (i > 0)
                            if (para1 > Integer.valueOf(d.substring(d.indexOf("-") + 1, i))) {
                                v.callOnClick();
                            }
                        return v;
                    }
                }
        );
        // The type picker changes the device's type and the icon at once, but bleDeviceType, the
        // visible layout and the scan filter keep the earlier type until the page is opened again;
        // a later pick stores bleDeviceType on the device.
        findViewById(R.id.imageViewTag).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bleDeviceNow.setDeviceType(0);
                findViewById(R.id.textViewSearch).setVisibility(View.VISIBLE);
                ((ImageView) findViewById(R.id.imageViewDevice)).setImageResource(R.drawable.icon_tag1);
            }
        });
        findViewById(R.id.imageViewBell).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bleDeviceNow.setDeviceType(1);
                findViewById(R.id.textViewSearch).setVisibility(View.VISIBLE);
                ((ImageView) findViewById(R.id.imageViewDevice)).setImageResource(R.drawable.icon_bell1);
            }
        });
        findViewById(R.id.imageViewBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bleDeviceNow.setDeviceType(2);
                findViewById(R.id.textViewSearch).setVisibility(View.VISIBLE);
                ((ImageView) findViewById(R.id.imageViewDevice)).setImageResource(R.drawable.icon_button1);
            }
        });
        findViewById(R.id.imageViewLed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bleDeviceNow.setDeviceType(3);
                findViewById(R.id.textViewSearch).setVisibility(View.VISIBLE);
                ((ImageView) findViewById(R.id.imageViewDevice)).setImageResource(R.drawable.icon_led1);
            }
        });
        // The test buttons write a colour straight to the device on the page.
        findViewById(R.id.imageViewLedK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bleDeviceNow.writeLED(myBleDevice.colorK);
            }
        });
        findViewById(R.id.imageViewLedW).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bleDeviceNow.writeLED(myBleDevice.colorW);
            }
        });
        findViewById(R.id.imageViewLedR).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bleDeviceNow.writeLED(myBleDevice.colorR);
            }
        });
        findViewById(R.id.imageViewLedG).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bleDeviceNow.writeLED(myBleDevice.colorG);
            }
        });
        findViewById(R.id.imageViewLedB).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bleDeviceNow.writeLED(myBleDevice.colorB);
            }
        });
        findViewById(R.id.imageViewLedY).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bleDeviceNow.writeLED(myBleDevice.colorY);
            }
        });
    }

    /**
     * Starts a 5 s LE scan that fills ListData, or stops the current one. A stop leaves the
     * pending timer in place, and it still runs when due.
     */
    private void scanLeDevice(final boolean enable) {
        if (mBluetoothAdapter != null) {
            if (enable) {
                mScanning = true;
                // A restarted scan cancels the earlier stop timer, so only its own one ends it.
                handler.removeCallbacksAndMessages(mLeScanCallback);
                // The search button stays disabled until the timer ends the scan.
                findViewById(R.id.textViewSearch).setEnabled(false);
                ListData.clear();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((BaseAdapter) ((ListView) findViewById(R.id.listViewDevice)).getAdapter()).notifyDataSetChanged();
                    }
                });
                mBluetoothAdapter.startLeScan(mLeScanCallback);
                // The callback object serves as the token, so a later start can find and remove
                // this timer.
                handler.postAtTime(new Runnable() {
                    @Override
                    public void run() {
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                        // An empty result shows the "no new device" row.
                        if (ListData.isEmpty()) {
                            ListData.add(getString(R.string.ble_no_new_discover));
                            ((BaseAdapter) ((ListView) findViewById(R.id.listViewDevice)).getAdapter()).notifyDataSetChanged();
                        }
                        findViewById(R.id.textViewSearch).setEnabled(true);
                        mScanning = false;
                    }
                }, mLeScanCallback, SystemClock.uptimeMillis() + SCAN_PERIOD);
            } else {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                mScanning = false;
            }
        }
    }

    /**
     * Owns the camera: it is opened and set up when the surface appears, previewed when the
     * surface changes and released when it goes away.
     */
    private SurfaceHolder.Callback mySurfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                int CameraID = 0;
                mCamera = Camera.open(CameraID);
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(CameraID, info);
                int rotation = 90;
                switch (getWindowManager().getDefaultDisplay().getRotation()) {
                    case Surface.ROTATION_0:
                        rotation = 0;
                        break;
                    case Surface.ROTATION_90:
                        rotation = 90;
                        break;
                    case Surface.ROTATION_180:
                        rotation = 180;
                        break;
                    case Surface.ROTATION_270:
                        rotation = 270;
                        break;
                }
                // Display orientation example: a back camera with sensor orientation 90 at display
                // rotation 0 gives (90 - 0 + 360) % 360 = 90, and at rotation 90 it gives 0.
                int result;
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    result = (info.orientation + rotation) % 360;
                } else {
                    result = (info.orientation - rotation + 360) % 360;
                }
                mCamera.setDisplayOrientation(result);
                Camera.Parameters parameters = mCamera.getParameters();
                // The preview size is fixed at 640 by 480. If any step fails, the camera is
                // released and left null, so the scan loop does nothing.
                parameters.setPreviewSize(CameraWidth, CameraHeight);
                mCamera.setParameters(parameters);
                mCamera.setPreviewDisplay(holder);
            } catch (Exception e) {
                if (mCamera != null) mCamera.release();
                mCamera = null;
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.setPreviewCallback(null);
                mCamera.release();
                mCamera = null;
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                   int height) {
            // The preview starts on each surface change.
            if (mCamera != null) mCamera.startPreview();
        }

    };

    /**
     * Set in onCreate, together with LEDoff and pushData.
     */
    private Runnable TakePic;

    private Runnable LEDoff;
    private Runnable pushData;

    /**
     * Asks for one preview frame whether or not focus succeeded.
     */
    private Camera.AutoFocusCallback mAutoFocusCallBack = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            if (mCamera != null) {
                mCamera.setOneShotPreviewCallback(previewCallback);
            }
        }
    };
    /**
     * Decodes one frame: only the scan window's luminance is read, every format MultiFormatReader
     * supports is tried, and the decoded text becomes a new client.
     */
    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            try {
                // Restrict the source frame to the scan area.
                PlanarYUVLuminanceSource source =
                        new PlanarYUVLuminanceSource(data, CameraWidth, CameraHeight,
                                ScanLeft, ScanTop, ScanWidth, ScanHeight, false);
                BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
                MultiFormatReader reader = new MultiFormatReader();
                // The decode will throw exception if failed
                LocalDB.addClient(reader.decode(bitmap).getText());
                // Queues pushData in 5 s and switches to the client page.
                handler.postDelayed(pushData, 5000);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.btn_tab3).callOnClick();
                    }
                });
            } catch (Exception e) {
                // A frame without a code, or a rejected client, is retried 300 ms later while the
                // camera page is open. Leaving the page removes TakePic, and this check stops a
                // frame already in flight from rescheduling.
                if (lastTab == R.id.btn_setup10)
                    handler.postDelayed(TakePic, 300);
            }
        }
    };

    /**
     * Collects matching devices seen during an LE scan.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            String deviceAddr = device.getAddress();
            // A device without a name gives "/address", which matches no name prefix.
            String deviceName = device.getName() == null ? "" : device.getName();
            deviceName = deviceName + "/" + deviceAddr;
            // A device is kept when it is not already picked, its name begins with the prefix for
            // the current type, and its address is not yet in ListData. ListData.toString starts
            // with '[', so a found address has an index above 0 and -1 means absent.
            if (
                    !bleAddrList.contains(deviceAddr)
                            &&
                            deviceName.indexOf(bleDeviceType == 3 ? "bPoint_Plug" : "ZippTag") == 0
                            &&
                            ListData.toString().indexOf(deviceAddr) <= 0
                    ) {
                // Each entry reads "rssi/name/address", for example "-60/Tag1/AB".
                ListData.add(rssi + "/" + deviceName);
                // The adapter is notified through the handler, which runs on the thread that
                // created it in onCreate.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((BaseAdapter) ((ListView) findViewById(R.id.listViewDevice)).getAdapter()).notifyDataSetChanged();
                    }
                });
            }
        }
    };

    /**
     * Builds the handler that turns numbered messages into screen and storage changes. Messages 0
     * to 3 log an action, 100 and 200 carry a device act, 4 to 6 update the pairing page, 11 to 18
     * set the LED colour, and R.id.RootLayout and the tab ids redraw the open page.
     */
    private void init_Message() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String s = "";
                Bundle bundle = msg.getData();
                switch (msg.what) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        // The action logged equals the message number, with the bundle's "device"
                        // text.
                        if (bundle != null) s = bundle.getString("device");
                        LocalDB.SaveAct(System.currentTimeMillis(), 0, msg.what, "" + s);
                        // The redraw is queued rather than run here, so it happens after this
                        // message completes.
                        handler.sendEmptyMessage(R.id.RootLayout);
                        break;
                    case 100:
                    case 200:
                        // While a pairing page is open, device acts are dropped: no act is stored
                        // or logged and no sound plays.
                        switch (lastTab) {
                            case R.id.btn_setup1:
                            case R.id.btn_setup2:
                            case R.id.btn_setup3:
                            case R.id.btn_setup4:
                            case R.id.btn_setup5:
                            case R.id.btn_setup6:
                                break;
                            default:
                                if (bundle != null) {
                                    // A bundle without actID gives 0, which is stored and logged,
                                    // and the switch below then returns at its default branch
                                    // before the LED step.
                                    int state = bundle.getInt("actID");
                                    AppData.edit().putInt("actID", state).commit();
                                    s = bundle.getString("bleAddress");
                                    LocalDB.SaveAct(System.currentTimeMillis(), 0, state, s);
                                    handler.sendEmptyMessage(R.id.RootLayout);
                                    switch (state) {
                                        // States 11–15 each play their own clip, set alertOn and
                                        // schedule LEDoff para0 ms later (60000 by default). 16
                                        // does none of this. Any other state returns before the
                                        // LED step.
                                        case 11:
                                            playMP3(R.raw.v1);
                                            alertOn = true;
                                            handler.postDelayed(LEDoff, para0);
                                            break;
                                        case 12:
                                            playMP3(R.raw.v2);
                                            alertOn = true;
                                            handler.postDelayed(LEDoff, para0);
                                            break;
                                        case 13:
                                            playMP3(R.raw.v3);
                                            alertOn = true;
                                            handler.postDelayed(LEDoff, para0);
                                            break;
                                        case 14:
                                            playMP3(R.raw.v4);
                                            alertOn = true;
                                            handler.postDelayed(LEDoff, para0);
                                            break;
                                        case 15:
                                            playMP3(R.raw.v5);
                                            alertOn = true;
                                            handler.postDelayed(LEDoff, para0);
                                        case 16:
                                            break;
                                        default:
                                            return;
                                    }
                                    // With an LED in slot 0, states 11 to 15 turn it white and 16
                                    // turns it off. bleDeviceNow now points at that device, which
                                    // changes the device the pairing page and messages 4 to 6
                                    // refer to.
                                    if (bleAddress[0] != null) {
                                        bleDeviceNow = bleDevices.get(bleAddress[0]);
                                        switch (state) {
                                            case 11:
                                                bleDeviceNow.writeLED(myBleDevice.colorW);
                                                break;
                                            case 12:
                                                bleDeviceNow.writeLED(myBleDevice.colorW);
                                                break;
                                            case 13:
                                                bleDeviceNow.writeLED(myBleDevice.colorW);
                                                try {
                                                    // Waits one second on the handler's thread, so no
                                                    // other message is handled in the meantime.
                                                    Thread.sleep(1000);
                                                } catch (Exception e) {
                                                }
                                                ((ImageView) findViewById(R.id.imageViewLED)).setImageResource(R.drawable.image_led_no);
                                                break;
                                            case 14:
                                                bleDeviceNow.writeLED(myBleDevice.colorW);
                                                break;
                                            case 15:
                                                bleDeviceNow.writeLED(myBleDevice.colorW);
                                                break;
                                            case 16:
                                                bleDeviceNow.writeLED(myBleDevice.colorK);
                                                break;
                                        }
                                    }
                                }
                                break;
                        }
                        break;
                    case 5:
                        // Shows the button state of the device on the pairing page: a BtnOnOff
                        // above 0 shows it as on.
                        if (bundle != null) {
                            s = bundle.getString("bleAddress");
                            if (bleDeviceNow != null)
                                if (s.equals(bleDeviceNow.getDeviceAddress())) {
                                    int btnOn = bundle.getInt("BtnOnOff");
                                    ((ImageView) findViewById(R.id.imageViewButton)).setImageResource(btnOn > 0 ? R.drawable.icon_btn1 : R.drawable.icon_btn0);
                                }
                        }
                        break;
                    case 6:
                        // The parameter string is stored under its address even when another page
                        // is open, and the battery level comes from its last ',' field, as in
                        // doSetup6.
                        if (bundle != null) {
                            s = bundle.getString("bleAddress");
                            String para = bundle.getString("Para");
                            AppData.edit().putString(s, para).commit();
                            if (bleDeviceNow != null)
                                if (s.equals(bleDeviceNow.getDeviceAddress())) {
                                    s = para.substring(para.lastIndexOf(",") + 1);
                                    int mBatteryLevel = Integer.valueOf(s);
                                    if (bleDeviceNow.getDeviceType() < 1) {
                                        ((ImageView) findViewById(R.id.imageViewBatteryT)).setImageLevel(mBatteryLevel);
                                        ((TextView) findViewById(R.id.textViewBatteryT)).setText("" + mBatteryLevel);
                                    } else if (bleDeviceNow.getDeviceType() < 3) {
                                        ((ImageView) findViewById(R.id.imageViewBatteryB)).setImageLevel(mBatteryLevel);
                                        ((TextView) findViewById(R.id.textViewBatteryB)).setText("" + mBatteryLevel);
                                    }
                                }
                        }
                        break;
                    case 4:
                        // alternate between the two satellite frames
                        int i;
                        // satelliteFrame alternates 0, 1, 0, ...: satellite4 on 0, satellite2 on 1.
                        // While roomAlert is 1 (set by refreshTab1 for act 13) image_room38 stays
                        // fixed.
                        if (satelliteFrame == 0 && roomAlert == 0) {
                            i = R.drawable.satellite4;
                        } else {
                            i = R.drawable.satellite2;
                        }
                        if (roomAlert == 1) {
                            i = R.drawable.image_room38;
                        }
                        ((ImageView) findViewById(R.id.imageViewEvent)).setImageResource(i);
                        satelliteFrame++;
                        if (satelliteFrame == 2) {
                            satelliteFrame = 0;
                        }

                        // For the device on the pairing page, T1 and T2 are shown with one
                        // decimal, so 23.46 becomes "23.5" followed by the degree string.
                        if (bundle != null) {
                            s = bundle.getString("bleAddress");
                            if (bleDeviceNow != null) {
                                if (s.equals(bleDeviceNow.getDeviceAddress())) {
                                    String t1 = String.format("%2.1f%s", bundle.getDouble("T1", 0.0), getResources().getString(R.string.dC));
                                    String t2 = String.format("%2.1f%s", bundle.getDouble("T2", 0.0), getResources().getString(R.string.dC));
                                    ((TextView) findViewById(R.id.textViewT1)).setText(t1);
                                    ((TextView) findViewById(R.id.textViewT2)).setText(t2);
                                }
                            }
                        }
                        break;
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                        switch (lastTab) {
                            case R.id.btn_setup1:
                            case R.id.btn_setup2:
                            case R.id.btn_setup3:
                            case R.id.btn_setup4:
                            case R.id.btn_setup5:
                            case R.id.btn_setup6:
                                break;
                            default:
                                // The message number itself is stored as the LED colour, and
                                // pushData runs now instead of waiting for its timer.
                                AppData.edit().putInt("ledColor", msg.what).commit();
                                handler.sendEmptyMessage(R.id.RootLayout);
                                handler.post(pushData);
                                break;
                        }
                        break;
                    // Each case falls into the next and checks lastTab, so only the open page
                    // among tabs 1, 2 and 4 is rebuilt.
                    case R.id.RootLayout:
                    case R.id.btn_tab1:
                        if (lastTab == R.id.btn_tab1) refreshTab1();
                    case R.id.btn_tab2:
                        if (lastTab == R.id.btn_tab2) doTab2();
                    case R.id.btn_tab4:
                        if (lastTab == R.id.btn_tab4) doTab4();
                }
            }
        };
    }
}
