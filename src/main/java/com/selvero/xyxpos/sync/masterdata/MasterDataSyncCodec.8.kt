package com.selvero.xyxpos.sync.masterdata

import android.database.Cursor
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryDirtyOutboxPolicy
import com.selvero.xyxpos.core.data.goods.GoodsInventoryEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventorySnapshotWarnings
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.goods.InventoryReplicaVersionStore
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger

object MasterDataSyncCodec {

    private fun buildAdvertisementTables(
        database: CoreRoomDatabase,
        shopId: Long,
    ): List<MasterDataTableSnapshot> {
        // All rows are loaded, and filterShopRows then narrows them to shopId.
        return MasterDataScopePolicy.filterShopRows(
            listOf(
                MasterDataTableSnapshot(
                    tableName = "ad_plan",
                    rows = database.adPlanDao().getAll().map { entity -> entity.toRowMap() },
                ),
                MasterDataTableSnapshot(
                    tableName = "ad_material",
                    rows = database.adMaterialDao().getAll().map { entity -> entity.toRowMap() },
                ),
            ),
            shopId,
        )
    }

    private fun buildSettlementConfigTables(
        database: CoreRoomDatabase,
        shopId: Long,
    ): List<MasterDataTableSnapshot> {
        return MasterDataScopePolicy.filterShopRows(
            listOf(
                MasterDataTableSnapshot(
                    tableName = "pay_channel",
                    rows = database.payChannelDao().getAll().map { entity -> entity.toRowMap() },
                ),
                MasterDataTableSnapshot(
                    tableName = "shop_pay_channel",
                    rows = database.shopPayChannelDao().getAll().map { entity -> entity.toRowMap() },
                ),
                MasterDataTableSnapshot(
                    tableName = "shop_erase_config",
                    rows = database.shopEraseConfigDao().getAll().map { entity -> entity.toRowMap() },
                ),
                MasterDataTableSnapshot(
                    tableName = "shop_additional_fee",
                    rows = database.shopAdditionalFeeDao().getAll().map { entity -> entity.toRowMap() },
                ),
                MasterDataTableSnapshot(
                    tableName = "shop_tax_fee",
                    rows = database.shopTaxFeeDao().getAll().map { entity -> entity.toRowMap() },
                ),
                MasterDataTableSnapshot(
                    tableName = "shop_service_fee",
                    rows = database.shopServiceFeeDao().getAll().map { entity -> entity.toRowMap() },
                ),
            ),
            shopId,
        )
    }

    private fun MasterDataRowSelector.requireColumn(
        tableName: String,
        expectedColumn: MasterDataRowSelectorColumn,
    ) {
        // Throws IllegalArgumentException when the selector targets a column other than the one
        // this table expects.
        require(column == expectedColumn) {
            "主数据实体选择列不匹配 table=$tableName expected=${expectedColumn.name} actual=${column.name}"
        }
    }

