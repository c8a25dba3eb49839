// Stand-in for androidx.recyclerview.widget.ItemTouchHelper: drives a drag begun with startDrag (calls onMove for the row under the finger, clearView on release); no long-press drag, swipe or animation.
package androidx.recyclerview.widget

import android.view.MotionEvent

class ItemTouchHelper(private val callback: Callback) {
    private var recyclerView: RecyclerView? = null
    private var dragged: RecyclerView.ViewHolder? = null

    fun attachToRecyclerView(recyclerView: RecyclerView?) {
        this.recyclerView?.touchHelper = null
        this.recyclerView = recyclerView
        recyclerView?.touchHelper = this
    }

    fun startDrag(viewHolder: RecyclerView.ViewHolder) {
        if (recyclerView?.holders?.contains(viewHolder) == true) dragged = viewHolder
    }

    /** Takes the touch stream while a drag runs; returns false when there is none. */
    internal fun onDragTouch(event: MotionEvent): Boolean {
        val list = recyclerView ?: return false
        val holder = dragged ?: return false
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                val target = list.holderAt(event.y)
                if (target != null && target !== holder) {
                    val upward = target.bindingAdapterPosition < holder.bindingAdapterPosition
                    if (callback.dragDirs and (if (upward) UP else DOWN) != 0) callback.onMove(list, holder, target)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragged = null
                callback.clearView(list, holder)
            }
        }
        return true
    }

    abstract class Callback {
        internal open val dragDirs: Int get() = UP or DOWN

        open fun isLongPressDragEnabled(): Boolean = true
        abstract fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean
        abstract fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int)
        open fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) = Unit
    }

    // Swipe directions are taken but unused: the stand-in has no swipe.
    abstract class SimpleCallback(dragDirs: Int, swipeDirs: Int) : Callback() {
        override val dragDirs: Int = dragDirs
    }

    companion object {
        const val UP = 1
        const val DOWN = 2
    }
}
