/*
 * Exception thrown by the subscription API that carries only a message.
 */
package com.ralrerel.demo.network

class OfficialSubscriptionException(
    message: String,
) : Exception(message)
