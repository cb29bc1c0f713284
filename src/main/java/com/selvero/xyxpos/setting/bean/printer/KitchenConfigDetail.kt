/*
 * Each constant names one kitchen settings sub-screen and carries no data.
 */
package com.selvero.xyxpos.setting.bean.printer

// 厨房配置的三类下钻页。
enum class KitchenConfigDetail {
    Stalls,
    Documents,
    Policy
}
