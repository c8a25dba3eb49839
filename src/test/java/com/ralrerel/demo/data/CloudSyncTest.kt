/*
 * Drives the cloud stores for progress, vocabulary, settings and recite data against the service
 * that StubSignIn sessions reach. Results are checked both through the stores and by calling the
 * network clients directly, the way a second device on the same account would. Each test signs in,
 * enqueues or pushes data, then checks pending counts, the server's contents, and the local
 * LearningStore or wordbook preferences. The last test stores a session without a signing key and
 * checks that no sync path empties the queues and that the coordinator stays idle.
 */
package com.ralrerel.demo.data

import android.content.Context
import com.ralrerel.demo.network.CloudProgressClient
import com.ralrerel.demo.network.CloudReciteClient
import com.ralrerel.demo.network.CloudVocabClient
import com.ralrerel.demo.network.CloudVocabItem
import com.ralrerel.demo.network.ListenDurationChange
import com.ralrerel.stub.StubSignIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The cloud stores against the stand-in service; "another device" is the same account calling the same endpoint. */
@RunWith(RobolectricTestRunner::class)
class CloudSyncTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun queuedListeningIsPushedOnceAndNotMergedBackIntoThisDevice() {
        val session = StubSignIn.signIn(context)
        val store = CloudProgressStore(context)
        // The first argument comes back from the server as audioUri and the second as
        // durationSeconds, as the assertions below read them.
        store.enqueueChange("article-1", 120, 120, 0, 0, 0.5, "2025-01-01 08:00:00")
        assertTrue(store.hasPendingChanges())

