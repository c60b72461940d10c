/*
 * Runs an embedded Ktor Jetty server on port 8080 inside an Android service, switched on and off
 * by the "job" string extra of start intents. The server module is built from this service
 * instance. The companion's frame handler reads binary frames as UTF-8 JSON and sends any decoding
 * error back through the supplied callback as a serialized ExceptionResult.
 */
package io.weldaria.connect.connection.webSocket

import android.app.Service
import android.content.Intent
import android.os.IBinder
import app.websocket.server.ServerModuleInstaller
import io.ktor.server.engine.embeddedServer
import io.ktor.server.jetty.Jetty
import io.ktor.server.jetty.JettyApplicationEngine
import io.ktor.websocket.Frame
import io.weldaria.connect.connection.data.ExceptionResult
import io.weldaria.connect.connection.data.RemoteTransaction
import kotlinx.serialization.json.Json

class WebSocketConnectService : Service() {
    /**
     * Binding is unsupported, so clients reach the service only through start intents and the
     * socket server.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    companion object {

        // Parses a binary frame as a RemoteTransaction; on failure the error is sent back as JSON text.
        suspend fun handleFrame(
            service: WebSocketConnectService,
            frame: Frame,
            onSend: suspend (String) -> Unit,
            onClose: suspend (txSessionID: String) -> Unit
        ) {

            when (frame) {
                is Frame.Binary -> {
                    val json = String(frame.data, Charsets.UTF_8)

                    try {
                        val remoteTxn = Json.decodeFromString<RemoteTransaction>(json)
                        onClose(remoteTxn.transaction_uuid)

                    } catch (e: Throwable) {

                        // The text comes from e.message.toString(), so an exception with no
                        // message is reported as the string "null".
                        val exceptionResult = ExceptionResult(
                            true,
                            e.message.toString()
                        )
                        onSend(Json.encodeToString(exceptionResult))
                    }
                }


                else -> {}
            }

        }

        @JvmField
        var serviceCount = 0
    }

    lateinit var engine: JettyApplicationEngine
    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int
    ): Int {
        when (intent?.extras?.getString("job")) {

            "enableJob" -> {
                // Repeated "enableJob" intents leave the running engine alone, so only one server
                // binds port 8080.
                if (!this::engine.isInitialized) {
                    engine = embeddedServer(
                        factory = Jetty,
                        port = 8080,
                        module = ServerModuleInstaller(this)
                    ).start(wait = false)
                }
            }


            "disableJob" -> {
                // A "disableJob" sent before any enable skips the stop but still ends the service.
                if (this::engine.isInitialized)
                    engine.stop()
                stopSelf()
            }

        }

        // Intents with no extras or an unknown job, and the null intent of a sticky restart, change
        // nothing and return the default start mode.
        return super.onStartCommand(intent, flags, startId)
    }

}
