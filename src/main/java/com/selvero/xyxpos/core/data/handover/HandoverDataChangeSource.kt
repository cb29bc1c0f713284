/*
 * Change kinds, each of which bumps its own counter in the revision ledger.
 */
package com.selvero.xyxpos.core.data.handover

enum class HandoverDataChangeSource {
    ORDER_PAYMENT,
    MEMBER_RECHARGE,
    SHIFT_SNAPSHOT,
}
