package com.app.urbanhello.fragments.main

internal class StartTalkingRunnable(private val callback: TalkTouchListener) : Runnable {
    /**
     * Posted 2000 ms after the touch-down, so it runs after removeAudioCall.
     */
    override fun run() {
        callback.fragment.startBabyphone(true)
    }
}
