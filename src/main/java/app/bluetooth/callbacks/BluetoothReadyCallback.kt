/*
 * Resumes setup after the enable prompt: advertising starts only if the user turned Bluetooth on,
 * otherwise setup stops silently.
 */
package app.bluetooth.callbacks

import io.weldaria.connect.connection.bluetooth.BluetoothConnectService

/**
 * Callback invoked after the user responds to the Bluetooth enable dialog.
 */
internal class BluetoothReadyCallback(
    private val service: BluetoothConnectService,
) : (Boolean) -> Unit {

    override fun invoke(isEnabled: Boolean) {
        if (!isEnabled) {
            return
        }
        service.startAdvertising()
    }
}
