/*
 * Shows the session's current chart in a landscape screen. onCreate applies setColor and then,
 * only if the session holds a chart, lets a ChartManager set that chart up in the LineChart view.
 * The cancel icon and the back key both close the screen.
 */
package com.app.urbanhello.activities

import android.os.Bundle
import android.view.View
import android.widget.ImageView

import com.app.urbanhello.R
import com.app.urbanhello.managers.ChartManager
import com.app.urbanhello.managers.SessionManager
import com.github.mikephil.charting.charts.LineChart

class LandscapeChartActivity : RActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_landscape_chart)
        setColor()
        // If the session holds no chart, the LineChart is left without any setup.
        mSessionManager?.currentChart?.let {
            val manager = ChartManager(this)
            manager.setupChart(mSessionManager?.currentChart, findViewById<LineChart>(R.id.chart))

        }

        findViewById<ImageView>(R.id.btn_cancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                finish()
            }
        })
    }


    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }
}
