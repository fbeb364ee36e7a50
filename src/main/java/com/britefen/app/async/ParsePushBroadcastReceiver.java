/*
 * Handles Parse push payloads read from the "com.parse.Data" extra and parsed as a JSON map. A
 * push whose alert matches the alert of the most recently stored notification is dropped.
 * Otherwise, each of these happens independently when the payload calls for it: the push is saved
 * and shown as a system notification that opens MainActivity, a NetworkChangeEvent is posted, a
 * business chat message is stored, a settings refresh is forced, or home categories are refetched
 * through a Parse query. Showing a notification goes through generateNotification, which downloads
 * any large image on a background thread before sendNotification builds and posts it, so the
 * notification can appear after onPushReceive has returned.
 */
package com.britefen.app.async;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.gson.Gson;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.britefen.app.MainActivity;
import com.britefen.app.R;
import com.britefen.app.db.DBHelper;
import com.britefen.app.events.NetworkChangeEvent;
import com.britefen.app.model.Constants;
import com.britefen.app.model.Notification;
import com.britefen.app.security.UserSessionManager;
import com.britefen.app.xmpp.ChatMessage;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

public class ParsePushBroadcastReceiver extends com.parse.ParsePushBroadcastReceiver {

    Gson gson = new Gson();
    /**
     * One formatter is shared by all instances; its pattern gives hour and minute, then day,
     * abbreviated month and year, for the stored notification and message times.
     */
    private static SimpleDateFormat format = new SimpleDateFormat("HH:mm dd MMM, yyyy");

