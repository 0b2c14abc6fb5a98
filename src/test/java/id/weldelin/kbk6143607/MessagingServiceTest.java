/*
 * Robolectric tests of MessagingService. Each test queues push payloads for user 1 on the Backend
 * stub and has Stubs.deliverPushes hand them to the service. It then checks the local broadcasts
 * the service sends, the chat messages and notifications it stores through ApiClient, and the
 * system notifications it posts. listen registers receivers that record the last intent per action
 * in received, and tearDown unregisters them so no receiver outlives its test. Whether a screen
 * counts as visible is switched with MyApplication.activityPaused and activityResumed.
 */
package id.weldelin.kbk6143607;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import backend.Backend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {
    private Backend backend;
    /**
     * Keyed by action, so a repeated action keeps only its latest intent, and the size equals the
     * number of distinct actions that arrived.
     */
    private final Map<String, Intent> received = new HashMap<>();
    /**
     * Kept so tearDown can unregister every receiver from the process-wide LocalBroadcastManager.
     */
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        backend = Stubs.startBackend();
        Stubs.signIn(backend, "1");
    }

    @After
    public void tearDown() {
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
        backend.stop();
    }

    /**
     * One receiver per action, all writing into the shared map.
     */
    private void listen(String... actions) {
        for (String action : actions) {
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    received.put(intent.getAction(), intent);
                }
            };
            receivers.add(receiver);
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(action));
        }
    }

    private NotificationManager notifications() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void eachTypeSendsItsBroadcastAndAnIncomingMessageIsStored() throws Exception {
        listen("BROADCAST_ADD_QR", "BROADCAST_FRIEND_REMOVE", "BROADCAST_NEW_ANNOTATION", "BROADCAST_NEW_DISCUSSION",
                "BROADCAST_ACCEPT_DISCUSSION", "BROADCAST_INCOMING_MSG", "BROADCAST_EXIT_DISCUSSION");
        backend.push("1", new JSONObject().put("type", "BROADCAST_ADD_QR"));
        backend.push("1", new JSONObject().put("type", "BROADCAST_FRIEND_REMOVE").put("qr", "WL-QR-3"));
        backend.push("1", new JSONObject().put("type", "BROADCAST_NEW_ANNOTATION").put("id_content", "101").put("url", "u").put("filename", "f.xfdf"));
        // The three discussion types carry the same fields, so they are pushed in one loop and
        // checked in another.
        for (String type : new String[]{"NEW_DISCUSSION", "ACCEPT_DISCUSSION", "EXIT_DISCUSSION"}) {
            backend.push("1", new JSONObject().put("type", "BROADCAST_" + type).put("id_session", "s1").put("fullname", "Citra"));
        }
        // message is a JSON string nested in the push; the service must parse it for "Hello" to be
        // stored as the text.
        backend.push("1", new JSONObject().put("type", "BROADCAST_INCOMING_MSG").put("id_session", "s1").put("sender_id", "3")
                .put("sender_name", "Citra").put("message", new JSONObject().put("text", "Hello").toString()).put("id_content", "101"));
        Stubs.deliverPushes(backend, "1");
        // LocalBroadcastManager hands out sendBroadcast intents through the main looper, so this
        // idle is what delivers them to the receivers.
        shadowOf(Looper.getMainLooper()).idle();

        // Seven actions were listened to, so seven entries mean that every push type produced its
        // broadcast.
        assertEquals(7, received.size());
        assertEquals("WL-QR-3", received.get("BROADCAST_FRIEND_REMOVE").getStringExtra("qr"));
        Intent annotation = received.get("BROADCAST_NEW_ANNOTATION");
        assertEquals("101|u|f.xfdf", annotation.getStringExtra("id_content") + "|" + annotation.getStringExtra("url") + "|" + annotation.getStringExtra("filename"));
        for (String type : new String[]{"NEW_DISCUSSION", "ACCEPT_DISCUSSION", "EXIT_DISCUSSION"}) {
            assertEquals("Citra", received.get("BROADCAST_" + type).getStringExtra("fullname"));
        }
        Intent message = received.get("BROADCAST_INCOMING_MSG");
        assertEquals("Citra", message.getStringExtra("sender_name"));
        // The stored message's row id travels as last_id; only that it is positive is checked.
        assertTrue(message.getLongExtra("last_id", -1) > 0);
        HashMap<String, String> stored = MainTest.api().getChatMessages("s1").get(0);
        assertEquals("Hello", stored.get("message"));
        // The stored row has message_type "1" and counts as one unread in session s1 with these
        // arguments.
        assertEquals("1", stored.get("message_type"));
        assertEquals(1, MainTest.api().getUnreadCount(new String[]{"s1", "0", "1"}));
    }

    @Test
    public void aBookPushShowsASystemNotificationThatOpensItsLink() throws Exception {
        backend.push("1", new JSONObject().put("type", "BROADCAST_CONTENT_DETAIL").put("title", "Back in stock")
                .put("message", "The River Lantern").put("action_uri", "weldelin://content_detail?id=101"));
        Stubs.deliverPushes(backend, "1");
        // The content-detail push posts a system notification whose content intent is an
        // ACTION_VIEW on the pushed action_uri.
        Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Back in stock", shadowOf(shown).getContentTitle().toString());
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("weldelin://content_detail?id=101", open.getDataString());
    }

    @Test
    public void aTransactionPushIsSavedBroadcastAndShownOnlyWhenNoScreenIsVisible() throws Exception {
        listen("BROADCAST_NOTIFICATION");
        // Paused means no screen is visible, so the transaction push must also appear as a system
        // notification.
        MyApplication.activityPaused();
        // Transaction pushes use the keys tipe, uri and body instead of type. The saved title
        // comes from a string resource, not from the payload.
        backend.push("1", new JSONObject().put("tipe", "2").put("uri", "weldelin://po_detail?id=7").put("body", "Order PO-7 waits"));
        Stubs.deliverPushes(backend, "1");
        shadowOf(Looper.getMainLooper()).idle();

        JSONArray saved = MainTest.api().getNotifications();
        assertEquals(1, saved.length());
        assertEquals(context.getString(R.string.title_transaction_info), saved.getJSONObject(0).getString("title"));
        assertEquals("Order PO-7 waits", saved.getJSONObject(0).getString("message"));
        assertEquals("0", saved.getJSONObject(0).getString("read"));
        assertTrue(received.containsKey("BROADCAST_NOTIFICATION"));
        Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("weldelin://po_detail?id=7", shadowOf(shown.contentIntent).getSavedIntent().getDataString());

        // Cleared so the next check counts only what the second push posts.
        notifications().cancelAll();
        // With a screen resumed, the push is still saved, two in total, but no system notification
        // is posted.
        MyApplication.activityResumed();
        backend.push("1", new JSONObject().put("tipe", "2").put("uri", "weldelin://po_detail?id=8").put("body", "Order PO-8 waits"));
        Stubs.deliverPushes(backend, "1");
        assertEquals(2, MainTest.api().getNotifications().length());
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
        // Left paused, as at the start of this test.
        MyApplication.activityPaused();
    }
}
