/*
 * Two-valued enum separating shift scope from daily scope for handover detail.
 */
package com.selvero.xyxpos.pos.bean.handover

enum class ShiftHandoverDetailScope {
    SHIFT,
    DAILY
}
