/*
 * Checks whether Bluetooth access was granted and, when it was, sets up Bluetooth for the service.
 * It registers the service's state receiver, caches its BluetoothManager, then starts advertising
 * at once or, if the adapter is off, opens an enable activity whose result goes to
 * BluetoothReadyCallback.
 */
package app.bluetooth.callbacks

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import io.weldaria.connect.connection.bluetooth.BluetoothConnectService
import io.weldaria.connect.connection.bluetooth.BluetoothEnableActivity

/**
 * Callback that continues the Bluetooth setup of [service] when it receives true.
 */
internal class BluetoothStateCallback(
    private val service: BluetoothConnectService,
) : (Boolean) -> Unit {

    override fun invoke(isGranted: Boolean) {
        if (!isGranted) {
            return
        }

        // Register for future Bluetooth state changes
        service.registerReceiver(service.stateReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))

        // Cache the BluetoothManager
        service.bluetoothManager =
            service.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

        val adapter = service.bluetoothManager?.adapter
        // A null adapter skips the prompt and falls through to advertising; only a present but
        // disabled adapter triggers the enable request.
        if (adapter != null && !adapter.isEnabled) {
            // Bluetooth adapter disabled: ask the user to enable it
            BluetoothEnableActivity.onResult = BluetoothReadyCallback(service)
            // FLAG_ACTIVITY_NEW_TASK is needed because this is started from a service context
            // rather than an activity.
            Intent(service.applicationContext, BluetoothEnableActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION)
                .also(service.applicationContext::startActivity)
            return
        }

        service.startAdvertising()
    }
}
