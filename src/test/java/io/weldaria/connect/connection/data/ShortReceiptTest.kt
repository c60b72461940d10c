/*
 * Round-trips ShortReceipt through kotlinx JSON. The encoded object must have exactly the keys
 * transaction_uuid and qr_code and must decode back to an equal value.
 */
package io.weldaria.connect.connection.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Test

class ShortReceiptTest {

    @Test
    fun serializesUnderItsKeysAndBack() {
        val receipt = ShortReceipt("t-1", "qr-text")
        val json = Json.encodeToString(ShortReceipt.serializer(), receipt)

        assertEquals(setOf("transaction_uuid", "qr_code"), Json.parseToJsonElement(json).jsonObject.keys)
        assertEquals(receipt, Json.decodeFromString(ShortReceipt.serializer(), json))
    }
}
