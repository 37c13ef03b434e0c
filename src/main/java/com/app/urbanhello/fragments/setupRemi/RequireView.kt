package com.app.urbanhello.fragments.setupRemi

import android.support.v4.app.Fragment
import android.view.View

// Fragment.requireView() of later fragment libraries, which support-fragment 28 lacks.
internal fun Fragment.requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")
