/*
 * Holds one held-order deletion record and converts it to and from JSON. encode writes a null
 * recordId as JSON null.
 */
package com.selvero.xyxpos.core.data.order

import org.json.JSONException
import org.json.JSONObject

data class HeldOrderDeletion(
    val holdId: Long,
    val deletedAt: Long,
    val orderDeleted: Boolean,
    val recordId: Long?
) {
    fun encode(): JSONObject {
        return JSONObject()
            .put("holdId", holdId)
            .put("deletedAt", deletedAt)
            .put("orderDeleted", orderDeleted)
            .put("recordId", recordId ?: JSONObject.NULL)
    }

    companion object {
        /**
         * getLong and getBoolean throw JSONException when holdId, deletedAt or orderDeleted is
         * missing or has the wrong type.
         */
        @Throws(JSONException::class)
        fun decode(json: JSONObject): HeldOrderDeletion {
            return HeldOrderDeletion(
                holdId = json.getLong("holdId"),
                deletedAt = json.getLong("deletedAt"),
                orderDeleted = json.getBoolean("orderDeleted"),
                recordId = json.optLong("recordId").takeIf { it > 0L }
            )
        }
    }
}
