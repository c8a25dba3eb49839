/*
 * Builds, entirely in code, a screen where the user reorders bottom tabs by dragging a handle and
 * turns tabs on or off with checkboxes. onCreate loads the saved state from BottomTabConfig and
 * copies its order and enabled set into mutable collections that TabAdapter owns and edits in
 * place. An ItemTouchHelper routes drag moves to adapter.move. Every move or checkbox change
 * passes those live collections to persist, and clearView and onPause write them again. The helper
 * is created after the adapter, so the adapter's drag callback reaches it through a captured
 * lateinit local.
 */
package com.ralrerel.demo.ui

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class BottomTabManagerActivity : Activity() {
    /**
     * Assigned in onCreate; onPause checks isInitialized before reading it.
     */
    private lateinit var adapter: TabAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = 0xFFFFFFFF.toInt()
        window.navigationBarColor = 0xFFFFFFFF.toInt()
        // The light-status-bar flag draws dark status icons so they stay visible on the white bar.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
        }
        // -1 is MATCH_PARENT; heights go through dp so they scale with screen density.
        root.addView(toolbar(), LinearLayout.LayoutParams(-1, dp(56)))
        root.addView(sectionHeader(), LinearLayout.LayoutParams(-1, dp(38.5f)))
        // The divider is 1 raw pixel tall, not 1dp, so it stays a hairline on every density.
        root.addView(View(this).apply { setBackgroundColor(0xFFEEEEEE.toInt()) }, LinearLayout.LayoutParams(-1, 1))
        val list = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(this@BottomTabManagerActivity)
            itemAnimator = null
            overScrollMode = View.OVER_SCROLL_NEVER
            setBackgroundColor(Color.WHITE)
            contentDescription = "Tab顺序列表"
        }

        val state = BottomTabConfig.load(this)
        // Declared before the adapter so the drag lambda can capture it; the lambda only runs on a
        // touch, after helper has been assigned below.
        lateinit var helper: ItemTouchHelper
        adapter = TabAdapter(state.order.toMutableList(), state.enabled.toMutableSet(), ::persist) { holder ->
            helper.startDrag(holder)
        }
        // Drag flags allow only vertical moves, and swipe flags of 0 turn swiping off, so onSwiped
        // has nothing to do.
        helper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
            // Long-press drag is off; drags start from the handle's ACTION_DOWN in
            // onBindViewHolder.
            override fun isLongPressDragEnabled(): Boolean = false

            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                // Either position can be NO_POSITION (-1) while the list updates; move rejects
                // that and returns false.
                return adapter.move(viewHolder.bindingAdapterPosition, target.bindingAdapterPosition)
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = Unit

            // Save only after the drag gesture is released.
            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                persist(adapter.order, adapter.enabled)
            }
        })
        list.adapter = adapter
        helper.attachToRecyclerView(list)
        // Fixed height: one row per tab
        val listHeight = dp(52) * state.order.size
        root.addView(list, LinearLayout.LayoutParams(-1, listHeight))
        // A zero-height spacer with weight 1 takes the leftover height, pinning the list under the
        // header.
        root.addView(View(this), LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)
    }

    override fun onPause() {
        // Writes the adapter's current lists whenever the screen leaves the foreground.
        if (::adapter.isInitialized) persist(adapter.order, adapter.enabled)
        super.onPause()
    }

    /**
     * Also passed to TabAdapter as onChanged, so every adapter edit is saved through here.
     */
    private fun persist(order: List<BottomTabId>, enabled: Set<BottomTabId>) {
        BottomTabConfig.save(this, order, enabled)
    }

    private fun toolbar(): View {
        return LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, 0, dp(18), 0)
            setBackgroundColor(0xFFFFFFFF.toInt())
            addView(FrameLayout(this@BottomTabManagerActivity).apply {
                contentDescription = "返回"
                isClickable = true
                isFocusable = true
                setPadding(dp(4), 0, 0, 0)
                // The back control simply finishes the activity; saving happens in onPause.
                setOnClickListener { finish() }
                addView(ReaderDockIconView(this@BottomTabManagerActivity).apply {
                    setIcon(ReaderDockIcon.BACK)
                    setIconColor(0xFF202124.toInt())
                    // Hidden from accessibility because the enclosing frame already carries the
                    // description.
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    translationX = dp(6).toFloat()
                }, FrameLayout.LayoutParams(dp(21), dp(21), Gravity.CENTER))
            }, LinearLayout.LayoutParams(dp(35), ViewGroup.LayoutParams.MATCH_PARENT))
            addView(TextView(this@BottomTabManagerActivity).apply {
                text = "底部Tab栏"
                textSize = 17.4f
                setTextColor(0xFF202124.toInt())
                gravity = Gravity.CENTER_VERTICAL
                typeface = Typeface.create("sans-serif", Typeface.NORMAL)
                setPadding(dp(2), 0, 0, 0)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        }
    }

    private fun sectionHeader(): View = TextView(this).apply {
        text = "Tab顺序"
        textSize = 15.5f
        setTextColor(0xFF9AA0A6.toInt())
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(15), 0, dp(15), 0)
        setBackgroundColor(0xFFFAFAFA.toInt())
    }

    /**
     * Truncates toward zero, e.g. 56 at density 2.75 gives 154 px, and 38.5f gives 105.875, stored
     * as 105.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
    private fun dp(value: Float): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * order and enabled are public so the activity can read the same objects it persists; both are
     * mutated in place and reported through onChanged after each edit.
     */
    private class TabAdapter(
        val order: MutableList<BottomTabId>,
        val enabled: MutableSet<BottomTabId>,
        private val onChanged: (List<BottomTabId>, Set<BottomTabId>) -> Unit,
        private val onStartDrag: (TabHolder) -> Unit
    ) : RecyclerView.Adapter<TabHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TabHolder {
            val ctx = parent.context
            // The adapter is a nested class with no activity reference, so it converts dp through
            // the parent's context.
            fun dp(v: Int): Int = (v * ctx.resources.displayMetrics.density).toInt()
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(11), 0, dp(8), 0)
                setBackgroundColor(0xFFFFFFFF.toInt())
                isClickable = true
                isFocusable = true
                // 52dp must match the per-row height used for the list height in onCreate.
                layoutParams = RecyclerView.LayoutParams(-1, dp(52))
            }
            val handle = ReaderDockIconView(ctx).apply {
                setIcon(ReaderDockIcon.DRAG_HANDLE)
                setIconColor(0xFFC4C9CC.toInt())
                // Made clickable so the performClick in the touch listener has a click to report.
                isClickable = true
                isFocusable = true
            }
            row.addView(handle, LinearLayout.LayoutParams(dp(20), ViewGroup.LayoutParams.MATCH_PARENT))
            val label = TextView(ctx).apply {
                textSize = 15.5f
                setTextColor(0xFF202124.toInt())
                gravity = Gravity.CENTER_VERTICAL
                typeface = Typeface.DEFAULT_BOLD
                includeFontPadding = false
            }
            row.addView(label, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = (16.5f * ctx.resources.displayMetrics.density).toInt() })
            val checkbox = CheckBox(ctx).apply {
                gravity = Gravity.CENTER
                setPadding(0, 0, 0, 0)
            }
            row.addView(checkbox, LinearLayout.LayoutParams(dp(32), dp(32)))
            return TabHolder(row, handle, label, checkbox)
        }

        override fun getItemCount(): Int = order.size

        override fun onBindViewHolder(holder: TabHolder, position: Int) {
            val tab = order[position]
            holder.label.text = tab.label
            holder.itemView.contentDescription = "${tab.label} Tab项"
            holder.handle.contentDescription = "拖动${tab.label}"
            holder.checkbox.contentDescription = "显示${tab.label}"
            // Clearing the old listener first stops a recycled holder from applying the previous
            // tab's toggle when isChecked is set below.
            holder.checkbox.setOnCheckedChangeListener(null)
            holder.checkbox.isChecked = tab in enabled
            // Tabs that cannot hide get a disabled box, still showing whether they are in enabled.
            holder.checkbox.isEnabled = tab.canHide
            holder.checkbox.buttonTintList = checkboxTint()
            holder.checkbox.setOnCheckedChangeListener { _, checked ->
                if (tab.canHide) {
                    // Edits the shared enabled set, then hands both live collections to onChanged
                    // for saving.
                    if (checked) enabled.add(tab) else enabled.remove(tab)
                    onChanged(order, enabled)
                }
            }
            holder.itemView.setOnClickListener {
                // Routes a row tap through the checkbox so the checked listener does the update.
                if (tab.canHide) holder.checkbox.performClick()
            }
            // Drag only from the handle.
            holder.handle.setOnTouchListener { view, event ->
                when (event.actionMasked) {
                    // Starting the drag on ACTION_DOWN gives an immediate drag from the handle;
                    // returning false leaves the event to the view's other handling.
                    android.view.MotionEvent.ACTION_DOWN -> onStartDrag(holder)
                    android.view.MotionEvent.ACTION_UP,
                    android.view.MotionEvent.ACTION_CANCEL -> view.performClick()
                }
                false
            }
        }

        fun move(from: Int, to: Int): Boolean {
            // Rejects NO_POSITION, indices past the end and no-op moves; false tells
            // ItemTouchHelper nothing moved.
            if (from !in order.indices || to !in order.indices || from == to) return false
            // A move, as notifyItemMoved reports it: [A, B, C] with move(0, 2) becomes [B, C, A].
            order.add(to, order.removeAt(from))
            // Reported after the list has changed, so rebinding reads the new order.
            notifyItemMoved(from, to)
            onChanged(order, enabled)
            return true
        }

        // The first matching state set wins: disabled and checked gets the first color, any other
        // checked box the second, and the empty set matches every remaining state, e.g. an
        // unchecked box.
        private fun checkboxTint(): ColorStateList = ColorStateList(
            arrayOf(intArrayOf(-android.R.attr.state_enabled, android.R.attr.state_checked), intArrayOf(android.R.attr.state_checked), intArrayOf()),
            intArrayOf(0xFFD6D8DA.toInt(), 0xFF536DFE.toInt(), 0xFF6E716F.toInt())
        )
    }

    /**
     * Holds the row's child views so binding does not need to look them up.
     */
    private class TabHolder(view: View, val handle: ReaderDockIconView, val label: TextView, val checkbox: CheckBox) : RecyclerView.ViewHolder(view)
}
