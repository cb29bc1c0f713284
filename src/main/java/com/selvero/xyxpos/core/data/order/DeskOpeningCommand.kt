/*
 * Carries the details of opening a desk and converts them to and from a JSONObject. decode
 * rebuilds a command and runs requireValid before returning it, so any decoded command has passed
 * those checks, while encode does no validation.
 */
package com.selvero.xyxpos.core.data.order

import org.json.JSONObject

/** The details entered when a desk is opened, with a JSON encoding. */
data class DeskOpeningCommand(
    val commandId: String,
    val shopId: Long,
    val sourceSn: String,
    val recordId: Long,
    val deskId: Long,
    val dinerNumber: Int,
    val memberId: Long?,
    val memberText: String,
    val serviceStaffText: String,
    val remark: String,
    val operatorId: Long?,
    val operatorName: String?,
    val diningQueueTicketId: String? = null,
) {
    /**
     * Throws IllegalArgumentException at the first failed check; for example dinerNumber 0 fails
     * the second require even when every id is positive.
     */
    fun requireValid() {
        require(commandId.isNotBlank() && sourceSn.isNotBlank())
        require(shopId > 0L && recordId > 0L && deskId > 0L && dinerNumber > 0)
        // Optional ids pass when null and must be positive when set.
        require(memberId == null || memberId > 0L)
        require(operatorId == null || operatorId > 0L)
        require(diningQueueTicketId == null || diningQueueTicketId.isNotBlank())
    }

    /**
     * Null optional fields are written as JSONObject.NULL so their keys stay present, except
     * diningQueueTicketId, whose key is left out when null.
     */
    fun encode(): JSONObject = JSONObject()
        .put("commandId", commandId)
        .put("shopId", shopId)
        .put("sourceSn", sourceSn)
        .put("recordId", recordId)
        .put("deskId", deskId)
        .put("dinerNumber", dinerNumber)
        .put("memberId", memberId ?: JSONObject.NULL)
        .put("memberText", memberText)
        .put("serviceStaffText", serviceStaffText)
        .put("remark", remark)
        .put("operatorId", operatorId ?: JSONObject.NULL)
        .put("operatorName", operatorName ?: JSONObject.NULL)
        .apply { diningQueueTicketId?.let { put("diningQueueTicketId", it) } }

    companion object {
        /**
         * getString, getLong and getInt throw JSONException on a missing key, while isNull is true
         * for a missing key or NULL, so a body without diningQueueTicketId decodes it as null,
         * matching encode.
         */
        fun decode(body: JSONObject): DeskOpeningCommand = DeskOpeningCommand(
            commandId = body.getString("commandId"),
            shopId = body.getLong("shopId"),
            sourceSn = body.getString("sourceSn"),
            recordId = body.getLong("recordId"),
            deskId = body.getLong("deskId"),
            dinerNumber = body.getInt("dinerNumber"),
            memberId = if (body.isNull("memberId")) null else body.optLong("memberId"),
            memberText = body.getString("memberText"),
            serviceStaffText = body.getString("serviceStaffText"),
            remark = body.getString("remark"),
            operatorId = if (body.isNull("operatorId")) null else body.optLong("operatorId"),
            operatorName = if (body.isNull("operatorName")) null else body.optString("operatorName"),
            diningQueueTicketId = if (body.isNull("diningQueueTicketId")) {
                null
            } else {
                body.optString("diningQueueTicketId")
            },
        ).apply { requireValid() }
    }
}
