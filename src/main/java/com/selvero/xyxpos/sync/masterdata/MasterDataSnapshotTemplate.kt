/*
 * Holds a reusable master data snapshot for one shop: the sync mode, the table snapshots, and
 * optional advertisement, goods status and desk status data.
 */
package com.selvero.xyxpos.sync.masterdata

import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.goods.GoodsStatusSnapshotVersion
import com.selvero.xyxpos.core.data.order.TableStatusSnapshotVersion

internal class MasterDataSnapshotTemplate(
    val syncMode: MasterDataSyncMode,
    val shopId: Long,
    internal val distributionScope: MasterDataDistributionScope?,
    internal val tables: List<MasterDataTableSnapshot>,
    internal val advertisementPlanContext: MasterDataTableSnapshot? = null,
    internal val advertisementShopTimeZone: String? = null,
    internal val goodsStatusVersion: GoodsStatusSnapshotVersion? = null,
    internal val deskStatusVersion: TableStatusSnapshotVersion? = null,
    internal val deskStatusRecords: List<DeskRecordEntity> = emptyList()
) {
    /**
     * Construction fails with IllegalArgumentException unless the shop id is positive and the
     * scope matches the mode: TABLE_SNAPSHOT needs a scope, and every other mode must have none.
     */
    init {
        require(shopId > 0L) { "主数据复用快照缺少有效店铺" }
        // Only table snapshots carry a distribution scope.
        when (syncMode) {
            MasterDataSyncMode.TABLE_SNAPSHOT ->
                requireNotNull(distributionScope) { "TABLE_SNAPSHOT 复用快照缺少表作用域" }

            else ->
                require(distributionScope == null) { "$syncMode 复用快照不能携带表作用域" }
        }
    }
}
