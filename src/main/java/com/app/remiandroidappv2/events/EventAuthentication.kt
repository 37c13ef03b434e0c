/*
 * Carries an integer state that is compared against the companion constants for register and login
 * outcomes.
 */
package com.app.remiandroidappv2.events

class EventAuthentication(var state: Int) {

    companion object Events {
        val EVENT_REGISTER_BTN = 1
        val EVENT_REGISTER_SUCCES = 2
        val EVENT_REGISTER_FAILED = 3
        val EVENT_LOGIN_SUCCESS = 4
        val EVENT_LOGIN_FAILED = 5
    }

}
