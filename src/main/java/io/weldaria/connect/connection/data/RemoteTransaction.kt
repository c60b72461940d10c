/*
 * Serializable transaction handed between a client and this device, identified by its UUID.
 */
package io.weldaria.connect.connection.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RemoteTransaction(
    @SerialName("transaction_uuid")
    val transaction_uuid: String,
)
