// Stands in for the Parse LiveQuery Android client's SubscriptionHandling (not served by Maven Central):
// one subscription of a ParseLiveQueryClient; its callbacks are called on the main thread.
package com.parse;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionHandling<T extends ParseObject> {

    public enum Event {CREATE, ENTER, UPDATE, LEAVE, DELETE}

    public interface HandleEventsCallback<T extends ParseObject> {
        void onEvents(ParseQuery<T> query, Event event, T object);
    }

    public interface HandleErrorCallback<T extends ParseObject> {
        void onError(ParseQuery<T> query, LiveQueryException exception);
    }

    final ParseQuery<T> query;
    final int requestId;
    private final List<HandleEventsCallback<T>> eventsCallbacks = new ArrayList<>();
    private final List<HandleErrorCallback<T>> errorCallbacks = new ArrayList<>();

    SubscriptionHandling(ParseQuery<T> query, int requestId) {
        this.query = query;
        this.requestId = requestId;
    }

    public SubscriptionHandling<T> handleEvents(HandleEventsCallback<T> callback) {
        eventsCallbacks.add(callback);
        return this;
    }

    public SubscriptionHandling<T> handleError(HandleErrorCallback<T> callback) {
        errorCallbacks.add(callback);
        return this;
    }

    void didReceiveEvent(Event event, T object) {
        for (HandleEventsCallback<T> callback : new ArrayList<>(eventsCallbacks))
            callback.onEvents(query, event, object);
    }

    void didReceiveError(LiveQueryException exception) {
        for (HandleErrorCallback<T> callback : new ArrayList<>(errorCallbacks))
            callback.onError(query, exception);
    }
}
