// Stand-in for Fabric Answers (com.crashlytics.android.answers): Fabric is retired and not served here.
package com.crashlytics.android.answers;

public class CustomEvent extends AnswersEvent<CustomEvent> {
    public CustomEvent(String eventName) {
        super(eventName);
    }
}
