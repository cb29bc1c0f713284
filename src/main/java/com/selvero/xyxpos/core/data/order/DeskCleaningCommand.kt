/*
 * Carries a desk-cleaning command through JSON in both directions. encode writes each field,
 * turning null ids and the null name into JSONObject.NULL. decode reads the fields back and then
 * calls requireValid, so a parsed command that breaks the rules throws IllegalArgumentException.
 */
package com.selvero.xyxpos.core.data.order

import org.json.JSONException
import org.json.JSONObject

data class DeskCleaningCommand(
    val commandId: String,
    val shopId: Long,
    val sourceSn: String,
    val deskId: Long,
    val expectedRecordId: Long?,
    val automatic: Boolean,
    val operatorId: Long?,
    val operatorName: String?,
    val forceReset: Boolean = false
) {
    fun encode(): JSONObject {
        val body = JSONObject()
            .put("commandId", commandId)
            .put("shopId", shopId)
            .put("sourceSn", sourceSn)
            .put("deskId", deskId)
            .put("expectedRecordId", expectedRecordId ?: JSONObject.NULL)
            .put("automatic", automatic)
            .put("operatorId", operatorId ?: JSONObject.NULL)
            .put("operatorName", operatorName ?: JSONObject.NULL)
        // The key is left out when false, and decode reads a missing key as false.
        if (forceReset) body.put("forceReset", true)
        return body
    }

    fun requireValid() {
        require(commandId.isNotBlank() && sourceSn.isNotBlank() && shopId > 0L && deskId > 0L)
        require(expectedRecordId == null || expectedRecordId > 0L)
        require(operatorId == null || operatorId > 0L)
        // A name is allowed only together with an operatorId.
        require(operatorName == null || operatorId != null)
        // A forced reset must not be automatic.
        require(!forceReset || !automatic)
    }

    companion object {
        @Throws(JSONException::class)
        fun decode(body: JSONObject): DeskCleaningCommand {
            // isNull is true for a missing key as well as JSON null, so absent optional fields
            // become null, while getString, getLong and getBoolean throw JSONException when a
            // required key is missing.
            val command = DeskCleaningCommand(
                commandId = body.getString("commandId"),
                shopId = body.getLong("shopId"),
                sourceSn = body.getString("sourceSn"),
                deskId = body.getLong("deskId"),
                expectedRecordId = if (body.isNull("expectedRecordId")) null else body.optLong("expectedRecordId"),
                automatic = body.getBoolean("automatic"),
                operatorId = if (body.isNull("operatorId")) null else body.optLong("operatorId"),
                operatorName = body.optString("operatorName").takeUnless { body.isNull("operatorName") },
                forceReset = body.optBoolean("forceReset", false)
            )
            command.requireValid()
            return command
        }
    }
}
