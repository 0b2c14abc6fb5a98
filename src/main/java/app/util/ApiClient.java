/*
 * Wraps one OkHttp client, the session preferences and a SQLite helper behind one process-wide
 * instance built from the application context. A request takes the current header map, runs on
 * OkHttp's threads, and hands a parsed JSON object to the callback on the main thread after
 * closing an optional progress dialog. Every session change rewrites the preferences and then
 * rebuilds the header map, so the next request carries the new token. The database opens on first
 * use; release closes it, and the next call opens it again.
 */
package app.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.ion.Ion;

import app.ProfileConstants;
import id.weldelin.kbk6143607.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's one client of the backend: HTTP calls (answers as JSON, delivered on the main thread),
 * the session and configuration store, the local SQLite store (chat messages, notifications,
 * borrowed content) and small shared helpers.
 *
 * When the system property server.url is set, a request to https://&lt;name&gt;.example/... goes to
 * that root with the same path instead.
 */
public class ApiClient {

    public static final String TAG = "READER_APP";
    /**
     * Requires at least one digit, at least one letter, and eight or more characters of any kind.
     */
    public static final String PASSWORD_PATTERN = "^(?=.*[0-9])(?=.*[a-zA-Z]).{8,}$";
    public static final String IMAGE_FILE_NAME = "id_card.jpg";

