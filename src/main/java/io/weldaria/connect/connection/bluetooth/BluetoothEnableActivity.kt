/*
 * Shows a layout and at once asks the system to turn Bluetooth on. It then passes whether the user
 * agreed to the static onResult callback and finishes; handleResult clears the callback after
 * calling it, so each assignment fires at most once.
 */
package io.weldaria.connect.connection.bluetooth

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import binding.LinearLayoutBinding
import io.weldaria.masterConnect.R

internal class BluetoothEnableActivity : AppCompatActivity(){
    private var binding: LinearLayoutBinding? = null

    /**
     * Registering in a property initializer happens before the activity starts, as the Activity
     * Result API requires.
     */
    val launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()){
        handleResult(this, it)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The inflated root must be a LinearLayout, or this cast throws.
        val linearLayout = layoutInflater.inflate(R.layout.activity_bluetooth_enable, null, false) as LinearLayout
        binding = LinearLayoutBinding(linearLayout)
        setContentView(linearLayout)
        // A recreated activity (rotation) keeps the request already shown and gets its result.
        if (savedInstanceState == null) launcher.launch(
            Intent(
            BluetoothAdapter.ACTION_REQUEST_ENABLE
        ))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releasing the binding keeps no reference to the view tree after destruction.
        binding = null
    }

    companion object{
        /**
         * Static, so a caller sets it before starting the activity and no instance is needed.
         */
        var onResult: ((result: Boolean) -> Unit)? = null

        private fun handleResult(instance: BluetoothEnableActivity, result: ActivityResult){
            // Only RESULT_OK counts as enabled; cancelling or any other code yields false.
            onResult?.invoke(Activity.RESULT_OK == result.resultCode)
            onResult = null
            instance.finish()
        }
    }
}
