// Stand-in for androidx.recyclerview.widget.RecyclerView: a vertical LinearLayout that creates and binds one holder per adapter item (no recycling, scrolling or animation) and hands touches to an attached ItemTouchHelper during a drag.
package androidx.recyclerview.widget

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

open class RecyclerView(context: Context) : LinearLayout(context) {
    var layoutManager: LayoutManager? = null
    var itemAnimator: ItemAnimator? = null
    var adapter: Adapter<*>? = null
        set(value) {
            field?.host = null
            field = value
            value?.host = this
            populate()
        }
    internal val holders = mutableListOf<ViewHolder>()
    internal var touchHelper: ItemTouchHelper? = null

    init {
        orientation = VERTICAL
    }

    private fun populate() {
        removeAllViews()
        holders.clear()
        val current = adapter ?: return
        for (position in 0 until current.getItemCount()) {
            val holder = current.createHolder(this)
            holder.bindingAdapterPosition = position
            current.bindHolder(holder, position)
            holders.add(holder)
            addView(holder.itemView)
        }
    }

    internal fun moveItem(from: Int, to: Int) {
        if (from !in holders.indices || to !in holders.indices) return populate()
        val holder = holders.removeAt(from)
        holders.add(to, holder)
        removeView(holder.itemView)
        addView(holder.itemView, to)
        // Re-bound in place, so each row shows the item the data now holds at its position.
        holders.forEachIndexed { position, each ->
            each.bindingAdapterPosition = position
            adapter?.bindHolder(each, position)
        }
    }

    /** The holder whose row is at [y], from the rows' heights in their current order (a move is not laid out yet). */
    internal fun holderAt(y: Float): ViewHolder? {
        var top = paddingTop
        holders.forEach { holder ->
            val params = holder.itemView.layoutParams as? MarginLayoutParams
            top += params?.topMargin ?: 0
            val bottom = top + holder.itemView.height
            if (y >= top && y < bottom) return holder
            top = bottom + (params?.bottomMargin ?: 0)
        }
        return null
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean =
        touchHelper?.onDragTouch(event) == true || super.onInterceptTouchEvent(event)

    override fun onTouchEvent(event: MotionEvent): Boolean =
        touchHelper?.onDragTouch(event) == true || super.onTouchEvent(event)

    abstract class ViewHolder(val itemView: View) {
        var bindingAdapterPosition: Int = -1
            internal set
    }

    abstract class Adapter<VH : ViewHolder> {
        internal var host: RecyclerView? = null

        abstract fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH
        abstract fun onBindViewHolder(holder: VH, position: Int)
        abstract fun getItemCount(): Int

        fun notifyItemMoved(fromPosition: Int, toPosition: Int) {
            host?.moveItem(fromPosition, toPosition)
        }

        internal fun createHolder(parent: ViewGroup): VH = onCreateViewHolder(parent, 0)

        @Suppress("UNCHECKED_CAST")
        internal fun bindHolder(holder: ViewHolder, position: Int) = onBindViewHolder(holder as VH, position)
    }

    open class LayoutParams(width: Int, height: Int) : LinearLayout.LayoutParams(width, height)

    abstract class LayoutManager

    abstract class ItemAnimator
}
