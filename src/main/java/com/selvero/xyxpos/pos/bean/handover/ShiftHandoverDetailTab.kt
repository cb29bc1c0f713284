package com.selvero.xyxpos.pos.bean.handover

/**
 * 交接班详情的 Tab
 */

enum class ShiftHandoverDetailTab {
    /**
     * Ordinals follow this order, so reordering shifts any ordinal-based tab index.
     */
    CHECKOUT,    // 结账
    BUSINESS,    // 营业
    DISH_SALES   // 商品销售汇总
}