    /**
     * Parallel arrays in descending value order, including the subtractive pairs; the greedy loop
     * in toRomanNumeral depends on that order.
     */
    private static final String[] ROMAN_SYMBOLS = {"m", "cm", "d", "cd", "c", "xc", "l", "xl", "x", "ix", "v", "iv", "i"};
    private static final int[] ROMAN_VALUES = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};

    private static ApiClient instance;

    public final Context context;
    /**
     * Rebuilt by refreshHeaders after every session change; send copies only the first value of
     * each list onto a request.
     */
    public final Map<String, List<String>> headers = new HashMap<>();
    public boolean donationEnabled = false;
    public JSONObject versionJson;

    private final SharedPreferences prefs;
    private final OkHttpClient httpClient = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LocalStore store;

    public interface ApiCallback {
        void onSuccess(JSONObject response);

        void onFailure(JSONObject response);
    }

    private ApiClient(Context context) {
        // The application context outlives every activity, so the singleton never keeps a screen
        // alive.
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("session", Context.MODE_PRIVATE);
        // Loads any saved token, so requests made right after a restart still carry it.
        refreshHeaders();
        if (System.getProperty("server.url") != null) {
            // Routes Ion's requests through resolveUrl as well. The property is checked only here,
            // so setting it later changes OkHttp calls but not Ion's.
            Ion.getDefault(this.context).configure().setAsyncHttpRequestFactory(
                    (uri, method, requestHeaders) -> new AsyncHttpRequest(Uri.parse(resolveUrl(uri.toString())), method, requestHeaders));
        }
    }

    /**
     * Synchronized, so threads asking at the same time get the same object.
     */
    public static synchronized ApiClient getInstance(Context context) {
        if (instance == null) {
            instance = new ApiClient(context);
        }
        return instance;
    }

    // ---------------------------------------------------------------- HTTP

    private static String resolveUrl(String url) {
        String root = System.getProperty("server.url");
        if (root == null) {
            return url;
        }
        // A URL whose host ends in .example keeps its path, while its scheme and host become the
        // root. Trailing slashes on the root collapse to one, and URLs on other hosts pass through
        // unchanged.
        return url.replaceFirst("^https://[A-Za-z0-9.-]+\\.example/", root.replaceAll("/+$", "") + "/");
    }

    public void post(String url, RequestBody body, ApiCallback callback, AlertDialog dialog) {
        send(new Request.Builder().url(resolveUrl(url)).post(body), callback, dialog);
    }

    public void get(String url, ApiCallback callback, AlertDialog dialog) {
        send(new Request.Builder().url(resolveUrl(url)).get(), callback, dialog);
    }

    private void send(Request.Builder builder, final ApiCallback callback, final AlertDialog dialog) {
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            // header replaces rather than adds, so each name is sent once.
            builder.header(header.getKey(), header.getValue().get(0));
        }
        httpClient.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network errors reach onFailure as an object with code 0 and the exception
                // message.
                deliver(callback, dialog, errorJson(e.getMessage()), false);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The body is read in full before the status check, so a 401 still reaches the
                    // callback with the server's JSON.
                    String text = response.body().string();
                    // Only requests that carried a token trigger the logout broadcast; a 401 to a
                    // request without a token is passed on like any other reply.
                    if (response.code() == 401 && call.request().header("TOKEN") != null) {
                        // the session this request carried is no longer valid
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("BROADCAST_LOGOUT"));
                    }
                    // Success means the body parsed as a JSON object, whatever the status code;
                    // callers decide from the server's own fields.
                    deliver(callback, dialog, new JSONObject(text), true);
                } catch (IOException | JSONException e) {
                    // A body that cannot be read, or text that is not a JSON object, is reported
                    // as a failure with code 0.
                    deliver(callback, dialog, errorJson(e.getMessage()), false);
                } finally {
                    // Closing in finally releases the connection on both paths.
                    response.close();
                }
            }
        });
    }

    private void deliver(final ApiCallback callback, final AlertDialog dialog, final JSONObject json, final boolean success) {
        // Runs on the main looper so callbacks can touch views. The dialog is dismissed first, and
        // only while it is still showing.
        mainHandler.post(() -> {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            if (success) {
                callback.onSuccess(json);
            } else {
                callback.onFailure(json);
            }
        });
    }

    private static JSONObject errorJson(String message) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", 0);
            // String.valueOf turns a null exception message into the text null, so msg is always
            // present.
            json.put("msg", String.valueOf(message));
        } catch (JSONException ignored) {
        }
        return json;
    }

    public RequestBody toRequestBody(JSONObject json) {
        // Sends the object's compact text with an explicit UTF-8 JSON media type.
        return RequestBody.create(json.toString(), MediaType.parse("application/json; charset=utf-8"));
    }

    /**
     * Shows the connection error; safe to call from any thread.
     */
    public void showError() {
        runOnMainThread(() -> Toast.makeText(context, context.getString(R.string.warning_connection_error), Toast.LENGTH_SHORT).show());
    }

    public void runOnMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    // ---------------------------------------------------------------- session and configuration

    private void refreshHeaders() {
        headers.clear();
        // CLIENTID is put on every rebuild; TOKEN is put only once a non-empty token is stored.
        headers.put("CLIENTID", Collections.singletonList(String.valueOf(ProfileConstants.CLIENT_ID)));
        if (!getToken().isEmpty()) {
            headers.put("TOKEN", Collections.singletonList(getToken()));
        }
    }

    private String getToken() {
        return prefs.getString("token", "");
    }

    public void setToken(String token) {
        prefs.edit().putString("token", token).apply();
        // apply updates the in-memory preferences at once, so getToken inside refreshHeaders
        // already sees the new token.
        refreshHeaders();
    }

    public void saveUserSession(HashMap<String, String> session) {
        SharedPreferences.Editor editor = prefs.edit();
        // Each key is stored as given, so the server's field names become the preference keys that
        // the getters below read.
        for (Map.Entry<String, String> entry : session.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.apply();
        refreshHeaders();
    }

    public void clearSession() {
        // Removes only these session keys; device_code, seen_intro and the stored lists and limits
        // survive a logout.
        prefs.edit().remove("token").remove("id_user").remove("username").remove("nama").remove("level")
                .remove("url_foto").remove("profile_complete").apply();
        refreshHeaders();
    }

    public String getUserId() {
        // The dash stands for no logged-in user.
        return prefs.getString("id_user", "-");
    }

    public String getUserName() {
        return prefs.getString("nama", "-");
    }

    public String getUserType() {
        return prefs.getString("level", "-");
    }

    public void setProfileComplete(boolean complete) {
        // Stored as the text 1 or 0; while nothing is stored, both isProfileVerified and
        // needsProfileCheck return false.
        prefs.edit().putString("profile_complete", complete ? "1" : "0").apply();
    }

    public boolean isProfileVerified() {
        return prefs.getString("profile_complete", "").equals("1");
    }

    /**
     * The profile is known to lack a field (the last login check said so); when nothing is known
     * the server decides on the read request itself.
     */
    public boolean needsProfileCheck() {
        return prefs.getString("profile_complete", "").equals("0");
    }

    public boolean hasSeenIntro() {
        return prefs.getBoolean("seen_intro", false);
    }

    /**
     * A code made once for this installation.
     */
    public String getDeviceCode() {
        // The first call creates and stores a random UUID, and later calls return it; clearSession
        // leaves it in place.
        String code = prefs.getString("device_code", null);
        if (code == null) {
            code = UUID.randomUUID().toString();
            prefs.edit().putString("device_code", code).apply();
        }
        return code;
    }

    public void setMaxDays(String maxDays) {
        prefs.edit().putString("max_hari", maxDays).apply();
    }

    public void setMaxContent(String maxContent) {
        prefs.edit().putString("max_konten", maxContent).apply();
    }

    public void setTypeId(String typeId) {
        prefs.edit().putString("id_tipe", typeId).apply();
    }

    public String getRegistrationType() {
        // Returns 0 while no type has been stored.
        return prefs.getString("id_tipe", "0");
    }

    public void setJobList(String jobs) {
        prefs.edit().putString("daftar_pekerjaan", jobs).apply();
    }

    public ArrayList<String> getOccupations() {
        return stringList(prefs.getString("daftar_pekerjaan", "[]"));
    }

    public void setIdentityList(String identities) {
        prefs.edit().putString("daftar_identitas", identities).apply();
    }

    public ArrayList<String> getIdCardTypes() {
        return stringList(prefs.getString("daftar_identitas", "[]"));
    }

    private static ArrayList<String> stringList(String json) {
        ArrayList<String> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (JSONException e) {
            // Text that does not parse gives an empty list; the error is only printed.
            e.printStackTrace();
        }
        return list;
    }

    // ---------------------------------------------------------------- helpers

    /**
     * Appends each object of the array as a row; nested arrays and objects become JSON text.
     */
    public void fillList(ArrayList<HashMap<String, String>> list, JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            HashMap<String, String> row = new HashMap<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // toString keeps numbers and booleans as their text and turns a JSON null into the
                // word null.
                row.put(key, object.get(key).toString());
            }
            // Rows are appended, so passing the same list for several pages collects all of them.
            list.add(row);
        }
    }

    public JSONArray toJsonArray(ArrayList<HashMap<String, String>> list) {
        JSONArray array = new JSONArray();
        for (HashMap<String, String> row : list) {
            // Each map becomes one object with string values, so numbers that went through
            // fillList come back as strings.
            array.put(new JSONObject(row));
        }
        return array;
    }

    public void hideKeyboard(View view) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public Bitmap resizeBitmap(Bitmap bitmap, int maxSide) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The scale is capped at 1, so images only shrink: 4000x3000 with maxSide 1000 gives 0.25
        // and a 1000x750 result.
        float scale = Math.min(1f, (float) maxSide / Math.max(width, height));
        // Math.max keeps each side at least one pixel; 5000x2 at maxSide 1000 would otherwise
        // round its height to 0.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
    }

    public String saveBitmap(Bitmap bitmap, String fileName) {
        // Goes into the app's private files directory and replaces any file of that name.
        File file = new File(context.getFilesDir(), fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 90; the method returns the absolute path, or an empty string when
            // writing fails.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        return file.getAbsolutePath();
    }

    public void writeTextFile(String content, String fileName) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), fileName))) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    public String readTextFile(String fileName) throws IOException {
        try (InputStream in = new FileInputStream(new File(context.getFilesDir(), fileName))) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            // copyStream closes both streams; a ByteArrayOutputStream still gives its contents
            // after being closed.
            copyStream(in, out);
            return out.toString("UTF-8");
        }
    }

    /**
     * Copies everything and closes both streams.
     */
    public void copyStream(InputStream in, OutputStream out) throws IOException {
        try (InputStream input = in; OutputStream output = out) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        }
    }

    /**
     * "yyyy-MM-dd HH:mm:ss": the date and the time, split by one space.
     */
    public String currentDateTime() {
        // Locale.US keeps ASCII digits in any device language; getChatMessages splits this format
        // at its space.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * Lower-case Roman numeral of a positive number.
     */
    public static String toRomanNumeral(int number) {
        StringBuilder roman = new StringBuilder();
        for (int i = 0; i < ROMAN_VALUES.length; i++) {
            // Takes the largest value that still fits: 1994 takes m, leaving 994, then cm, leaving
            // 94, then xc and iv, giving mcmxciv. Zero or a negative number gives an empty string.
            while (number >= ROMAN_VALUES[i]) {
                roman.append(ROMAN_SYMBOLS[i]);
                number -= ROMAN_VALUES[i];
            }
        }
        return roman.toString();
    }

    /**
     * A chat text as the JSON text that is stored and sent.
     */
    public String encodeMessage(String text) throws JSONException {
        // Wrapping the text in an object lets decodeMessage tell stored JSON apart from plain
        // text.
        return new JSONObject().put("text", text).toString();
    }

    private static String decodeMessage(String stored) {
        try {
            return new JSONObject(stored).getString("text");
        } catch (JSONException e) {
            // A row that is not such an object, or has no text key, is shown as stored.
            return stored;
        }
    }

    // ---------------------------------------------------------------- local store

    private synchronized SQLiteDatabase db() {
        // Synchronized together with release, so a close cannot interleave with an open.
        if (store == null) {
            store = new LocalStore(context);
        }
        return store.getWritableDatabase();
    }

    public synchronized void release() {
        if (store != null) {
            store.close();
            // Clearing the helper makes the next db call open the file again.
            store = null;
        }
    }

    /**
     * values: session id, sender id, sender name, message, status, date time, content id, user id.
     */
    public long saveChatMessage(String[] values) {
        ContentValues row = new ContentValues();
        // Columns follow the documented order of values, and values must hold at least eight
        // entries. insert returns the new row id, or -1.
        String[] columns = {"id_session", "sender_id", "sender_name", "message", "status", "date", "id_content", "user_id"};
        for (int i = 0; i < columns.length; i++) {
            row.put(columns[i], values[i]);
        }
        return db().insert("messages", null, row);
    }

    /**
     * The discussion's messages, oldest first, as chat rows (message_type 0 = own, 1 = others').
     */
    public ArrayList<HashMap<String, String>> getChatMessages(String sessionId) {
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        // Also filtered by the logged-in user, so each account on the device sees only its own
        // copy of a discussion; ORDER BY id keeps insertion order.
        try (Cursor cursor = db().rawQuery("SELECT sender_id, sender_name, message, date FROM messages WHERE id_session=? AND user_id=? ORDER BY id",
                new String[]{sessionId, getUserId()})) {
            while (cursor.moveToNext()) {
                // The part before the first space becomes date and the part after it becomes time;
                // a value with no space leaves time empty.
                String[] dateTime = cursor.getString(3).split(" ");
                HashMap<String, String> row = new HashMap<>();
                // message_type is 0 when the sender is the logged-in user and 1 for everyone else.
                row.put("message_type", cursor.getString(0).equals(getUserId()) ? "0" : "1");
                row.put("name", cursor.getString(1));
                row.put("message", decodeMessage(cursor.getString(2)));
                row.put("date", dateTime[0]);
                row.put("time", dateTime.length > 1 ? dateTime[1] : "");
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * params: session id, user id. The user's own messages not yet sent.
     */
    public ArrayList<HashMap<String, String>> getPendingMessages(String[] params) {
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        // params bind to id_session and then sender_id, and status 0 marks a message not yet sent.
        // The message comes back still encoded, under the name outgoing_msg.
        try (Cursor cursor = db().rawQuery("SELECT id, id_session, sender_id, sender_name, message AS outgoing_msg, id_content FROM messages"
                + " WHERE status='0' AND id_session=? AND sender_id=? ORDER BY id", params)) {
            while (cursor.moveToNext()) {
                HashMap<String, String> row = new HashMap<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // Keys are the result column names: id, id_session, sender_id, sender_name,
                    // outgoing_msg and id_content.
                    row.put(cursor.getColumnName(i), cursor.getString(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * values: status, message id.
     */
    public void updateMessageStatus(String[] values) {
        // values bind the new status first, then the row id.
        db().execSQL("UPDATE messages SET status=? WHERE id=?", values);
    }

    /**
     * values: status, content id, user id. Messages from others on this book in that status.
     */
    public int countUnreadMessages(String[] values) {
        // sender_id<>user_id leaves out the user's own messages.
        return count("SELECT COUNT(*) FROM messages WHERE status=? AND id_content=? AND user_id=? AND sender_id<>user_id", values);
    }

    /**
     * values: session id, status, user id. Messages from others in this discussion in that status.
     */
    public int getUnreadCount(String[] values) {
        return count("SELECT COUNT(*) FROM messages WHERE id_session=? AND status=? AND user_id=? AND sender_id<>user_id", values);
    }

    private int count(String sql, String[] values) {
        try (Cursor cursor = db().rawQuery(sql, values)) {
            // Returns 0 when the query yields no row.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    public void saveNotification(JSONObject notification) {
        ContentValues row = new ContentValues();
        row.put("data", notification.toString());
        db().insert("notifications", null, row);
    }

    /**
     * Newest first.
     */
    public JSONArray getNotifications() throws JSONException {
        JSONArray array = new JSONArray();
        try (Cursor cursor = db().rawQuery("SELECT data FROM notifications ORDER BY id DESC", null)) {
            while (cursor.moveToNext()) {
                // A row that is not valid JSON makes the method throw.
                array.put(new JSONObject(cursor.getString(0)));
            }
        }
        return array;
    }

    /**
     * Keeps a borrow reply, by its id_content.
     */
    public void storeContent(JSONObject content) throws JSONException {
        ContentValues row = new ContentValues();
        row.put("id_content", content.getString("id_content"));
        row.put("data", content.toString());
        // CONFLICT_REPLACE keeps one row per id_content, so storing the same content again
        // replaces the older reply; a missing id_content throws before anything is written.
        db().insertWithOnConflict("contents", null, row, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private static class LocalStore extends SQLiteOpenHelper {
        LocalStore(Context context) {
            // File library.db at schema version 1.
            super(context, "library.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Every column except the ids is TEXT, so status, dates and ids are compared as
            // strings.
            db.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY AUTOINCREMENT, id_session TEXT, sender_id TEXT,"
                    + " sender_name TEXT, message TEXT, status TEXT, date TEXT, id_content TEXT, user_id TEXT)");
            db.execSQL("CREATE TABLE notifications (id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT)");
            db.execSQL("CREATE TABLE contents (id_content TEXT PRIMARY KEY, data TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    // ---------------------------------------------------------------- annotations

    /**
     * One annotation as the JSON a reading partner's Reader applies: "type" (the tool name), then
     * "rectf" [{left, top, right, bottom}] for text markup, "title", "content" and "point" {x, y}
     * for a note, or "gestures" [[{x, y}]] for ink. The caller adds "pageIdx".
     */
    public JSONObject annotToJson(com.epapyrus.plugpdf.core.annotation.BaseAnnot annot) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", annot.getType().name());
        // Notes are recognised by class, ink by tool type, and every other annotation falls
        // through to the rectangle branch.
        if (annot instanceof com.epapyrus.plugpdf.core.annotation.AnnotNote) {
            com.epapyrus.plugpdf.core.annotation.AnnotNote note = (com.epapyrus.plugpdf.core.annotation.AnnotNote) annot;
            json.put("title", note.getTitle());
            json.put("content", note.getContents());
            json.put("point", new JSONObject().put("x", note.getPos().x).put("y", note.getPos().y));
        } else if (annot.getType() == com.epapyrus.plugpdf.core.annotation.tool.BaseAnnotTool.AnnotToolType.INK) {
            JSONArray gestures = new JSONArray();
            for (List<android.graphics.PointF> stroke : annot.getInkList()) {
                JSONArray points = new JSONArray();
                for (android.graphics.PointF point : stroke) {
                    points.put(new JSONObject().put("x", point.x).put("y", point.y));
                }
                gestures.put(points);
            }
            json.put("gestures", gestures);
        } else {
            JSONArray rects = new JSONArray();
            for (android.graphics.RectF rect : annot.getRects()) {
                rects.put(new JSONObject().put("left", rect.left).put("top", rect.top)
                        .put("right", rect.right).put("bottom", rect.bottom));
            }
            json.put("rectf", rects);
        }
        return json;
    }
}
