/*
 * Configures a Ktor application with one WebSocket route at the root path and passes each incoming
 * frame to the service's shared frame handler. Two lambdas bound to that session let the handler
 * send a reply as UTF-8 bytes or close the session.
 */
package app.websocket.server

import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.close
import io.ktor.websocket.send
import io.weldaria.connect.connection.webSocket.WebSocketConnectService

/**
 * Installer block to set up WebSocket server behavior.
 */
internal class ServerModuleInstaller(
    private val service: WebSocketConnectService,
) : (Application) -> Unit {

    override fun invoke(application: Application) {
        // The plugin has to be installed before any webSocket route is declared, since Ktor
        // rejects those routes without it.
        application.install(WebSockets)

        application.routing {
            webSocket("/") {
                // Frames are handled one at a time in arrival order, and the loop ends when the
                // client's channel closes.
                for (frame in incoming) {
                    WebSocketConnectService.handleFrame(
                        service,
                        frame,
                        onSend = {
                            send(
                                it.toByteArray(Charsets.UTF_8)
                            )
                        },
                        onClose = {
                            close(
                                CloseReason(
                                    CloseReason.Codes.NORMAL, it
                                )
                            )
                        },
                    )

                }
            }
        }
    }
}
