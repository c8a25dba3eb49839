/*
 * Home-feed failure carrying only a message; no underlying cause is attached.
 */
package com.ralrerel.demo.network

class OfficialHomeException(message: String) : Exception(message)
