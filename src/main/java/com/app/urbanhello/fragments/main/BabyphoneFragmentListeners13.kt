package com.app.urbanhello.fragments.main

internal class BabyphoneFragmentListeners13(private val callback: BabyphoneFragmentListeners1) : Runnable {
    /**
     * Posted 2000 ms after the touch-down, so it runs after removeAudioCall.
     */
    override fun run() {
        callback.fragment.startBabyphone(true)
    }
}
