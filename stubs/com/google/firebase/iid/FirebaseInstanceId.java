// Stand-in for Firebase Instance ID: the served artifact's dependencies do not resolve here
// (firebase-installations-interop and others are missing).
package com.google.firebase.iid;

import android.content.SharedPreferences;

import java.util.UUID;

import brarevo.minecraft.mods.spongebob.bikinibottom.MyApplication;

/** The token is made once (a random UUID) and kept in the app's preferences. */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken() {
        SharedPreferences prefs = MyApplication.getContext().getSharedPreferences("firebase_instance_id", 0);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).commit();
        }
        return token;
    }
}
