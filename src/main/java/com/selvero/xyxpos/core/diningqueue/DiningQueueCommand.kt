/*
 * Holds one queue command, with a fresh random UUID id by default, and converts it to and from
 * JSON. The encoder writes confirmedQueueClear only when it is true, and the decoder reads it with
 * optBoolean, so a missing key means false.
 */
package com.selvero.xyxpos.core.diningqueue

import java.util.UUID

import org.json.JSONObject

/** 排队命令及其 JSON 编码。 */
data class DiningQueueCommand(
    val action: DiningQueueCommandAction,
    val ticketId: String = "",
    val guests: Int = 0,
    val phone: String = "",
    val selfService: Boolean = false,
    val id: String = UUID.randomUUID().toString(),
    val confirmedQueueClear: Boolean = false,
) {
    fun encode(): JSONObject = JSONObject()
        .put("id", id)
        .put("action", action.name)
        .put("ticketId", ticketId)
        .put("guests", guests)
        .put("phone", phone)
        .put("selfService", selfService)
        .apply {
            if (confirmedQueueClear) put("confirmedQueueClear", true)
        }

    companion object {
        /**
         * Any other missing key throws JSONException, and an unknown action name throws
         * IllegalArgumentException.
         */
        fun decode(body: JSONObject): DiningQueueCommand = DiningQueueCommand(
            action = DiningQueueCommandAction.valueOf(body.getString("action")),
            ticketId = body.getString("ticketId"),
            guests = body.getInt("guests"),
            phone = body.getString("phone"),
            selfService = body.getBoolean("selfService"),
            id = body.getString("id"),
            confirmedQueueClear = body.optBoolean("confirmedQueueClear"),
        ).also {
            // Comparing after a round trip through UUID.fromString rejects ids that are not in
            // canonical lowercase form, such as uppercase hex.
            require(UUID.fromString(it.id).toString() == it.id)
            // An empty ticketId, the default, skips the UUID check.
            if (it.ticketId.isNotEmpty()) {
                require(UUID.fromString(it.ticketId).toString() == it.ticketId)
            }
        }
    }
}
