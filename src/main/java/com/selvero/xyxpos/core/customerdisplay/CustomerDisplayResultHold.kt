/*
 * Groups a result payload with a fallback payload and a restore flag.
 */
package com.selvero.xyxpos.core.customerdisplay

data class CustomerDisplayResultHold(
    val payload: CustomerDisplayPayload,
    val fallbackPayload: CustomerDisplayPayload,
    val restorePendingPayload: Boolean,
)
