// Stand-in for Fabric Answers (com.crashlytics.android.answers): Fabric is retired and not served here.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Attributes are stored without the count and length limits that Fabric Answers enforces.
 */
public abstract class AnswersEvent<T extends AnswersEvent<T>> {
    private final String name;
    private final Map<String, String> customAttributes = new LinkedHashMap<>();

    AnswersEvent(String name) {
        this.name = name;
    }

    @SuppressWarnings("unchecked")
    public T putCustomAttribute(String key, String value) {
        customAttributes.put(key, value);
        return (T) this;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getCustomAttributes() {
        return customAttributes;
    }

    @Override
    public String toString() {
        return name + " " + customAttributes;
    }
}
