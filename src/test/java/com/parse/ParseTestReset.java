package com.parse;

/** Lets the tests end the Parse SDK's process-wide state, so that the next test's App starts it again. */
public final class ParseTestReset {
    public static void reset() {
        Parse.eventuallyQueue = null;
        Parse.destroy();
        ParseRequest.setDefaultInitialRetryDelay(ParseRequest.DEFAULT_INITIAL_RETRY_DELAY);
    }

    /** A failed request is retried 4 times, the first after this delay (1 s by default), each next after twice the last. */
    public static void retryDelay(long millis) {
        ParseRequest.setDefaultInitialRetryDelay(millis);
    }
}
