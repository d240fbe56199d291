/*
 * Handles push messages that a wakeful broadcast receiver hands to this service on a worker
 * thread. It reads the "type" extra and either posts a notification (a new friend, or system
 * notices) or saves a server IP and port into the package's private shared preferences.
 * onHandleIntent sets the context field that displayNotification and decodeResource read later, so
 * both helpers depend on it having run first. After dispatch, the wake lock that came with the
 * intent is released. Every notification uses the same id, so a new one replaces the one before
 * it.
 */
package org.jalronor.registration;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.jalronor.network.Connection;
import org.jalronor.tapurtupur.Main;
import org.jalronor.tapurtupur.R;
import org.jalronor.util.MySpannedText;

public class GcmIntentService extends IntentService {

    public static final int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;
    Context context;
    ContactManager cm;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    private NotificationManager myNotificationManager;

    private final int ID_SYSTEM_UPDATE = 111;

    @Override
    protected void onHandleIntent(Intent intent) {
        context = getApplicationContext();
        // Rebuilt for each intent; only the new_friend branch uses it, to turn a user id into a
        // contact name.
        cm = new ContactManager(getContentResolver());

        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            // Only plain "gcm" messages are dispatched; any other message type skips straight to
            // releasing the wake lock.
            if ("gcm".equals(messageType)) {
                String type = extras.getString("type");
                if (type.equals("new_friend")) {
                    String user_id = extras.getString("user_id");
                    String contact_name = cm.getContactName(user_id);
                    // An empty name means no friend notification is shown.
                    if (!contact_name.equals("")) {
                        // The third argument is packed as "new_friend:<user_id>" so that
                        // displayNotification can split the id back out.
                        displayNotification("New Friend on AT3", contact_name + " " + getResources().getString(R.string.msg_new_contact), type + ":" + user_id);
                    }
                } else if (type.equals("config_update")) {
                    String ip = extras.getString("ip");
                    // A non-numeric port throws here, before the preferences are written.
                    int port = Integer.parseInt(extras.getString("port"));
                    getSharedPreferences(getPackageName(), MODE_PRIVATE).edit()
                            .putString(Connection.ip_key, ip).putInt(Connection.port_key, port).apply();
                    Log.d("mds", "IP:" + ip + " Port:" + port);
                } else if (type.equals("system")) {
                    String title = extras.getString("title");
                    String message = extras.getString("message");
                    displayNotification(title, message, type);
                    Log.d("mds", "title:" + title + " Message:" + message);
                } else if (type.equals("system_message")) {
                    String title = extras.getString("title");
                    String message = extras.getString("message");
                    displayNotification(title, message, type);
                    Log.d("mds", "title:" + title + " Message:" + message);
                }
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);

    }

    private void displayNotification(String title, CharSequence message, String msg_type) {

        Intent i = new Intent(context, Main.class);
        if (msg_type.equals("system")) {
            i.putExtra("tag", "app_update");
        } else if (msg_type.startsWith("new_friend")) {
            // For example, "new_friend:42" splits into ["new_friend", "42"], giving "42".
            i.putExtra("player_name", msg_type.split(":")[1]);
            i.putExtra("type", "");
        }

        // The request code comes from the current time cut to an int, so each PendingIntent is
        // distinct and does not reuse an earlier one's extras. FLAG_ONE_SHOT lets it fire only
        // once.
        PendingIntent contentIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(),
                i, PendingIntent.FLAG_ONE_SHOT);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        Bitmap image = decodeResource(R.drawable.ic_logo);
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Notification notif = builder.setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.ic_logo).setLargeIcon(image)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(MySpannedText.getNotificationText(context, message.toString()))
                .setVibrate(new long[]{100, 250, 100, 500})
                .setSound(uri)
                .build();
        // The fixed id 100 means each call overwrites the notification currently shown.
        nm.notify(100, notif);
    }

    /**
     * Decodes in two passes. The first reads only the bounds. The loop then doubles the sample
     * size while halving both sides would still leave them at 48 or more. Example: 192x192 goes to
     * 96 (scale 2), then to 48 (scale 4); 24 would be below 48, so the loop stops and the image
     * decodes at a quarter of its size. Any exception returns null.
     */
    private Bitmap decodeResource(int drawable_id) {
        Bitmap bitmap = null;
        try {

            BitmapFactory.Options option = new BitmapFactory.Options();
            // Bounds-only decoding fills outWidth and outHeight without allocating pixels.
            option.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(context.getResources(), drawable_id, option);

            int width_tmp = option.outWidth, height_tmp = option.outHeight;
            int scale = 1;

            int max_size = 48;

            while (true) {
                if (width_tmp / 2 < max_size || height_tmp / 2 < max_size) {
                    break;
                }
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }
            BitmapFactory.Options option2 = new BitmapFactory.Options();
            option2.inSampleSize = scale;
            bitmap = BitmapFactory.decodeResource(context.getResources(), drawable_id, option2);
        } catch (Exception e) {
        }
        return bitmap;
    }
}
