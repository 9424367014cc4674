/*
 * Wraps one Ktor WebSocket client and exposes its status as a read-only StateFlow backed by a
 * mutable one. Teardown runs in a fixed order: set isClosing, close the session, then clear it and
 * reset the state.
 */
package websocket

import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.close
import io.ktor.websocket.send
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import networking.util.NetworkExceptionHandler

/** WebSocket client for one [url]; [connect] opens it. */
class WebSocketConnection(val url: String) {
    internal val client = HttpClient { install(WebSockets) }
    internal val exceptionHandler = NetworkExceptionHandler()
    internal var session: WebSocketSession? = null
    internal var isClosing = false
    internal val _connectionState = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
    /**
     * Exposed read-only, so only code inside this module can change the state.
     */
    val connectionState: StateFlow<ConnectionState> = _connectionState

    /**
     * With no open session nothing is sent and the result is null.
     */
    suspend fun send(message: String) = session?.send(message)

    /** Closes without calling `onClose`. */
    suspend fun disconnect() {
        isClosing = true
        session?.close()
        closeSessionInternal()
    }

    /** Drops the session; an `Error` state stays `Error`. */
    internal fun closeSessionInternal() {
        session = null
        if (_connectionState.value !is ConnectionState.Error) _connectionState.value = ConnectionState.Disconnected
    }
}
