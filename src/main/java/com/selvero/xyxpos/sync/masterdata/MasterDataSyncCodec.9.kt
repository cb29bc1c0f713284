package com.selvero.xyxpos.sync.masterdata

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.staff.EmployeeInfoManager
import com.selvero.xyxpos.core.log.CoreLogger

/**
 * Maps master data table snapshots onto the local Room DAOs.
 */
object MasterDataSyncCodec {

    // Writes one master data table snapshot into the local database,
    // choosing the DAO and row decoder by table name.
    private fun applyTable(
        database: CoreRoomDatabase,
        table: MasterDataTableSnapshot
    ) {
        // Dispatch is by exact, case-sensitive table name. An unrecognised name is logged and
        // skipped rather than thrown, so a snapshot can carry tables this build does not know
        // without failing the sync. Decoders that take a shop id call
        // ShopDataScope.requireCurrentShopId() once per row inside map, so every row of one table
        // is stamped with the current shop as read at decode time. The ::to... converters receive
        // only the row and get no shop id from here. core_key_value is the only table written
        // through insertOrReplaceAll. Every other table goes through insertAll, whose conflict
        // handling is set by each DAO.
        when (table.tableName) {
            "goods_info" -> database.goodsInfoDao().insertAll(table.rows.map { row -> MasterDataCatalogRowDecoder.goods(row, ShopDataScope.requireCurrentShopId()) })
            "goods_category" -> database.goodsCategoryDao().insertAll(table.rows.map { row -> MasterDataDictionaryRowDecoder.category(row, ShopDataScope.requireCurrentShopId()) })
            "goods_ingredient" -> database.goodsIngredientDao().insertAll(table.rows.map { row -> MasterDataCatalogRowDecoder.ingredient(row, ShopDataScope.requireCurrentShopId()) })
            "goods_ingredient_category" -> database.goodsIngredientCategoryDao().insertAll(table.rows.map { row -> MasterDataDictionaryRowDecoder.ingredientCategory(row, ShopDataScope.requireCurrentShopId()) })
            "goods_practice" -> database.goodsPracticeDao().insertAll(table.rows.map { row -> MasterDataCatalogRowDecoder.practice(row, ShopDataScope.requireCurrentShopId()) })
            "goods_practice_category" -> database.goodsPracticeCategoryDao().insertAll(table.rows.map { row -> MasterDataDictionaryRowDecoder.practiceCategory(row, ShopDataScope.requireCurrentShopId()) })
            "goods_package" -> database.goodsPackageDao().insertAll(table.rows.map { row -> MasterDataCatalogRowDecoder.goodsPackage(row, ShopDataScope.requireCurrentShopId()) })
            "goods_unit" -> database.goodsUnitDao().insertAll(table.rows.map { row -> MasterDataDictionaryRowDecoder.unit(row, ShopDataScope.requireCurrentShopId()) })
            "goods_label" -> database.goodsLabelDao().insertAll(table.rows.map { row -> MasterDataDictionaryRowDecoder.label(row, ShopDataScope.requireCurrentShopId()) })
            "goods_specification" -> database.goodsSpecificationDao().insertAll(table.rows.map { row -> MasterDataDictionaryRowDecoder.specification(row, ShopDataScope.requireCurrentShopId()) })
            "shop_scan_config" -> database.shopScanConfigDao().insertAll(table.rows.map(::toShopScanConfigEntity))
            "employee_user" -> {
                // Rows are decoded in full by map before insertAll runs, so a row that fails to
                // decode stops the write before any employee rows or the commit mark reach the
                // database.
                database.employeeUserDao().insertAll(table.rows.map(::toEmployeeUserEntity))
                // The employee snapshot is marked committed only after its rows are inserted, so a
                // failing insertAll leaves it unmarked. The mark is scoped to the shop id read at
                // this moment.
                EmployeeInfoManager.markSnapshotCommitted(database, ShopDataScope.requireCurrentShopId())
            }
            "shop_stall" -> database.shopStallDao().insertAll(table.rows.map(::toShopStallEntity))
            "shop_erase_config" -> database.shopEraseConfigDao().insertAll(table.rows.map(::toShopEraseConfigEntity))
            "mem_recharge_setting" -> database.memRechargeSettingDao().insertAll(table.rows.map(::toMemRechargeSettingEntity))
            "shop_pay_channel" -> database.shopPayChannelDao().insertAll(table.rows.map(::toShopPayChannelEntity))
            "shop_note" -> database.shopNoteDao().insertAll(table.rows.map(MasterDataSyncCodec::decodeShopNoteRow))
            "ad_plan" -> database.adPlanDao().insertAll(table.rows.map(::toAdPlanEntity))
            "ad_material" -> database.adMaterialDao().insertAll(table.rows.map(::toAdMaterialEntity))
            "core_key_value" -> database.coreKeyValueDao().insertOrReplaceAll(table.rows.map { row ->
                MasterDataCacheRowDecoder.decode(row)
            })
            "shop_info" -> database.shopInfoDao().insertAll(table.rows.map(::toShopInfoEntity))
            "shop_service_fee" -> database.shopServiceFeeDao().insertAll(table.rows.map(::toShopServiceFeeEntity))
            "shop_additional_fee" -> database.shopAdditionalFeeDao().insertAll(table.rows.map(::toShopAdditionalFeeEntity))
            "shop_tax_fee" -> database.shopTaxFeeDao().insertAll(table.rows.map(::toShopTaxFeeEntity))
            "shop_cash_denomination" -> database.shopCashDenominationDao().insertAll(table.rows.map(::toShopCashDenominationEntity))
            "shop_payee_bill" -> database.shopPayeeBillDao().insertAll(table.rows.map(::toShopPayeeBillEntity))
            "desk_model" -> database.deskModelDao().insertAll(table.rows.map(::toDeskModelEntity))
            "desk_area" -> database.deskAreaDao().insertAll(table.rows.map(::toDeskAreaEntity))
            "desk_info" -> database.deskInfoDao().insertAll(table.rows.map(::toDeskInfoEntity))
            "ass_goods_label" -> database.assGoodsLabelDao().insertAll(table.rows.map { row -> MasterDataCatalogRowDecoder.labelRelation(row, ShopDataScope.requireCurrentShopId()) })
            "ass_goods_specification" -> database.assGoodsSpecificationDao().insertAll(table.rows.map { row -> MasterDataSpecificationRowDecoder.decode(row, ShopDataScope.requireCurrentShopId()) })
            "ass_goods_ingredient" -> database.assGoodsIngredientDao().insertAll(table.rows.map { row -> MasterDataCatalogRowDecoder.ingredientRelation(row, ShopDataScope.requireCurrentShopId()) })
            "ass_goods_practice" -> database.assGoodsPracticeDao().insertAll(table.rows.map { row -> MasterDataCatalogRowDecoder.practiceRelation(row, ShopDataScope.requireCurrentShopId()) })
            "ass_package_goods" -> database.assPackageGoodsDao().insertAll(table.rows.map { row -> MasterDataCatalogRowDecoder.packageRelation(row, ShopDataScope.requireCurrentShopId()) })
            "pay_channel" -> database.payChannelDao().insertAll(table.rows.map(::toPayChannelEntity))
            else -> CoreLogger.w("MasterDataSyncCodec", "skip unknown master data table=${table.tableName}")
        }
    }

}
