/*
 * Checks that a session written by StubSignIn.store reads back through AuthStore.load with the
 * same fields and the same signing key, and that AuthSessionCodec and QynSigningKeyCodec refuse a
 * payload with a schemaVersion they do not accept or a body over their size limit. The last step
 * writes a refused session straight into the AuthStore preferences and expects load to return null
 * instead of throwing.
 */
package com.ralrerel.demo.auth

import com.ralrerel.stub.StubSignIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AuthSessionCodecTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun storedSessionLoadsWithItsFieldsAndKey() {
        // The nickname mixes CJK and Latin text so the round trip covers non-ASCII characters.
        val session = StubSignIn.newSession(nickname = "听力 Alice")
        StubSignIn.store(context, session)

        val loaded = AuthStore(context).load()!!
        // The key is nulled on both sides so this comparison covers every other field; the key
        // itself is compared on the next line by its encoded() value.
        assertEquals(session.copy(qynSigningKey = null), loaded.copy(qynSigningKey = null))
        assertEquals(session.qynSigningKey!!.encoded(), loaded.qynSigningKey!!.encoded())
    }

    @Test
    fun unsupportedSchemaAndOversizedPayloadsAreRefused() {
        // Each codec's own encode output is the starting point, so each refusal below comes from
        // the one field that is changed.
        val session = JSONObject(AuthSessionCodec.encode(StubSignIn.newSession()))
        val key = JSONObject(QynSigningKeyCodec.encode(StubSignIn.newSession().qynSigningKey!!, 0))

        assertThrows(UnsupportedCredentialSchemaException::class.java) {
            AuthSessionCodec.decode(JSONObject(session.toString()).put("schemaVersion", 5).toString())
        }
        assertThrows(UnsupportedCredentialSchemaException::class.java) {
            QynSigningKeyCodec.decode(JSONObject(key.toString()).put("schemaVersion", 2).toString())
        }
        // 40,000 three-byte characters: under the character cap, over the byte cap.
        assertThrows(IllegalArgumentException::class.java) {
            AuthSessionCodec.decode(JSONObject(session.toString()).put("nickname", "听".repeat(40_000)).toString())
        }
        assertThrows(IllegalArgumentException::class.java) {
            // An extra pad field of 4096 characters is expected to fail with
            // IllegalArgumentException, so the key codec's size limit lies below that payload.
            QynSigningKeyCodec.decode(JSONObject(key.toString()).put("pad", "x".repeat(4096)).toString())
        }

        context.getSharedPreferences(AuthStore.PREFERENCES, 0).edit()
            .putString(AuthStore.SESSION_KEY, session.put("schemaVersion", 5).toString()).commit()
        assertNull(AuthStore(context).load())
    }
}
