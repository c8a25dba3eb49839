/*
 * Signals a stored payload whose schema version cannot be read.
 */
package com.ralrerel.demo.auth

internal class UnsupportedCredentialSchemaException(
    payload: String,
    version: Int,
) : IllegalStateException("Unsupported $payload schema version: $version")
