/*
 * A search failure that carries only a user-facing message and no cause.
 */
package com.ralrerel.demo.network

class OfficialSearchException(message: String) : Exception(message)
