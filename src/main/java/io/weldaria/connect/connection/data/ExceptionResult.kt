/*
 * Serializable error reply: a flag that an error happened and the error's message.
 */
package io.weldaria.connect.connection.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ExceptionResult(
    @SerialName("error")
    val error: Boolean,
    @SerialName("message")
    val message: String,
)
