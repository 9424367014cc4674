/*
 * Runs a WebSocket connection as suspending extensions on WebSocketConnection. connect opens the
 * socket through the client. runSession reads incoming frames until the channel ends, a Close
 * frame arrives, or the state leaves Connected. Both share the connection's session, isClosing
 * flag and _connectionState, which moves from Connecting to Connected, or to Error on failure.
 * Failures pass through exceptionHandler before reaching onError. connect calls
 * closeSessionInternal both when it returns and before it rethrows a cancellation.
 */
package websocket

import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.CancellationException
import networking.util.logDebug

/** Opens [url] and reads it until it closes. */
suspend fun WebSocketConnection.connect(
    onConnected: suspend (WebSocketConnection) -> Unit,
    onMessageReceived: (String) -> Unit,
    onError: (Throwable) -> Unit,
    onClose: (() -> Unit)?
) {
    // Reset before each attempt, since a leftover true would make runSession stop at its first
    // frame and skip onClose afterwards.
    isClosing = false
    _connectionState.value = ConnectionState.Connecting
    try {
        client.webSocket(url) { runSession(this, onConnected, onMessageReceived, onError, onClose) }
    } catch (e: CancellationException) {
        closeSessionInternal()
        throw e
    } catch (e: Exception) {
        // A failure outside the session loop, such as one while opening, is mapped once, stored as
        // the Error state, then passed to onError.
        onError(exceptionHandler.handleNetworkException(e).also { _connectionState.value = ConnectionState.Error(it) })
    }
    // Ktor answers a server's Close frame itself, so then the loop just ends.
    if (session != null && !isClosing) onClose?.invoke()
    closeSessionInternal()
}

private suspend fun WebSocketConnection.runSession(
    webSocket: DefaultClientWebSocketSession,
    onConnected: suspend (WebSocketConnection) -> Unit,
    onMessageReceived: (String) -> Unit,
    onError: (Throwable) -> Unit,
    onClose: (() -> Unit)?
) {
    // Stored first so closeSessionInternal and the check after the webSocket block can see the
    // live session.
    session = webSocket

    try {
        _connectionState.value = ConnectionState.Connected
        logDebug(message = "WebSocket connected successfully to: $url")
        onConnected(this)

        for (frame in webSocket.incoming) {
            // Stops reading once closing has begun or the state has left Connected, even if frames
            // are still queued.
            if (_connectionState.value !is ConnectionState.Connected || isClosing) break

            when (frame) {
                is Frame.Text -> {
                    // A failing handler is reported but does not end the loop, so later frames are
                    // still read.
                    try {
                        onMessageReceived(frame.readText())
                    } catch (e: Exception) {
                        logDebug(message = "Error processing message: ${e.message}")
                        onError(exceptionHandler.handleNetworkException(e))
                    }
                }
                is Frame.Close -> {
                    logDebug(message = "WebSocket received close frame")
                    onClose?.invoke()
                    closeSessionInternal()
                    break
                }
                else -> {
                    // Other frame types, such as binary, are logged and dropped.
                    logDebug(message = "Unsupported frame type: $frame")
                }
            }
        }
    } catch (e: Exception) {
        // Cancellation is rethrown so it is not reported as an error and reaches connect, which
        // cleans up and rethrows it.
        if (e is CancellationException) throw e
        logDebug(message = "WebSocket session error: ${e.message}")
        val networkException = exceptionHandler.handleNetworkException(e)
        _connectionState.value = ConnectionState.Error(networkException)
        onError(networkException)
        closeSessionInternal()
    }
}
