/*
 * Renders one face choice in a picker. The face icon is loaded with Picasso, and a check image
 * shows only when the face's objectId matches the selected id given to the item. That id is kept
 * in mId, so a new selection shows only after mId changes and the row is bound again.
 */
package com.app.urbanhello.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView

import com.app.urbanhello.R
import com.app.urbanhello.models.Face
import com.mikepenz.fastadapter.items.AbstractItem
import com.squareup.picasso.Picasso

class RemiFacePickerAdapter(context: Context, face: Face?, idSelectedFace: String?): AbstractItem<RemiFacePickerAdapter, RemiFacePickerAdapter.ViewHolder>() {
    var mContext : Context? = null
    var mFace : Face? = null
    var mId :String? = null
    init {
        this.mContext = context
        this.mFace = face
        this.mId = idSelectedFace
    }

    override fun getType(): Int {
        return R.id.headerItem
    }

    override fun getLayoutRes(): Int {
        return R.layout.item_remi_face_picker
    }

    override fun getViewHolder(v: View): ViewHolder {
        return ViewHolder(v)
    }

    override fun bindView(holder: ViewHolder?, payloads: List<Any>?) {
        super.bindView(holder, payloads)
        // Kotlin's == compares by value and counts two nulls as equal, so a null face paired with
        // a null selected id still shows the check.
        if(mFace?.objectId ==mId){
            holder?.iv_check_no_face?.visibility = View.VISIBLE
        }else{
            // INVISIBLE rather than GONE keeps the check's space reserved, so the row layout stays
            // the same whether or not the face is selected.
            holder?.iv_check_no_face?.visibility=View.INVISIBLE
        }
        Picasso.with(mContext).load(mFace?.icon?.url).into(holder?.ivFace)
    }
    override fun unbindView(holder: ViewHolder?) {
        super.unbindView(holder)

    }
   /**
    * Finds the icon and check views by id once per inflated row.
    */
   class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
       internal var ivFace: ImageView? = null
       internal var iv_check_no_face :ImageView?= null
       init {
           ivFace = itemView.findViewById(R.id.ivFace) as ImageView?
           iv_check_no_face = itemView.findViewById(R.id.iv_check_no_face) as ImageView?
       }
    }
}
