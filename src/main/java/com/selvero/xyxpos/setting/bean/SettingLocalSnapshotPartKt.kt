/*
 * Maps settings sections to their local snapshot parts, and JvmName fixes the facade class name
 * that Java callers see.
 */
@file:JvmName("SettingLocalSnapshotPartKt")

package com.selvero.xyxpos.setting.bean

/**
 * SYSTEM is shared by GENERAL, BUSINESS and KDS, so one part can serve several sections. Any
 * section not named here returns an empty list.
 */
fun SettingSection.localSnapshotParts(): List<SettingLocalSnapshotPart> {
    return when (this) {
        SettingSection.GENERAL -> listOf(SettingLocalSnapshotPart.SYSTEM)
        SettingSection.ABOUT -> listOf(SettingLocalSnapshotPart.ABOUT)
        // BUSINESS returns four parts, with SYSTEM first.
        SettingSection.BUSINESS -> listOf(
            SettingLocalSnapshotPart.SYSTEM,
            SettingLocalSnapshotPart.BUSINESS_FLOW,
            SettingLocalSnapshotPart.BUSINESS_PREFERENCES,
            SettingLocalSnapshotPart.TABLE_AREA,
        )
        SettingSection.KDS -> listOf(
            SettingLocalSnapshotPart.SYSTEM,
            SettingLocalSnapshotPart.KDS_TIMEOUT,
            SettingLocalSnapshotPart.KDS_STATION,
        )
        SettingSection.CASH_DRAWER -> listOf(SettingLocalSnapshotPart.CASH_DRAWER)
        SettingSection.CUSTOMER_DISPLAY -> listOf(SettingLocalSnapshotPart.CUSTOMER_DISPLAY)
        else -> emptyList()
    }
}
