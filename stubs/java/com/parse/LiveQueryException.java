// Stands in for the Parse LiveQuery Android client's LiveQueryException (not served by Maven Central):
// an error the LiveQuery server reported or a message that could not be read.
package com.parse;

public class LiveQueryException extends Exception {

    public LiveQueryException(String message) {
        super(message);
    }
}
