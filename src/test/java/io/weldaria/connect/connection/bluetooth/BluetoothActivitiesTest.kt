/*
 * Checks, under Robolectric, the two screens that Bluetooth setup opens. Each one must show a
 * LinearLayout, make one request to the system (the enable request or the runtime permissions),
 * pass a single Boolean to its static onResult callback, clear that callback and finish. Each test
 * loops over both outcomes and sets a fresh callback before it builds a new activity.
 */
package io.weldaria.connect.connection.bluetooth

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.view.ViewGroup
import android.widget.LinearLayout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BluetoothActivitiesTest {

    /**
     * Passes when the first child of the content frame is a LinearLayout, which means the activity
     * set a layout with that root type. A missing frame fails through the !! operator.
     */
    private fun assertShowsLayout(activity: Activity) {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        assertTrue(content!!.getChildAt(0) is LinearLayout)
    }

    @Test
    fun enableScreenAsksToEnableAndHandsOnOnlyResultOk() {
        // RESULT_OK must give true and RESULT_CANCELED must give false. The asserts below expect
        // onResult to be nulled after each result, so every pass sets it again before building the
        // activity.
        for ((resultCode, expected) in listOf(Activity.RESULT_OK to true, Activity.RESULT_CANCELED to false)) {
            val results = mutableListOf<Boolean>()
            BluetoothEnableActivity.onResult = { results += it }
            val activity = Robolectric.buildActivity(BluetoothEnableActivity::class.java).setup().get()
            assertShowsLayout(activity)

            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)
            // Delivers the user's answer to the activity as the system would, using the intent the
            // activity started.
            shadowOf(activity).receiveResult(request.intent, resultCode, null)

            // Exactly one value is expected, so the test fails if the callback fires twice or not
            // at all.
            assertEquals(listOf(expected), results)
            assertNull(BluetoothEnableActivity.onResult)
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun permissionScreenAsksForTheThreePermissionsAndHandsOnOneResult() {
        val asked = arrayOf(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE,
        )
        // Only the BLUETOOTH_CONNECT answer changes between passes. With scan and advertise
        // granted, a denied connect must still give false, so one denial is enough to fail the
        // whole request.
        for ((connect, expected) in listOf(PackageManager.PERMISSION_GRANTED to true, PackageManager.PERMISSION_DENIED to false)) {
            val results = mutableListOf<Boolean>()
            BluetoothPermissionActivity.onResult = { results += it }
            val activity = Robolectric.buildActivity(BluetoothPermissionActivity::class.java).setup().get()
            assertShowsLayout(activity)

            val request = shadowOf(activity).lastRequestedPermission
            assertArrayEquals(asked, request.requestedPermissions)
            // The answers follow the order of the asked array: scan, connect, advertise.
            val answers = intArrayOf(PackageManager.PERMISSION_GRANTED, connect, PackageManager.PERMISSION_GRANTED)
            activity.onRequestPermissionsResult(request.requestCode, asked, answers)

            assertEquals(listOf(expected), results)
            assertNull(BluetoothPermissionActivity.onResult)
            assertTrue(activity.isFinishing)
        }
    }
}
