/*
 * Decides whether a desk record still occupies its desk: the desk must exist for the shop, must
 * not be EMPTY, and must name this record as its active one.
 */
package com.selvero.xyxpos.core.data.desk

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase

internal object DeskOrderOccupancyPolicy {
    /**
     * 返回订单当前仍真实占用的桌台。任何校验失败都不会被替换为其他桌台。
     */
    fun currentDesk(
        database: CoreRoomDatabase,
        record: DeskRecordEntity,
        shopId: Long
    ): DeskInfoEntity? {
        // Throws IllegalArgumentException when the record belongs to a different shop.
        require(record.deptId == shopId)
        val deskId = record.deskId ?: return null
        val desk = database.deskInfoDao().getById(deskId, shopId) ?: return null
        if (DeskStatusEnum.fromValue(desk.useStatus) == DeskStatusEnum.EMPTY) return null
        val activeRecord = database.deskRecordDao().getActiveByDeskId(deskId, shopId)
        return desk.takeIf { activeRecord?.id == record.id }
    }

    fun canUpdateRecord(
        database: CoreRoomDatabase,
        record: DeskRecordEntity,
        shopId: Long
    ): Boolean {
        // A record with no desk can still be updated unless its desk flow status is EMPTY.
        return if (record.deskId == null) {
            record.deskFlowStatus != DeskLifecycleStatus.EMPTY.storageValue
        } else {
            currentDesk(database, record, shopId) != null
        }
    }
}
