/*
 * Tests how OnlineContentActivity hands off an article page. An article URL on the accepted host
 * starts TingReaderIntensiveActivity with the page's id and the given title, then finishes. A URL
 * on another host starts nothing but still finishes.
 */
package com.ralrerel.demo.ui

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnlineContentActivityTest {
    /**
     * A UUID-shaped id, placed in the page URL's query and expected back unchanged as the reader's
     * extra.
     */
    private val id = "3f2b8c1e-9a4d-4e6b-8c7f-1a2b3c4d5e6f"

    private fun open(url: String, title: String) = Robolectric.buildActivity(
        OnlineContentActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), OnlineContentActivity::class.java)
            .putExtra(OnlineContentActivity.EXTRA_URL, url)
            .putExtra(OnlineContentActivity.EXTRA_TITLE, title)
    ).setup().get()

    @Test
    fun articlePageOpensTheReaderWithItsIdAndTitle() {
        val activity = open("https://dict.eudic.net/webting/desktopplay?id=$id", "Morning news")

        val next = shadowOf(activity).nextStartedActivity
        assertEquals(TingReaderIntensiveActivity::class.java.name, next.component?.className)
        assertEquals(id, next.getStringExtra(TingReaderIntensiveActivity.EXTRA_ARTICLE_ID))
        assertEquals("Morning news", next.getStringExtra(TingReaderIntensiveActivity.EXTRA_ARTICLE_TITLE))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pageOnAnotherHostIsRefused() {
        // The refused host's name ends in the same letters as the accepted one, so matching the
        // host's string ending alone would not pass this test.
        val activity = open("https://noteudic.net/webting/desktopplay?id=$id", "Morning news")

        // A null next activity means no activity was started at all.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(activity.isFinishing)
    }
}
