/*
 * Pairs a bottom bar button number with a string tag in one mutable object.
 */
package com.app.remiandroidappv2.events

class EventBottomBar(var btn: Int, var tag: String) {



}
