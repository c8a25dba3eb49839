/*
 * Message-only exception that CloudSettingsClient throws for sync failures.
 */
package com.ralrerel.demo.network

class CloudSettingsException(message: String) : Exception(message)
