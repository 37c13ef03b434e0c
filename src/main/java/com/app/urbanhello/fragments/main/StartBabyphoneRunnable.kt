package com.app.urbanhello.fragments.main

internal class StartBabyphoneRunnable(private val callback: StartClickListener) : Runnable {
    override fun run() {
        // Passes false, where the push-to-talk start passes true.
        callback.fragment.startBabyphone(false)
    }

}
