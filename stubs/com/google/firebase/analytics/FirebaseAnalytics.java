// Stand-in for Firebase Analytics: the served artifact's dependencies do not resolve here
// (firebase-installations-interop and others are missing).
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Keeps the events it receives in memory, readable through getLoggedEvents(), and writes them to logcat. */
public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    private static final List<Event> events = Collections.synchronizedList(new ArrayList<>());

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public static List<Event> getLoggedEvents() {
        return events;
    }

    public void logEvent(String name, Bundle params) {
        Event event = new Event(name, params == null ? new Bundle() : new Bundle(params));
        events.add(event);
        Log.i("FirebaseAnalytics", event.toString());
    }

    public static final class Event {
        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }

        @Override
        public String toString() {
            return name + " " + params;
        }
    }
}
