/*
 * Shows one external offer as a FastAdapter row with its title, its picture and a switch to enable
 * it. bindView sets the switch from mIsEnable while no listener is attached. It then attaches a
 * listener that stores the new state and reports the item and that state through OnSwitchListener.
 * The picture is loaded by Picasso into the row's ImageView.
 */
package com.app.urbanhello.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.Switch
import com.app.urbanhello.R
import com.app.urbanhello.models.ExternalOffer
import com.app.urbanhello.utils.MyTextView
import com.mikepenz.fastadapter.items.AbstractItem
import com.squareup.picasso.Picasso

class MusicManagerItem(
        val mOffer: ExternalOffer?,
        private var mIsEnable: Boolean? = false,
        mListener: OnSwitchListener,
        context: Context
): AbstractItem<MusicManagerItem, MusicManagerItem.ViewHolder>() {

    var listener: OnSwitchListener? = mListener
    var mContext: Context? = context

    override fun bindView(holder: ViewHolder?, payloads: List<Any>?) {
        super.bindView(holder, payloads)

        holder?.tvTitleOffer?.text = this.mOffer?.title
        // A recycled view still holds the listener of the item it showed before; it is dropped so
        // setting this item's state reports nothing.
        holder?.switchEnableOffer?.setOnCheckedChangeListener(null)
        holder?.switchEnableOffer?.isChecked = this.mIsEnable ?: true

        holder?.switchEnableOffer?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(p0: CompoundButton?, p1: Boolean) {
                // Kept so a later bind shows the switch as the user left it.
                mIsEnable = p1
                listener?.onSwitchChanged(this@MusicManagerItem, p1)
            }
        })

        // Picasso ties the request to the ImageView, so a load still pending from the view's
        // previous item is replaced by this one.
        Picasso.with(mContext).load(this.mOffer?.picture?.url).into(holder?.iv)
    }

    override fun unbindView(holder: ViewHolder?) {
        super.unbindView(holder)
    }

    override fun getLayoutRes(): Int {
        return R.layout.item_music_manager
    }

    override fun getViewHolder(v: View): ViewHolder {
        return ViewHolder(v)
    }

    override fun getType(): Int {
        return R.id.item_music_manager
    }

    /**
     * Called on each change made after binding, with the item itself, so the receiver can read
     * mOffer together with the new state.
     */
    interface OnSwitchListener {
        fun onSwitchChanged(item: MusicManagerItem, state: Boolean)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var tvTitleOffer: MyTextView? = itemView.findViewById<View>(R.id.tvTitleOffer) as MyTextView
        internal var switchEnableOffer: Switch? = itemView.findViewById<View>(R.id.switchEnableOffer) as Switch
        internal var iv: ImageView? = itemView.findViewById<View>(R.id.iv) as ImageView
    }

}
