/*
 * Lets setup screens report action-button clicks to their host.
 */
package com.app.urbanhello.fragments.setupRemi

interface SetupCallbackListener {
    fun OnActionButtonClicked(action : String)
}
