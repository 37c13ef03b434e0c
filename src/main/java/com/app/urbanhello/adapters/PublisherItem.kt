/*
 * Shows one publisher in a list row as its name and, when one is available, its picture loaded
 * with Picasso. FastAdapter builds the row through getLayoutRes and getViewHolder and then calls
 * bindView. bindView stores the holder and fills it from the publisher given at construction.
 */
package com.app.urbanhello.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView

import com.app.urbanhello.R
import com.app.urbanhello.models.Publisher
import com.app.urbanhello.utils.MyTextView
import com.mikepenz.fastadapter.items.AbstractItem
import com.squareup.picasso.Picasso

class PublisherItem(publisher: Publisher?, context: Context?) : AbstractItem<PublisherItem, PublisherItem.ViewHolder>() {
    var mPublisher: Publisher? = null
    private var mContext: Context? = null
    var mHolder: PublisherItem.ViewHolder? = null

    init {
        mPublisher = publisher
        mContext = context
    }

    override fun getType(): Int {
        return R.id.publisher
    }

    override fun getLayoutRes(): Int {
        return R.layout.item_publisher
    }

    override fun getViewHolder(v: View): ViewHolder {
        return ViewHolder(v)
    }

    override fun bindView(holder: ViewHolder?, payloads: List<Any>?) {
        super.bindView(holder, payloads)
        this.mHolder = holder
        // A null publisher or name gives an empty title.
        this.mHolder?.mTvTitle?.text = mPublisher?.name?:""
        // The image load needs a context, a picture URL and the image view. If any of them is
        // missing, no request is made and the image view is left as it was.
        if (mContext != null && mPublisher?.picture?.url != null && this.mHolder?.mIvPublisher != null) {
            Picasso.with(mContext)
                    .load(mPublisher?.picture?.url)
                    .into(this.mHolder?.mIvPublisher)
        }
    }

    override fun unbindView(holder: PublisherItem.ViewHolder?) {
        super.unbindView(holder)

    }

    /**
     * Finds the title and image views by id once per inflated row, and a missing id leaves its
     * field null.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var mTvTitle: MyTextView? = null
        internal var mIvPublisher: ImageView? = null

        init {
            mTvTitle = itemView.findViewById(R.id.tvTitle) as MyTextView?
            mIvPublisher = itemView.findViewById(R.id.ivPublisher) as ImageView?


        }
    }
}
