package networking.util

import java.io.IOException

/** Writes one debug line to standard output. */
fun logDebug(message: String) = println("DEBUG: $message")

/** Turns socket failures into [IOException]s. */
class NetworkExceptionHandler {
    // IOExceptions pass through unchanged; others are wrapped, keeping message and cause.
    fun handleNetworkException(e: Throwable) = e as? IOException ?: IOException(e.message, e)
}
