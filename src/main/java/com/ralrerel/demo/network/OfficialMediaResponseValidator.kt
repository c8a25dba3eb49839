/*
 * Checks media responses and redirect hops against HTTPS and a fixed set of allowed domains and
 * their subdomains. validate inspects a final response and returns its normalized MIME type.
 * redirectTarget resolves one Location header into the next URI to request. Both methods throw
 * IllegalArgumentException through require when a check fails.
 */
package com.ralrerel.demo.network

import java.net.URI

object OfficialMediaResponseValidator {
    fun validate(statusCode: Int, finalUri: URI, contentType: String?): String {
        require(finalUri.scheme.equals("https", ignoreCase = true)) { "原版媒体最终地址必须使用 HTTPS" }
        val host = finalUri.host?.lowercase(java.util.Locale.US).orEmpty()
        val path = finalUri.path.orEmpty()
        // The request counts as rejected when the status is not 2xx, the host is not allowed, or
        // the path ends in a fixed file name. For example, a 200 response from an allowed host
        // whose path ends with /mediapool/upgrade_info.mp3 still fails here.
        require(
            statusCode in 200..299 &&
                isTrustedCdn(host) &&
                !path.endsWith(
                    "/mediapool/upgrade_info.mp3",
                    ignoreCase = false,
                )
        ) { "原版媒体授权已失效，请重新同步账号会话" }
        // Parameters after ';' are dropped and the result is lowercased. For example, "Audio/MPEG;
        // charset=x" becomes "audio/mpeg", while a null header becomes "" and fails the next
        // check.
        val mime = contentType?.substringBefore(';').orEmpty().lowercase(java.util.Locale.US)
        require(mime.startsWith("video/") || mime.startsWith("audio/")) { "原版媒体返回格式异常" }
        return mime
    }

    fun redirectTarget(currentUri: URI, location: String?): URI {
        require(!location.isNullOrBlank()) { "原版媒体重定向缺少地址" }
        val target = runCatching { currentUri.resolve(location) }
            .getOrElse { throw IllegalArgumentException("原版媒体重定向地址异常") }
        require(target.scheme.equals("https", ignoreCase = true)) { "原版媒体重定向必须使用 HTTPS" }
        // A port of -1 means none was written, so only the default HTTPS port or an explicit 443
        // passes.
        require(target.userInfo == null && (target.port == -1 || target.port == 443)) {
            "原版媒体重定向地址异常"
        }
        require(isTrustedCdn(target.host?.lowercase(java.util.Locale.US).orEmpty())) {
            "原版媒体重定向目标不受信任"
        }
        return target
    }

    private fun isTrustedCdn(host: String): Boolean {
        return host == "static.eudic.net" ||
            host.endsWith(".eudic.net") ||
            host == "static.esdict.cn" ||
            host.endsWith(".esdict.cn") ||
            host == "static.frdic.com" ||
            host.endsWith(".frdic.com")
    }
}
