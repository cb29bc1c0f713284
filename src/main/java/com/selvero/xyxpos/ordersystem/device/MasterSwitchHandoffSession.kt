/*
 * Holds one master-switch handoff, made of a transaction id with the outgoing and incoming leader
 * fence tokens, and maps it to the JSON keys "id", "previous" and "next", wrapping each token in a
 * MasterSwitchConfirmation.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.sync.model.MasterSwitchConfirmation
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken

import org.json.JSONException
import org.json.JSONObject

internal data class MasterSwitchHandoffSession(
    val transactionId: String,
    val previous: SyncLeaderFenceToken,
    val next: SyncLeaderFenceToken,
) {
    fun encode(): JSONObject = JSONObject()
        .put("id", transactionId)
        .put("previous", MasterSwitchConfirmation(previous.leaderSn, previous).encode())
        .put("next", MasterSwitchConfirmation(next.leaderSn, next).encode())

    companion object {
        // Fails with JSONException on missing keys and IllegalStateException if a confirmation has
        // no master. It throws IllegalArgumentException unless the leader changes and the epoch
        // strictly rises (previous epoch 5 with next epoch 5 is rejected), or if the id is blank.
        @Throws(JSONException::class)
        fun decode(body: JSONObject, shopId: Long): MasterSwitchHandoffSession {
            val previous = checkNotNull(
                MasterSwitchConfirmation
                    .decode(body.getJSONObject("previous"), shopId).master
            )
            val next = checkNotNull(
                MasterSwitchConfirmation
                    .decode(body.getJSONObject("next"), shopId).master
            )
            require(previous.leaderSn != next.leaderSn && next.epoch > previous.epoch)
            return MasterSwitchHandoffSession(
                transactionId = body.getString("id").also { require(it.isNotBlank()) },
                previous = previous,
                next = next,
            )
        }
    }
}
