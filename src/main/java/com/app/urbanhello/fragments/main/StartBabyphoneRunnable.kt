/*
 * Calls startBabyphone(false) for StartClickListener; the talk path passes true.
 */
package com.app.urbanhello.fragments.main

internal class StartBabyphoneRunnable(private val listener: StartClickListener) : Runnable {
    override fun run() {
        listener.fragment.startBabyphone(false)
    }

}
