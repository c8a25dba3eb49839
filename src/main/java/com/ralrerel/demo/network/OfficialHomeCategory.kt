/*
 * Home-feed category: identifier, title, action data and an integer action code.
 */
package com.ralrerel.demo.network

data class OfficialHomeCategory(
    val uuid: String,
    val title: String,
    val actionData: String,
    val itemAction: Int
)
