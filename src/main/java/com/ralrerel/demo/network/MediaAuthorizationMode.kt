/*
 * Lists the media authorization modes, currently only the single constant GENERATED_PER_URI.
 */
package com.ralrerel.demo.network

enum class MediaAuthorizationMode {
    GENERATED_PER_URI,
}
