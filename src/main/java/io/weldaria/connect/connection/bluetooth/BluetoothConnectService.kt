/*
 * Runs a Bluetooth LE peripheral as an Android service. The "job" extra of a start command either
 * launches BluetoothPermissionActivity or tears everything down. startAdvertising broadcasts the
 * service UUID of BluetoothWeldariaTransactionService. When advertising starts, or was already
 * running, the advertise callback opens a GATT server that exposes one write and one read
 * characteristic. Reads hand out the RemoteTransaction pending for the requesting device address
 * as JSON and remove it. Writes are parsed as RemoteTransaction JSON and kept as the one pending
 * for the writing device. shutdown is reached from a disconnect, the adapter turning off or the
 * disable job; it stops advertising, closes the server and stops the service.
 */
package io.weldaria.connect.connection.bluetooth

import android.annotation.SuppressLint
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.IBinder
import android.os.ParcelUuid
import app.bluetooth.callbacks.BluetoothStateCallback
import io.weldaria.connect.connection.data.RemoteTransaction
import kotlinx.serialization.json.Json

class BluetoothConnectService : Service() {

    /**
     * startAdvertising, shutdown and startGattServer all read bluetoothManager, and while it is
     * null they skip every Bluetooth call, so it must be set before startAdvertising runs.
     */
    var bluetoothManager: BluetoothManager? = null
    /**
     * Assigned only by startGattServer; while it is null, every sendResponse is skipped through
     * the safe call.
     */
    var gattServer: BluetoothGattServer? = null

    /**
     * Returning null makes this a started-only service, driven by start intents rather than
     * binding.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    internal val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // An intent lacking EXTRA_STATE defaults to STATE_OFF and so also triggers shutdown;
            // every other state is ignored.
            val state = intent.getIntExtra(
                BluetoothAdapter.EXTRA_STATE,
                BluetoothAdapter.STATE_OFF
            )

            when (state) {
                BluetoothAdapter.STATE_OFF -> {
                    shutdown()
                }
            }
        }
    }


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Any job value other than the two below, a missing extra, or the null intent of a sticky
        // restart only reaches the default return.
        val job = intent?.extras?.getString("job")

        when (job) {
            "enableJob" -> {

                // Feature checks are made, but their results do not gate the permission request.
                this.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)
                this.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)

                // The activity keeps this callback statically, invokes it once with a Boolean
                // outcome and then clears it.
                BluetoothPermissionActivity.onResult = BluetoothStateCallback(this)
                val permissionIntent = Intent(applicationContext, BluetoothPermissionActivity::class.java)
                // NEW_TASK is required because the activity is started from a service context
                // rather than from another activity.
                permissionIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
                applicationContext.startActivity(permissionIntent)
            }

            "disableJob" -> {
                shutdown()
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Both success and ALREADY_STARTED lead to the GATT server, so calling startAdvertising again
     * still ends with a server; other failure codes open none.
     */
    private val advertiseCallback: AdvertiseCallback = object : AdvertiseCallback() {
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
            super.onStartSuccess(settingsInEffect)
            startGattServer(this@BluetoothConnectService)
        }

