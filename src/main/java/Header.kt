/*
 * Renders a section title row in a FastAdapter list. The item holds the title string, the
 * ViewHolder looks up its TextView once when it is created, and bindView copies the current title
 * into it each time the row is shown.
 */
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.app.urbanhello.R
import com.mikepenz.fastadapter.items.AbstractItem

class Header(var mTitle: String) : AbstractItem<Header, Header.ViewHolder>() {

    override fun bindView(holder: ViewHolder?, payloads: MutableList<Any>?) {
        super.bindView(holder, payloads)

        holder?.tvTitle?.text = mTitle
    }

    override fun unbindView(holder: ViewHolder?) {
        super.unbindView(holder)
    }

    override fun getViewHolder(v: View): ViewHolder {
        return ViewHolder(v)
    }

    override fun getLayoutRes(): Int {
        return R.layout.item_header
    }

    override fun getType(): Int {
        // The adapter uses this id to tell header rows apart from other item kinds in the same
        // list.
        return R.id.headerItem
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var tvTitle: TextView? = null

        init {
            tvTitle = itemView.findViewById(R.id.tv_header_title) as TextView
        }
    }

}
