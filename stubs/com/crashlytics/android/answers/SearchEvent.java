// Stand-in for Fabric Answers (com.crashlytics.android.answers): Fabric is retired and not served here.
package com.crashlytics.android.answers;

public class SearchEvent extends AnswersEvent<SearchEvent> {
    public SearchEvent() {
        super("search");
    }

    public SearchEvent putQuery(String query) {
        return putCustomAttribute("query", query);
    }
}
