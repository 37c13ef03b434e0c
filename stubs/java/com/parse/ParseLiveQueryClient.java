// Stands in for the Parse LiveQuery Android client's ParseLiveQueryClient (not served by Maven Central):
// speaks parse-server's LiveQuery WebSocket protocol over okhttp. It connects with the app's id, client key and
// the current user's session token, (re)sends every subscription once the server answers "connected", decodes the
// create/enter/update/leave/delete events into the registered ParseObject subclass and hands them, like "error"
// answers, to the subscription's callbacks on the main thread; registered listeners hear of the connection there too.
package com.parse;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class ParseLiveQueryClient {

    public static class Factory {
        public static ParseLiveQueryClient getClient(URI uri) {
            return new ParseLiveQueryClient(uri);
        }
    }

    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient();
    private final String url;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, SubscriptionHandling<?>> subscriptions = new LinkedHashMap<>();
    private final List<ParseLiveQueryClientCallbacks> listeners = new ArrayList<>();
    private int lastRequestId = 0;
    private WebSocket webSocket;
    private boolean connected;

    private ParseLiveQueryClient(URI uri) {
        url = uri.toString();
    }

    public void registerListener(ParseLiveQueryClientCallbacks listener) {
        listeners.add(listener);
    }

    public synchronized void connectIfNeeded() {
        if (webSocket == null)
            webSocket = HTTP_CLIENT.newWebSocket(new Request.Builder().url(url).build(), new Listener());
    }

    public <T extends ParseObject> SubscriptionHandling<T> subscribe(ParseQuery<T> query) {
        String sessionToken = ParseUser.getCurrentSessionToken();
        synchronized (this) {
            SubscriptionHandling<T> subscription = new SubscriptionHandling<>(query, ++lastRequestId);
            subscriptions.put(subscription.requestId, subscription);
            if (connected)
                sendSubscribe(subscription, sessionToken);
            return subscription;
        }
    }

    public synchronized void unsubscribe(ParseQuery<?> query) {
        for (Iterator<SubscriptionHandling<?>> it = subscriptions.values().iterator(); it.hasNext(); ) {
            SubscriptionHandling<?> subscription = it.next();
            if (subscription.query == query) {
                if (connected)
                    send(webSocket, "op", "unsubscribe", "requestId", subscription.requestId);
                it.remove();
            }
        }
    }

    public synchronized void disconnect() {
        if (webSocket != null) {
            webSocket.close(1000, null);
            tellListeners(listener -> listener.onLiveQueryClientDisconnected(this, true));
        }
        webSocket = null;
        connected = false;
    }

    private interface Notice {
        void tell(ParseLiveQueryClientCallbacks listener);
    }

    private void tellListeners(Notice notice) {
        mainHandler.post(() -> {
            for (ParseLiveQueryClientCallbacks listener : new ArrayList<>(listeners))
                notice.tell(listener);
        });
    }

    private void sendSubscribe(SubscriptionHandling<?> subscription, String sessionToken) {
        ParseQuery.State<?> state = subscription.query.getBuilder().build();
        send(webSocket, "op", "subscribe", "requestId", subscription.requestId, "sessionToken", sessionToken,
                "query", json("className", state.className(), "where", PointerEncoder.get().encode(state.constraints())));
    }

    // Puts key/value pairs in a JSON object; a null value leaves its key out.
    private static JSONObject json(Object... pairs) {
        try {
            JSONObject json = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2)
                json.put((String) pairs[i], pairs[i + 1]);
            return json;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static void send(WebSocket socket, Object... pairs) {
        socket.send(json(pairs).toString());
    }

    private <T extends ParseObject> void receive(SubscriptionHandling<T> subscription, String op, JSONObject message) {
        if (op.equals("error")) {
            // Only the error text is kept, whereas the LiveQuery client's exception for a server
            // error also carries the code and the reconnect flag.
            LiveQueryException exception = new LiveQueryException(message.optString("error"));
            mainHandler.post(() -> subscription.didReceiveError(exception));
            return;
        }
        // An op naming no Event, such as "subscribed" or "unsubscribed", reaches no callback here,
        // unlike the LiveQuery client, which hands these to the subscription's subscribe and
        // unsubscribe handlers.
        for (SubscriptionHandling.Event event : SubscriptionHandling.Event.values())
            if (event.name().equalsIgnoreCase(op)) {
                T object = ParseObject.fromJSON(message.optJSONObject("object"), subscription.query.getClassName(), ParseDecoder.get());
                mainHandler.post(() -> subscription.didReceiveEvent(event, object));
            }
    }

    private class Listener extends WebSocketListener {

        @Override
        public void onOpen(WebSocket socket, Response response) {
            send(socket, "op", "connect", "applicationId", ParsePlugins.get().applicationId(),
                    "clientKey", ParsePlugins.get().clientKey(), "sessionToken", ParseUser.getCurrentSessionToken());
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            try {
                JSONObject message = new JSONObject(text);
                String op = message.getString("op");
                SubscriptionHandling<?> subscription;
                if (op.equals("connected")) {
                    String sessionToken = ParseUser.getCurrentSessionToken();
                    synchronized (ParseLiveQueryClient.this) {
                        if (socket != webSocket)
                            return;
                        connected = true;
                        for (SubscriptionHandling<?> each : new ArrayList<>(subscriptions.values()))
                            sendSubscribe(each, sessionToken);
                    }
                    tellListeners(listener -> listener.onLiveQueryClientConnected(ParseLiveQueryClient.this));
                    return;
                }
                synchronized (ParseLiveQueryClient.this) {
                    if (socket != webSocket)
                        return;
                    subscription = subscriptions.get(message.optInt("requestId", -1));
                }
                if (subscription != null)
                    receive(subscription, op, message);
                else if (op.equals("error")) {
                    LiveQueryException exception = new LiveQueryException(message.optString("error"));
                    tellListeners(listener -> listener.onLiveQueryError(ParseLiveQueryClient.this, exception));
                }
            } catch (JSONException e) {
                // A message that is not LiveQuery JSON carries nothing to hand on.
            }
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            socket.close(1000, null);
            if (forget(socket))
                tellListeners(listener -> listener.onLiveQueryClientDisconnected(ParseLiveQueryClient.this, false));
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
            if (forget(socket))
                tellListeners(listener -> listener.onSocketError(ParseLiveQueryClient.this, t));
        }

        // Drops the socket if it is still the client's one, so that connectIfNeeded opens a new one.
        private boolean forget(WebSocket socket) {
            synchronized (ParseLiveQueryClient.this) {
                if (socket != webSocket)
                    return false;
                webSocket = null;
                connected = false;
                return true;
            }
        }
    }
}
