/*
 * Defines an exception type that carries only a message string.
 */
package com.ralrerel.demo.network

class AuthException(message: String) : Exception(message)
