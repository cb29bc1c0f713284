/*
 * Seven quick filter kinds, with ALL declared first at ordinal 0.
 */
package com.selvero.xyxpos.kds.bean

enum class KdsQuickFilterType {
    ALL,
    TIMEOUT,
    URGE,
    ADD_DISH,
    COMPLETED_GARNISH,
    COMPLETED_COOKING,
    COMPLETED_PASS
}
