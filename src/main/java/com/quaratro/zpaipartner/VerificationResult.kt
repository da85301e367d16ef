/*
 * Success carries the server's value, and Error carries a message string.
 */
package com.quaratro.zpaipartner

/** The outcome of a request to the login server. */
sealed class VerificationResult {
    data class Success(val value: String) : VerificationResult()
    data class Error(val message: String) : VerificationResult()
}
