/*
 * Declares a dialog fragment with no members or behavior of its own.
 */
package com.app.urbanhello.animation

import android.support.v4.app.DialogFragment

class RemiAnimation : DialogFragment() {
}
