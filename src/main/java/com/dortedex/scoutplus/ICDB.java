/*
 * Stores sensor data in a local SQLite database and relays events to registered phones through the
 * push REST service at baiduUrl. Temperature samples go to raw_data, activity events to act_data
 * and phone registrations to client_data; log_data is created but not written by these methods.
 * SaveAct, addClient and delClient each build a small JSON event whose masterID comes from the
 * cached DeviceID, so GetDeviceID must run first for that field to be filled. pushOne signs each
 * request and posts it on a fresh thread, so callers do not wait on the network.
 */
package com.dortedex.scoutplus;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ICDB extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "Scout.db";
    private static final int DATABASE_VERSION = 1;
    private static final String baiduUrl = "http://api.tuisong.baidu.com/rest/3.0/";
    private static final String apiKey_a = "YOUR_API_KEY";
    private static final String secKey_a = "YOUR_SECRET_KEY";
    private static final String apiKey_i = "";
    private static final String secKey_i = "";
    /**
     * Cached Bluetooth adapter address, shared by every instance; null until GetDeviceID runs.
     */
    private static String DeviceID = null;
    private static Context context;

    private static final String TABLE_NAME[] = {
            "act_data",
            "raw_data",
            "log_data",
            "client_data"
    };
    /**
     * Column definitions, index-aligned with TABLE_NAME: onCreate appends table[i] to
     * TABLE_NAME[i], so both arrays must keep the same order and length.
     */
    private static final String table[] = {
            " (_id INTEGER primary key autoincrement, " +
                    "time TEXT, " +
                    "diaper TEXT, " +
                    "urine TEXT, " +
                    "act INTEGER)",

            " (_id INTEGER primary key autoincrement, " +
                    "time TEXT, " +
                    "t1 TEXT, " +
                    "t2 TEXT, " +
                    "tmax TEXT, " +
                    "tavg TEXT)",

            " (_id INTEGER primary key autoincrement, " +
                    "time TEXT, " +
                    "log TEXT)",

            " (_id INTEGER primary key autoincrement, " +
                    "phoneType INTEGER, " +
                    "time TEXT, " +
                    "title TEXT, " +
                    "state INTEGER, " +
                    "onoff INTEGER, " +
                    "clientId TEXT)",
    };

    public ICDB(Context c) {
        super(c, DATABASE_NAME, null, DATABASE_VERSION);
        context = c;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (int i = 0; i < table.length; i++)
            db.execSQL("CREATE TABLE " + TABLE_NAME[i] + table[i]);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (int i = 0; i < table.length; i++)
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME[i]);
        onCreate(db);
    }

    /**
     * Reads the address only on the first call and reuses it afterwards.
     */
    public String GetDeviceID() {
        if (DeviceID == null) {
            DeviceID = BluetoothAdapter.getDefaultAdapter().getAddress();
        }

        return DeviceID;
    }

    /**
     * Every table has a time column, so any TABLE_NAME entry can be passed; rows come back newest
     * first.
     */
    public Cursor dump(String table) {
        SQLiteDatabase db = this.getWritableDatabase();

        return db.query(table, null, null, null, null, null, "time DESC");
    }

    public void clearT() {
        SQLiteDatabase db = this.getWritableDatabase();

        db.delete("raw_data", null, null);
    }

    /**
     * Temperatures are stored as text rounded to two decimals (36.406 becomes 36.41); tmax and
     * tavg stay unset by this insert.
     */
    public synchronized void SaveT(long tm, double t1, double t2) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("time", tm);
        cv.put("t1", String.format("%.2f", t1));
        cv.put("t2", String.format("%.2f", t2));
        db.insert("raw_data", null, cv);
    }

    public synchronized void SaveAct(long tm, int urine, int act, String memo) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("time", tm);
        cv.put("urine", urine);
        cv.put("act", act);
        cv.put("diaper", memo);
        db.insert("act_data", null, cv);

        // Only events with act of 10 or more are pushed, to every client whose state is 1; smaller
        // codes are stored locally only.
        if (act >= 10) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("Act", act);
                jsonObject.put("masterID", DeviceID);
                jsonObject.put("time", tm);
                jsonObject.put("urine", urine);
                jsonObject.put("memo", memo);
            } catch (Exception e) {
            }
            pushAll(jsonObject.toString());
        }
    }

    public Cursor getLog() {
        SQLiteDatabase db = this.getWritableDatabase();

        return db.rawQuery("SELECT * FROM act_data WHERE act>0 ORDER BY time DESC", null);
    }

    public int[] draw() {
        // Slots 0 to 47 count act 1 or act 5 rows per half hour of the day; slot 48 ends as the
        // largest count and starts at 1, so it is never zero.
        int[] count = new int[49];
        int i;

        count[48] = 1;
        for (i = 0; i < 48; i++)
            count[i] = 0;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM act_data WHERE act=1 or act=5", null);

        try {
            Calendar dt = Calendar.getInstance();

            c.moveToFirst();
            while (!c.isAfterLast()) {
                // Column 1 is time in milliseconds; 14:45 maps to slot 14*2+1 = 29, and 14:10 to
                // slot 28.
                dt.setTimeInMillis(c.getLong(1/*"time"*/));
                count[dt.get(Calendar.HOUR_OF_DAY) * 2
                        + ((dt.get(Calendar.MINUTE) >= 30) ? 1 : 0)]++;
                c.moveToNext();
            }
            c.close();

            // An exception while reading skips this maximum pass, leaving slot 48 at 1 with
            // whatever counts were made.
            for (i = 0; i < 48; i++)
                if (count[i] > count[48])
                    count[48] = count[i];
        } catch (Exception e) {
        }

        return count;
    }

    public void addClient(String id) {
        if (id == null || id.length() < 20)
            throw new NullPointerException();

        SQLiteDatabase db;
        int index = id.indexOf("@");

        // Any other suffix, including an id without '@' (index -1 makes this the whole id), is
        // ignored without error.
        if (id.substring(index + 1).equals("hover")) {
            index = id.indexOf(":");
            String title = id.substring(1, index);
            String clientId = id.substring(index + 1, id.indexOf("@"));
            ContentValues cv;
            JSONObject jsonObject;

            switch (id.charAt(0)) {
                case 'a':
                case 'i':
                    db = getWritableDatabase();
                    cv = new ContentValues();
                    // Stores the letter's char code (97 for 'a', 105 for 'i'), which is what
                    // pushOne's switch and getClientId's filter compare against.
                    cv.put("phoneType", (int) id.charAt(0));
                    cv.put("time", 0);
                    cv.put("title", title);
                    cv.put("state", 1);
                    cv.put("onoff", 1);
                    cv.put("clientId", clientId);
                    // Updates the row with this clientId first and inserts only when none matched,
                    // so re-adding a client resets its title, state and onoff instead of
                    // duplicating it; a failed insert throws.
                    if (db.update("client_data", cv, "clientId=?", new String[]{clientId}) < 1) {
                        if (db.insert("client_data", null, cv) < 0)
                            throw new NullPointerException();
                    }

                    jsonObject = new JSONObject();
                    try {
                        jsonObject.put("Act", 0);
                        jsonObject.put("masterID", DeviceID);
                    } catch (Exception e) {
                    }
                    // Tells the newly registered client about the registration with Act 0.
                    pushOne(id.charAt(0), clientId, jsonObject.toString());
                    break;
                default:
                    // Type letters other than 'a' or 'i' are rejected.
                    throw new NullPointerException();
            }
        }
    }

    /**
     * Removes the row, then still sends Act 90 to that client using the caller's phoneType, which
     * must be the stored char code.
     */
    public void delClient(int phoneType, String id) {
        SQLiteDatabase db = getWritableDatabase();

        db.delete("client_data", "clientId=?", new String[]{id});

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Act", 90);
            jsonObject.put("masterID", DeviceID);
        } catch (Exception e) {
        }
        pushOne(phoneType, id, jsonObject.toString());
    }

    /**
     * This setter and the two below match rows by clientId; an unknown id changes nothing and
     * reports nothing.
     */
    public void setClientTitle(String id, String title) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("title", title);
        db.update("client_data", cv, "clientId=?", new String[]{id});
    }

    public void setClientState(String id, int state) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("state", state);
        db.update("client_data", cv, "clientId=?", new String[]{id});
    }

    public void setClientOnOff(String id, int onoff) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("onoff", onoff);
        db.update("client_data", cv, "clientId=?", new String[]{id});
    }

    /**
     * Builds a bracketed list of quoted ids of state-1 clients of one type through
     * ArrayList.toString, such as ["abc", "def"], or returns null when none match.
     */
    public String getClientId(int phoneType) {
        ArrayList<String> id = new ArrayList<String>();

        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.query("client_data",
                new String[]{"clientId"},
                "state=1 AND phoneType=" + phoneType, null,
                null, null, null);

        try {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                id.add("\"" + c.getString(0) + "\"");
                c.moveToNext();
            }
        } catch (Exception e) {
        }
        c.close();

        return id.isEmpty() ? null : id.toString();
    }

    /**
     * Two lowercase hex digits per byte, high nibble first: 0x0A becomes "0a", so an MD5 digest
     * yields 32 characters.
     */
    private String HexEncode(byte[] toencode) {
        StringBuilder hex = new StringBuilder(toencode.length * 2);

        for (byte b : toencode) {
            hex.append(Integer.toHexString((b & 0xF0) >>> 4)).append(Integer.toHexString(b & 0xF));
        }

        return hex.toString().toLowerCase(Locale.US);
    }

    private String MD5Encode(byte[] toencode) {
        byte[] digest;
        // Returns the empty string when hashing fails.
        String result = "";

        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");

            messageDigest.reset();
            messageDigest.update(toencode);
            digest = messageDigest.digest();
            result = HexEncode(digest);
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Hashes the method, then each name=value pair with no separator in list order, then the
     * secret; the whole string is URL-encoded as UTF-8 before the MD5 hex digest is taken. Returns
     * empty on failure.
     */
    private String genSign(String method, String secret, List<NameValuePair> param) {
        String params = "";
        String sign = "";

        for (int i = 0; i < param.size(); i++)
            params += param.get(i).getName() + "=" + param.get(i).getValue();
        try {
            sign = MD5Encode(URLEncoder.encode(method + params + secret, "UTF-8").getBytes());
        } catch (Exception e) {
        }

        return sign;
    }

    private void pushOne(int phoneType, String clientId, String event) {
        String msg = "";
        String apiKey = "";
        String secKey = "";
        String api = baiduUrl + "push/single_device";
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        JSONObject jsonObject = new JSONObject();

        // phoneType is the stored char code: 'a' sends a title/description message, 'i' an
        // aps/description message plus msg_type 1, and any other code sends an empty msg with
        // empty keys.
        switch (phoneType) {
            case 'a':
                try {
                    apiKey = apiKey_a;
                    secKey = secKey_a;
                    jsonObject.put("title", "");
                    jsonObject.put("description", event);
                    msg = jsonObject.toString();
                } catch (Exception e) {
                }
                break;
            case 'i':
                try {
                    apiKey = apiKey_i;
                    secKey = secKey_i;
                    jsonObject.put("aps", "{\"alert\":\"\"}");
                    jsonObject.put("description", event);
                    msg = jsonObject.toString();
                    param.add(new BasicNameValuePair("msg_type", "1"));
                } catch (Exception e) {
                }
                break;
            default:
                break;
        }

        // Inserting at the front in reverse puts apikey, channel_id, deploy_status, msg, msg_type
        // (for 'i' only) and timestamp in alphabetical order. genSign hashes this exact order
        // before sign is appended, and the same list becomes the form body.
        param.add(0, new BasicNameValuePair("msg", msg));
        param.add(0, new BasicNameValuePair("deploy_status", "1"));
        param.add(0, new BasicNameValuePair("channel_id", clientId));
        param.add(0, new BasicNameValuePair("apikey", apiKey));
        param.add(new BasicNameValuePair("timestamp", String.valueOf(System.currentTimeMillis() / 1000)));
        param.add(new BasicNameValuePair("sign", genSign("POST" + api, secKey, param)));

        // Each push runs on its own thread, so database callers such as SaveAct do not block on
        // the HTTP request.
        new Thread(new httpPostRunnable(api, param)).start();
    }

    public void pushAll(String event) {
        Cursor c = dump("client_data");

        try {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                // In client_data's layout, column 1 is phoneType, column 4 state and column 6
                // clientId; only clients with state 1 are pushed to.
                if (c.getInt(4) == 1)
                    pushOne(c.getInt(1), c.getString(6), event);
                c.moveToNext();
            }
        } catch (Exception e) {
        }
        c.close();
    }

    /**
     * Posts the signed parameters as a UTF-8 form body; the response is read into a string, and
     * any failure ends the thread silently.
     */
    class httpPostRunnable implements Runnable {
        String api = null;
        List<NameValuePair> params;

        public httpPostRunnable(String Url, List<NameValuePair> p) {
            api = Url;
            params = p;
        }

        @Override
        public void run() {
            HttpPost httpRequest = null;
            HttpEntity httpEntity = null;
            HttpResponse httpResponse = null;
            String strResult = "";

            try {
                httpRequest = new HttpPost(api);
                httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                httpRequest.setHeader("User-Agent", "BCCS_SDK/3.0");
                httpRequest.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");

                DefaultHttpClient httpClient = new DefaultHttpClient();
                httpResponse = httpClient.execute(httpRequest);

                httpEntity = httpResponse.getEntity();
                strResult = EntityUtils.toString(httpEntity);
            } catch (Exception e) {
            }
        }
    }
}
