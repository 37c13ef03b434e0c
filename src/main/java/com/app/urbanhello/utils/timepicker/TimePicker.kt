/*
 * Compound view with two vertical snapping wheels, hours and minutes, filled from string-array
 * resources. Each wheel has its own TimePickerAdapter whose bind callback is relayed to the one
 * listener set through setTimePickerListener: hours as onPositionChanged and minutes as
 * onMinuteChanged. The layout must be inflated before the wheels are looked up, and mContext must
 * be set before initView runs.
 */
package com.app.urbanhello.utils.timepicker

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.LinearSnapHelper
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.util.Log
import android.view.View
import com.app.urbanhello.R

class TimePicker : ConstraintLayout {

    lateinit var mContext: Context

    constructor(context: Context) : super(context) {
        mContext = context
        initView()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        mContext = context
        initView()
    }

    fun setTimePickerListener(l: TimePickerAdapter.TimePickerListener) {
        callback = l
    }

    /**
     * Null until setTimePickerListener is called; positions bound before then are logged but not
     * relayed.
     */
    private var callback: TimePickerAdapter.TimePickerListener? = null


    private fun initView() {
        // The rv_hour and rv_minutes views come from this layout, so every findViewById below
        // depends on it being added first.
        addView(View.inflate(getContext(), R.layout.util_time_picker, null))

        //TODO: make it simple to read
        val hourList = mContext.resources?.getStringArray(R.array.hours_time_picker)?.toList()
        val minuteList = mContext.resources?.getStringArray(R.array.minutes_time_picker)?.toList()

        // The hour wheel forwards its row index to onPositionChanged and the minute wheel to
        // onMinuteChanged, so a listener can tell them apart.
        val hourAdapter = TimePickerAdapter(hourList!!, object : TimePickerAdapter.TimePickerListener {
            override fun onPositionChanged(position: Int) {
                super.onPositionChanged(position)
                Log.e("TimePicker", "hourAdapter : $position")
                callback?.onPositionChanged(position)
            }
        })

        val minuteAdapter = TimePickerAdapter(minuteList!!, object : TimePickerAdapter.TimePickerListener {
            override fun onPositionChanged(position: Int) {
                super.onPositionChanged(position)
                Log.e("TimePicker", "minuteAdapter : $position")
                callback?.onMinuteChanged(position)
            }
        })

        // Snapping settles a fling with one row centred in each wheel.
        LinearSnapHelper().attachToRecyclerView(findViewById(R.id.rv_hour))
        LinearSnapHelper().attachToRecyclerView(findViewById(R.id.rv_minutes))

        val hourLayoutManager = LinearLayoutManager(mContext)
        findViewById<RecyclerView>(R.id.rv_hour)?.layoutManager = hourLayoutManager
        findViewById<RecyclerView>(R.id.rv_hour)?.adapter = hourAdapter

        val minuteLayoutManager = LinearLayoutManager(mContext)
        findViewById<RecyclerView>(R.id.rv_minutes)?.layoutManager = minuteLayoutManager
        findViewById<RecyclerView>(R.id.rv_minutes)?.adapter = minuteAdapter

        // Only the hour wheel is pre-scrolled: row 12 goes to its top edge, moved up 2 pixels; the
        // minute wheel stays at row 0.
        hourLayoutManager.scrollToPositionWithOffset(12, -2)
    }
}
