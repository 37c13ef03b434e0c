package com.app.urbanhello.fragments.main

internal class BabyphoneFragmentListeners22(private val callback: BabyphoneFragmentListeners2) : Runnable {
    override fun run() {
        // Passes false, where the push-to-talk start passes true.
        callback.fragment.startBabyphone(false)
    }

}
