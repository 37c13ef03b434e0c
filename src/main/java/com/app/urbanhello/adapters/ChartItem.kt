/*
 * Binds one Track to a card row in a FastAdapter list, showing a sleep-score dial, a date label
 * and a line chart built by ChartManager. bindView stores the row's holder and then calls
 * updateView followed by updateItem. Both methods check the current ParseUser's debug flag to
 * choose between a debug layout (bed and wake times, the noise log id, and a refresh icon) and the
 * normal score layout. All drawing goes through mViewHolder, so any later call draws into the row
 * that was bound last.
 */
package com.app.urbanhello.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.app.urbanhello.R
import com.app.urbanhello.managers.ChartManager
import com.app.urbanhello.models.Track
import com.app.urbanhello.models.User
import com.app.urbanhello.utils.HelperMethods
import com.app.urbanhello.utils.MyTextView
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.LineData
import com.mikepenz.fastadapter.items.AbstractItem
import com.parse.ParseUser
import me.tankery.lib.circularseekbar.CircularSeekBar

class ChartItem(private val mActivity: Context, var mTrack: Track?) : AbstractItem<ChartItem, ChartItem.ViewHolder>() {

    /**
     * Null until the first bindView; every view write goes through a safe call, so nothing is
     * drawn before then.
     */
    private var mViewHolder: ViewHolder? = null
    private val chartManager = ChartManager(mActivity)

    fun getmTrack(): Track? {
        return mTrack
    }

    fun setmTrack(mTrack: Track) {
        this.mTrack = mTrack
    }

    @SuppressLint("SetTextI18n")
    override fun bindView(viewHolder: ChartItem.ViewHolder, payloads: List<Any>?) {
        super.bindView(viewHolder, payloads)
        // Must be set before the two calls below, because they reach the row only through this
        // field.
        mViewHolder = viewHolder
        updateView()
        updateItem()
    }

    override fun unbindView(holder: ChartItem.ViewHolder) {
        super.unbindView(holder)
    }

    /**
     * Redraws the chart only for debug users and only when the track yields at least one entry;
     * otherwise the chart is left cleared. It also runs from the refresh icon's click listener.
     */
    fun updateItem() {
        if (ParseUser.getCurrentUser() != null) {
            if ((ParseUser.getCurrentUser() as User).debug!!) {
                mViewHolder?.chart?.clear()
                val lines = chartManager.setupLine(mTrack)
                val data = LineData(lines)
                if (data.entryCount > 0) {
                    mViewHolder?.chart = chartManager.setupChart(data, mViewHolder?.chart)
                    updateView()
                }
            }
        }

    }

    private fun updateView() {
        mViewHolder?.chart?.clear()

        if (ParseUser.getCurrentUser() != null && (ParseUser.getCurrentUser() as User).debug!!) {
            mViewHolder?.ivUpdate?.visibility = View.VISIBLE
            mViewHolder?.ivUpdate?.setOnClickListener { updateItem() }
            // Index 0 is printed before "h" and index 1 after it, so a bedTime of [22, 30] shows
            // "st : 22h30".
            if (mTrack?.sleepInfo?.bedTime != null && mTrack?.sleepInfo?.wakeUpTime != null)
                mViewHolder?.tvTrackInfo?.text = "st : ${mTrack?.sleepInfo?.bedTime!![0]}h${mTrack?.sleepInfo?.bedTime!![1]}" +
                        "\nwt : ${mTrack?.sleepInfo?.wakeUpTime!![0]}h${mTrack?.sleepInfo?.wakeUpTime!![1]}" +
                        "\nid:${mTrack?.noiseLog?.objectId}"
            else {
                mViewHolder?.tvTrackInfo?.text = "no data"
            }
        } else {
            // Only a positive score fills the dial; a missing or zero score gives an empty dial
            // and "-".
            if (mTrack?.sleepInfo?.score != null && mTrack?.sleepInfo?.score!! > 0) {
                val score = mTrack?.sleepInfo?.score!!

                mViewHolder?.circularSeekBar?.progress = score.toFloat()

                if (score != 0) {
                    mViewHolder?.tvScore?.text = "$score"
                } else {
                    mViewHolder?.tvScore?.text = "--"
                }

                // Maps the score to a colour band. A score of 12 fails the outer test and is red.
                // A score of 45 passes the outer test but fails the inner one and is orange. A
                // score of 80 passes both tests and is green.
                val color = if (score < 0 || 30 < score) {
                    if (31 > score || 69 < score) {
                        ContextCompat.getColor(mActivity, R.color.material_color_green_500)
                    } else {
                        ContextCompat.getColor(mActivity, R.color.material_color_orange_300)
                    }
                } else {
                    ContextCompat.getColor(mActivity, R.color.material_color_red_300)
                }

                mViewHolder?.circularSeekBar?.circleProgressColor = color
                mViewHolder?.tvScore?.setTextColor(color)

            } else {
                mViewHolder?.circularSeekBar?.progress = 0f
                mViewHolder?.tvScore?.text = "-"
            }
            // Hides the refresh icon and the track info text, which only the debug branch fills.
            mViewHolder?.ivUpdate?.visibility = View.GONE
            mViewHolder?.tvTrackInfo?.visibility = View.GONE

        }

        mViewHolder?.circularSeekBar?.visibility = View.VISIBLE
        mViewHolder?.tvScore?.visibility = View.VISIBLE

        // Joins two HelperMethods renderings of the noise log timestamp with a dash.
        mViewHolder?.tvDate?.run {
            text = "${HelperMethods.dateYesterday(mTrack?.noiseLog?.timeStamp)} - ${HelperMethods.dateNowToString(mTrack?.noiseLog?.timeStamp)}"
        }
        // The returned chart is ignored; this call configures the holder's chart in place. Touch
        // and zoom are then turned off, so the chart is for display only.
        chartManager.setupChart(LineData(chartManager.setupLine(mTrack)), mViewHolder?.chart)
        mViewHolder?.chart?.isClickable = false
        mViewHolder?.chart?.setTouchEnabled(false)
        mViewHolder?.chart?.isScaleEnabled = false
        mViewHolder?.chart?.isDoubleTapToZoomEnabled = false

    }


    override fun getViewHolder(v: View): ChartItem.ViewHolder {
        return ChartItem.ViewHolder(v)
    }


    override fun getLayoutRes(): Int {
        return R.layout.recycler_item_chart
    }

    /**
     * Lets FastAdapter tell this kind of row apart from other item types.
     */
    override fun getType(): Int {
        return R.id.chart_item_id
    }

    /**
     * Looks up the row's views once for each inflated recycler_item_chart layout.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        internal var circularSeekBar: CircularSeekBar = view.findViewById(R.id.circularSeekBar)
        internal var cardView: CardView = view.findViewById(R.id.ly_card_chart)
        internal var tvDate: MyTextView = view.findViewById(R.id.tv_date)
        internal var tvScore: MyTextView = view.findViewById(R.id.tv_score)
        internal var tvTrackInfo: TextView = view.findViewById(R.id.tv_info_track)
        internal var chart: LineChart = view.findViewById(R.id.chart_item)
        internal var ivUpdate: ImageView = view.findViewById(R.id.iv_update)
    }
}
