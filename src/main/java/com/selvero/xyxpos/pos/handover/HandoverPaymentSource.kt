/*
 * Lists the three channels a handover payment is classified into.
 */
package com.selvero.xyxpos.pos.handover

enum class HandoverPaymentSource {
    CASHIER,
    SCAN,
    KIOSK,
}
