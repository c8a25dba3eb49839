/*
 * Holds a signed-in user's credentials and profile fields, and derives capability checks from
 * which of them are present. Official-media playback and public-catalog calls need a non-blank
 * userId, token and mediaAgent plus a signing key. Official API calls also need the API context.
 */
package com.ralrerel.demo.auth

data class AuthSession(
    val userId: String,
    val token: String,
    val account: String,
    val nickname: String,
    val creationDate: String,
    val expiresIn: Long,
    val legacyMediaUrlSign: String = "",
    val mediaAgent: String = "",
    val qynApiContext: QynApiSessionContext? = null,
    val qynSigningKey: QynSigningKey? = null,
    val savedAt: Long = System.currentTimeMillis(),
) {
    fun canPlayOfficialMedia(): Boolean =
        userId.isNotBlank() && token.isNotBlank() && mediaAgent.isNotBlank() && qynSigningKey != null

    fun canCallPublicCatalogApis(): Boolean = canPlayOfficialMedia()

    fun canCallOfficialApis(): Boolean =
        userId.isNotBlank() &&
            token.isNotBlank() &&
            mediaAgent.isNotBlank() &&
            qynApiContext != null &&
            qynSigningKey != null

    fun maskedAccount(): String {
        val atIndex = account.indexOf('@')
        return when {
            atIndex > 1 -> account.take(2) + "***" + account.substring(atIndex)
            account.length > 3 -> account.take(2) + "***" + account.takeLast(2)
            else -> "***"
        }
    }

    /**
     * Prints only expiresIn and savedAt in full, and for the two QYN fields shows only whether
     * each is present.
     */
    override fun toString(): String =
        "AuthSession(userId=[REDACTED], token=[REDACTED], account=[REDACTED], " +
            "nickname=[REDACTED], creationDate=[REDACTED], expiresIn=$expiresIn, " +
            "legacyMediaUrlSign=[REDACTED], " +
            "mediaAgent=[REDACTED], qynApiContext=${if (qynApiContext == null) "absent" else "[REDACTED]"}, " +
            "qynSigningKey=${if (qynSigningKey != null) "[REDACTED]" else "absent"}, savedAt=$savedAt)"
}
