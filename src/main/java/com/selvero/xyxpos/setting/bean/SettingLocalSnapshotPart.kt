/*
 * Lists the local snapshot domains that localSnapshotParts maps settings sections onto.
 */
package com.selvero.xyxpos.setting.bean

/**
 * Setting 页面的本地快照域。
 */
enum class SettingLocalSnapshotPart {
    SYSTEM,
    ABOUT,
    BUSINESS_FLOW,
    BUSINESS_PREFERENCES,
    TABLE_AREA,
    KDS_TIMEOUT,
    KDS_STATION,
    CASH_DRAWER,
    CUSTOMER_DISPLAY,
}