    // When selected is given, only the goods tables it names are read, limited to their row selectors.
    private fun readLocalGoodsCatalog(
        database: CoreRoomDatabase,
        shopId: Long,
        selected: List<MasterDataTableSnapshot>? = null,
    ): List<MasterDataTableSnapshot> {
        ShopDataScope.requireUnchanged(shopId)
        // Inventory is left out here because it is merged per item by applyInventoryItem. Only
        // goods-domain tables are read, and, when selected is given, only those it names.
        return FULL_TABLE_NAMES
            .filter { tableName -> tableName != "goods_inventory" }
            .filter { tableName -> MasterDataIsolationPolicy.domain(tableName) == "goods" }
            .filter { tableName -> selected == null || selected.any { table -> table.tableName == tableName } }
            .map { tableName ->
                val selector = selected?.first { table -> table.tableName == tableName }?.rowSelector
                // Builds one placeholder per id, so two ids give " AND `col` IN (?, ?)". The
                // column name is quoted, and the id values are passed only as bound arguments.
                val selectionSql = selector?.let { rowSelector ->
                            " AND `${rowSelector.column.databaseColumnName}` IN (" +
                                    rowSelector.ids.joinToString { "?" } +
                                    ")"
                        }
                        .orEmpty()
                // Argument order must match the SQL: shopId binds to dept_id first, then the
                // selector ids follow in the same order as their placeholders.
                val queryArgs = (listOf(shopId) + (selector?.ids ?: emptySet())).toTypedArray()
                val rows = database.openHelper.readableDatabase
                    .query(
                        "SELECT * FROM `$tableName` WHERE dept_id = ?$selectionSql",
                        queryArgs,
                    )
                    .use { cursor ->
                        val columnNames = cursor.columnNames
                        buildList {
                            while (cursor.moveToNext()) {
                                add(
                                    columnNames.mapIndexed { index, columnName ->
                                        columnName to when (cursor.getType(index)) {
                                            // Each cell is read by its stored SQLite type, so one
                                            // column can yield Long, Double, ByteArray, String or
                                            // null from row to row.
                                            Cursor.FIELD_TYPE_NULL -> null
                                            Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(index)
                                            Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(index)
                                            Cursor.FIELD_TYPE_BLOB -> cursor.getBlob(index)
                                            else -> cursor.getString(index)
                                        }
                                    }.toMap(),
                                )
                            }
                        }
                    }
                MasterDataTableSnapshot(
                    tableName = tableName,
                    rows = rows,
                    rowSelector = selector,
                )
            }
    }

    private fun applyInventoryItem(
        database: CoreRoomDatabase,
        remote: GoodsInventoryEntity,
        warnings: GoodsInventorySnapshotWarnings,
        protectedRemoteKeys: Set<String>,
        shopId: Long,
        authority: GoodsInventoryWriteAuthority,
    ) {
        // Checked before reading local state so the merge and writes below run for the shop the
        // caller expects.
        ShopDataScope.requireUnchanged(shopId)
        val local = database.goodsInventoryDao()
            .getBySpecId(remote.targetType, remote.targetId, remote.specId, shopId)
        // Uses the same key as acceptedVersions below, so the merge policy can match the remote
        // item to its accepted version.
        val remoteKey = "${remote.targetType}:${remote.targetId}:${remote.specId}"
        // If the merge yields no item, the method returns before writing anything. The replica
        // version is not recorded, and any dirty marker is kept.
        val merged = MasterDataInventoryMergePolicy.remoteItemsToImport(
            localItems = listOfNotNull(local),
            remoteItems = listOf(warnings.applyTo(remote, local)),
            protectedRemoteKeys = protectedRemoteKeys,
            shopId = shopId,
            acceptedVersions = mapOf(
                remoteKey to InventoryReplicaVersionStore.acceptedVersion(
                    database = database,
                    shopId = shopId,
                    targetType = remote.targetType,
                    targetId = remote.targetId,
                    specId = remote.specId,
                    authority = authority,
                ),
            ),
        ).singleOrNull() ?: return
        database.goodsInventoryDao().insertAll(listOf(merged))
        // Runs after the insert, and only for the merged row, so the recorded version matches what
        // was stored.
        InventoryReplicaVersionStore.recordInTransaction(
            database = database,
            inventory = merged,
            authority = authority,
        )
        val markerKey = GoodsInventoryDirtyOutboxPolicy.markerKey(
            shopId = shopId,
            targetType = merged.targetType,
            targetId = merged.targetId,
            specId = merged.specId,
        )
        // Deletes the marker only if its value is still the one just read, so a marker rewritten
        // in between survives.
        database.coreKeyValueDao().getByKey(markerKey)?.let { marker ->
            database.coreKeyValueDao().deleteByKeyAndValue(markerKey, marker.value)
        }
        // Logs both the local row before the merge and the stored result. before is null when no
        // local row existed.
        CoreLogger.i(
            "MasterDataSyncCodec",
            "master data inventory target merged shopId=$shopId before=$local after=$merged",
        )
    }
}
