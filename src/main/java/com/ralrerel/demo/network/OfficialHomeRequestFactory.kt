/*
 * Provides the fixed URI used to request the home page.
 */
package com.ralrerel.demo.network

import java.net.URI

object OfficialHomeRequestFactory {
    val homeUri: URI = URI(
        "https://api.esdict.cn/api/v5/ting/EicoHomePage?noticeTimestamp=0",
    )
}
