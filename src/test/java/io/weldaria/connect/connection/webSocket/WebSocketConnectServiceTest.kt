/*
 * Runs WebSocketConnectService under Robolectric and talks to it through a real java.net.http
 * WebSocket client on loopback port 8080. Jobs arrive as start intents through sendJob. The client
 * sends binary frames and collects the server's binary replies and its close. The tests cover a
 * repeated enable keeping the same engine, a transaction frame closing the session with its UUID
 * as the reason, bad frames answered with an ExceptionResult, and disable freeing the port. The
 * @After disable frees the port before the next test.
 */
package io.weldaria.connect.connection.webSocket

import android.app.Service
import android.content.Intent
import io.weldaria.connect.connection.data.ExceptionResult
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.net.ConnectException
import java.net.Socket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class WebSocketConnectServiceTest {

    /**
     * JUnit builds a new test instance for each test, so each test gets a freshly created service.
     */
    private val service = Robolectric.buildService(WebSocketConnectService::class.java).create().get()

    /**
     * Every job is sent with flags 0 and startId 1.
     */
    private fun sendJob(job: String) = service.onStartCommand(Intent().putExtra("job", job), 0, 1)

    /** Collects the binary frames and the close that the server sends. */
    private class Client : WebSocket.Listener {
        val replies = LinkedBlockingQueue<ByteArray>()
        val closed = CompletableFuture<Pair<Int, String>>()
        // Holds the fragments of one binary message until the last fragment arrives. The whole
        // message then goes to replies and the buffer is reset.
        private val pending = ByteArrayOutputStream()

        override fun onBinary(webSocket: WebSocket, data: ByteBuffer, last: Boolean): CompletionStage<*>? {
            pending.write(ByteArray(data.remaining()).also { data.get(it) })
            if (last) replies.add(pending.toByteArray()).also { pending.reset() }
            // java.net.http delivers another message only after request(), so without this call
            // the client would stop receiving after the first message.
            webSocket.request(1)
            return null
        }

        override fun onClose(webSocket: WebSocket, statusCode: Int, reason: String): CompletionStage<*>? {
            closed.complete(statusCode to reason)
            return null
        }
    }

    /**
     * Waits up to 10 seconds for the handshake. If nothing listens on the port, get throws.
     */
    private fun connect(client: Client): WebSocket = HttpClient.newHttpClient().newWebSocketBuilder()
        .buildAsync(URI("ws://127.0.0.1:8080/"), client).get(10, SECONDS)

    /**
     * Sends the text's bytes as one complete binary frame and waits for the send to finish.
     */
    private fun WebSocket.sendBytes(text: String) = sendBinary(ByteBuffer.wrap(text.toByteArray()), true).get(10, SECONDS)

    @After
    fun stopServer() {
        sendJob("disableJob")
    }

    @Test
    fun secondEnableLeavesTheRunningEngine() {
        sendJob("enableJob")
        val engine = service.engine
        sendJob("enableJob")
        // assertSame means the second enable must keep the same engine object rather than build
        // another one.
        assertSame(engine, service.engine)
    }

    @Test
    fun transactionFrameClosesTheSessionWithItsId() {
        sendJob("enableJob")
        val client = Client()
        connect(client).sendBytes("""{"transaction_uuid":"t-1"}""")
        // 1000 is the normal-closure status, and the reason must be the transaction_uuid from the
        // frame.
        assertEquals(1000 to "t-1", client.closed.get(10, SECONDS))
    }

    @Test
    fun badFrameIsAnsweredAndTheSessionStaysOpen() {
        sendJob("enableJob")
        val client = Client()
        val socket = connect(client)
        // A text frame and an unparsable binary frame are both bad input. Client keeps only binary
        // messages, and exactly one binary ExceptionResult is expected: one is polled, and the
        // queue is empty at the end.
        socket.sendText("not binary", true).get(10, SECONDS)
        socket.sendBytes("oops")

        val reply = Json.decodeFromString(ExceptionResult.serializer(), String(client.replies.poll(10, SECONDS)!!))
        assertTrue(reply.error)
        assertTrue(reply.message.isNotEmpty())

        // The session must survive the errors: a valid frame sent afterwards still closes it, with
        // t-2 as the reason.
        socket.sendBytes("""{"transaction_uuid":"t-2"}""")
        assertEquals(1000 to "t-2", client.closed.get(10, SECONDS))
        assertTrue(client.replies.isEmpty())
    }

    @Test
    fun disableStopsTheServerAndTheService() {
        sendJob("enableJob")
        sendJob("disableJob")
        assertTrue(shadowOf(service).isStoppedBySelf)
        // A refused connection on port 8080 shows that the server socket is closed. Any other
        // outcome fails, including a successful connect, which gives a null exception.
        assertTrue(runCatching { Socket("127.0.0.1", 8080).close() }.exceptionOrNull() is ConnectException)
    }

    @Test
    fun disableWithoutEnableStopsTheService() {
        // A restart of the sticky service brings no intent.
        (service as Service).onStartCommand(null, 0, 1)
        // Even with no engine ever started, disableJob must still stop the service.
        sendJob("disableJob")
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
