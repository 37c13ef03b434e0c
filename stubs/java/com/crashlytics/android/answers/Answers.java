// Stand-in for Fabric Answers (not served): analytics events are written to the log only.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logLogin(LoginEvent event) {
        Log.i("Answers", "login " + event);
    }

    public void logSignUp(SignUpEvent event) {
        Log.i("Answers", "sign-up " + event);
    }

    public void logCustom(CustomEvent event) {
        Log.i("Answers", "custom " + event);
    }
}
