/*
 * Saves the chosen face to the current Remi once the face pager comes to rest.
 */
package com.app.urbanhello.fragments.main

import android.support.v4.view.ViewPager

import com.app.urbanhello.fragments.RFragment
import com.app.urbanhello.models.Face

internal class RemiFacePageListener(val fragment: HomeFragment) : ViewPager.OnPageChangeListener {
    /**
     * This is the last position reported while scrolling, and it is taken as the settled page when
     * the state turns idle.
     */
    var mLastPos: Int = 0

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        mLastPos = position
    }

    override fun onPageSelected(position: Int) {

    }

    override fun onPageScrollStateChanged(state: Int) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            var face: Face? = Face()
            // An index at or past the list size, such as index 5 in a list of 5 faces, saves a new
            // Face that carries only the objectId; otherwise the list entry itself is saved.
            if (RFragment.mSessionManager.faceList[mLastPos].index >= RFragment.mSessionManager.faceList.size) {
                face!!.objectId = RFragment.mSessionManager.faceList[mLastPos].objectId
            } else {
                face = RFragment.mSessionManager.faceList[mLastPos]
            }
            // Nothing is saved while a Remi switch is in progress.
            if (!RFragment.mSessionManager.isSwitching) {
                RFragment.mSessionManager.currentRemiUser?.face = face
                RFragment.mSessionManager.currentRemiUser?.saveInBackground(RemiFaceSaveCallback(this))
            }
        }
    }
}
