/*
 * Models a connection as one of three fixed states, or as an error that carries its Throwable.
 */
package websocket

sealed class ConnectionState {
    data object Disconnected : ConnectionState()
    data object Connecting : ConnectionState()
    data object Connected : ConnectionState()
    data class Error(val error: Throwable) : ConnectionState()
}
