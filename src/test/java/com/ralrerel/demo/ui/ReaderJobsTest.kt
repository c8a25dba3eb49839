package com.ralrerel.demo.ui

import android.content.Intent
import androidx.media3.common.Player
import com.ralrerel.demo.ReaderHarness
import com.ralrerel.demo.ReaderHarness.shows
import com.ralrerel.stub.ArticleEndpoints
import com.ralrerel.stub.StubSignIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ReaderJobsTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun opensAnArticleByIdAndPlaysItsMedia() {
        StubSignIn.signIn(context)
        val service = ReaderHarness.bindPlayerService().get()
        val article = ArticleEndpoints.articles[0]
        val reader = Robolectric.buildActivity(
            TingReaderIntensiveActivity::class.java,
            Intent(context, TingReaderIntensiveActivity::class.java).putExtra(TingReaderIntensiveActivity.EXTRA_ARTICLE_ID, article.id),
        ).setup().get()

        ReaderHarness.waitFor("the article in the service") { service.loadedArticle?.uuid == article.id }
        assertTrue(reader.shows(article.title))
        ReaderHarness.waitFor("playback") { service.videoPlayer.isPlaying }
        assertEquals(article.durationMs, service.videoPlayer.duration)
    }
}
