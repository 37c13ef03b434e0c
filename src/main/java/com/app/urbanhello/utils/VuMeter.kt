package com.app.urbanhello.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Level meter of the baby monitor: a bar filled to the last sound level (peak-to-peak amplitude,
 * 0..65535) and a sensitivity marker (0..100 %) that the user drags. The bar turns red when the
 * level reaches the sensitivity. The new sensitivity is reported when the finger lifts.
 */
class VuMeter @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        View(context, attrs, defStyleAttr) {

    interface OnSensitivityChangeListener {
        fun onSensitivityChanged(sensitivity: Int)
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    @Volatile private var volume = 0
    private var sensitivity = 0
    private var listener: OnSensitivityChangeListener? = null

    // Also called from the audio thread
    fun setVolumeProgress(volume: Int) {
        this.volume = volume
        postInvalidate()
    }

    fun setSensitivity(percent: Int) {
        sensitivity = percent
        postInvalidate()
    }

    fun setOnSensitivityChangeListener(listener: OnSensitivityChangeListener?) {
        this.listener = listener
    }

    fun destroy() {
        listener = null
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        sensitivity = Math.max(0, Math.min(100, (event.x * 100 / width).toInt()))
        invalidate()
        if (event.action == MotionEvent.ACTION_UP) listener?.onSensitivityChanged(sensitivity)
        return true
    }

    override fun onDraw(canvas: Canvas) {
        val h = height.toFloat()
        paint.color = Color.LTGRAY
        canvas.drawRect(0f, 0f, width.toFloat(), h, paint)
        paint.color = if (volume >= sensitivity * 65535 / 100) Color.rgb(229, 57, 53) else Color.rgb(67, 160, 71)
        canvas.drawRect(0f, 0f, width * Math.min(volume, 65535) / 65535f, h, paint)
        val x = width * sensitivity / 100f
        paint.color = Color.DKGRAY
        canvas.drawRect(x - 4, 0f, x + 4, h, paint)
    }
}
