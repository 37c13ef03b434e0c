// Stands in for the Parse LiveQuery Android client's ParseLiveQueryClientCallbacks (not served by Maven Central):
// the connection events a listener of a ParseLiveQueryClient hears.
package com.parse;

public interface ParseLiveQueryClientCallbacks {

    void onLiveQueryClientConnected(ParseLiveQueryClient client);

    void onLiveQueryClientDisconnected(ParseLiveQueryClient client, boolean userInitiated);

    void onLiveQueryError(ParseLiveQueryClient client, LiveQueryException reason);

    void onSocketError(ParseLiveQueryClient client, Throwable reason);
}
