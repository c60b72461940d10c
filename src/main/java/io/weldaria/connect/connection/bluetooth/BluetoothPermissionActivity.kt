/*
 * Obtains Bluetooth access for BluetoothConnectService through system dialogs. On Android 12 (API
 * S) and newer it requests the scan, connect and advertise runtime permissions; on older versions
 * it asks the user to enable Bluetooth instead. Either path reports one Boolean through the static
 * onResult callback, clears it and finishes. This makes the activity a one-shot bridge between the
 * service and the dialogs.
 */
package io.weldaria.connect.connection.bluetooth

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.LinearLayout
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import binding.LinearLayoutAltBinding
import io.weldaria.masterConnect.R

internal class BluetoothPermissionActivity : AppCompatActivity(){

    private var binding: LinearLayoutAltBinding? = null

    /**
     * Both launchers are registered at construction, as the result API requires, though onCreate
     * launches only one of them per run.
     */
    val permissionsLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()){
        handlePermissionResult(this, it)
    }

    val enableLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()){
        handleEnableResult(this, it)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val linearLayout = layoutInflater.inflate(R.layout.activity_bluetooth_permission, null, false) as LinearLayout
        binding = LinearLayoutAltBinding(linearLayout)

        setContentView(linearLayout)

        // These three permissions exist only from API 31; older versions grant Bluetooth access at
        // install time, so only enabling the adapter is requested. A recreated activity (rotation)
        // keeps the request already shown and gets its result.
        if (savedInstanceState != null) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            permissionsLauncher.launch(
                arrayOf(
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_ADVERTISE,
                )
            )
        else
            enableLauncher.launch(
                Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE
                ))
    }

    override fun onDestroy() {
        super.onDestroy()
        binding = null
    }

    companion object{
        /**
         * BluetoothConnectService assigns this before launching the activity; it is cleared after
         * the first result, so a later result reaches nobody.
         */
        var onResult: ((result: Boolean) -> Unit)? = null

        private fun handlePermissionResult(
            instance: BluetoothPermissionActivity,
            permissions: Map<String, Boolean>
        ){
            onResult?.invoke(permissions.size == 3 && permissions.values.all { it })
            onResult = null
            instance.finish()
        }

        private fun handleEnableResult(
            instance: BluetoothPermissionActivity,
            result: ActivityResult
        ){
            // On the pre-S path, RESULT_OK means the user agreed to enable Bluetooth; cancelling
            // yields false.
            onResult?.invoke(Activity.RESULT_OK == result.resultCode)
            onResult = null
            instance.finish()
        }
    }
}
