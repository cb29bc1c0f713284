/*
 * Holds one master-data sync message: the sending and receiving device, the shop, the sync mode,
 * leader fields and the payloads it can carry (table snapshots, goods and desk status, cache task
 * names).
 */
package com.selvero.xyxpos.sync.masterdata

import com.alibaba.fastjson.annotation.JSONField
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.goods.GoodsStatusSnapshotVersion
import com.selvero.xyxpos.core.data.order.TableStatusSnapshotVersion

/**
 * The getter annotation makes fastjson skip unreadableDeskStatusJson both when writing and when
 * reading JSON, so that field exists only on the local object. The defaults let a sender leave
 * unused payloads empty or null.
 */
data class MasterDataSyncEnvelope(
    val taskType: String,
    val syncMode: MasterDataSyncMode,
    val sourceSn: String,
    val sourceDisplayName: String,
    val targetSn: String,
    val sentAt: String,
    val shopId: Long,
    val masterDataVersion: Long = 0L,
    val leaderSn: String = "",
    val leaderEpoch: Long = 0L,
    val leaderLeaseId: String = "",
    val advertisementTargetSn: String? = null,
    val advertisementShopTimeZone: String? = null,
    val cacheTaskNames: Set<String> = emptySet(),
    val tables: List<MasterDataTableSnapshot> = emptyList(),
    val goodsStatusVersion: GoodsStatusSnapshotVersion? = null,
    val deskStatusVersion: TableStatusSnapshotVersion? = null,
    val deskStatusRecords: List<DeskRecordEntity> = emptyList(),
    val manualRequestId: String? = null,
    @get:JSONField(deserialize = false, serialize = false)
    val unreadableDeskStatusJson: String? = null,
)
