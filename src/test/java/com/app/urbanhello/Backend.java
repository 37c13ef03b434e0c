package com.app.urbanhello;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.app.urbanhello.managers.ParseSDKManager;
import com.app.urbanhello.managers.SessionManager;
import com.parse.ParseTestReset;

import butterknife.internal.DebouncingOnClickListener;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * What the tests do on the local backend (stubs/parse-server, started by the README's test command) through its
 * REST API with the master key, and the waits that let the app's background calls come back.
 */
public final class Backend {
    public static final String URL = "http://127.0.0.1:1337/parse/";
    private static final AtomicInteger counter = new AtomicInteger();
    private static final List<ActivityController<?>> launched = new ArrayList<>();

    private Backend() {
    }

    public static JSONObject rest(String method, String path, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(URL + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("X-Parse-Application-Id", "urbanhello");
            c.setRequestProperty("X-Parse-Master-Key", "urbanhello-master");
            c.setRequestProperty("Content-Type", "application/json");
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            return new JSONObject(bytes.toString("UTF-8"));
        } catch (Exception e) {
            throw new AssertionError(method + " " + path, e);
        }
    }

    /** A new e-mail address, unique in this run. */
    public static String newEmail() {
        return "user" + System.nanoTime() + "-" + counter.incrementAndGet() + "@example.com";
    }

    /** Creates a user (username = e-mail) with the given extra fields; returns the server's answer (objectId, sessionToken). */
    public static JSONObject createUser(String email, String password, String extraFields) {
        String fields = extraFields == null || extraFields.isEmpty() ? "" : "," + extraFields;
        return rest("POST", "users", "{\"username\":\"" + email + "\",\"email\":\"" + email + "\",\"password\":\"" + password + "\"" + fields + "}");
    }

    public static JSONObject create(String className, String json) {
        return rest("POST", "classes/" + className, json);
    }

    public static JSONObject get(String className, String objectId) {
        return rest("GET", "classes/" + className + "/" + objectId, null);
    }

    public static String pointer(String className, String objectId) {
        return "{\"__type\":\"Pointer\",\"className\":\"" + className + "\",\"objectId\":\"" + objectId + "\"}";
    }

    /** Runs the main looper and waits (10 s at most) until the condition holds. */
    public static void waitUntil(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10_000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call())) return;
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
                Thread.sleep(50);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
    }

    /** Starts an activity (resumed and visible); reset() destroys it, so that its EventBus subscribers leave. */
    public static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup().visible();
        launched.add(controller);
        return controller.get();
    }

    /** Destroys the launched activities, ends the SDK and the app's singletons, as a new process would. */
    public static void reset() {
        for (ActivityController<?> controller : launched) controller.close();
        launched.clear();
        ParseTestReset.reset();
        try {
            Field instance = ParseSDKManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
            // ButterKnife re-enables clicks process-wide from a post that a finished test may not have run
            Field clicks = DebouncingOnClickListener.class.getDeclaredField("enabled");
            clicks.setAccessible(true);
            clicks.set(null, true);
            // a new bus, so that activities a test left alive hear nothing of the next test
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        SessionManager.getInstance().resetSession();
    }
}
