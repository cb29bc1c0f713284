/*
 * A session sync request from the device in requesterSn, tagged with requestId.
 */
package com.selvero.xyxpos.core.data.staff

data class StaffSessionSyncRequestPayload(
    val requestId: String,
    val requesterSn: String,
    val sentAtMillis: Long,
)
