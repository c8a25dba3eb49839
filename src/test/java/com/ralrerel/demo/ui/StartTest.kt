/*
 * Checks under Robolectric that the first-run screen starts the main shell with the default bottom
 * tabs and HOME selected, and that the shell lays out its bar from the order, visible set and
 * selection saved through BottomTabConfig, storing a new selection when a tab is clicked.
 */
package com.ralrerel.demo.ui

import android.content.Intent
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * The bar is the third child of the root LinearLayout in the content frame; each tab is read
     * by its content description.
     */
    private fun tabLabels(activity: MainActivity): List<String> {
        val bar = (activity.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content)
            .getChildAt(0) as LinearLayout).getChildAt(2) as LinearLayout
        return (0 until bar.childCount).map { bar.getChildAt(it).contentDescription.toString() }
    }

    @Test
    fun firstRunOpensTheShellWithItsDefaultTabs() {
        val first = Robolectric.buildActivity(FirstRunActivity::class.java).setup().get()
        val next = shadowOf(first).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertEquals(listOf("首页", "我听", "我学", "账号"), tabLabels(main))
        assertEquals(BottomTabId.HOME, BottomTabConfig.selected(main))
    }

    @Test
    fun shellFollowsConfiguredOrderAndRestoresSelection() {
        val context = RuntimeEnvironment.getApplication()
        // HOME is in the order but not in the visible set, and WORD_NOTES is visible but not in
        // the order; the expected bar drops HOME and puts WORD_NOTES after the ordered tabs.
        BottomTabConfig.save(context, listOf(BottomTabId.ACCOUNT, BottomTabId.LEARN, BottomTabId.HOME), setOf(BottomTabId.LEARN, BottomTabId.ACCOUNT, BottomTabId.WORD_NOTES))
        BottomTabConfig.saveSelected(context, BottomTabId.LEARN)

        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(context, MainActivity::class.java)).setup().get()

        assertEquals(listOf("账号", "我学", "生词笔记"), tabLabels(main))
        val bar = (main.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as LinearLayout).getChildAt(2) as LinearLayout
        // LEARN, the saved selection, is the second tab shown.
        assertEquals(true, bar.getChildAt(1).isSelected)
        bar.getChildAt(2).performClick()
        assertEquals(BottomTabId.WORD_NOTES, BottomTabConfig.selected(main))
    }
}