        override fun onStartFailure(errorCode: Int) {
            super.onStartFailure(errorCode)

            when (errorCode) {
                ADVERTISE_FAILED_ALREADY_STARTED -> {
                    startGattServer(this@BluetoothConnectService)
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    fun startAdvertising() {
        val bluetoothAdapter = bluetoothManager?.adapter

        val bluetoothLeAdvertiser = bluetoothAdapter?.bluetoothLeAdvertiser

        if (bluetoothManager != null && bluetoothAdapter != null && bluetoothLeAdvertiser != null) {

            // Timeout 0 keeps advertising until shutdown calls stopAdvertising, and the
            // connectable flag lets centrals open the GATT connection the server needs.
            val advertiseSettings: AdvertiseSettings = AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                .setConnectable(true)
                .setTimeout(0)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                .build()

            // Device name and TX power are left out, so the packet carries only the service UUID
            // that scanners can match.
            val advertiseData = AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false)
                .addServiceUuid(ParcelUuid(BluetoothWeldariaTransactionService.serviceUuid))
                .build()

            bluetoothLeAdvertiser.startAdvertising(
                advertiseSettings,
                advertiseData,
                advertiseCallback
            )

        }
    }

    /**
     * Keyed by the remote device's address; each entry is served to at most one read from that
     * address.
     */
    private var pendingTransactions = mutableMapOf<String, RemoteTransaction>()

    /**
     * The JSON last served to each address at offset 0, kept for the follow-up reads of a value
     * longer than one packet at higher offsets.
     */
    private val servedTransactions = mutableMapOf<String, ByteArray>()

    private val gattServerCallback: BluetoothGattServerCallback = object : BluetoothGattServerCallback() {
        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(device: BluetoothDevice?, status: Int, newState: Int) {
            // A disconnect of any device ends the whole service, so one run serves a single
            // connection.
            when (newState) {
                BluetoothProfile.STATE_DISCONNECTED -> {
                    shutdown()
                }
            }
        }

        @SuppressLint("MissingPermission")
        override fun onCharacteristicReadRequest(
            device: BluetoothDevice?,
            requestId: Int,
            offset: Int,
            characteristic: BluetoothGattCharacteristic?,
        ) {

            if (characteristic == null) return

            // Only the read characteristic is answered with data; any other characteristic, or a
            // device with nothing pending, gets GATT_FAILURE with no payload.
            if (characteristic.uuid == BluetoothWeldariaTransactionService.readCharacteristicUuid) {
                if (device == null) return
                // A read at offset 0 removes the entry before responding, so after one stored
                // transaction two reads at offset 0 return success, then failure; reads at higher
                // offsets get the rest of the JSON served last.
                if (offset == 0) {
                    val remoteTransaction = pendingTransactions.remove(device.address)
                    if (remoteTransaction != null)
                        servedTransactions[device.address] = Json.encodeToString(remoteTransaction).toByteArray()
                    else
                        servedTransactions.remove(device.address)
                }
                val served = servedTransactions[device.address]
                if (served != null && offset <= served.size) {
                    gattServer?.sendResponse(
                        device,
                        requestId,
                        BluetoothGatt.GATT_SUCCESS,
                        offset,
                        served.copyOfRange(offset, served.size),
                    )
                } else {
                    gattServer?.sendResponse(
                        device,
                        requestId,
                        BluetoothGatt.GATT_FAILURE,
                        0,
                        null
                    )
                }

            } else {

                gattServer?.sendResponse(
                    device,
                    requestId,
                    BluetoothGatt.GATT_FAILURE,
                    0,
                    null
                )
            }
        }

        @SuppressLint("MissingPermission")
        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice?,
            requestId: Int,
            characteristic: BluetoothGattCharacteristic?,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray?,
        ) {

            if (characteristic == null || value == null) return

            if (characteristic.uuid == BluetoothWeldariaTransactionService.writeCharacteristicUuid) {

                // Even without a device, a failure response is still attempted for this request.
                if(device == null) {
                    gattServer?.sendResponse(
                        device,
                        requestId,
                        BluetoothGatt.GATT_FAILURE,
                        0,
                        null
                    )
                    return
                }

                // Bytes are decoded with the platform default charset, UTF-8 on Android, before
                // JSON parsing.
                val json = String(value)

                // runCatching turns any syntax or schema error into null, which is then answered
                // with GATT_FAILURE.
                val remoteTransaction = runCatching {
                    Json.decodeFromString<RemoteTransaction>(json)
                }.getOrNull()

                if (remoteTransaction == null) {

                    gattServer?.sendResponse(
                        device,
                        requestId,
                        BluetoothGatt.GATT_FAILURE,
                        0,
                        null
                    )
                    return
                }

                pendingTransactions[device.address] = remoteTransaction
                gattServer?.sendResponse(
                    device,
                    requestId,
                    BluetoothGatt.GATT_SUCCESS,
                    0,
                    null
                )

            } else {

                // Writes to any characteristic other than the write characteristic are refused.
                gattServer?.sendResponse(
                    device,
                    requestId,
                    BluetoothGatt.GATT_FAILURE,
                    0,
                    null
                )
            }
        }


    }

    /**
     * Each Bluetooth step is guarded by null checks, so it runs whether or not advertising or the
     * server ever started; stopSelf comes last, after resources are released.
     */
    @SuppressLint("MissingPermission")
    fun shutdown(){
        val bluetoothAdapter = bluetoothManager?.adapter
        val bluetoothLeAdvertiser = bluetoothAdapter?.bluetoothLeAdvertiser

        if (bluetoothManager != null && bluetoothAdapter != null && bluetoothLeAdvertiser != null) {
            bluetoothLeAdvertiser.stopAdvertising(advertiseCallback)
        }
        gattServer?.close()
        // The receiver is registered only once permissions are granted, and a second shutdown
        // finds it already gone.
        try {
            unregisterReceiver(stateReceiver)
        } catch (e: IllegalArgumentException) {
        }
        stopSelf()
    }
    companion object{

        /**
         * Builds one primary service under the advertised UUID with a write-only and a read-only
         * characteristic, matching the UUIDs the callbacks check. An earlier server (advertising
         * already started) is closed first; gattServer is assigned even when openGattServer
         * returns null.
         */
        @SuppressLint("MissingPermission")
        private fun startGattServer(bluetoothConnectService: BluetoothConnectService) {
            bluetoothConnectService.gattServer?.close()

            val server = bluetoothConnectService.bluetoothManager?.openGattServer(
                bluetoothConnectService.applicationContext,
                bluetoothConnectService.gattServerCallback
            )

            if (server != null) {
                val gattService =
                    BluetoothGattService(BluetoothWeldariaTransactionService.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)

                val writeCharacteristic = BluetoothGattCharacteristic(
                    BluetoothWeldariaTransactionService.writeCharacteristicUuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE
                )

                val readCharacteristic = BluetoothGattCharacteristic(
                    BluetoothWeldariaTransactionService.readCharacteristicUuid,
                    BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_READ
                )

                gattService.addCharacteristic(writeCharacteristic)
                gattService.addCharacteristic(readCharacteristic)
                server.addService(gattService)

            }
            bluetoothConnectService.gattServer = server
        }
    }
}
