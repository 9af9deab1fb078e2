/*
 * Stand-in for the Play services class com.google.android.gms.gcm.GoogleCloudMessaging.
 * No real implementation: no server is contacted. register() derives the registration id from the
 * sender id and a random id kept for this install in the app's SharedPreferences.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance = null;

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context);
        }
        return instance;
    }

    public synchronized String register(String... senderIds) throws IOException {
        StringBuilder senders = new StringBuilder();
        if (senderIds != null) {
            for (String id : senderIds) {
                if (id == null || id.length() == 0) {
                    throw new IOException("empty sender id");
                }
                senders.append(id).append(',');
            }
        }
        if (senders.length() == 0) {
            throw new IOException("empty sender id");
        }

        SharedPreferences prefs = context.getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE);
        String installId = prefs.getString("install_id", "");
        if (installId.length() == 0) {
            installId = UUID.randomUUID().toString();
            prefs.edit().putString("install_id", installId).commit();
        }
        return UUID.nameUUIDFromBytes((installId + '|' + senders).getBytes("UTF-8")).toString();
    }
}
