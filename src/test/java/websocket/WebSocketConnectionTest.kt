/*
 * Runs WebSocketConnection against a local echo server, collecting each callback result plus the
 * final state into one list per test.
 */
package websocket

import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import util.ErrorResponse

/**
 * Started once on first use; port 0 lets the OS choose a free port, read back from the connector.
 * Each socket echoes three messages, then closes.
 */
private val echoPort by lazy {
    val server = embeddedServer(CIO, port = 0, host = "127.0.0.1") {
        install(WebSockets)
        routing { webSocket { repeat(3) { send(incoming.receive()) } } }
    }.start()
    runBlocking { server.engine.resolvedConnectors().first().port }
}

private fun connect(port: Int, onConnected: suspend (WebSocketConnection) -> Unit): List<Any> {
    val events = mutableListOf<Any>()
    val connection = WebSocketConnection("ws://127.0.0.1:$port")
    // The expected output shows the throw on "boom" reaching the third lambda as an IOException
    // while later messages still arrive.
    runBlocking { connection.connect(onConnected, { if (it == "boom") error(it) else events += it }, { events += it }, { events += "closed" }) }
    return events + connection.connectionState.value
}

class WebSocketConnectionTest {
    @Test
    fun echoesUntilServerCloses() = assertEquals(
        "[a, java.io.IOException: boom, b, closed, Disconnected]",
        connect(echoPort) { connection -> listOf("a", "boom", "b").forEach { connection.send(it) } }.toString()
    )

    @Test
    fun disconnectSkipsOnClose() = assertEquals("[Disconnected]", "${connect(echoPort) { it.disconnect() }}")

    @Test
    fun refusedEndsInError() {
        // Port 1 should refuse the connection, leaving only the error and an Error state wrapping
        // it.
        val (error, state) = connect(port = 1) {}
        assertEquals(ConnectionState.Error(error as Throwable), state)
    }

    @Test
    fun errorResponseReadsJson() = assertEquals(ErrorResponse(message = "gone"), Json.decodeFromString("""{"message":"gone"}"""))
}
