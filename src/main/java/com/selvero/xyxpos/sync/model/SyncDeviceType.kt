/*
 * The roles a device can take in same-shop sync.
 */
package com.selvero.xyxpos.sync.model

enum class SyncDeviceType {
    POS,
    SUB_DEVICE,
    WAITER,
    SELF_ORDER,
    AD_DISPLAY,

    /** 顾客叫号 / 取餐大屏。 */
    DINING_QUEUE,
}
