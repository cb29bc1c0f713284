/*
 * Four handover page views: overview and detail, each with a daily variant.
 */
package com.selvero.xyxpos.pos.bean.handover

enum class ShiftHandoverPageMode {
    OVERVIEW,
    DETAIL,
    DAILY_OVERVIEW,
    DAILY_DETAIL
}
