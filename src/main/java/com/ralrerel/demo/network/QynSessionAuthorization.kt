package com.ralrerel.demo.network

import com.ralrerel.demo.auth.AuthSession
import java.net.URI

/** The [QynApiAuthorizationBuilder] value for a stored session; throws without key or API context. */
internal object QynSessionAuthorization {
    fun build(session: AuthSession, uri: URI): String {
        val signingKey = checkNotNull(session.qynSigningKey) { "QYN signing key is missing" }
        val context = checkNotNull(session.qynApiContext) { "QYN API context is missing" }
        val seed = QynApiSeedContext(
            userId = session.userId,
            token = session.token,
            vTing = context.vTing,
            code = context.code,
            signature = context.signature,
            vf = context.vf,
            firstLoginAtMillis = context.firstLoginAtMillis,
            launchCount = context.launchCount,
            rom = context.rom,
            campaign = context.campaign,
        )
        return QynApiAuthorizationBuilder(signingKey).build(uri, seed)
    }
}
