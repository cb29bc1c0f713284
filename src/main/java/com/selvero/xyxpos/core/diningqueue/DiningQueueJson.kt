/*
 * Turns fastjson rows into dining-queue tickets and board calls, copying each field by key.
 */
package com.selvero.xyxpos.core.diningqueue

import com.alibaba.fastjson.JSONObject

object DiningQueueJson {

    /**
     * The getLongValue, getIntValue and getBooleanValue reads give 0 or false when a key is
     * absent. getLong, getInteger and getString give null, so closedAt, the desk fields and
     * issuedAvailableDeskCount can stay unset.
     */
    fun ticket(row: JSONObject): DiningQueueTicket =
        DiningQueueTicket(
            id = row.getString("id"),
            shopId = row.getLongValue("shopId"),
            queueId = row.getLongValue("queueId"),
            queueName = row.getString("queueName"),
            number = row.getString("number"),
            guests = row.getIntValue("guests"),
            phone = row.getString("phone"),
            issuedAt = row.getLongValue("issuedAt"),
            selfService = row.getBooleanValue("selfService"),
            status = row.getString("status"),
            position = row.getLongValue("position"),
            calls = row.getIntValue("calls"),
            closedAt = row.getLong("closedAt"),
            deskId = row.getLong("deskId"),
            deskName = row.getString("deskName"),
            deskRecordId = row.getLong("deskRecordId"),
            issuedAhead = row.getIntValue("issuedAhead"),
            issuedAvailableDeskCount = row.getInteger("issuedAvailableDeskCount")
        )

    fun boardCall(row: JSONObject): DiningQueueBoardCall {
        val number = row.getString("number")
        return DiningQueueBoardCall(
            id = row.getString("id"),
            number = number,
            announcementText = row.getString("announcementText") ?: number
        )
    }

}
