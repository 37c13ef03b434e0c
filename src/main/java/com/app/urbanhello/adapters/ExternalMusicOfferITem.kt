/*
 * Shows one external music track as a FastAdapter list row with its title and an icon for its free
 * sample. bindView fills the row from mExternalMusic and the isPlaying flag, and keeps the bound
 * holder in mHolder. update later reuses that holder to swap the play and stop icons after
 * isPlaying changes, without a full rebind. Rows without a sample are greyed and take no clicks,
 * so bindView first resets the colours that a recycled row may still carry.
 */
package com.app.urbanhello.adapters

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import com.app.urbanhello.R
import com.app.urbanhello.models.ExternalMusic
import com.app.urbanhello.utils.MyTextView
import com.mikepenz.fastadapter.items.AbstractItem

/**
 * The context is only used to resolve drawables and colours. It is dereferenced with !! in every
 * branch that sets an icon or a colour, so it must be non-null by the time such a row is bound or
 * updated.
 */
class ExternalMusicOfferITem(
    externalMusic: ExternalMusic?,
    context: Context?
) : AbstractItem<ExternalMusicOfferITem, ExternalMusicOfferITem.ViewHolder>() {

    var mExternalMusic: ExternalMusic? = externalMusic
    private var mContext: Context? = context
    /**
     * Holder from the latest bindView. While it is null, update does nothing, because each safe
     * call stops before its arguments are evaluated.
     */
    var mHolder: ViewHolder? = null
    /**
     * Picks the stop icon over the play icon. Only bindView and update read it, and this class
     * never sets it.
     */
    var isPlaying: Boolean = false

    override fun bindView(holder: ViewHolder?, payloads: List<Any>?) {
        super.bindView(holder, payloads)
        this.mHolder = holder

        holder?.mTvMusicTitle?.text = this.mExternalMusic?.title
        // A recycled row may still be greyed from a track without sample: the colours are reset
        // here, and only the last branch below greys them again.
        holder?.mTvMusicTitle?.setTextColor(holder.titleColors)
        holder?.mType?.clearColorFilter()

        // For a track with a sample URL, an isPlaying of false shows the play icon. Once isPlaying
        // is set to true, update or a rebind shows the stop icon instead.
        val ytId = this.mExternalMusic?.freeSampleUrl
        if (ytId != null && !isPlaying) {
            this.mHolder?.mIcon?.
                    setImageDrawable(ContextCompat.getDrawable(this.mContext!!, R.drawable.ic_play_arrow_black_36dp))
            this.mHolder?.mIcon?.visibility = View.VISIBLE
            this.mHolder?.lyMain?.isClickable = true
            this.mHolder?.lyMain?.isFocusable = true
        }
        else if (this.mExternalMusic?.freeSampleUrl != null && isPlaying) {
            this.mHolder?.mIcon?.
                    setImageDrawable(ContextCompat.getDrawable(this.mContext!!, R.drawable.ic_stop_black_36dp))
            this.mHolder?.mIcon?.visibility = View.VISIBLE
            this.mHolder?.lyMain?.isClickable = true
            this.mHolder?.lyMain?.isFocusable = true
        } else if (this.mExternalMusic?.freeSampleUrl.isNullOrEmpty()) {
            this.mHolder?.mIcon?.visibility = View.INVISIBLE
            this.mHolder?.lyMain?.isClickable = false
            this.mHolder?.lyMain?.isFocusable = false
            this.mHolder?.mType?.setColorFilter(ContextCompat.getColor(this.mContext!!, R.color.material_blue_grey_200))
            this.mHolder?.mTvMusicTitle?.setTextColor(ContextCompat.getColor(this.mContext!!, R.color.material_blue_grey_200))
        }

    }

    /**
     * Refreshes only the icon on mHolder. Clickability and colours stay as bindView left them.
     */
    fun update() {
        if (this.mExternalMusic?.freeSampleUrl != null && !isPlaying) {
            this.mHolder?.mIcon?.
                    setImageDrawable(ContextCompat.getDrawable(this.mContext!!, R.drawable.ic_play_arrow_black_36dp))
            this.mHolder?.mIcon?.visibility = View.VISIBLE
        } else if (this.mExternalMusic?.freeSampleUrl != null && isPlaying) {
            this.mHolder?.mIcon?.
                    setImageDrawable(ContextCompat.getDrawable(this.mContext!!, R.drawable.ic_stop_black_36dp))
            this.mHolder?.mIcon?.visibility = View.VISIBLE
        } else if (this.mExternalMusic?.freeSampleUrl == null) {
            this.mHolder?.mIcon?.visibility = View.INVISIBLE
        }
    }

    override fun unbindView(holder: ViewHolder?) {
        super.unbindView(holder)
    }

    override fun getLayoutRes(): Int {
        return R.layout.recycler_item_external_offer
    }

    override fun getViewHolder(v: View): ViewHolder {
        return ViewHolder(v)
    }

    /**
     * Used as the view type, so FastAdapter keeps these rows apart from other item kinds when it
     * recycles views.
     */
    override fun getType(): Int {
        return R.id.external_music_offer_item
    }

    /**
     * Views are looked up once per inflated row. Each cast throws if the layout lacks that id or
     * the view has another type.
     */
    class ViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var mTvMusicTitle: MyTextView? = itemView.findViewById<View>(R.id.tv_music_title) as MyTextView
        // The title's colours as inflated, restored when a greyed row is bound to a playable track.
        internal val titleColors = mTvMusicTitle?.textColors
        internal var mIcon: ImageView? = itemView.findViewById<View>(R.id.iv_selected_icon) as ImageView
        internal var mType: ImageView? = itemView.findViewById<View>(R.id.iv_type) as ImageView
        internal var lyMain: RelativeLayout? = itemView.findViewById<View>(R.id.ly_main_rv_music_list) as RelativeLayout
    }
}
