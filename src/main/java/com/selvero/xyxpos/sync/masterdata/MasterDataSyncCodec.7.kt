package com.selvero.xyxpos.sync.masterdata

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase

object MasterDataSyncCodec {

    // A null rowSelector exports the whole table; otherwise only the selected rows are read.
    private fun buildTableSnapshot(
        database: CoreRoomDatabase,
        shopId: Long,
        tableName: String,
        cacheTaskNames: Set<String>,
        rowSelector: MasterDataRowSelector?
    ): MasterDataTableSnapshot {
        // Any table name not listed here throws IllegalStateException from error(). Only
        // employee_user, the ass_goods_* tables, goods_package, ass_package_goods and goods_info
        // read a selector. Every other table is read whole even when a selector is passed, and
        // that selector is still stored in the snapshot. Only some DAOs take shopId, so other
        // tables are exported unfiltered.
        val remoteRows = when (tableName) {
            "pay_channel" -> database.payChannelDao().getAll().map { it.toRowMap() }
            "shop_info" -> database.shopInfoDao().getAll().map { it.toRowMap() }
            "shop_payee_bill" -> database.shopPayeeBillDao().getAll().map { it.toRowMap() }
            "shop_scan_config" -> database.shopScanConfigDao().getAll().map { it.toRowMap() }
            "shop_erase_config" -> database.shopEraseConfigDao().getAll().map { it.toRowMap() }
            "shop_pay_channel" -> database.shopPayChannelDao().getAll().map { it.toRowMap() }
            "shop_stall" -> database.shopStallDao().getAll().map { it.toRowMap() }
            "shop_cash_denomination" -> database.shopCashDenominationDao().getAll().map { it.toRowMap() }
            "shop_tax_fee" -> database.shopTaxFeeDao().getAll().map { it.toRowMap() }
            "shop_note" -> database.shopNoteDao().getAll(shopId).map { it.toRowMap() }
            "shop_additional_fee" -> database.shopAdditionalFeeDao().getAll().map { it.toRowMap() }
            "shop_service_fee" -> database.shopServiceFeeDao().getAll().map { it.toRowMap() }
            "goods_unit" -> database.goodsUnitDao().getAll().map { it.toRowMap() }
            "goods_label" -> database.goodsLabelDao().getAll().map { it.toRowMap() }
            "employee_user" -> {
                when (rowSelector) {
                    null -> database.employeeUserDao().getAll(shopId).map { it.toRowMap() }
                    else -> {
                        // requireColumn is given the table name and the column this table is
                        // looked up by, and it runs before the DAO query.
                        rowSelector.requireColumn(tableName, MasterDataRowSelectorColumn.USER_ID)
                        // The ids are sorted ascending before the query, so the same id set always
                        // produces the same argument list, for example {7, 3} becomes [3, 7].
                        database.employeeUserDao().getByIds(rowSelector.ids.sorted(), shopId).map { it.toRowMap() }
                    }
                }
            }
            "goods_specification" -> database.goodsSpecificationDao().getAll().map { it.toRowMap() }
            "goods_practice_category" -> database.goodsPracticeCategoryDao().getAll().map { it.toRowMap() }
            "ass_goods_specification" -> {
                when (rowSelector) {
                    null -> database.assGoodsSpecificationDao().getAll().map { it.toRowMap() }
                    else -> {
                        rowSelector.requireColumn(tableName, MasterDataRowSelectorColumn.GOODS_ID)
                        database.assGoodsSpecificationDao().getByGoodsIds(rowSelector.ids.sorted(), shopId).map { it.toRowMap() }
                    }
                }
            }
            "goods_practice" -> database.goodsPracticeDao().getAll().map { it.toRowMap() }
            "ass_goods_practice" -> {
                when (rowSelector) {
                    null -> database.assGoodsPracticeDao().getAll().map { it.toRowMap() }
                    else -> {
                        rowSelector.requireColumn(tableName, MasterDataRowSelectorColumn.GOODS_ID)
                        database.assGoodsPracticeDao().getByGoodsIds(rowSelector.ids.sorted(), shopId).map { it.toRowMap() }
                    }
                }
            }
            "mem_recharge_setting" -> database.memRechargeSettingDao().getAll(shopId).map { it.toRowMap() }
            "goods_ingredient_category" -> database.goodsIngredientCategoryDao().getAll().map { it.toRowMap() }
            "goods_ingredient" -> database.goodsIngredientDao().getAll().map { it.toRowMap() }
            "ass_goods_ingredient" -> {
                when (rowSelector) {
                    null -> database.assGoodsIngredientDao().getAll().map { it.toRowMap() }
                    else -> {
                        rowSelector.requireColumn(tableName, MasterDataRowSelectorColumn.GOODS_ID)
                        database.assGoodsIngredientDao().getByGoodsIds(rowSelector.ids.sorted(), shopId).map { it.toRowMap() }
                    }
                }
            }
            "goods_package" -> {
                when (rowSelector) {
                    null -> database.goodsPackageDao().getAll().map { it.toRowMap() }
                    else -> {
                        rowSelector.requireColumn(tableName, MasterDataRowSelectorColumn.ID)
                        database.goodsPackageDao().getByIds(rowSelector.ids.sorted(), shopId).map { it.toRowMap() }
                    }
                }
            }
            "ass_package_goods" -> {
                when (rowSelector) {
                    null -> database.assPackageGoodsDao().getAll().map { it.toRowMap() }
                    else -> when (rowSelector.column) {
                        MasterDataRowSelectorColumn.GOODS_ID -> database.assPackageGoodsDao()
                            .getByGoodsIds(rowSelector.ids.sorted(), shopId)
                            .map { it.toRowMap() }
                        MasterDataRowSelectorColumn.PACKAGE_ID -> database.assPackageGoodsDao()
                            .getByPackageIds(rowSelector.ids.sorted(), shopId)
                            .map { it.toRowMap() }
                        // USER_ID and ID selectors fail here with IllegalStateException instead of
                        // falling back to a whole-table read.
                        MasterDataRowSelectorColumn.USER_ID -> error("${tableName} 不支持按员工主键分发")
                        MasterDataRowSelectorColumn.ID -> error("${tableName} 不支持按关系主键分发")
                    }
                }
            }
            "goods_category" -> database.goodsCategoryDao().getAll().map { it.toRowMap() }
            "goods_info" -> {
                when (rowSelector) {
                    null -> database.goodsInfoDao().getAll().map { it.toRowMap() }
                    else -> {
                        rowSelector.requireColumn(tableName, MasterDataRowSelectorColumn.ID)
                        database.goodsInfoDao().getByIds(rowSelector.ids.sorted(), shopId).map { it.toRowMap() }
                    }
                }
            }
            "ass_goods_label" -> {
                when (rowSelector) {
                    null -> database.assGoodsLabelDao().getAll().map { it.toRowMap() }
                    else -> {
                        rowSelector.requireColumn(tableName, MasterDataRowSelectorColumn.GOODS_ID)
                        database.assGoodsLabelDao().getByGoodsIds(rowSelector.ids.sorted(), shopId).map { it.toRowMap() }
                    }
                }
            }
            "goods_inventory" -> database.goodsInventoryDao().getAll(shopId).map {
                // Inventory rows go through snapshotForTransfer before toRowMap, so they are not
                // exported as stored, unlike every other table here.
                MasterDataInventoryMergePolicy.snapshotForTransfer(it).toRowMap()
            }
            "desk_model" -> database.deskModelDao().getAll().map { it.toRowMap() }
            "desk_area" -> database.deskAreaDao().getAll().map { it.toRowMap() }
            "desk_info" -> database.deskInfoDao().getAll().map { it.toRowMap() }
            "ad_plan" -> database.adPlanDao().getAll().map { it.toRowMap() }
            "ad_material" -> database.adMaterialDao().getAll().map { it.toRowMap() }
            "core_key_value" -> buildRealDataCacheRows(database, cacheTaskNames)
            else -> error("不支持的主数据表: $tableName")
        }
        // The selector travels with the rows, so a null selector marks a whole-table export and a
        // non-null one records which ids were requested.
        return MasterDataTableSnapshot(
            tableName = tableName,
            rows = remoteRows,
            rowSelector = rowSelector
        )
    }

}
