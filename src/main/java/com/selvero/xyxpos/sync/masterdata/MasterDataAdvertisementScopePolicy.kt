package com.selvero.xyxpos.sync.masterdata

/**
 * Advertisement plans and materials are cut per target device (see
 * MasterDataSyncCodec.filterAdvertisementsForTarget). The envelope names the device the cut was
 * made for, and the receiver refuses an advertisement domain cut for another device, so one
 * device's plan selection never replaces another's.
 */
internal object MasterDataAdvertisementScopePolicy {
    private val ADVERTISEMENT_TABLES = setOf("ad_plan", "ad_material")

    /**
     * The trimmed target device of a snapshot that carries advertisement tables; null when the
     * snapshot has no advertisement table or was not cut for one device.
     */
    fun targetSn(tables: List<MasterDataTableSnapshot>, targetDeviceSn: String?): String? {
        if (targetDeviceSn == null) return null
        if (tables.none { it.tableName in ADVERTISEMENT_TABLES }) return null
        return targetDeviceSn.trim()
    }

    /**
     * Throws when [incomingTables] hold advertisement tables that were cut for a device other
     * than this one (compared case-insensitively after trimming). Uncut snapshots (null target)
     * and domains without advertisement tables pass; [currentSn] is read only when needed.
     */
    fun validateTarget(
        incomingTables: List<MasterDataTableSnapshot>,
        advertisementTargetSn: String?,
        currentSn: () -> String,
    ) {
        if (advertisementTargetSn == null) return
        if (incomingTables.none { it.tableName in ADVERTISEMENT_TABLES }) return
        val local = currentSn().trim()
        require(local.isNotBlank() && advertisementTargetSn.trim().equals(local, ignoreCase = true)) {
            "广告主数据目标设备不匹配 target=$advertisementTargetSn local=$local"
        }
    }
}
