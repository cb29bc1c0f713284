/*
 * Pairs a target sn with whether sending to it succeeded.
 */
package com.selvero.xyxpos.sync.message

data class BusinessMessageTargetSendResult(
    val sn: String,
    val sent: Boolean,
)
