// Stand-in for Fabric Answers' CustomEvent (not served).
package com.crashlytics.android.answers;

public class CustomEvent extends AnswersEvent<CustomEvent> {
    public CustomEvent(String name) {
        attributes.put("name", name);
    }
}
