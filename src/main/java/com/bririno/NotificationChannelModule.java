/*
 * Exposes Android notification importance, lock-screen visibility and sound-usage values to React
 * Native JavaScript as constants, and lets JavaScript build a notification channel from them.
 * getConstants supplies the platform integers that callers pass back into
 * createNotificationChannel, so the script side never hardcodes them. The context given to the
 * constructor is kept in a static field, which createNotificationChannel later uses to reach the
 * NotificationManager.
 */
package com.bririno;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.HashMap;
import java.util.Map;

public class NotificationChannelModule extends ReactContextBaseJavaModule {

    /**
     * Static, so it is shared by every instance; each new module overwrites it with its own
     * context.
     */
    private static ReactApplicationContext reactContext;

    NotificationChannelModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    @Override
    public String getName() {
      // JavaScript looks the module up under this name.
      return "RNNotificationChannelModule";
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();

        constants.put("AndroidImportance", new HashMap<String, Integer>(){{
            put("HIGH", NotificationManager.IMPORTANCE_HIGH);
            put("DEFAULT", NotificationManager.IMPORTANCE_DEFAULT);
            put("LOW", NotificationManager.IMPORTANCE_LOW);
            put("MIN", NotificationManager.IMPORTANCE_MIN);
            put("NONE", NotificationManager.IMPORTANCE_NONE);
        }});
        constants.put("AndroidVisibility", new HashMap<String, Integer>(){{
            put("PRIVATE", Notification.VISIBILITY_PRIVATE);
            put("PUBLIC", Notification.VISIBILITY_PUBLIC);
            put("SECRET", Notification.VISIBILITY_SECRET);
        }});
        constants.put("AndroidSound", new HashMap<String, Integer>(){{
            // -1 is not an AudioAttributes usage; createNotificationChannel treats any negative
            // sound value as a request for a silent channel.
            put("NONE", -1);
            put("USAGE_NOTIFICATION", AudioAttributes.USAGE_NOTIFICATION);
            put("USAGE_NOTIFICATION_COMMUNICATION_DELAYED", AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_DELAYED);
            put("USAGE_NOTIFICATION_COMMUNICATION_INSTANT", AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT);
            put("USAGE_NOTIFICATION_COMMUNICATION_REQUEST", AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_REQUEST);
            put("USAGE_NOTIFICATION_EVENT", AudioAttributes.USAGE_NOTIFICATION_EVENT);
        }});

        return constants;
    }

    @ReactMethod
    public void createNotificationChannel(
        String id,
        String name,
        String description,
        int importance,
        Integer lockScreenVisibility,
        Integer sound,
        Boolean vibration,
        Boolean badge,
        Boolean lights
    ) {

        // Notification channels exist only from Android 8.0 (API 26), so on older devices this
        // call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(id, name, importance);

            // Each optional argument left null keeps the channel's system default for that
            // setting.
            if (description != null)
                channel.setDescription(description);
            if (lockScreenVisibility != null)
                channel.setLockscreenVisibility(lockScreenVisibility);
            // Three cases: null keeps the default sound, a value of 0 or more plays the default
            // notification tone with that usage, and a negative value such as NONE (-1) removes
            // the sound.
            if (sound != null && sound >= 0) {
                AudioAttributes attr = new AudioAttributes.Builder()
                    .setUsage(sound)
                    .build();

                channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), attr);
            } else if (sound != null)
                channel.setSound(null, null);
            if (vibration != null)
                channel.enableVibration(vibration);
            if (badge != null)
                channel.setShowBadge(badge);
            if (lights != null)
                channel.enableLights(lights);

            NotificationManager notificationManager = reactContext.getSystemService(NotificationManager.class);
            // If a channel with this id already exists, Android keeps most of its settings and
            // updates only fields such as the name and description.
            notificationManager.createNotificationChannel(channel);
        }
    }
}
