package com.app.urbanhello.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Patterns;

import com.app.urbanhello.managers.SessionManager;
import com.app.urbanhello.models.Remi;
import com.parse.ParseUser;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Static helpers: colours, dates, preferences (session token, baby-monitor keys, flags), bytes.
 */
public class HelperMethods {

    private static final String PREFS = "urbanhello_prefs";
    private static final String TOKEN = "token";
    private static final String AUDIO_CALL_KEY = "audioCallKey_";
    private static final String FIRST_RUN = "firstRun";
    /** Samples per chart point: the noise log has one sample a second, the chart one point per 2 minutes. */
    private static final int CHUNK = 120;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Scales R, G and B by factor (below 1 darkens), keeping alpha. */
    public static int manipulateColor(int color, float factor) {
        return Color.argb(Color.alpha(color),
                Math.min(Math.round(Color.red(color) * factor), 255),
                Math.min(Math.round(Color.green(color) * factor), 255),
                Math.min(Math.round(Color.blue(color) * factor), 255));
    }

    /** [r, g, b] to "#RRGGBB". */
    public static String RGBtoHex(List<Integer> rgb) {
        return String.format("#%02X%02X%02X", rgb.get(0), rgb.get(1), rgb.get(2));
    }

    public static boolean isOnline(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The stored session token, "" when none. */
    public static String getToken(Context context) {
        return prefs(context).getString(TOKEN, "");
    }

    public static void storeToken(Context context, ParseUser user) {
        prefs(context).edit().putString(TOKEN, user.getSessionToken()).apply();
    }

    public static void removeToken(Context context) {
        prefs(context).edit().remove(TOKEN).apply();
    }

    public static boolean isValidEmail(CharSequence email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** Index of that device in the session's device list by objectId, -1 if absent. */
    public static int getPosRemiList(Remi remi) {
        List<Remi> remis = SessionManager.getInstance().getRemiList();
        if (remis != null && remi != null)
            for (int i = 0; i < remis.size(); i++)
                if (remis.get(i).getObjectId().equals(remi.getObjectId()))
                    return i;
        return -1;
    }

    public static boolean isInMyRemis(Remi remi) {
        return getPosRemiList(remi) >= 0;
    }

    /** "HH:mm", or "hh:mm" followed by lower-case "am"/"pm". */
    public static String getFormatedTime(boolean hour24, int hour, int minute) {
        if (hour24)
            return String.format("%02d:%02d", hour, minute);
        int h = hour % 12 == 0 ? 12 : hour % 12;
        return String.format("%02d:%02d", h, minute) + (hour < 12 ? "am" : "pm");
    }

    /** The baby-monitor pairing key (Base64) of the session's current device, "" when none. */
    public static String getAudioCallKey(Context context) {
        Remi remi = SessionManager.getInstance().getCurrentRemiUser();
        if (remi == null)
            return "";
        return prefs(context).getString(AUDIO_CALL_KEY + remi.getObjectId(), "");
    }

    public static void setAudioCallKey(Context context, String base64Key, String remiObjectId) {
        prefs(context).edit().putString(AUDIO_CALL_KEY + remiObjectId, base64Key).apply();
    }

    public static void setValueSharedPref(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getValueSharedPref(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    /** true on the first call only. */
    public static boolean isFirstRun(Context context) {
        boolean first = prefs(context).getBoolean(FIRST_RUN, true);
        if (first)
            prefs(context).edit().putBoolean(FIRST_RUN, false).apply();
        return first;
    }

    /** month is 0-based, as Calendar counts it. */
    public static Date getDate(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day);
        return calendar.getTime();
    }

    /** The date as text in the user's locale, "" for null. */
    public static String dateNowToString(Date date) {
        return date == null ? "" : DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }

    /** The day before that date as text, "" for null. */
    public static String dateYesterday(Date date) {
        if (date == null)
            return "";
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return dateNowToString(calendar.getTime());
    }

    public static int unsigned(byte b) {
        return b & 0xFF;
    }

    /** The mean of each run of 120 values (the last run may be shorter). */
    public static List<Double> chunckList(List<Integer> list) {
        List<Double> chunks = new ArrayList<>();
        for (int i = 0; i < list.size(); i += CHUNK) {
            List<Integer> chunk = list.subList(i, Math.min(i + CHUNK, list.size()));
            double sum = 0;
            for (int v : chunk)
                sum += v;
            chunks.add(sum / chunk.size());
        }
        return chunks;
    }

    /**
     * The chart slot (2 minutes, 0..719) of a Unix time: a night log runs from noon to noon, local time.
     */
    public static int getMinuteOfLinuxTimeStamp(Context context, int timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp * 1000L);
        int minuteOfDay = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        return ((minuteOfDay + 720) % 1440) / 2;
    }

    /** PCM16 bytes (native order) to samples. */
    public static short[] bytesToShorts(byte[] bytes) {
        short[] shorts = new short[bytes.length / 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).asShortBuffer().get(shorts);
        return shorts;
    }
}
