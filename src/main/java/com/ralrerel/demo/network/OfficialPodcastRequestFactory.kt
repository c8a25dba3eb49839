/*
 * Holds one fixed URI for the podcast home page endpoint.
 */
package com.ralrerel.demo.network

import java.net.URI

internal object OfficialPodcastRequestFactory {
    val homeUri: URI = URI("https://api.esdict.cn/api/v5/ting/podcasthomepage")
}
