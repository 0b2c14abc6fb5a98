/*
 * Receives Firebase Cloud Messaging data payloads and routes them by their type field. Payloads
 * with a recognised type are relayed as local broadcasts to in-app receivers, and incoming chat
 * messages are first stored through ApiClient. The content and donation types instead post a
 * system notification that opens a URI. Payloads without a type but with tipe equal to "2" are
 * stored as transaction notifications, and a system notification is shown for them only when no
 * activity is visible. onCreate sets up the shared ApiClient and broadcast manager that the other
 * callbacks use, and onNewToken uploads refreshed tokens.
 */
package id.weldelin.kbk6143607;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import androidx.core.app.NotificationCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.ApiClient;

import java.util.Map;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

public class MessagingService extends FirebaseMessagingService {

    /**
     * Refers to the service itself and is used for string lookups and for the broadcast manager in
     * the transaction branch.
     */
    public Context context = this;
    public ApiClient api;
    /**
     * Used both to create the channel and to build each notification, so the two always name the
     * same channel.
     */
    public String channelId  = "Weldelin";
    public String channelName = "Bookshelf e-Library";
    public String channelDescription = "Notification";
    /**
     * Stays null until the first data message arrives; showNotification reads it as the
     * notification sound.
     */
    public Uri soundUri;
    public NotificationManager notificationManager;
    /**
     * Set in onCreate and shared by every typed relay in onMessageReceived.
     */
    public LocalBroadcastManager broadcastManager;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Messages with an empty data map, such as notification-only messages, are ignored
        // entirely.
        if (remoteMessage.getData().size() > 0) {

            Map<String, String> data = remoteMessage.getData();
            // Looked up for each message so that any notification posted further down has a sound
            // to use.
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Typed payloads are relayed to in-app receivers as local broadcasts
            if (data.get("type") != null) {

                // Each check is a separate if rather than an else-if, but type holds one value, so
                // at most one branch fires. The comparison is exact and case-sensitive, and an
                // unknown type does nothing.
                if (data.get("type").equals("BROADCAST_ADD_QR")) {
                    // Carries no extras, so receivers only learn that the event happened.
                    Intent intent = new Intent("BROADCAST_ADD_QR");
                    broadcastManager.sendBroadcast(intent);
                }

                if (data.get("type").equals("BROADCAST_FRIEND_REMOVE")) {
                    Intent intent = new Intent("BROADCAST_FRIEND_REMOVE");
                    intent.putExtra("qr", data.get("qr"));
                    broadcastManager.sendBroadcast(intent);
                }

                if (data.get("type").equals("BROADCAST_NEW_ANNOTATION")) {
                    Intent intent = new Intent("BROADCAST_NEW_ANNOTATION");
                    intent.putExtra("id_content", data.get("id_content"));
                    intent.putExtra("url", data.get("url"));
                    intent.putExtra("filename", data.get("filename"));
                    broadcastManager.sendBroadcast(intent);
                }

                if (data.get("type").equals("BROADCAST_NEW_DISCUSSION")) {
                    Intent intent = new Intent("BROADCAST_NEW_DISCUSSION");
                    // Copies every payload entry, including type itself, as a String extra, so
                    // receivers read the same keys the server sent.
                    for (Map.Entry<String, String> entry : data.entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue();
                        intent.putExtra(key, value);
                    }
                    broadcastManager.sendBroadcast(intent);
                }

                if (data.get("type").equals("BROADCAST_ACCEPT_DISCUSSION")) {
                    Intent intent = new Intent("BROADCAST_ACCEPT_DISCUSSION");
                    for (Map.Entry<String, String> entry : data.entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue();
                        intent.putExtra(key, value);
                    }
                    broadcastManager.sendBroadcast(intent);
                }

                if (data.get("type").equals("BROADCAST_INCOMING_MSG")) {
                    Intent intent = new Intent("BROADCAST_INCOMING_MSG");
                    for (Map.Entry<String, String> entry : data.entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue();
                        intent.putExtra(key, value);
                    }
                    // The fields are positional and go to saveChatMessage in this order: session
                    // id, sender id, sender name, text, a literal "0", the current time, content
                    // id and the local user id.
                    String [] msgData = new String[] {
                        data.get("id_session"), data.get("sender_id"), data.get("sender_name"),
                        data.get("message"), "0", api.currentDateTime(), data.get("id_content"), api.getUserId()
                    };
                    // Saving happens before the broadcast so the receiver gets whatever
                    // saveChatMessage returns as last_id. The message is stored even when no
                    // receiver is registered.
                    intent.putExtra("last_id", api.saveChatMessage(msgData));
                    broadcastManager.sendBroadcast(intent);
                }

                if (data.get("type").equals("BROADCAST_EXIT_DISCUSSION")) {
                    Intent intent = new Intent("BROADCAST_EXIT_DISCUSSION");
                    for (Map.Entry<String, String> entry : data.entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue();
                        intent.putExtra(key, value);
                    }
                    broadcastManager.sendBroadcast(intent);
                }

                if (data.get("type").equals("BROADCAST_CONTENT_DETAIL")) {
                    String body = data.get("message");
                    String title = data.get("title");
                    String action = data.get("action_uri");
                    // action_uri becomes an ACTION_VIEW target, so tapping the notification opens
                    // whatever activity handles that URI.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(action));
                    showNotification(intent, title, body);
                }

                // Handled exactly like BROADCAST_CONTENT_DETAIL; only the type name differs.
                if (data.get("type").equals("BROADCAST_DONATION_CONTENT")) {
                    String body = data.get("message");
                    String title = data.get("title");
                    String action = data.get("action_uri");
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(action));
                    showNotification(intent, title, body);
                }

            } else {
                // Untyped payloads are handled only when the tipe key equals "2". The constant is
                // written first so that a missing key simply fails the test.
                if ("2".equals(data.get("tipe"))) {
                    String body = data.get("body");
                    // The title comes from a string resource, not from the payload.
                    String title = context.getString(R.string.title_transaction_info);
                    String uri = data.get("uri");
                    String user = api.getUserId();
                    String date = api.currentDateTime();
                    try {
                        // The record is stored with read set to "0", alongside the resolved title,
                        // the body, the user and the time.
                        JSONObject item = new JSONObject();
                        item.put("title", title);
                        item.put("message", body);
                        item.put("user", user);
                        item.put("read", "0");
                        item.put("date", date);
                        api.saveNotification(item);
                        // Sent only if the record was built and saved without a JSONException.
                        Intent intent = new Intent("BROADCAST_NOTIFICATION");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    } catch (JSONException e) {
                        Log.e("[BOOKSHELF]", "93 : " + e.getMessage());
                    }

                    // The system notification is skipped while an activity of the app is visible;
                    // the record is saved either way.
                    if (!MyApplication.isActivityVisible()) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                        showNotification(intent, title, body);
                    }
                }
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The upload is skipped when getUserId returns "-". Both callbacks ignore the server's
        // reply, so a failed upload is not retried here.
        if (!api.getUserId().equals("-")) {
            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("token", token);
            FormBody body = formBuilder.build();
            api.post("https://library.example/api/wl/updateFirebaseToken", body, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(JSONObject o) {
                }
                @Override
                public void onFailure(JSONObject o) {
                }
            }, null);
        }
    }

    @Override
    public void onCreate() {
        // Must run before any message or token callback, because those callbacks dereference api
        // and broadcastManager.
        api = ApiClient.getInstance(context);
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Every call uses notification id 0 and PendingIntent request code 0, so a new notification
     * replaces the one already shown. When the new intent matches the previous one under
     * Intent.filterEquals, FLAG_UPDATE_CURRENT reuses that pending intent and replaces its extras.
     */
    public final void showNotification(Intent intent, String title, String body) {
        // Android 8.0 and later require a channel before a notification can be posted, so the
        // channel is created on every call. Creating an existing channel again keeps the user's
        // settings for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationChannel notificationChannel = new NotificationChannel(
                channelId, channelName, NotificationManager.IMPORTANCE_HIGH
            );

            notificationChannel.setDescription(channelDescription);
            notificationChannel.setLightColor(Color.CYAN);
            notificationChannel.canShowBadge();
            notificationChannel.enableVibration(true);
            notificationChannel.setShowBadge(true);

            notificationManager.createNotificationChannel(notificationChannel);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setSmallIcon(R.mipmap.ic_launcher_round)
                .setSound(soundUri)
                .setContentIntent(pendingIntent);

            Notification notification = builder.build();
            notificationManager.notify(0, notification);

        } else {

            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Before Android 8.0 the channel id is ignored, so priority, sound and a large icon
            // set the alert behaviour directly.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setPriority(4)
                .setSound(soundUri)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.ic_launcher_round)
                .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(),R.mipmap.ic_launcher_round));

            Notification notification = builder.build();
            notificationManager.notify(0,notification);
        }
    }
}
