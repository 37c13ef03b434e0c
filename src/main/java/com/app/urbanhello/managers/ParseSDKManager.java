/*
 * Wraps the Parse SDK in one lazily built instance: the first getInstance call initialises Parse
 * from the server settings, and later calls reuse it. The query methods run in the background and
 * report through callbacks, mostly to the one listener set with setOnGetParseObjectsListener;
 * faces also go out on EventBus as a RemiEvent. Event and nap queries are filtered on
 * currentRemi(), so setCurrentRemi must be called before them if the session's device is not the
 * one wanted. getParseRestrictedToken skips the SDK, makes a raw OkHttp call and hands its result
 * back on the main thread.
 */
package com.app.urbanhello.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.app.urbanhello.R;
import com.app.urbanhello.events.RemiEvent;
import com.app.urbanhello.models.Event;
import com.app.urbanhello.models.Face;
import com.app.urbanhello.models.Music;
import com.app.urbanhello.models.MusicModel;
import com.app.urbanhello.models.Nap;
import com.app.urbanhello.models.ParseTokenResponse;
import com.app.urbanhello.models.Remi;
import com.app.urbanhello.models.Sounds;
import com.app.urbanhello.utils.MessageLog;
import com.google.gson.Gson;
import com.parse.FindCallback;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Singleton over the Parse SDK: initialises Parse from the server settings (string resources) and
 * runs the queries the screens share.
 */
public class ParseSDKManager {

    /**
     * Built only once, so Parse.initialize in the constructor runs only on the first getInstance
     * call.
     */
    private static ParseSDKManager instance;
    /**
     * Application context, so the singleton keeps no Activity alive.
     */
    private final Context context;
    private final MessageLog messageLog = new MessageLog(ParseSDKManager.class.getSimpleName());
    /**
     * Explicit device override; while it is null, queries fall back to the session's current
     * device.
     */
    private Remi currentRemi;
    /**
     * Single listener slot: setting a new one replaces the old one, and null silences these
     * callbacks.
     */
    private OnGetParseObjectsListener onGetParseObjectsListener;

    public interface OnGetParseObjectsListener {
        void onGetEvents(List<Event> events);

        void onGetNaps(List<Nap> naps);

        void onGetMusics(List<Music> musics);

        void onGetFaces(List<Face> faces);

        void onGetSounds(List<Sounds> sounds);

        void onGetAllMusicAndSound(List<MusicModel> musicModels);
    }

    public interface OnGetTokenListener {
        void onGetToken(ParseTokenResponse token);
    }

    private ParseSDKManager(Context context) {
        this.context = context.getApplicationContext();
        Parse.initialize(new Parse.Configuration.Builder(this.context)
                .applicationId(this.context.getString(R.string.parse_application_id))
                .clientKey(this.context.getString(R.string.parse_client_key))
                .server(this.context.getString(R.string.parse_server_url))
                .build());
    }

    /**
     * synchronized so two threads cannot both see null and initialise Parse twice; the context
     * passed on later calls is ignored.
     */
    public static synchronized ParseSDKManager getInstance(Context context) {
        if (instance == null)
            instance = new ParseSDKManager(context);
        return instance;
    }

    public void setCurrentRemi(Remi remi) {
        currentRemi = remi;
    }

    private Remi currentRemi() {
        // Example: with no setCurrentRemi call, getNaps filters on SessionManager's current remi
        // user.
        return currentRemi != null ? currentRemi : SessionManager.getInstance().getCurrentRemiUser();
    }

    public void setOnGetParseObjectsListener(OnGetParseObjectsListener listener) {
        onGetParseObjectsListener = listener;
    }

    public void getFaces() {
        ParseQuery.getQuery(Face.class).findInBackground(new FindCallback<Face>() {
            @Override
            public void done(List<Face> faces, ParseException e) {
                // A failure or a null list stops here, so neither the bus event nor the listener
                // fires.
                if (e != null || faces == null) {
                    messageLog.error("getFaces : " + e);
                    return;
                }
                // The face list also travels on the event bus with state 5, so subscribers get it
                // without being the registered listener.
                RemiEvent remiEvent = new RemiEvent();
                remiEvent.setState(5);
                remiEvent.setFaceList(faces);
                EventBus.getDefault().post(remiEvent);
                if (onGetParseObjectsListener != null)
                    onGetParseObjectsListener.onGetFaces(faces);
            }
        });
    }

    public void getEvents() {
        ParseQuery.getQuery(Event.class).whereEqualTo("remi", currentRemi()).findInBackground(new FindCallback<Event>() {
            @Override
            public void done(List<Event> events, ParseException e) {
                // Unlike getNaps, the listener is still called after an error, so onGetEvents must
                // cope with whatever list the SDK passed, which may be null.
                if (e != null)
                    messageLog.error("getEvents : " + e.getMessage());
                if (onGetParseObjectsListener != null)
                    onGetParseObjectsListener.onGetEvents(events);
            }
        });
    }

    public void getNaps() {
        ParseQuery.getQuery(Nap.class).whereEqualTo("remi", currentRemi()).findInBackground(new FindCallback<Nap>() {
            @Override
            public void done(List<Nap> naps, ParseException e) {
                if (e != null || naps == null) {
                    messageLog.error("getNaps : " + e);
                    return;
                }
                if (onGetParseObjectsListener != null)
                    onGetParseObjectsListener.onGetNaps(naps);
            }
        });
    }

    public void saveParseObject(ParseObject parseObject, final String tag) {
        parseObject.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // Only logs, so callers never learn of a failure; for example, tag "remi" logs
                // "remi saved : ok".
                messageLog.error(tag + " saved : " + (e == null ? "ok" : e.getMessage()));
            }
        });
    }

    /**
     * Asks the server for a new session of the current user (POST sessions), whose token the
     * device keeps. The listener gets null on failure, on the main thread.
     */
    public void getParseRestrictedToken(final OnGetTokenListener listener) {
        // OkHttp runs its callbacks on a worker thread, and this handler moves delivery onto the
        // main thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // The server URL resource must end in "/" so that "sessions" forms the path; a user must
        // be logged in, because getCurrentUser() is dereferenced for the session token.
        Request request = new Request.Builder()
                .url(context.getString(R.string.parse_server_url) + "sessions")
                .header("X-Parse-Application-Id", context.getString(R.string.parse_application_id))
                .header("X-Parse-Client-Key", context.getString(R.string.parse_client_key))
                .header("X-Parse-Session-Token", String.valueOf(ParseUser.getCurrentUser().getSessionToken()))
                .post(RequestBody.create(MediaType.parse("application/json"), "{}"))
                .build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                messageLog.error("getParseRestrictedToken : " + e.getMessage());
                deliver(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can be read only once, so it is read here; a missing body becomes the
                // empty string.
                String body = response.body() != null ? response.body().string() : "";
                // Any non-2xx status yields null, the same as a network failure.
                deliver(response.isSuccessful() ? new Gson().fromJson(body, ParseTokenResponse.class) : null);
            }

            // Both outcomes go through deliver, so the listener is always called on the main
            // thread.
            private void deliver(final ParseTokenResponse token) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onGetToken(token);
                    }
                });
            }
        });
    }
}
