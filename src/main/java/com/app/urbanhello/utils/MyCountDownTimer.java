/*
 * Counts down a fixed duration by rescheduling one Runnable on a Handler every interval. When the
 * time runs out it notifies the optional callback and posts a MessageEvent carrying this timer's
 * TAG to the default EventBus. start() resets the remaining time and creates a new no-argument
 * Handler, so it must be called on a thread that has a Looper. stop() cancels pending ticks and
 * clears the Handler, which also keeps a running tick from rescheduling itself.
 */
package com.app.urbanhello.utils;

import android.os.Handler;

import com.app.urbanhello.events.MessageEvent;

import org.greenrobot.eventbus.EventBus;

public class MyCountDownTimer {

    private final long duration;
    private long millisInFuture;
    private long countDownInterval;
    private CountDownTimerCallback mListener;
    private Handler handler;
    private Runnable counter;
    private final String TAG;
    private boolean isRunning;



    interface CountDownTimerCallback {
        void onCountDownTimerFinished();
    }

    public void setOnCountDownTimerListener( CountDownTimerCallback listener) {
        this.mListener = listener;
    }

    public MyCountDownTimer(long millisInFuture, long countDownInterval, String TAG) {
        this.duration = millisInFuture;
        this.millisInFuture = millisInFuture;
        this.countDownInterval = countDownInterval;
        this.TAG = TAG;
    }

    public void start() {
        isRunning=true;
        // Each start counts down the full duration again.
        millisInFuture = duration;
        // The Handler binds to the calling thread's Looper, so every tick and the finish
        // notifications run on that thread.
        handler = new Handler();
        counter = new Runnable() {

            @Override
            public void run() {
                // Example: 3000 ms with a 1000 ms interval decrements at 1, 2 and 3 s and finishes
                // at 4 s.
                if (millisInFuture <= 0) {
                    // stop runs before the notifications, so isRunning already reads false inside
                    // the listener and the event subscribers.
                    stop(0);
                    if (mListener != null){
                        mListener.onCountDownTimerFinished();
                    }
                    MessageEvent messageEvent = new MessageEvent(0,TAG);
                    messageEvent.setTAG(TAG);
                    EventBus.getDefault().post(messageEvent);

                } else {
                    millisInFuture -= countDownInterval;
                    if (handler != null){
                        handler.postDelayed(this, countDownInterval);
                    }

                }
            }
        };
        // The first tick comes one interval after start, not immediately.
        handler.postDelayed(counter, countDownInterval);
    }

    public boolean isRunning(){
        return isRunning;
    }

    public void stop(int actionType) {
        // Calling stop before start, or a second time, does nothing because the handler is null.
        // isRunning is cleared only by the call that actually cancels the ticks.
        if (handler != null && counter != null) {
            isRunning=false;
            handler.removeCallbacks(counter);
            handler = null;
        }
    }
}
