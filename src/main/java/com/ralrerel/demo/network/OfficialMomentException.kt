/*
 * Thrown by the moment fetch with a message naming what failed.
 */
package com.ralrerel.demo.network

class OfficialMomentException(message: String) : Exception(message)