    @Override
    public void onPushReceive(final Context context, Intent intent) {

        String parseNotification = intent.getStringExtra("com.parse.Data");

        // Intents without a Parse payload are ignored entirely.
        if(parseNotification == null) return;

        // The stored content is the raw payload JSON saved further down, so parsing it again
        // yields the same keys, including "alert".
        Notification recent = DBHelper.getInstance(context).getRecentNotification();
        Map<String, String> data = gson.fromJson(parseNotification, HashMap.class);
        // With no stored notification the comparison string stays empty, so any non-empty alert
        // passes the duplicate check.
        String recentMessage = "";

        if(recent!=null) {
            Map<String, String> recentData = gson.fromJson(recent.getContent(), HashMap.class);
            recentMessage = recentData.get("alert");
        }

        // Ignore pushes that repeat the alert of the most recent notification
        if(data.get("alert")!=null && !data.get("alert").equals(recentMessage)) {

            intent.removeExtra("com.parse.Data");
            String broadcast = data.get("action");

            // Because alert is already non-null here, this reduces to showing a notification for
            // every push except one whose action is NEW_MESSAGE.
            if((broadcast!=null && !broadcast.equals("com.britefen.app.NEW_MESSAGE") ) ||
                broadcast == null && data.get("alert") != null) {

                if(broadcast == null) {
                    broadcast = "com.britefen.app.NOTIFICATION";
                }

                // Saves the action, the full raw payload and the formatted receive time; the id
                // returned by the database is handed to MainActivity in the extras.
                Notification notification = new Notification(broadcast, parseNotification, format.format(new Date()), true);
                long id = DBHelper.getInstance(context).saveNotification(notification);

                Intent notifyIntent = new Intent(context, MainActivity.class);
                Bundle bundle = new Bundle();

                bundle.putString("notificationType", broadcast);
                bundle.putLong("notificationId", id);
                bundle.putString("tab", "notify");
                notifyIntent.putExtras(bundle);
                // NEW_TASK is required when starting an activity from a receiver's context;
                // SINGLE_TOP delivers the intent to an existing top MainActivity instead of
                // stacking a new one.
                notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                generateNotification(context, "Yellow Messenger", data.get("alert"), notifyIntent, data.get("largeImage"));
            }

            // NEW_MESSAGE pushes raise no system notification; they only post this event for
            // subscribers.
            if(broadcast!=null && broadcast.equals("com.britefen.app.NEW_MESSAGE")) {
                EventBus.getDefault().post(new NetworkChangeEvent());
            }

            // A business message is stored only when all three business fields are present and a
            // user is logged in; the place id is passed as both the first and the last ChatMessage
            // argument, with the active user's username alongside it.
            if(data.get("business_message") != null && data.get("business_name") != null &&
                data.get("business_place_id") != null && UserSessionManager.getInstance(context).getActiveUser()!=null) {
                ChatMessage chatMessage = new ChatMessage(data.get("business_place_id"), data.get("business_name"),
                    data.get("business_message"), false, format.format(new Date()),
                    UserSessionManager.getInstance(context).getActiveUser().getUsername(), data.get("business_place_id"));

                DBHelper dbHelper = DBHelper.getInstance(context);
                dbHelper.insertMessage(chatMessage);
            }

            // Any value under this key triggers the refresh; only its presence is checked.
            if(data.get("updateSettings")!=null) {
                UserSessionManager.getInstance(context).forceUpdateSettings();
            }

            if(data.get("updateHomeCategories")!=null) {
                String country = UserSessionManager.getInstance(context).getPreference("COUNTRY");

                if(country!=null) {
                    ParseQuery<ParseObject> query = ParseQuery.getQuery("HomeCategories");
                    // The country preference is lower-cased before matching the "country" column.
                    query.whereEqualTo("country", country.toLowerCase());

                    // The query runs asynchronously, so the preferences below are updated after
                    // onPushReceive returns, using the captured context.
                    query.findInBackground(new FindCallback<ParseObject>() {
                        @Override
                        public void done(List<ParseObject> parseObjects, ParseException e) {

                            if (e == null) {

                                // Only the first matching row is used; for example, categories
                                // ["food","bars"] are stored as "food,bars", together with the
                                // place map string and the current time in milliseconds.
                                if (parseObjects != null && parseObjects.size() > 0) {
                                    ParseObject parseObject = parseObjects.get(0);
                                    List<String> categories = parseObject.getList("categories");

                                    UserSessionManager.getInstance(context).updatePreference("HOME_CATEGORIES_PLACE_MAP", parseObject.getString("categoryPlaceMap"));
                                    UserSessionManager.getInstance(context).updatePreference("HOME_CATEGORIES", StringUtils.join(categories, ","));
                                    UserSessionManager.getInstance(context).updatePreference("HOME_CATEGORIES_TIMESTAMP", String.valueOf(new Date().getTime()));
                                }
                            } else {
                                // Query failures are only logged, and the stored categories stay
                                // as they were.
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        }
    }

    private void sendNotification(Context context, String title, String message, Intent intent, Bitmap image) {
        // Casting the millisecond clock to int keeps only its low 32 bits; a different request
        // code on each call makes a distinct PendingIntent, so each notification carries its own
        // extras instead of an earlier one's.
        int requestID = (int) System.currentTimeMillis();
        PendingIntent pIntent = PendingIntent.getActivity(context, requestID, intent, 0);

        android.support.v4.app.NotificationCompat.Builder mBuilder =
            new android.support.v4.app.NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.notify_icon)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pIntent);

        if (image != null) {
            // With an image, the expanded view shows it and repeats the message as the summary
            // line.
            mBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(image).setSummaryText(message));
        }

        android.app.Notification n = mBuilder.build();
        String sound = UserSessionManager.getInstance(context).getPreference(Constants.NOTIFICATION_SOUND.toString());

        // Sound is on unless the preference is exactly "false"; an unset preference counts as on.
        // Vibration below follows the same rule.
        if (sound == null || !sound.equals("false")) {
            n.defaults |= android.app.Notification.DEFAULT_SOUND;
        }

        String vibrate = UserSessionManager.getInstance(context).getPreference(Constants.NOTIFICATION_VIBRATE.toString());

        if (vibrate == null || !vibrate.equals("false")) {
            n.defaults |= android.app.Notification.DEFAULT_VIBRATE;
        }

        NotificationManager notificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 makes each new notification replace the one shown before.
        notificationManager.notify(0, n);
    }

    /**
     * Without an image URL the notification is posted at once; with one, the bitmap is fetched off
     * the main thread and the notification is posted from onPostExecute on the main thread.
     */
    private void generateNotification(final Context context, final String title, final String message, final Intent intent, final String largeImage) {
        if (largeImage != null) {

            // THREAD_POOL_EXECUTOR lets downloads run in parallel instead of queueing behind other
            // AsyncTasks on the default serial executor.
            new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... params) {
                    Bitmap bitmap = null;
                    try {
                        URL url = new URL(largeImage);
                        try (InputStream stream = url.openConnection().getInputStream()) {
                            bitmap = BitmapFactory.decodeStream(stream);
                        }
                    } catch (Exception e) {
                        // A bad URL or a failed download leaves bitmap null, so a plain
                        // notification is still posted.
                        e.printStackTrace();
                    }

                    return bitmap;
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    sendNotification(context, title, message, intent, bitmap);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {
            sendNotification(context, title, message, intent, null);
        }
    }
}
