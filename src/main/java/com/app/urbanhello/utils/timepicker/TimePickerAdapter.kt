/*
 * RecyclerView adapter that shows one string per row and calls a listener with each row index as
 * that row is bound.
 */
package com.app.urbanhello.utils.timepicker

import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.app.urbanhello.R
import com.app.urbanhello.utils.MyTextView

class TimePickerAdapter(list: List<String>, l: TimePickerListener) : RecyclerView.Adapter<TimePickerAdapter.TimePickerViewHolder>() {

    private var data: List<String> = ArrayList()
    private var callback: TimePickerListener? = null

    init {
        data = list
        callback = l
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimePickerViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.util_time_picker_item, parent, false)
        return TimePickerViewHolder(view)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: TimePickerViewHolder, position: Int) {
        holder.bind(data[position])
        // Binding happens as rows enter or are prefetched near the viewport, so the index reported
        // is the row last bound, not necessarily the centred one.
        callback?.onPositionChanged(position)
        Log.e("TimePickerAdapter", "data[position] : ${data[position]} position : $position")
    }

    /**
     * Rebinds every visible row afterwards, so the listener fires again for each of them.
     */
    fun swapData(data: List<String>) {
        this.data = data
        notifyDataSetChanged()
    }

    interface TimePickerListener {
        /**
         * Empty default bodies let an implementer override just the event it needs, as
         * TimePicker's anonymous listeners do.
         */
        fun onPositionChanged(position: Int) {}

        /** What TimePicker's minute wheel reports; its hour wheel reports onPositionChanged. */
        fun onMinuteChanged(position: Int) {}
    }

    /**
     * Time picker view holder class represents a single time entry in the picker list
     */
    class TimePickerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(timeItem: String) {
            itemView.findViewById<MyTextView>(R.id.tv_time_item)?.text = timeItem
        }
    }
}
