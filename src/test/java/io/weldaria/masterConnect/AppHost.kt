/*
 * The start of the app here: the Android host's part, played under Robolectric. It sends the two
 * services their "enableJob" intents as a caller on a device would, opens each activity that they
 * start and answers it as the system does for a user who agrees, keeps the services running for
 * -Dhost.seconds (default 60) while outside clients use ws://127.0.0.1:8080/, then sends
 * "disableJob" to both. It asserts nothing: run it with `mvn -q test -Dtest=AppHost`.
 */
package io.weldaria.masterConnect

import android.app.Activity
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import io.weldaria.connect.connection.bluetooth.BluetoothConnectService
import io.weldaria.connect.connection.webSocket.WebSocketConnectService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppHost {

    private val application = RuntimeEnvironment.getApplication()
    private val adapter = (application.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    private fun <T : Service> sendJob(service: T, job: String): T {
        println("host: intent job=$job to ${service.javaClass.simpleName}")
        service.onStartCommand(Intent().putExtra("job", job), 0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        return service
    }

    /** Opens each activity that was started and answers what it asks for as the system would. */
    private fun answerActivities() {
        while (true) {
            val intent = shadowOf(application).nextStartedActivity ?: return
            // The system's own dialogs are answered below, through the activity that asked for them.
            val className = intent.component?.className ?: continue
            val activityClass = Class.forName(className).asSubclass(Activity::class.java)
            println("host: opened ${activityClass.simpleName}")
            val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
            shadowOf(activity).lastRequestedPermission?.let { request ->
                shadowOf(application).grantPermissions(*request.requestedPermissions)
                val granted = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
                println("host: granted ${request.requestedPermissions.joinToString()}")
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted)
            }
            shadowOf(activity).nextStartedActivityForResult?.takeIf { it.intent.action == BluetoothAdapter.ACTION_REQUEST_ENABLE }?.let { request ->
                shadowOf(adapter).setEnabled(true)
                println("host: answered ${request.intent.action} with RESULT_OK")
                shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
            }
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun run() {
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true)
        val webSocket = sendJob(Robolectric.setupService(WebSocketConnectService::class.java), "enableJob")
        val bluetooth = sendJob(Robolectric.setupService(BluetoothConnectService::class.java), "enableJob")
        answerActivities()

        val advertised = adapter.bluetoothLeAdvertiser?.let { shadowOf(it).lastAdvertisingData?.serviceUuids }
        println("host: advertising service UUIDs $advertised")
        bluetooth.gattServer?.services?.forEach { gattService ->
            println("host: GATT service ${gattService.uuid}, characteristics ${gattService.characteristics.map { it.uuid }}")
        }
        val seconds = System.getProperty("host.seconds", "60").toLong()
        println("host: serving ws://127.0.0.1:8080/ for $seconds s")
        Thread.sleep(seconds * 1000)

        sendJob(webSocket, "disableJob")
        sendJob(bluetooth, "disableJob")
        println("host: stopped, WebSocket ${shadowOf(webSocket).isStoppedBySelf}, Bluetooth ${shadowOf(bluetooth).isStoppedBySelf}")
    }
}
