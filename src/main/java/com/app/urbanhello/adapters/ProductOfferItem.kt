/*
 * Binds one external offer into a list row: its title, description and price text go into text
 * views, and its picture is loaded into the image view with Picasso. A purchased flag replaces the
 * price with a localized label. The offer and context come in at construction. FastAdapter builds
 * the row through getLayoutRes and getViewHolder and then fills it through bindView, which also
 * records that holder.
 */
package com.app.urbanhello.adapters

import android.content.Context
import android.support.v4.view.ViewCompat
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.widget.ImageView

import com.app.urbanhello.R
import com.app.urbanhello.models.ExternalOffer
import com.app.urbanhello.utils.MyTextView
import com.mikepenz.fastadapter.items.AbstractItem
import com.squareup.picasso.Picasso

/**
 * FastAdapter item for one ExternalOffer. Either argument may be null; each view field is then
 * left empty or skipped, or takes a fallback.
 */
class ProductOfferItem(product: ExternalOffer?, context: Context?) : AbstractItem<ProductOfferItem, ProductOfferItem.ViewHolder>() {
    var mProduct: ExternalOffer? = null
    private var mContext: Context? = null
    /**
     * Holds whichever holder bindView filled most recently, and nothing here clears it when the
     * row is unbound.
     */
    var mHolder: ViewHolder? = null

    init {
        mProduct = product
        mContext = context
    }

    /**
     * The resource id serves as this item's view type, which FastAdapter uses to tell these rows
     * apart from other item kinds.
     */
    override fun getType(): Int {
        return R.id.product_offer
    }

    override fun getLayoutRes(): Int {
        return R.layout.item_product_offer
    }

    override fun getViewHolder(v: View): ViewHolder {
        return ViewHolder(v)
    }

    override fun bindView(holder: ViewHolder?, payloads: List<Any>?) {
        super.bindView(holder, payloads)
        mHolder = holder
        holder?.mTvTitle?.text = mProduct?.title
        holder?.mTvDescription?.text = mProduct?.content
        holder?.mTvPrice?.text=mProduct?.priceText
        Log.e("item","mProduct?.isPurchased :"+mProduct?.isPurchased)
        // Only a flag equal to true replaces the price, while null or false leaves the price text
        // set above. With no context, the literal Purchased is shown instead of the string
        // resource.
        if(null!=mProduct?.isPurchased && mProduct?.isPurchased == true){
            holder?.mTvPrice?.setText(mContext?.getString(R.string.purchased)?:"Purchased")
        }

        // The !! throws a NullPointerException when the holder or its image view is null. The
        // transition name lets a shared-element transition match this image.
        ViewCompat.setTransitionName(holder?.mIvProduct!!, "ivProduct")
        // No image load is started when the offer has no picture. With no context, the image
        // view's own context loads it.
        if (mProduct != null && mProduct?.picture != null) {
            Picasso.with(mContext ?: holder?.mIvProduct?.context).load(mProduct?.picture?.url).into(holder?.mIvProduct)
        }
    }

    override fun unbindView(holder: ViewHolder?) {
        super.unbindView(holder)
    }

    /**
     * Looks up the four views once per inflated row, and an id absent from the layout leaves its
     * field null.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var mTvDescription: MyTextView? = null
        internal var mTvTitle: MyTextView? = null
        internal var mIvProduct: ImageView? = null
        internal var mTvPrice: MyTextView? = null

        init {
            mTvTitle = itemView.findViewById(R.id.tvTitle) as MyTextView?
            mTvDescription = itemView.findViewById(R.id.tvDescription) as MyTextView?
            mTvPrice = itemView.findViewById(R.id.tvPrice) as MyTextView?

            mIvProduct = itemView.findViewById(R.id.ivProduct) as ImageView?
        }
    }


}
