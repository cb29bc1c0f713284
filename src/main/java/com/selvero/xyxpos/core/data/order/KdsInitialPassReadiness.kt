package com.selvero.xyxpos.core.data.order

internal object KdsInitialPassReadiness {
    fun eventId(detailId: Long): String {
        require(detailId > 0)
        // Detail 15 gives initial-pass:15, and an id of zero or less throws.
        return "initial-pass:$detailId"
    }

    /**
     * Takes the first non-blank of auditTime and createTime, otherwise lotTime, or an empty string
     * when that is null.
     */
    fun readyAt(detail: OrderInfoDetailEntity): String =
        detail.auditTime?.takeIf(String::isNotBlank)
            ?: detail.createTime?.takeIf(String::isNotBlank)
            ?: detail.lotTime.orEmpty()
}
