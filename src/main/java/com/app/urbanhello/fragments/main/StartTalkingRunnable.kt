/*
 * Calls startBabyphone(true) once TalkTouchListener's 2000 ms delay after a press elapses.
 */
package com.app.urbanhello.fragments.main

internal class StartTalkingRunnable(private val listener: TalkTouchListener) : Runnable {
    override fun run() {
        listener.fragment.startBabyphone(true)
    }
}
