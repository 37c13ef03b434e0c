// Stand-in for Fabric Answers' event base (not served): name and attributes of an analytics event.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AnswersEvent<T extends AnswersEvent> {
    final Map<String, Object> attributes = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public T putCustomAttribute(String key, String value) {
        // Attributes are kept unlimited in number and length; Fabric Answers limits both.
        attributes.put(key, value);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T putMethod(String method) {
        attributes.put("method", method);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T putSuccess(boolean success) {
        attributes.put("success", success);
        return (T) this;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + attributes;
    }
}