        assertTrue(store.tryPush(session))
        assertFalse(store.hasPendingChanges())
        val onServer = CloudProgressClient.pull(session, "").changes.single()
        assertEquals(120, onServer.durationSeconds)
        assertEquals("article-1", onServer.audioUri)
        // A pull right after this device's own push merges nothing, so the pushed change is not
        // counted a second time and local listening time stays at 0.
        assertEquals(0, store.tryPull(session))
        assertEquals(0L, LearningStore(context).snapshot().totalListeningMs)
    }

    @Test
    fun pullMergesAnotherDevicesListeningIntoTodayOnce() {
        val session = StubSignIn.signIn(context)
        val now = System.currentTimeMillis()
        // Builds a change the way another device would post it: a fresh change uuid, the given
        // epoch day and seconds, and a timestamp of now.
        fun change(day: Int, seconds: Int) = ListenDurationChange(
            CloudProgressClient.newChangeUuid(), day, seconds, "article-2", "", seconds, 0, 0, 1.0, CloudProgressStore.isoUtc(now),
        )
        val yesterday = CloudProgressStore.epochDayOf(now - 24 * 3600_000L)
        // Posts 600 s dated today and 300 s dated yesterday.
        CloudProgressClient.push(session, "", listOf(change(CloudProgressStore.epochDayOf(now), 600), change(yesterday, 300)))

        assertEquals(2, CloudProgressStore(context).tryPull(session))
        // The first pull merges both changes and the second finds nothing new, so repeated pulls
        // do not count the same time twice.
        assertEquals(0, CloudProgressStore(context).tryPull(session))
        val learning = LearningStore(context).snapshot()
        // Only the 600 s dated today count toward daily time (600 × 1000 = 600_000 ms), while the
        // total takes both: (600 + 300) × 1000 = 900_000 ms.
        assertEquals(600_000L, learning.dailyListeningMs)
        assertEquals(900_000L, learning.totalListeningMs)
    }

    @Test
    fun wordAddedInTheReaderIsQueuedAndReachesTheAccount() {
        val session = StubSignIn.signIn(context)
        CloudVocabStore(context).enqueueWord("harbor", "n. 港口")
        assertEquals(1, CloudVocabStore(context).pendingCount())

        // The push is expected to finish asynchronously, so the loop polls pendingCount until the
        // queue drains or 15 s pass.
        CloudVocabStore.schedulePush(context)
        val deadline = System.currentTimeMillis() + 15_000
        while (CloudVocabStore(context).pendingCount() > 0) {
            check(System.currentTimeMillis() < deadline) { "Timed out" }
            Thread.sleep(20)
        }
        // An empty cursor and no local changes make sync return the account's items, and single()
        // requires exactly one.
        val onServer = CloudVocabClient.sync(session, "", emptyList()).changedItems.single()
        assertEquals("harbor" to "n. 港口", onServer.word to onServer.exp)
    }

    @Test
    fun accountWordsComeIntoTheWordbookAndARemovalTravelsAsATombstone() {
        val session = StubSignIn.signIn(context)
        // The words are seeded on the account through the client, so this device can only get them
        // through trySync.
        fun word(text: String) = CloudVocabItem(word = text, type = 1, note = "", exp = "", level = 1, addTime = CloudVocabStore.compactNow())
        CloudVocabClient.sync(session, "", listOf(word("tide"), word("reef")))
        val store = CloudVocabStore(context)

        // trySync returns the items it took in (two here) or null when it cannot sync, as the last
        // test relies on.
        assertEquals(2, store.trySync(session)?.size)
        assertEquals(setOf("tide", "reef"), wordbook())
        // The removal is queued locally; the next trySync drops the word from the wordbook,
        // empties the queue, and leaves it on the account marked as a tombstone instead of
        // deleting it.
        store.enqueueRemoval("reef")
        store.trySync(session)
        assertEquals(setOf("tide"), wordbook())
        assertEquals(0, store.pendingCount())
        assertTrue(CloudVocabClient.sync(session, "", emptyList()).changedItems.single { it.word == "reef" }.tombstone)
    }

    @Test
    fun settingsAndReciteSyncRoundTrip() {
        val session = StubSignIn.signIn(context)
        val settings = CloudSettingsStore(context)
        assertTrue(settings.trySync(session))
        val first = settings.snapshot()
        // The first settings sync reports these seven sections as returned by the service.
        assertEquals(setOf("StudyCategory", "StudyLists", "Annotations", "WordCards", "Sentences", "UserMemory", "Histories"), first.returnedSections)
        assertTrue(settings.trySync(session))
        // The cursor advances on every sync.
        assertTrue(settings.snapshot().cursor > first.cursor)

        val recite = CloudReciteStore(context)
        assertTrue(recite.trySync(session))
        // The recite cursor must be eight digits, a T, six digits, a dot and more digits.
        assertTrue(recite.snapshot().cursor.matches(Regex("""\d{8}T\d{6}\.\d+""")))
        // What this device sent is the account's: another device gets it back.
        val meta = CloudReciteClient.sync(session, "", null).authoritativeMeta!!
        // The database name the account holds is built from this user's id.
        assertEquals("en_vocab_${session.userId}", meta.getString("cfg_dbName"))
    }

    @Test
    fun sessionThatCannotCallOfficialApisSyncsNothing() {
        // Copying the session with a null qynSigningKey gives an account that cannot call the
        // official APIs.
        val session = StubSignIn.newSession().copy(qynSigningKey = null)
        StubSignIn.store(context, session)
        CloudVocabStore(context).enqueueWord("tide", "")
        CloudProgressStore(context).enqueueChange("article-1", 60, 60, 0, 0, 0.1, "")

        // Neither the cold start nor a forced learn cascade starts any work, a direct push or sync
        // is refused, and both queued items stay pending for a session that can sync.
        CloudSyncCoordinator.scheduleColdStart(context)
        assertFalse(CloudSyncCoordinator.scheduleLearnCascade(context, force = true))
        assertFalse(CloudProgressStore(context).tryPush(session))
        assertNull(CloudVocabStore(context).trySync(session))
        assertEquals(CloudSyncCoordinator.STATE_IDLE, CloudSyncCoordinator.snapshot(context).state)
        assertEquals(1, CloudVocabStore(context).pendingCount())
        assertTrue(CloudProgressStore(context).hasPendingChanges())
    }

    /**
     * Reads the wordbook straight from the local_wordbook preferences as the string set under
     * words, or an empty set when it is absent.
     */
    private fun wordbook(): Set<String> =
        context.getSharedPreferences("local_wordbook", Context.MODE_PRIVATE).getStringSet("words", emptySet()).orEmpty()
}
