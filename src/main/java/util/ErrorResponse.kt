/*
 * Declares a kotlinx-serializable data class holding one message string.
 */
package util

import kotlinx.serialization.Serializable

@Serializable
data class ErrorResponse(
    val message: String
)
