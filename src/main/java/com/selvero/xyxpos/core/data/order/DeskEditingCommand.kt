/*
 * Holds one desk edit and converts it to and from JSON. decode reads every field, then calls
 * requireValid, so a decoded command either meets every rule or throws. encode writes absent
 * nullable fields as JSON null and leaves out targetRecordId entirely when it is null.
 */
package com.selvero.xyxpos.core.data.order

import org.json.JSONException
import org.json.JSONObject

/**
 * Upper bound on text length, counted in UTF-16 chars.
 */
private const val MAX_DESK_EDIT_TEXT_LENGTH = 4_096

data class DeskEditingCommand(
    val commandId: String,
    val shopId: Long,
    val sourceSn: String,
    val deskId: Long,
    val recordId: Long,
    val kind: DeskEditingKind,
    val text: String,
    val number: Long?,
    val operatorId: Long?,
    val operatorName: String?,
    val targetRecordId: Long? = null,
) {
    /**
     * The nulls written here are what decode's isNull checks read back as null, and kind goes out
     * by enum name to suit valueOf.
     */
    fun encode(): JSONObject =
        JSONObject()
            .put("commandId", commandId)
            .put("shopId", shopId)
            .put("sourceSn", sourceSn)
            .put("deskId", deskId)
            .put("recordId", recordId)
            .put("kind", kind.name)
            .put("text", text)
            .put("number", number ?: JSONObject.NULL)
            .put("operatorId", operatorId ?: JSONObject.NULL)
            .put("operatorName", operatorName ?: JSONObject.NULL)
            .apply { targetRecordId?.let { put("targetRecordId", it) } }

    /**
     * Throws IllegalArgumentException at the first broken rule, with no message saying which one.
     */
    fun requireValid() {
        require(commandId.isNotBlank())
        require(sourceSn.isNotBlank())
        require(shopId > 0)
        require(deskId > 0)
        require(recordId > 0)
        require(text.length <= MAX_DESK_EDIT_TEXT_LENGTH)
        // A number, when present, must be positive for every kind.
        require(number == null || number > 0)
        // A null number fails this range check too, so a diner count is mandatory.
        if (kind == DeskEditingKind.DINERS) require(number in 1L..9999L)
        if (kind == DeskEditingKind.CANCEL) require(text.isNotBlank())
        // A move needs a number other than the current desk and a target record; other kinds carry no target record.
        if (kind == DeskEditingKind.MOVE) require(targetRecordId != null && targetRecordId > 0 && number != null && number != deskId)
        else require(targetRecordId == null)
        require(operatorId == null || operatorId > 0)
        // A name is accepted only alongside an operator id.
        require(operatorName == null || operatorId != null)
    }

    companion object {
        /**
         * A missing targetRecordId reads as 0 through optLong and becomes null. An unknown kind
         * makes valueOf throw IllegalArgumentException, as requireValid does.
         */
        @Throws(JSONException::class)
        fun decode(j: JSONObject): DeskEditingCommand =
            DeskEditingCommand(
                commandId = j.getString("commandId"),
                shopId = j.getLong("shopId"),
                sourceSn = j.getString("sourceSn"),
                deskId = j.getLong("deskId"),
                recordId = j.getLong("recordId"),
                kind = DeskEditingKind.valueOf(j.getString("kind")),
                text = j.getString("text"),
                number = if (j.isNull("number")) null else j.optLong("number"),
                operatorId = if (j.isNull("operatorId")) null else j.optLong("operatorId"),
                operatorName = if (j.isNull("operatorName")) null else j.optString("operatorName"),
                targetRecordId = j.optLong("targetRecordId").takeIf { it > 0 },
            ).also { it.requireValid() }
    }
}
