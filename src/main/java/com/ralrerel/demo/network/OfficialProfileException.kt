/*
 * A message-only exception that the profile API throws for session, network, status and format
 * failures.
 */
package com.ralrerel.demo.network

class OfficialProfileException(message: String) : Exception(message)
