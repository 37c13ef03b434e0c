/*
 * Declares a FastAdapter list item and a ViewHolder that only wraps the row view. The constructor
 * takes a drawable but does not store it, and binding adds nothing beyond the base class.
 */
import android.graphics.drawable.Drawable
import android.support.v7.widget.RecyclerView
import android.view.View

import com.mikepenz.fastadapter.items.AbstractItem

class ItemMapFilter : AbstractItem<ItemMapFilter, ItemMapFilter.ViewHolder> {

    constructor(icon: Drawable?) {
    }

    override fun bindView(holder: ViewHolder?, payloads: MutableList<Any>?) {
        super.bindView(holder, payloads)

    }

    override fun unbindView(holder: ViewHolder?) {
        super.unbindView(holder)

    }

    override fun getViewHolder(v: View): ViewHolder {
        return ViewHolder(v)
    }

    override fun getLayoutRes(): Int {
        return 0
    }

    override fun getType(): Int {
        return 0
    }

    /**
     * The holder keeps no view references of its own.
     */
    class ViewHolder : RecyclerView.ViewHolder {

        constructor(itemView: View) : super(itemView) {

        }

    }


}
