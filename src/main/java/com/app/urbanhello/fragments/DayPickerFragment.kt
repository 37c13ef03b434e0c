/*
 * Shows a grid of day labels from the day string array, marks each day the event recurs on, and
 * reports taps by index. newInstance stores the event, and onViewCreated then calls initDay.
 * initDay builds the adapter from the array and the event's recurrence values. A tap forwards its
 * position to the listener set through setOnDayPickedListener and updates the tapped item.
 */
package com.app.urbanhello.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.app.urbanhello.R
import com.app.urbanhello.adapters.DayPickerItemAdapter
import com.app.urbanhello.models.Event
import com.mikepenz.fastadapter.IAdapter
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter
import com.mikepenz.fastadapter.listeners.OnClickListener

class DayPickerFragment : Fragment(){

    var days: List<String>? = null
    var dayPickerAdapter: FastItemAdapter<DayPickerItemAdapter>? = null
    var mEvent: Event? = null
    var mListener: OnDayPickedListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_day_picker, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initDay()
    }

    /**
     * Must run after onCreateView, since it looks the list up through view!!. Items follow the
     * array order, so a click at position n matches recurrence index n. With 7 columns, seven
     * labels fill one row.
     */
    fun initDay() {
        days = activity?.resources?.getStringArray(R.array.day)?.asList()
        dayPickerAdapter = FastItemAdapter<DayPickerItemAdapter>()

        val mLayoutManagertab = GridLayoutManager(activity, 7, LinearLayoutManager.VERTICAL, false)
        val rvDay: RecyclerView = view!!.findViewById<RecyclerView>(R.id.rv_day_picker)
        rvDay.setLayoutManager(mLayoutManagertab)
        rvDay.setAdapter(dayPickerAdapter)

        dayPickerAdapter?.clear()
        // If mEvent or its recurrence is null, every item starts unselected.
        days?.forEachIndexed { index, day ->
            // a day is selected when the event recurs on it (value 1)
            val selected = mEvent?.recurrence?.get(index) == 1
            dayPickerAdapter?.add(DayPickerItemAdapter(day, selected, context))
        }
        activity?.runOnUiThread { dayPickerAdapter?.notifyDataSetChanged() }

        dayPickerAdapter?.withOnClickListener(object: OnClickListener<DayPickerItemAdapter>{
            override fun onClick(
                v: View?,
                adapter: IAdapter<DayPickerItemAdapter>,
                item: DayPickerItemAdapter,
                position: Int
            ): Boolean {
                // The listener is told first and the item updates itself after; returning true
                // marks the click as handled.
                mListener?.onDayPicked(position)
                item.setDaySelected()
                return true
            }
        })

    }

    /**
     * Only one listener is kept, and a later call replaces it. With none set, taps still update
     * the item.
     */
    fun setOnDayPickedListener(l: OnDayPickedListener) {
        mListener = l
    }

    interface OnDayPickedListener{
        fun onDayPicked(pos: Int)
    }

    companion object {

        /**
         * The event is set on the new instance before it is attached, so initDay can read it.
         */
        fun newInstance(event: Event) = DayPickerFragment().apply {
            mEvent = event
        }
    }
}
