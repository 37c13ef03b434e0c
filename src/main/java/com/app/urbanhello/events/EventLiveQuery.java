/*
 * A plain holder for one live-query message: an integer state, a Parse query over Remi objects,
 * one Remi and a subscription event type, each read and written through getters and setters with
 * no other logic. The four constants supply the state codes 1 to 4.
 */
package com.app.urbanhello.events;

import com.app.urbanhello.models.Remi;
import com.parse.ParseQuery;
import com.parse.SubscriptionHandling;

public class EventLiveQuery {
    public static final int RESTART = 1;
    public static final int EVENT_LQ_REMI_UPDATE_STATE = 2;
    public static final int STOP = 3;
    public static final int START = 4;
    /**
     * -1 matches none of the four constants, so an object built with the no-argument constructor
     * has no recognised state until setState or the int constructor supplies one.
     */
    int state = -1;

    ParseQuery<Remi> query;
    Remi remi;
    SubscriptionHandling.Event event;

    public EventLiveQuery() {

    }

    public EventLiveQuery(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public ParseQuery<Remi> getQuery() {
        return query;
    }

    public void setQuery(ParseQuery<Remi> query) {
        this.query = query;
    }

    public Remi getRemi() {
        return remi;
    }

    public void setRemi(Remi remi) {
        this.remi = remi;
    }

    public SubscriptionHandling.Event getEvent() {
        return event;
    }

    public void setEvent(SubscriptionHandling.Event event) {
        this.event = event;
    }
}
