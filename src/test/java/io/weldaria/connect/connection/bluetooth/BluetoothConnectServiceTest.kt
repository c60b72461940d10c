/*
 * Drives BluetoothConnectService through Robolectric shadows of the adapter, the LE advertiser and
 * the GATT server. startService sends an enableJob intent and then plays the user: it answers the
 * permission screen the service opens, and also the enable screen when the adapter starts off.
 * After each answer it idles the main looper so the service's reaction runs. The tests then check
 * what is advertised and served, how the read characteristic hands back a written transaction, and
 * that each stop path closes the server, unregisters the state receiver and stops the service.
 */
package io.weldaria.connect.connection.bluetooth

import android.app.Activity
import android.app.Application
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.ParcelUuid
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothGattServer

@RunWith(RobolectricTestRunner::class)
class BluetoothConnectServiceTest {

    /**
     * application is Robolectric's test application. adapter comes from its BLUETOOTH_SERVICE, and
     * its shadow is how the tests switch Bluetooth on or off.
     */
    private val application: Application = RuntimeEnvironment.getApplication()
    private val adapter: BluetoothAdapter =
        (application.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    /** Opens the activity that the service started last, as the system would, and lets [user] answer it. */
    private fun <T : Activity> answer(type: Class<T>, user: (T) -> Unit) {
        // nextStartedActivity takes and removes the oldest intent started through the application,
        // so successive calls walk the screens in order. The class-name check fails the test if
        // the service opened a different screen next.
        val intent = shadowOf(application).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        user(Robolectric.buildActivity(type, intent).setup().get())
        // Runs the tasks that the answer posted to the main looper, so the service has reacted
        // before the next screen is looked for.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Starts the service with job=enableJob and answers its screens as a user who grants. */
    private fun startService(adapterOn: Boolean, enableResult: Int = Activity.RESULT_OK): BluetoothConnectService {
        // Fixes the adapter's on/off state and its LE advertising support before the enableJob
        // reaches the service.
        shadowOf(adapter).setEnabled(adapterOn)
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true)
        // create() and then startCommand (flags 0, startId 1) run onCreate and onStartCommand with
        // the enableJob extra.
        val service = Robolectric.buildService(BluetoothConnectService::class.java, Intent().putExtra("job", "enableJob"))
            .create().startCommand(0, 1).get()

        answer(BluetoothPermissionActivity::class.java) { activity ->
            // Permissions granted before are not asked for again.
            val request = shadowOf(activity).lastRequestedPermission ?: return@answer
            // Granting on the application shadow makes later permission checks pass. The result
            // array then reports every requested permission as granted, in the same order as the
            // request.
            shadowOf(application).grantPermissions(*request.requestedPermissions)
            val granted = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted)
        }
        // An enable screen is expected only when the adapter started off.
        if (!adapterOn) answer(BluetoothEnableActivity::class.java) { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)
            // The adapter is switched on only for RESULT_OK, and before the result is delivered,
            // so the adapter state matches the user's answer when the service handles it.
            shadowOf(adapter).setEnabled(enableResult == Activity.RESULT_OK)
            shadowOf(activity).receiveResult(request.intent, enableResult, null)
        }
        return service
    }

    /**
     * Shadow that lets the tests fire callbacks at the service's GATT server and read back the
     * responses it sent.
     */
    private fun server(service: BluetoothConnectService): ShadowBluetoothGattServer = shadowOf(service.gattServer)

    @Test
    fun enableJobAdvertisesAndOpensTheGattServer() {
        val service = startService(adapterOn = false)

        val advertised = shadowOf(adapter.bluetoothLeAdvertiser).lastAdvertisingData
        // The advertisement must carry exactly one service UUID, the transaction service's.
        assertEquals(listOf(ParcelUuid(BluetoothWeldariaTransactionService.serviceUuid)), advertised.serviceUuids)
        val gattService = service.gattServer!!.services.single()
        assertEquals(BluetoothWeldariaTransactionService.serviceUuid, gattService.uuid)
        assertEquals(BluetoothGattService.SERVICE_TYPE_PRIMARY, gattService.type)
        // Order matters here: the write characteristic must come first with only PROPERTY_WRITE,
        // and the read characteristic second with only PROPERTY_READ.
        assertEquals(
            listOf(
                BluetoothWeldariaTransactionService.writeCharacteristicUuid to BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothWeldariaTransactionService.readCharacteristicUuid to BluetoothGattCharacteristic.PROPERTY_READ,
            ),
            gattService.characteristics.map { it.uuid to it.properties },
        )
    }

    @Test
    fun refusedEnableLeavesNoAdvertisingNorServer() {
        val service = startService(adapterOn = false, enableResult = Activity.RESULT_CANCELED)

        // The adapter is switched on only after the refusal was delivered. A request count of zero
        // and a null server show that the refusal left nothing running.
        shadowOf(adapter).setEnabled(true)
        assertEquals(0, shadowOf(adapter.bluetoothLeAdvertiser).advertisementRequestCount)
        assertNull(service.gattServer)
    }

    @Test
    fun writtenTransactionIsReadOnceByTheSameDevice() {
        val service = startService(adapterOn = true)
        val server = server(service)
        val gattService = service.gattServer!!.services.single()
        val write = gattService.getCharacteristic(BluetoothWeldariaTransactionService.writeCharacteristicUuid)
        val read = gattService.getCharacteristic(BluetoothWeldariaTransactionService.readCharacteristicUuid)
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        val other = adapter.getRemoteDevice("66:77:88:99:AA:BB")
        val json = """{"transaction_uuid":"t-1"}"""
        // Sends one read request with request id 1 and returns the single response the server
        // sent. Clearing first keeps earlier replies out, and single() fails unless exactly one
        // response was sent. A null result means a response with no value.
        fun readFrom(from: BluetoothDevice, offset: Int = 0): ByteArray? {
            server.clearResponses()
            server.gattServerCallback.onCharacteristicReadRequest(from, 1, offset, read)
            return server.responses.single()
        }

        // Write request arguments: request id 1, not a prepared write, response needed, offset 0,
        // and the JSON bytes as the value.
        server.notifyOnCharacteristicWriteRequest(device, 1, write, false, true, 0, json.toByteArray())
        // The stored value belongs to the device that wrote it, so another device reading first
        // gets null.
        assertNull(readFrom(other))
        assertArrayEquals(json.toByteArray(), readFrom(device))
        // A value longer than one packet is read on at higher offsets.
        assertArrayEquals(json.toByteArray().copyOfRange(22, json.length), readFrom(device, 22))
        // The full value was read from offset 0, then its tail from offset 22 (the 26-byte JSON
        // leaves 4 bytes there). A further read then gets null, so the value is handed out only
        // once.
        assertNull(readFrom(device))

        // An unparsable body and a write aimed at the read characteristic both leave nothing to
        // read, so the next read gets null.
        server.notifyOnCharacteristicWriteRequest(device, 2, write, false, true, 0, "oops".toByteArray())
        server.notifyOnCharacteristicWriteRequest(device, 3, read, false, true, 0, json.toByteArray())
        assertNull(readFrom(device))
    }

    @Test
    fun disableJobAdapterOffAndDisconnectionEachStopTheService() {
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        // Three separate stop paths: a disableJob start with startId 2, a broadcast that the
        // adapter turned off, and the client device disconnecting from the GATT server.
        val triggers = listOf<(BluetoothConnectService) -> Unit>(
            { it.onStartCommand(Intent().putExtra("job", "disableJob"), 0, 2) },
            {
                application.sendBroadcast(
                    Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF)
                )
            },
            { server(it).notifyDisconnection(device) },
        )
        // Each trigger runs against a freshly started service and its own server.
        for (trigger in triggers) {
            val service = startService(adapterOn = true)
            val server = server(service)
            trigger(service)
            // Idling delivers the broadcast and any work the trigger posted before the asserts
            // run.
            shadowOf(Looper.getMainLooper()).idle()

            assertTrue(server.isClosed)
            assertTrue(shadowOf(service).isStoppedBySelf)
            // Compared by identity, so the check passes only if that exact receiver object is no
            // longer registered.
            assertTrue(shadowOf(application).registeredReceivers.none { it.broadcastReceiver === service.stateReceiver })
        }

        // A restart of the sticky service brings no intent; a disable job before any enable still stops it.
        val service = Robolectric.buildService(BluetoothConnectService::class.java).create().get()
        (service as Service).onStartCommand(null, 0, 1)
        service.onStartCommand(Intent().putExtra("job", "disableJob"), 0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
