// Stand-in for Fabric Answers (com.crashlytics.android.answers): Fabric is retired and not served here.
package com.crashlytics.android.answers;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Keeps the events it receives in memory, readable through getLoggedEvents(), and writes them to logcat. */
public class Answers {
    private static final Answers instance = new Answers();
    private static final List<AnswersEvent<?>> events = Collections.synchronizedList(new ArrayList<>());

    public static Answers getInstance() {
        return instance;
    }

    public static List<AnswersEvent<?>> getLoggedEvents() {
        return events;
    }

    private void log(AnswersEvent<?> event) {
        events.add(event);
        Log.i("Answers", event.toString());
    }

    public void logCustom(CustomEvent event) {
        log(event);
    }

    public void logSearch(SearchEvent event) {
        log(event);
    }
}
