/*
 * Builds a top bar with a title, up to two action buttons and up to three tabs, each given as a
 * resource id where 0 means absent. newInstance stores the ids in plain fields. init runs from
 * onViewCreated, reads those fields to fill the view, and takes the background color from
 * SessionManager. The tabs sit in a FastItemAdapter shown by a one-row grid, and currentItem
 * tracks which tab is selected. Tab taps go to OnTabClickedListener, and button taps go to
 * OnActionButtonClicked with 1 or 2.
 */
package com.app.urbanhello.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.app.urbanhello.R
import com.app.urbanhello.adapters.AppBarTabItemAdapter
import com.app.urbanhello.managers.SessionManager
import com.app.urbanhello.utils.MyTextView
import com.mikepenz.fastadapter.IAdapter
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter

class AppBarFragment : Fragment() {

    /**
     * Resource ids set by newInstance, where 0 leaves that part out. They are plain fields, so a
     * fragment the system recreates has them all back at 0.
     */
    var title = 0
    var idFirstButton = 0
    var idSecondButton = 0
    var idFirstTitleTab = 0
    var idSecondTitleTab = 0
    var idThirdTitleTab = 0
    /**
     * Adapter position of the selected tab. It starts at 0 because the first tab added is the one
     * marked selected.
     */
    var currentItem = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return  inflater.inflate(R.layout.fragment_app_bar, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init()
    }

    private var mListener : OnTabClickedListener? = null
    private var mListenerActionButton : OnActionButtonClicked? = null

    var fastAdapter : FastItemAdapter<AppBarTabItemAdapter>?=null

    /**
     * Needs a created view and an attached context, since it dereferences both with !!.
     */
    fun init(){

        val instance = SessionManager.getInstance()
        view!!.findViewById<LinearLayout>(R.id.ly_top_bar).setBackgroundColor(instance.backgroundColor)

        val manager: GridLayoutManager


        if(title != 0) {
            view!!.findViewById<MyTextView>(R.id.app_bar_title).text = context?.getString(title)
        }

        if(idFirstButton != 0) {
            view!!.findViewById<ImageView>(R.id.first_bar_btn).setImageDrawable(ContextCompat.getDrawable(context!!, idFirstButton))
            view!!.findViewById<ImageView>(R.id.first_bar_btn).setOnClickListener {
                // The first button reports 1 and the second reports 2; with no listener set, a tap
                // does nothing.
                mListenerActionButton?.let {  it.onButtonClicked(1)  }
            }

        }

        if(idSecondButton != 0) {
            view!!.findViewById<ImageView>(R.id.second_bar_btn).setImageDrawable(ContextCompat.getDrawable(context!!, idSecondButton))
            view!!.findViewById<ImageView>(R.id.second_bar_btn).setOnClickListener {
                mListenerActionButton?.let {  it.onButtonClicked(2)  }
            }
        }

        fastAdapter = FastItemAdapter()

        if(idFirstTitleTab != 0)
        fastAdapter?.add(AppBarTabItemAdapter(getString(idFirstTitleTab), true))
        if(idSecondTitleTab != 0)
        // A tab starts selected only when every tab before it is absent. For example, ids 0, A, B
        // give tab A, selected, at position 0 and tab B at position 1.
        fastAdapter?.add(AppBarTabItemAdapter(getString(idSecondTitleTab), idFirstTitleTab == 0))
        if(idThirdTitleTab != 0)
        fastAdapter?.add(AppBarTabItemAdapter(getString(idThirdTitleTab), idFirstTitleTab == 0 && idSecondTitleTab == 0))

        // one grid column per tab, at least one
        manager = GridLayoutManager(getActivity(), if(fastAdapter?.getAdapterItems() != null && fastAdapter?.getAdapterItems()!!.size > 1) fastAdapter?.getAdapterItems()!!.size else 1, RecyclerView.VERTICAL, false)
        // GridLayoutManager rejects a span count below 1, so no tabs still gives one column; three
        // tabs give three columns in one row.
        view!!.findViewById<RecyclerView>(R.id.rv_tabs_app_bar).layoutManager = manager
        view!!.findViewById<RecyclerView>(R.id.rv_tabs_app_bar).adapter = fastAdapter
        
        Log.e("AppBar", "size: " + fastAdapter?.getAdapterItems()?.size)

        if(fastAdapter?.getAdapterItems()?.size == 0)
            view!!.findViewById<LinearLayout>(R.id.ly_tabs_app_bar)?.visibility = View.GONE

        // Tapping the selected tab does nothing. Any other tap notifies the listener first and
        // then moves the selection mark from currentItem to the tapped position. Both branches
        // return false, so the click is not reported as consumed.
        fastAdapter?.withOnClickListener { v:View?, adapter: IAdapter<AppBarTabItemAdapter>, item: AppBarTabItemAdapter?, position: Int ->

            if(currentItem == position)
                return@withOnClickListener false

            mListener?.let {
                it.onTabClicked(position)
            }

            // Relies on currentItem naming the tab that is currently marked selected.
            adapter.getAdapterItem(currentItem).unSelectTab()
            item!!.selectTab()
            currentItem = position
            return@withOnClickListener false

        }



    }

    override fun onDetach() {
        super.onDetach()
        // Only the tab listener is cleared; the action button listener stays set.
        mListener = null
    }


    fun setOnTabClickedListener(listner: OnTabClickedListener){
        mListener = listner
    }

    fun setOnActionButtonClicked(listner: OnActionButtonClicked){
        mListenerActionButton = listner
    }

    companion object {

        fun newInstance(title_: Int, idFirstButton_ : Int, idSecondButton_: Int, idFirstTitleTab_: Int, idSecondTitleTab_: Int, idThirdTitleTab_: Int) : AppBarFragment{
            val instance = AppBarFragment()
            instance.title = title_
            instance.idFirstButton = idFirstButton_
            instance.idSecondButton = idSecondButton_
            instance.idFirstTitleTab = idFirstTitleTab_
            instance.idSecondTitleTab = idSecondTitleTab_
            instance.idThirdTitleTab = idThirdTitleTab_
            return instance
        }

    }

    interface OnTabClickedListener {

        fun onTabClicked(pos: Int)

    }

    interface OnActionButtonClicked {

        fun onButtonClicked(pos: Int)

    }
}
