/*
 * Builds chart line sets from a Track's byte logs and styles a LineChart to show them. setupLine
 * turns the noise, light and temperature logs into entries, plotting sample index i at i*120/3600
 * hours. In debug mode it also adds short sleep and wake-up marker segments. The noise step runs
 * setFaceDrawable, which rebuilds hFaceTimestamp with day and night minutes that the light step
 * then reads, so noise has to be built before light. Face icons load asynchronously through
 * Picasso into a map that is drained once. setupChart then attaches a LineData to a chart and
 * configures the axes, zoom and label formatters.
 */
package com.app.urbanhello.managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.app.urbanhello.R;
import com.app.urbanhello.models.Track;
import com.app.urbanhello.models.User;
import com.app.urbanhello.utils.HelperMethods;
import com.app.urbanhello.utils.MessageLog;
import com.app.urbanhello.utils.MyXAxisValueFormatter;
import com.app.urbanhello.utils.MyYAxisValueFormatter;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ChartManager  {

    /**
     * Used for strings, colors, drawables, resources and Picasso loads.
     */
    private Context mActivity;
    /**
     * Data-set type codes. getDataSet switches on them and also uses their number as the set
     * label.
     */
    private final int isNoiseData = 1;
    private final int isLightData = 2;
    private final int isTempData = 3;
    private final int isWakeUpIndicator = 4;
    private final int isSleepIndicator = 5;
    private LineChart mChart;
    private SessionManager mSessionManager;
    /**
     * Entries of the form "timestamp:faceIndex", parsed in setFaceDrawable.
     */
    private List<String> faceLogs;
    /**
     * Holds keys "day" and "night" mapped to minute values. It is recreated on every
     * setFaceDrawable call and read by setupLightDataSet.
     */
    private HashMap<String, Integer> hFaceTimestamp;
    /**
     * Each sample index i is plotted at i*120/3600 hours, so 30 samples span one hour.
     */
    public static final int mChunckValue = 120; //number, how many units should be put in a chunck
    private Track mTrack;
    private MessageLog messageLog;

    /**
     * Takes the session singleton once; the face list and the user's hour format are read from it
     * later.
     */
    public ChartManager(Context mActivity) {
        this.mActivity = mActivity;
        this.mSessionManager  = SessionManager.getInstance();
        this.messageLog = new MessageLog("ChartManager");
    }

    /**
     * Applies fixed styling, attaches the data, and picks 24-hour or 12-hour labels for the X
     * axis. It returns the same chart object it was given.
     */
    public LineChart setupChart(LineData data, LineChart chart) {
        chart.setNoDataText(mActivity.getString(R.string.char_no_data));
        chart.getDescription().setEnabled(false);

        // hide the legend
        chart.getLegend().setEnabled(false);

        chart.setPinchZoom(false);
        chart.setScaleXEnabled(true);
        chart.setScaleYEnabled(false);
        chart.setDoubleTapToZoomEnabled(false);
        chart.moveViewToX(400);
        // Scales X by 1.3 and Y by 1, so the vertical range stays fixed while only horizontal zoom
        // changes.
        chart.zoom(1.3f, 1f, 1.4f, 1f);
        chart.getXAxis().setEnabled(true);

        XAxis xAxis = chart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setTextColor(ContextCompat.getColor(mActivity, R.color.material_color_black));
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        chart.setMaxVisibleValueCount(10000);
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setEnabled(true);

        chart.setScaleEnabled(true);
        chart.setDrawGridBackground(false);
        chart.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.bpTransparent));

        List<Object> timeVal = new ArrayList<>();
        String[] hours = null;

        // Data
        chart.setData(data);
        LineData mLineData = chart.getData();
        mLineData.setHighlightEnabled(false);


        if (mActivity != null) {
            // The hour-label array is chosen from the session user's 24-hour flag.
            if (mSessionManager.getCurrentRemiUser().getHourFormat24()) {
                hours = mActivity.getResources().getStringArray(R.array.hours_chart_24);
            } else {
                hours =
                        mActivity.getResources().getStringArray(R.array.hours_chart_12);
            }

            User user = (User) ParseUser.getCurrentUser();
            if (!user.getTempFormat()) {
                for (Integer i = 0; i < 41; i++) {
                    timeVal.add(i);
                }
            }
        }

        // When no Context is present, hours stays null and the axis keeps its default formatter.
        if (hours != null) {
            xAxis.setValueFormatter(new MyXAxisValueFormatter(hours));
        }
        // X values are in hours, so a granularity of 1 steps the labels one hour apart.
        xAxis.setGranularity(1f);

        chart.getAxisLeft().setGridColor(ContextCompat.getColor(mActivity, R.color.material_color_red_50));

        if (mActivity != null) {
            chart.getAxisLeft()
                    .setTextColor(ContextCompat.getColor(mActivity, R.color.material_color_red_300));
        }

        chart.getAxisLeft().setEnabled(true);
        chart.getAxisLeft().setValueFormatter(new MyYAxisValueFormatter());
        chart.getAxisRight().setEnabled(false);

        return chart;

    }

    /**
     * Builds eight points at y=170 for i from index-4 to index+3. For example, index 100 gives x
     * from 96*120/3600=3.2 to 103*120/3600≈3.433 hours.
     */
    private LineDataSet setupIndicator(int index, int indicatorType) {
        List<Entry> indicatorLine = new ArrayList<>();

        for (int i = index - 4; i < (index + 4); i++) {
            // i*mChunckValue is an int product, divided as a double by 3600.0.
            indicatorLine.add(new Entry((float) ((i * mChunckValue) / 3600.0), 170));
        }

        return getDataSet(indicatorLine, indicatorType);
    }

    /**
     * Returns null for null input. It plots y=255 only for samples whose position lies in [night,
     * day) and whose value is above 1 and at most 8. Example: night=60, day=90, i=75 with value 5
     * gives an entry at x=75*120/3600=2.5.
     */
    private LineDataSet setupLightDataSet(byte[] rData) {

        List<Entry> mread = new ArrayList<>();
        List<Integer> intLinkedList = new ArrayList<>();
        int unsignedByte;
        int i = 0;

        if (rData == null) {
            return null;
        }
        //Convert the bytes to unsigned int values
        for (byte b : rData) {
            // Values are kept in byte order, so list position i matches the byte's position and
            // its time.
            unsignedByte = HelperMethods.unsigned(b);
            intLinkedList.add(unsignedByte);
        }

        //Calculate the time point for each value
        for (Integer val : intLinkedList) {
            double time = (double) (i * mChunckValue) / 3600;
            double value = val;

            //Check the timestamp if it is between night day values
            if (hFaceTimestamp != null
                    && hFaceTimestamp.get("day") != null
                    && hFaceTimestamp.get("night") != null) {
                if (i >= hFaceTimestamp.get("night") && i < hFaceTimestamp.get("day")) {
                    if (value > 1.0 && value <= 8.0) {
                        mread.add(new Entry((float) time, 255));
                    }
                }
            }

            i++;
        }

        // The fallback point keeps the set non-empty, so setupLine still adds it.
        if (mread.size() == 0) {
            mread.add(new Entry(0, 255));
        }

        return getDataSet(mread, isLightData);
    }

    /**
     * Returns null for null input; otherwise it makes one entry per byte, with y equal to the
     * unsigned value.
     */
    private LineDataSet setupTempDataSet(byte[] rData) {

        List<Entry> mread = new ArrayList<>();
        List<Integer> intLinkedList = new ArrayList<>();

        double value, time;
        int unsignedByte;
        int i = 0;

        if (rData == null) {
            return null;
        }
        //Convert the bytes to unsigned int values
        for (byte b : rData) {
            unsignedByte = HelperMethods.unsigned(b);
            intLinkedList.add(unsignedByte);
        }

        //Calculate the time point for each value
        for (Integer val : intLinkedList) {
            time = (double) (i * mChunckValue) / 3600;
            value = val;
            mread.add(new Entry((float) time, (float) value));
            i++;
        }

        if (mread.size() == 0) {
            mread.add(new Entry(0, 0));
        }
        // getDataSet drops the first entry for this type, so the time-0 sample is removed. A set
        // holding only the fallback point ends up empty, and setupLine then skips it.
        return getDataSet(mread, isTempData);
    }

    /**
     * rData must be non-null, because it is iterated without a check; setupLine guarantees this.
     */
    private LineDataSet setupNoiseDataSet(byte[] rData) {

        List<Integer> intLinkedList = new ArrayList<>();
        List<Entry> mread = new ArrayList<>();
        int unsignedByte;
        int i = 0;
        // This placeholder takes position 0, so the chunk values start at position 1 until
        // removeFirst drops it.
        mread.add(new Entry(720, 255)); //start point, removed again in getDataSet

        for (byte b : rData) {
            unsignedByte = HelperMethods.unsigned(b);
            intLinkedList.add(unsignedByte);
        }

        //Calculate the time point for each chunk value
        List<Double> dataListDouble = HelperMethods.chunckList(intLinkedList);

        for (double value : dataListDouble) {
            double time = (double) (i * mChunckValue) / 3600;
            if (mActivity != null) {
                mread.add(new Entry((float) time, (float) value));
            }
            i++;
        }

        if (mread.size() == 0) {
            mread.add(new Entry(0, 0));
        }

        // Face icons are applied while the placeholder is still at position 0. This call also
        // rebuilds hFaceTimestamp, which the light set needs.
        return getDataSet(setFaceDrawable(mread), isNoiseData);
    }

    /**
     * For each face log, it computes a minute, finds the matching face in the session list,
     * records day or night for face 1 or 2, and starts an icon load. Icons that have already
     * arrived replace the entry at position minute with y=0 and the icon.
     */
    private List<Entry> setFaceDrawable(List<Entry> entryList) {

        final HashMap<Integer, BitmapDrawable> drawables = new HashMap<>();
        // Reset on each call so that day and night minutes from an earlier track do not carry
        // over.
        hFaceTimestamp = new HashMap<>();

        if (faceLogs != null && faceLogs.size() > 0) {
            for (int k = 0; k < faceLogs.size(); k++) {

                if (faceLogs.get(k) != null
                        && faceLogs.get(k).length() > 0) {
                    int timestamp = 0;
                    // Keeps the text before the first colon; for example, "1500:2" gives timestamp
                    // 1500 and faceIndex 2. Non-numeric parts throw NumberFormatException, and a
                    // log without a colon makes the [1] index below throw.
                    timestamp = Integer.parseInt(faceLogs.get(k).replaceAll(":.*", ""));
                    final int minute = HelperMethods.getMinuteOfLinuxTimeStamp(mActivity, timestamp);
                    final int faceIndex = Integer.parseInt(faceLogs.get(k).split(":")[1]);

                    if (mSessionManager != null && mSessionManager.getFaceList() != null) {
                        for (int i = 0; i < mSessionManager.getFaceList().size(); i++) {
                            if (faceIndex == mSessionManager.getFaceList().get(i).getIndex()) {

                                // Face index 1 marks the day minute and face index 2 the night
                                // minute for the light window; neither waits for the icon.
                                if (faceIndex == 1) {
                                    // When several logs share face 1 or face 2, the last one wins.
                                    hFaceTimestamp.put("day", minute);
                                } else if (faceIndex == 2) {
                                    hFaceTimestamp.put("night", minute);
                                }
                                Picasso.with(mActivity)
                                        .load(
                                                mSessionManager.getFaceList()
                                                        .get(i)
                                                        .getIcon()
                                                        .getUrl())
                                        .into(new Target() {
                                            @Override
                                            public void onBitmapLoaded(
                                                    Bitmap bitmap, Picasso.LoadedFrom from) {
                                                if (bitmap != null) {
                                                    // Icons are scaled to 60x60 pixels with filtering.
                                                    Bitmap scaledDrawable = Bitmap.createScaledBitmap(bitmap, 60, 60, true);
                                                    // A later icon for the same minute overwrites the
                                                    // earlier one.
                                                    drawables.put(minute, new BitmapDrawable(mActivity.getResources(), scaledDrawable));
                                                }
                                            }

                                            @Override
                                            public void onBitmapFailed(Drawable errorDrawable) {
                                            }

                                            @Override
                                            public void onPrepareLoad(Drawable placeHolderDrawable) {
                                            }
                                        });
                            }
                        }
                    }
                }
            }

            // Only bitmaps already delivered to the Target when the loop ends are applied. Later
            // loads attach no icon.
            Iterator<Map.Entry<Integer, BitmapDrawable>> itr = drawables.entrySet().iterator();

            while (itr.hasNext()) {
                Map.Entry<Integer, BitmapDrawable> entry = itr.next();
                int key = entry.getKey();
                // Minutes at or beyond the list length are ignored.
                if (key < entryList.size()) {
                    entryList.set(key, new Entry(entryList.get(key).getX(), 0, entry.getValue()));
                }
                // Removing through the iterator empties the map without a
                // ConcurrentModificationException.
                itr.remove();
            }
        }
        return entryList;
    }

    /**
     * Styles a set by type code. Other codes get only the common bezier and no-circle settings.
     */
    private LineDataSet getDataSet(List<Entry> mread, int typeOfData) {

        // The label is the type code as text, for example "1" for noise.
        LineDataSet dataset = new LineDataSet(mread, String.valueOf(typeOfData));

        switch (typeOfData) {
            case isNoiseData:
                dataset.setDrawFilled(true);
                dataset.setFillDrawable(ContextCompat.getDrawable(mActivity, R.drawable.chart_gradient));
                // Drops the 720 placeholder added by setupNoiseDataSet.
                dataset.removeFirst(); // Remove first that set up the start point of the graph
                dataset.setDrawFilled(true);
                dataset.setDrawValues(false);
                dataset.setDrawIcons(true);
                dataset.setColor(ContextCompat.getColor(mActivity, R.color.main_color_50));
                break;
            case isLightData:
                dataset.setFillColor(ContextCompat.getColor(mActivity, R.color.dark_transparent_100));
                dataset.setDrawFilled(true);
                dataset.setDrawValues(false);
                dataset.setColor(ContextCompat.getColor(mActivity, R.color.dark_transparent_100));
                break;
            case isTempData:
                dataset.setDrawFilled(false);
                // Drops the time-0 entry.
                dataset.removeFirst();
                dataset.setDrawValues(false);
                dataset.setColor(ContextCompat.getColor(mActivity, R.color.material_color_red_400));
                break;
            case isWakeUpIndicator:
                dataset.setFillColor(ContextCompat.getColor(mActivity, R.color.material_color_green_900));
                dataset.setDrawFilled(true);
                dataset.setDrawValues(false);
                dataset.setColor(ContextCompat.getColor(mActivity, R.color.material_color_green_900));
                break;
            case isSleepIndicator:
                dataset.setFillColor(ContextCompat.getColor(mActivity, R.color.material_color_deep_purple_700));
                dataset.setDrawFilled(true);
                dataset.setDrawValues(false);
                dataset.setColor(ContextCompat.getColor(mActivity, R.color.material_color_deep_purple_700));
                break;
        }

        // Applied to every type, including any code the switch does not match.
        dataset.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        dataset.setDrawCircles(false);
        return dataset;
    }

    /**
     * Stores the track's face logs, then builds the sets in the order noise, light, temperature,
     * indicators; the order of the returned list follows it. Each log is skipped when it is null
     * or empty.
     */
    public List<ILineDataSet> setupLine(Track mTrack) {
        List<ILineDataSet> mLineDataset = new ArrayList<>();
        this.faceLogs = mTrack.getFaceLogs();
        this.mTrack = mTrack;


        if (mTrack.getNoiseLogData() != null && mTrack.getNoiseLogData().length > 0) {
            LineDataSet mDataSet = setupNoiseDataSet(mTrack.getNoiseLogData());
            // A set is kept only if it still has entries after getDataSet trimmed it.
            if (mDataSet != null && mDataSet.getEntryCount()>0) {
                mLineDataset.add(mDataSet);
            }
        }

        if (mTrack.getLightLogData()!= null && mTrack.getLightLogData().length > 0) {
            LineDataSet mDataSet = setupLightDataSet(mTrack.getLightLogData());
            if (mDataSet != null && mDataSet.getEntryCount()>0) {
                mLineDataset.add(mDataSet);
            }
        }

        if (mTrack.getTempLogData()!= null && mTrack.getTempLogData().length > 0) {
            LineDataSet mDataSet = setupTempDataSet(mTrack.getTempLogData());
            if (mDataSet != null && mDataSet.getEntryCount()>0) {
                mLineDataset.add(mDataSet);
            }
        }
        // Indicators are added only for debug users. Each index must lie strictly between 11 and
        // 711, so 12 to 710 pass.
        if (((User) ParseUser.getCurrentUser()).getDebug() && mTrack.getSleepInfo() != null) {
            if (mTrack.getSleepInfo().getSleepIndex() != null
                    && mTrack.getSleepInfo().getSleepIndex() > 11
                    && mTrack.getSleepInfo().getSleepIndex() < 711) {
                LineDataSet dataSet = setupIndicator(mTrack.getSleepInfo().getSleepIndex(), isSleepIndicator);
                mLineDataset.add(dataSet);
            }
            if (mTrack.getSleepInfo().getWakeUpIndex() != null
                    && mTrack.getSleepInfo().getWakeUpIndex() > 11
                    && mTrack.getSleepInfo().getWakeUpIndex() < 711) {
                LineDataSet dataSet = setupIndicator(mTrack.getSleepInfo().getWakeUpIndex(), isWakeUpIndicator);
                mLineDataset.add(dataSet);
            }
        }

        return mLineDataset;
    }

    public List<String> getFaceLogs() {
        return faceLogs;
    }

    /**
     * Overwritten by the next setupLine call.
     */
    public void setFaceLogs(List<String> faceLogs) {
        this.faceLogs = faceLogs;
    }

    public LineChart getmChart() {
        return mChart;
    }

    /**
     * Only stored; setupChart works on the chart passed to it.
     */
    public void setmChart(LineChart _mChart) {
        this.mChart = _mChart;
    }

    /**
     * Opens a blocking HTTP connection and decodes the response body. It returns null when the
     * stream is not a decodable image and lets IOException propagate. Android rejects network
     * calls made on the main thread.
     */
    public static Bitmap drawableFromUrl(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url)
                .openConnection();
        connection.connect();
        InputStream input = connection.getInputStream();
        return BitmapFactory.decodeStream(input);
    }
}
