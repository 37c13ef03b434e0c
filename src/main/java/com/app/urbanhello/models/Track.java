/*
 * Bundles one sleep session's data in memory: the sleep summary, raw light, temperature and noise
 * log bytes, face log strings and a parsed noise log. Setting the sleep summary posts this Track
 * on the default EventBus so subscribers can react; the other setters only store their value.
 */
package com.app.urbanhello.models;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.Nullable;

public class Track {
    private SleepInfo sleepInfo;
    private byte[] lightLogData;
    private List<String> faceLogs;
    private byte[] tempLogData;
    private byte[] noiseLogData;
    private NoiseLog noiseLog;

    public Track() {
    }

    /**
     * Fields not passed to a constructor are left null.
     */
    public Track(NoiseLog noiseLog, byte[] noiseLogData) {
        this.noiseLog = noiseLog;
        this.noiseLogData = noiseLogData;
    }

    public Track(@Nullable NoiseLog noiseLog) {
        this.noiseLog = noiseLog;
    }

    @Nullable
    public SleepInfo getSleepInfo() {
        return sleepInfo;
    }

    /**
     * The field is assigned before posting, so a subscriber calling getSleepInfo sees the new
     * value. A null argument is posted too.
     */
    public void setSleepInfo(@Nullable SleepInfo sleepInfo) {
        this.sleepInfo = sleepInfo;
        EventBus.getDefault().post(this);
    }

    public byte[] getLightLogData() {
        return lightLogData;
    }

    public void setLightLogData(byte[] lightLogData) {
        this.lightLogData = lightLogData;
    }

    public List<String> getFaceLogs() {
        return faceLogs;
    }

    public void setFaceLogs(List<String> faceLog) {
        this.faceLogs = faceLog;
    }

    public byte[] getTempLogData() {
        return tempLogData;
    }

    public void setTempLogData(byte[] tempLogData) {
        this.tempLogData = tempLogData;
    }

    public byte[] getNoiseLogData() {
        return noiseLogData;
    }

    public void setNoiseLogData(byte[] noiseLogData) {
        this.noiseLogData = noiseLogData;
    }

    public NoiseLog getNoiseLog() {
        return noiseLog;
    }

    public void setNoiseLog(NoiseLog noiseLog) {
        this.noiseLog = noiseLog;
    }
}
