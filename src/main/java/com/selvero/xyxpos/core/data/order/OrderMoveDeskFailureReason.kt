/*
 * Lists the distinct causes a desk move can fail with.
 */
package com.selvero.xyxpos.core.data.order

/** 转台领域失败的稳定语义；人类可读说明仍走资源国际化。 */
enum class OrderMoveDeskFailureReason {
    SOURCE_CHANGED,
    ORDER_CHANGED,
    TARGET_OCCUPIED,
    DESK_MISSING,
    AREA_MISSING,
}
