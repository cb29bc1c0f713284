/*
 * Identifies one metrics bucket; all five fields take part in equality.
 */
package com.selvero.xyxpos.sync.metrics

data class LanLinkMetricKey(
    val kind: String,
    val shopId: Long,
    val localSn: String,
    val peerSn: String,
    val address: String,
)
