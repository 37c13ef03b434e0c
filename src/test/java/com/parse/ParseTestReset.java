package com.parse;

/** Lets the tests end the Parse SDK's process-wide state, so that the next test's App starts it again. */
public final class ParseTestReset {
    public static void reset() {
        Parse.eventuallyQueue = null;
        Parse.destroy();
    }
}
